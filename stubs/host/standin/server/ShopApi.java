// Stand-in for the maker's HTTP server: the shop's products (from the content folder), orders (created unpaid, with the money the app computed) and delivery addresses.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static standin.server.ServerStandIn.list;
import static standin.server.ServerStandIn.now;
import static standin.server.ServerStandIn.o;
import static standin.server.ServerStandIn.str;

/** Content: products/&lt;productId&gt;.json (productName, originalPrice, discountPrice, price, productSize, expressFee, mark, width,
 * height, fitPrinters, material, tailDirection, quantity, tailLength), products/&lt;productId&gt;.png and &lt;productId&gt;_*.png pictures. */
class ShopApi {
    private static final String[] FIELDS = {"productName", "originalPrice", "discountPrice", "price", "productSize", "expressFee", "mark",
            "width", "height", "fitPrinters", "material", "tailDirection", "quantity", "tailLength"};
    private final ServerStandIn s;

    ShopApi(ServerStandIn s) {
        this.s = s;
    }

    void routes(Map<String, ServerStandIn.Handler> m) {
        m.put("/product/list", this::products);
        m.put("/product/info", r -> product(r.get("productId")));
        m.put("/product/infoImg", this::pictures);
        m.put("/product/buyPage", r -> o("img", ServerStandIn.base64(picture(r.get("productId")))));
        m.put("/createOrder", this::createOrder);
        m.put("/getOrderDetails", this::order);
        m.put("/closeOrder", this::closeOrder);
        m.put("/addReceiver", r -> saveReceiver(r, s.store.nextId()));
        m.put("/editReceiver", r -> s.store.get("receivers", r.get("receiverId")) == null ? o("status", "0")
                : saveReceiver(r, r.get("receiverId")));
        m.put("/getReceiverList", r -> list(mine("receivers", r, "receiverId", "id"), true));
        m.put("/getOrderList", r -> list(mine("orders", r, "productId", "productName"), true));
        m.put("/deleteReceiver", r -> {
            JsonObject a = s.store.get("receivers", r.get("receiverId"));
            boolean ok = a != null && str(a, "userId").equals(r.get("userId"));
            if (ok) s.store.table("receivers").remove(r.get("receiverId"));
            return o("status", ok ? "1" : "0");
        });
    }

    private JsonObject product(String id) throws IOException {
        File f = new File(s.content, "products/" + id + ".json");
        if (id.contains("/") || !f.isFile()) return null;
        JsonObject p = new JsonObject();
        for (String k : FIELDS) p.addProperty(k, "");
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().entrySet()) p.add(e.getKey(), e.getValue());
        p.addProperty("productId", id);
        return p;
    }

    private File picture(String id) {
        return id.contains("/") ? null : new File(s.content, "products/" + id + ".png");
    }

    /** The old mall reads a bare array; the search (with productName) reads {status, content}. */
    private JsonElement products(ServerStandIn.Req r) throws IOException {
        JsonArray a = new JsonArray();
        for (File f : s.contentFiles("products")) {
            if (!f.getName().endsWith(".json")) continue;
            JsonObject p = product(f.getName().substring(0, f.getName().length() - 5));
            if (!str(p, "productName").contains(r.get("productName"))) continue;
            a.add(o("productId", str(p, "productId"), "productName", str(p, "productName"), "price", str(p, "price"),
                    "productSize", str(p, "productSize"), "imgSmall", ServerStandIn.base64(picture(str(p, "productId")))));
        }
        return r.p.containsKey("productName") ? list(a, true) : a;
    }

    private JsonElement pictures(ServerStandIn.Req r) {
        JsonArray a = new JsonArray();
        String id = r.get("productId");
        for (File f : s.contentFiles("products")) {
            if (f.getName().startsWith(id + "_") && f.getName().endsWith(".png")) a.add(o("text", ServerStandIn.contentUrl(r, "products/" + f.getName())));
        }
        return a;
    }

    /** orderId "null" when the product is unknown or nobody is logged in. */
    private JsonElement createOrder(ServerStandIn.Req r) throws IOException {
        JsonObject p = product(r.get("productId"));
        if (p == null || r.get("userId").isEmpty()) return o("orderId", "null");
        String id = s.store.nextId();
        JsonObject order = o("orderId", id, "state", "待付款", "createTime", now(), "payMoney", r.get("money"),
                "paperQuantity", str(p, "quantity"));
        for (String k : new String[]{"userId", "mark", "productId", "number", "receiverName", "phone", "address", "expressFee"}) {
            order.addProperty(k, r.get(k));
        }
        s.store.put("orders", id, order);
        return o("orderId", id);
    }

    private JsonElement order(ServerStandIn.Req r) throws IOException {
        JsonObject order = s.store.get("orders", r.get("orderId"));
        if (order == null || !str(order, "userId").equals(r.get("userId"))) return o("orderId", "null");
        JsonObject out = order.deepCopy();
        JsonObject p = product(str(order, "productId"));
        for (String k : new String[]{"productName", "width", "height", "material"}) out.addProperty(k, str(p, k));
        out.addProperty("img", ServerStandIn.base64(picture(str(order, "productId"))));
        return out;
    }

    /** result 1 when an unpaid order of the user is closed, else 0. */
    private JsonElement closeOrder(ServerStandIn.Req r) throws IOException {
        JsonObject order = s.store.get("orders", r.get("orderId"));
        boolean ok = order != null && str(order, "userId").equals(r.get("userId")) && "待付款".equals(str(order, "state"));
        if (ok) order.addProperty("state", "已关闭");
        return o("result", ok ? "1" : "0");
    }

    /** The user's rows of a table, each with one more field: key's value copied (receivers: id) or looked up (orders: product name). */
    private JsonArray mine(String table, ServerStandIn.Req r, String key, String field) throws IOException {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, JsonElement> e : s.store.table(table).entrySet()) {
            JsonObject row = e.getValue().getAsJsonObject().deepCopy();
            if (!str(row, "userId").equals(r.get("userId"))) continue;
            row.addProperty(field, field.equals("id") ? str(row, key) : str(product(str(row, key)), field));
            a.add(row);
        }
        return a;
    }

    private JsonElement saveReceiver(ServerStandIn.Req r, String id) throws IOException {
        JsonObject old = s.store.get("receivers", id);
        if (r.get("userId").isEmpty() || id.isEmpty() || old != null && !str(old, "userId").equals(r.get("userId"))) return o("status", "0");
        JsonObject a = o("receiverId", id);
        for (String k : new String[]{"userId", "receiverName", "phone", "address", "addressExpand", "isDefault"}) a.addProperty(k, r.get(k));
        s.store.put("receivers", id, a);
        return o("status", "1", "receiverId", id);
    }
}
