// Stand-in for the maker's HTTP server: app chains, their apps and items (also under the older projectgroup/project/projectitem names), chain pictures and the checker's code registry with photos.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import static standin.server.ServerStandIn.env;
import static standin.server.ServerStandIn.now;
import static standin.server.ServerStandIn.o;
import static standin.server.ServerStandIn.str;

class ChainApi {
    private final ServerStandIn s;

    ChainApi(ServerStandIn s) {
        this.s = s;
    }

    void routes(Map<String, ServerStandIn.Handler> m) {
        for (String v : new String[]{"chain", "projectgroup"}) {
            m.put("/appchain/" + v + "/list", r -> env(true, "", s.store.where("chains", "userId", r.get("userId"))));
            m.put("/appchain/" + v + "/detail", r -> detail("chains", r.get("id")));
            m.put("/appchain/" + v + "/save", r -> save(r, "chains", r.get("chainId"), null, "",
                    o("name", r.get("name"), "description", r.get("description"), "resources", number(r.get("resources")),
                            "others", r.any("Others", "others"), "groupType", 1)));
            m.put("/appchain/" + v + "/delete", r -> delete(r, "chains", r.get("chainId")));
        }
        m.put("/appchain/upImg", this::chainImage);
        for (String v : new String[]{"app", "project"}) {
            m.put("/appchain/" + v + "/list", r -> s.store.where("apps", "chainId", r.get("id")));
            m.put("/appchain/" + v + "/detail", r -> detail("apps", r.get("id")));
            m.put("/appchain/" + v + "/save", r -> save(r, "apps", r.get("projectId"), "chainId", r.get("chainID"),
                    o("name", r.get("name"), "description", r.get("description"), "resources", number(r.get("resources")),
                            "others", r.get("others"), "chainData", "", "status", 0)));
            m.put("/appchain/" + v + "/delete", r -> delete(r, "apps", r.get("projectId")));
        }
        for (String v : new String[]{"item", "projectitem"}) {
            m.put("/appchain/" + v + "/list", r -> s.store.where("items", "appid", r.get("id")));
            m.put("/appchain/" + v + "/detail", r -> detail("items", r.get("id")));
            m.put("/appchain/" + v + "/save", r -> save(r, "items", r.get("id"), "appid", r.get("projectID"),
                    o("name", r.get("name"), "description", r.get("description"), "data", r.get("data"),
                            "others", r.get("others"), "resources", number(r.get("resources")), "dbtype", "", "dbpath", "")));
            m.put("/appchain/" + v + "/delete", r -> delete(r, "items", r.any("Id", "id")));
        }
        m.put("/checker/register", this::register);
        m.put("/checker/upldPhoto", this::photo);
        m.put("/checker/get", r -> {
            JsonObject c = s.store.get("checkers", r.get("code"));
            return c == null ? o("code", "0", "msg", "编码未登记", "data", "") : o("code", "OK", "msg", "已登记", "data", c);
        });
    }

    private static int number(String v) {
        return v.matches("\\d+") ? Integer.parseInt(v) : 0;
    }

    private JsonElement detail(String table, String id) throws IOException {
        JsonObject rec = s.store.get(table, id);
        return rec == null ? env(false, "不存在" + id, "") : rec;
    }

    /**
     * A new record (isNew "true", or an id it doesn't hold) gets a new id; an existing one is updated if the
     * user owns it. The reply carries the id under the names the callers read.
     */
    private JsonElement save(ServerStandIn.Req r, String table, String id, String parentField, String parent, JsonObject fields)
            throws IOException {
        if (r.get("userId").isEmpty()) return env(false, "请先登录", "");
        JsonObject rec = "true".equals(r.get("isNew")) ? null : s.store.get(table, id);
        if (rec != null && !str(rec, "userId").equals(r.get("userId"))) return env(false, "无权修改", "");
        if (rec == null) {
            id = s.store.nextId();
            rec = s.store.put(table, id, o("id", id, "userId", r.get("userId"), "createTime", now()));
        }
        if (parentField != null) rec.addProperty(parentField, parent);
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) rec.add(e.getKey(), e.getValue());
        rec.addProperty("updateTime", now());
        JsonObject out = env(true, "保存成功", "");
        out.addProperty("id", id);
        out.addProperty("projectId", id);
        out.addProperty("createtime", str(rec, "createTime"));
        out.addProperty("updtime", str(rec, "updateTime"));
        return out;
    }

    private JsonElement delete(ServerStandIn.Req r, String table, String id) throws IOException {
        JsonObject rec = s.store.get(table, id);
        if (rec == null || !str(rec, "userId").equals(r.get("userId"))) return env(false, "不存在或无权删除", "");
        s.store.table(table).remove(id);
        return env(true, "已删除", "");
    }

    private JsonElement chainImage(ServerStandIn.Req r) throws IOException {
        JsonObject chain = s.store.get("chains", r.get("groupid"));
        if (chain == null || r.file == null) return env(false, chain == null ? "应用链不存在" : "没有图片", "");
        String name = "chain/" + r.get("groupid") + "_" + System.currentTimeMillis() + ".png";
        Store.write(s.store.pub(name), r.file);
        chain.addProperty("img", r.base + "/files/" + name);
        return env(true, "图片已上传", str(chain, "img"));
    }

    /** code "OK" for a new code; msg "编码已登记" when it is already registered. */
    private JsonElement register(ServerStandIn.Req r) throws IOException {
        String code = r.get("code");
        if (code.isEmpty()) return o("code", "0", "msg", "请输入条码");
        if (s.store.get("checkers", code) != null) return o("code", "0", "msg", "编码已登记");
        s.store.put("checkers", code, o("code", code, "uid", r.get("uid"), "userid", r.get("userid"),
                "location", r.get("location"), "photo", "", "time", now()));
        return o("code", "OK", "msg", "登记成功");
    }

    private JsonElement photo(ServerStandIn.Req r) throws IOException {
        JsonObject c = s.store.get("checkers", r.get("code"));
        if (c == null || r.file == null) return o("code", "0", "msg", c == null ? "编码未登记" : "没有图片");
        String name = "checker/" + r.get("code").replaceAll("[^\\w-]", "_") + ".png";
        Store.write(s.store.pub(name), r.file);
        c.addProperty("photo", r.base + "/files/" + name);
        return o("code", "OK", "msg", "照片已上传", "photo", str(c, "photo"));
    }
}
