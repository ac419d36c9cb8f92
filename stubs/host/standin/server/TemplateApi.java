// Stand-in for the maker's HTTP server: cloud templates and their categories (common zone from the content folder, SHARE zone from shared favourites), search, logos, fonts, banners, version update and the asset check.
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
import java.util.regex.Pattern;

import static standin.server.ServerStandIn.env;
import static standin.server.ServerStandIn.list;
import static standin.server.ServerStandIn.o;
import static standin.server.ServerStandIn.str;

/**
 * Content: templates/&lt;group&gt;/&lt;child&gt;/&lt;name&gt;.xlsd with an optional &lt;name&gt;.png preview and
 * &lt;name&gt;.json of detail fields (templetSize, size, printers, tailDirection, paperDirection, papertype,
 * material, quantity, description, code); logos/&lt;top&gt;/&lt;sub&gt;/&lt;image&gt;; fonts/&lt;file&gt;;
 * banners/&lt;image&gt; with an optional &lt;image base&gt;.url holding the link; update/&lt;name&gt;-&lt;version&gt;.apk
 * with an optional &lt;same base&gt;.txt message; frames/.
 */
class TemplateApi {
    private final ServerStandIn s;

    TemplateApi(ServerStandIn s) {
        this.s = s;
    }

    void routes(Map<String, ServerStandIn.Handler> m) {
        m.put("/templete/levelOne2", r -> levelOne(zone(r)));
        m.put("/templete/levelOne", r -> levelOne("common"));
        m.put("/templete/levelTwo2", r -> levelTwo(zone(r)));
        m.put("/templete/levelTwo", r -> levelTwo("common"));
        m.put("/templete/listOnApp2", r -> listOnApp(r, false));
        m.put("/templete/listOnApp", r -> listOnApp(r, true));
        m.put("/templete/searchOnApp2", r -> search(r, false));
        m.put("/templete/searchOnApp", r -> search(r, true));
        m.put("/templete/infoOnApp2", r -> info(r, r.get("templetId")));
        m.put("/templete/listinstance", this::instances);
        m.put("/templete/dnldModelFile", r -> templateFile(s, r.get("uuid")));
        m.put("/templete/addcategory", this::addCategory);
        m.put("/templete/renamecategory", this::renameCategory);
        m.put("/templete/getcategory", r -> env(true, "", tree(s, zone(r))));
        m.put("/templete/removecategory", this::removeCategory);
        m.put("/templete/renamemodelcategory", this::moveTemplate);
        m.put("/search", r -> {
            JsonObject t = info(r, r.get("code"));
            return "1".equals(str(t, "status")) ? env(true, "", t) : env(false, "未找到" + r.get("code"), "");
        });
        m.put("/logo/getCategoryTreeTop", r -> env(true, "", folders("logos", "")));
        m.put("/logo/getSonCategory", r -> env(true, "", folders("logos", r.get("parentId"))));
        m.put("/logo/listOnApp2", this::logos);
        m.put("/fonts/list", this::fonts);
        m.put("/fonts/down", r -> r.get("id").contains("/") ? null : ServerStandIn.existing(new File(s.content, "fonts/" + r.get("id"))));
        m.put("/getBanners", this::banners);
        m.put("/update", this::update);
        m.put("/asset/checkall", this::assets);
    }

    private static String zone(ServerStandIn.Req r) {
        return r.get("zone").isEmpty() ? "common" : r.get("zone");
    }

    /** Adds newly found content templates (and their folders as categories); drops those whose file is gone. */
    private JsonObject sync() throws IOException {
        JsonObject t = s.store.table("templates");
        for (File g : s.contentFiles("templates")) {
            for (File c : g.isDirectory() ? s.contentFiles("templates/" + g.getName()) : new File[0]) {
                for (File f : c.isDirectory() ? s.contentFiles("templates/" + g.getName() + "/" + c.getName()) : new File[0]) {
                    if (!f.getName().endsWith(".xlsd")) continue;
                    String rel = "templates/" + g.getName() + "/" + c.getName() + "/" + f.getName();
                    String id = ServerStandIn.md5(rel.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
                    if (t.has(id)) continue;
                    String category = g.getName().split("#")[0] + "_" + c.getName();
                    t.add(id, o("id", id, "zone", "common", "category", category, "file", rel,
                            "name", f.getName().substring(0, f.getName().length() - 5)));
                    if (entry(tree(s, "common"), g.getName().split("#")[0]) == null) tree(s, "common").add(g.getName(), new JsonArray());
                    addCategory(s, "common", category);
                }
            }
        }
        for (String id : t.keySet().toArray(new String[0])) {
            if (!new File(s.content, str(t.getAsJsonObject(id), "file")).isFile()) t.remove(id);
        }
        return t;
    }

    static File templateFile(ServerStandIn s, String id) throws IOException {
        JsonObject t = s.store.get("templates", id);
        return t == null ? null : ServerStandIn.existing(new File(s.content, str(t, "file")));
    }

    /** The category tree of a zone: group entry ("key" or "key#text") to its children. */
    private static JsonObject tree(ServerStandIn s, String zone) throws IOException {
        JsonObject all = s.store.table("categories");
        if (!all.has(zone)) all.add(zone, new JsonObject());
        return all.getAsJsonObject(zone);
    }

    private static String entry(JsonObject tree, String key) {
        for (String e : tree.keySet()) if (e.split("#")[0].equals(key) || e.equals(key)) return e;
        return null;
    }

    /** "group_child" adds a child under the group, a name without '_' a group; false when it was there. */
    static boolean addCategory(ServerStandIn s, String zone, String category) throws IOException {
        JsonObject tree = tree(s, zone);
        int i = category.indexOf('_');
        String group = i < 0 ? category : category.substring(0, i);
        String e = entry(tree, group);
        if (e == null) tree.add(e = group, new JsonArray());
        if (i < 0 || i == category.length() - 1) return false;
        JsonArray children = tree.getAsJsonArray(e);
        if (children.contains(JsonParser.parseString(quote(category.substring(i + 1))))) return false;
        children.add(category.substring(i + 1));
        return true;
    }

    private static String quote(String v) {
        return new com.google.gson.JsonPrimitive(v).toString();
    }

    private JsonElement levelOne(String zone) throws IOException {
        sync();
        JsonArray a = new JsonArray();
        for (String e : tree(s, zone).keySet()) a.add(e);
        return a;
    }

    private JsonElement levelTwo(String zone) throws IOException {
        sync();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : tree(s, zone).entrySet()) out.add(e.getKey().split("#")[0], e.getValue());
        return out;
    }

    /** A category asked for matches items in it ("a_b", "a_b_" alike) or, for a group name, items under it. */
    private static boolean inCategory(String item, String asked) {
        String a = asked.endsWith("_") ? asked.substring(0, asked.length() - 1) : asked;
        return item.equals(a) || item.startsWith(a + "_") && !a.isEmpty();
    }

    /** The zone's items: common = content templates, SHARE = shared favourites, else that user's favourites. */
    private JsonArray items(ServerStandIn.Req r, String zone, boolean base64) throws IOException {
        JsonArray a = new JsonArray();
        if ("common".equals(zone)) {
            for (Map.Entry<String, JsonElement> e : sync().entrySet()) {
                JsonObject t = e.getValue().getAsJsonObject();
                File png = new File(s.content, str(t, "file").replaceAll("\\.xlsd$", ".png"));
                String preview = base64 ? ServerStandIn.base64(png)
                        : ServerStandIn.contentUrl(r, png.isFile() ? str(t, "file").replaceAll("\\.xlsd$", ".png") : str(t, "file"));
                JsonObject meta = meta(t);
                a.add(o("id", e.getKey(), "previewImg", preview, "name", str(t, "name"), "size", str(meta, "templetSize"),
                        "description", str(meta, "description"), "category", str(t, "category")));
            }
        } else {
            for (JsonElement e : s.store.where("favourites", "SHARE".equals(zone) ? "shared" : "userId", "SHARE".equals(zone) ? "1" : zone)) {
                JsonObject f = e.getAsJsonObject();
                String img = base64 ? ServerStandIn.base64(s.store.pub("favourite/" + str(f, "fileId") + ".png")) : str(f, "img");
                a.add(o("id", str(f, "fileId"), "previewImg", img, "name", str(f, "fileName"), "size", str(f, "size"),
                        "description", "", "category", str(f, "category")));
            }
        }
        return a;
    }

    private static JsonArray page(JsonArray a, String page) {
        if (!page.matches("\\d+")) return a;
        JsonArray out = new JsonArray();
        int from = (Integer.parseInt(page) - 1) * 20;
        for (int i = Math.max(from, 0); i < a.size() && i < from + 20; i++) out.add(a.get(i));
        return out;
    }

    private JsonElement listOnApp(ServerStandIn.Req r, boolean v1) throws IOException {
        JsonArray a = new JsonArray();
        for (JsonElement e : items(r, zone(r), v1)) {
            if (inCategory(str(e.getAsJsonObject(), "category"), r.get("categoryName"))) a.add(e);
        }
        return list(page(a, r.get("page")), true);
    }

    /** name is a pattern with '*'; type 0 searches names, 1 sizes, 2 descriptions. */
    private JsonElement search(ServerStandIn.Req r, boolean v1) throws IOException {
        String field = "1".equals(r.get("type")) ? "size" : "2".equals(r.get("type")) ? "description" : "name";
        String[] parts = r.get("name").split("\\*", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
        JsonArray a = new JsonArray();
        for (JsonElement e : items(r, zone(r), v1)) if (p.matcher(str(e.getAsJsonObject(), field)).matches()) a.add(e);
        return list(page(a, r.get("page")), v1);
    }

    private JsonObject meta(JsonObject t) throws IOException {
        File f = new File(s.content, str(t, "file").replaceAll("\\.xlsd$", ".json"));
        return f.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
    }

    private JsonObject info(ServerStandIn.Req r, String id) throws IOException {
        JsonObject all = sync();
        JsonObject t = all.has(id) ? all.getAsJsonObject(id) : null;
        if (t == null) return o("status", "0");
        JsonObject out = o("status", "1", "id", id, "code", id, "templetName", str(t, "name"), "category", str(t, "category"),
                "url", ServerStandIn.contentUrl(r, str(t, "file")));
        File png = new File(s.content, str(t, "file").replaceAll("\\.xlsd$", ".png"));
        out.addProperty("templetPreviewImg", ServerStandIn.contentUrl(r, png.isFile() ? str(t, "file").replaceAll("\\.xlsd$", ".png") : str(t, "file")));
        for (String k : new String[]{"templetSize", "size", "printers", "tailDirection", "paperDirection", "papertype", "material", "quantity", "description"}) {
            out.addProperty(k, "");
        }
        for (Map.Entry<String, JsonElement> e : meta(t).entrySet()) out.add(e.getKey(), e.getValue());
        return out;
    }

    /** Instances of a template: the user's favourites of the template's label size. */
    private JsonElement instances(ServerStandIn.Req r) throws IOException {
        JsonObject t = info(r, r.get("parent"));
        JsonArray a = new JsonArray();
        for (JsonElement e : s.store.where("favourites", "userId", r.get("userId"))) {
            if (!str(t, "templetSize").isEmpty() && str(t, "templetSize").equals(str(e.getAsJsonObject(), "size"))) a.add(e);
        }
        return list(a, false);
    }

    private boolean known(ServerStandIn.Req r) throws IOException {
        return s.store.get("users", r.get("userId")) != null;
    }

    private JsonElement addCategory(ServerStandIn.Req r) throws IOException {
        if (!known(r)) return env(false, "请先登录", "");
        String category = r.get("category");
        if (category.isEmpty()) return env(false, "请输入分类名", "");
        String group = r.get("categoryId").isEmpty() ? category : r.get("categoryId");
        boolean had = entry(tree(s, zone(r)), group) != null;
        boolean added = addCategory(s, zone(r), group.equals(category) ? category : group + "_" + category);
        if (group.equals(category)) added = !had;
        return env(added, added ? "分类已添加" : "分类已存在", "");
    }

    /** Renames a group or a "group_child" category, and moves the templates in it along. */
    private JsonElement renameCategory(ServerStandIn.Req r) throws IOException {
        if (!known(r)) return env(false, "请先登录", "");
        String old = r.get("category");
        String neu = r.get("newname");
        JsonObject tree = tree(s, zone(r));
        int i = old.indexOf('_');
        String e = entry(tree, i < 0 ? old : old.substring(0, i));
        if (e == null || neu.isEmpty()) return env(false, "分类不存在", "");
        String newCategory;
        if (i < 0) {
            JsonObject renamed = new JsonObject();
            for (Map.Entry<String, JsonElement> x : tree.entrySet()) renamed.add(x.getKey().equals(e) ? neu : x.getKey(), x.getValue());
            s.store.table("categories").add(zone(r), renamed);
            newCategory = neu;
        } else {
            JsonArray children = tree.getAsJsonArray(e);
            JsonArray renamed = new JsonArray();
            for (JsonElement c : children) renamed.add(c.getAsString().equals(old.substring(i + 1)) ? neu : c.getAsString());
            if (renamed.equals(children)) return env(false, "分类不存在", "");
            tree.add(e, renamed);
            newCategory = old.substring(0, i) + "_" + neu;
        }
        for (Map.Entry<String, JsonElement> x : sync().entrySet()) {
            String c = str(x.getValue().getAsJsonObject(), "category");
            if (inCategory(c, old)) x.getValue().getAsJsonObject().addProperty("category", newCategory + c.substring(old.length()));
        }
        return env(true, "分类已改名", "");
    }

    private JsonElement removeCategory(ServerStandIn.Req r) throws IOException {
        if (!known(r)) return env(false, "请先登录", "");
        String category = r.get("category");
        JsonObject tree = tree(s, zone(r));
        int i = category.indexOf('_');
        String e = entry(tree, i < 0 ? category : category.substring(0, i));
        boolean removed = e != null && (i < 0 ? tree.remove(e) != null
                : tree.getAsJsonArray(e).remove(JsonParser.parseString(quote(category.substring(i + 1)))));
        return env(removed, removed ? "分类已删除" : "分类不存在", "");
    }

    private JsonElement moveTemplate(ServerStandIn.Req r) throws IOException {
        if (!known(r)) return env(false, "请先登录", "");
        JsonObject t = sync().has(r.get("modelid")) ? sync().getAsJsonObject(r.get("modelid")) : s.store.get("favourites", r.get("modelid"));
        if (t == null || r.get("category").isEmpty()) return env(false, "模板不存在", "");
        t.addProperty("category", r.get("category"));
        addCategory(s, t.has("zone") ? "common" : "SHARE", r.get("category"));
        return env(true, "模板已移到" + r.get("category"), "");
    }

    /** Folders of a content sub-folder ("" = top): [{id: path, name}]. */
    private JsonArray folders(String root, String parent) {
        JsonArray a = new JsonArray();
        if (parent.contains("..")) return a;
        for (File f : s.contentFiles(root + (parent.isEmpty() ? "" : "/" + parent))) {
            if (f.isDirectory()) a.add(o("id", parent.isEmpty() ? f.getName() : parent + "/" + f.getName(), "name", f.getName()));
        }
        return a;
    }

    private JsonElement logos(ServerStandIn.Req r) {
        String dir = r.get("typeid");
        JsonArray urls = new JsonArray();
        if (!dir.contains("..")) {
            for (File f : s.contentFiles("logos/" + dir)) if (f.isFile()) urls.add(ServerStandIn.contentUrl(r, "logos/" + dir + "/" + f.getName()));
        }
        return env(true, "", page(urls, r.get("page")));
    }

    private JsonElement fonts(ServerStandIn.Req r) {
        JsonArray a = new JsonArray();
        for (File f : s.contentFiles("fonts")) {
            if (f.isFile()) a.add(o("id", f.getName(), "name", f.getName(), "url", r.base + "/fonts/down?id=" + f.getName()));
        }
        return a;
    }

    private JsonElement banners(ServerStandIn.Req r) throws IOException {
        JsonArray a = new JsonArray();
        for (File f : s.contentFiles("banners")) {
            String n = f.getName();
            if (!n.matches("(?i).*\\.(png|jpe?g)$")) continue;
            String base = n.substring(0, n.lastIndexOf('.'));
            File link = new File(f.getParentFile(), base + ".url");
            a.add(o("id", base, "imgurl", ServerStandIn.contentUrl(r, "banners/" + n), "title", base,
                    "md5", ServerStandIn.md5(Files.readAllBytes(f.toPath())),
                    "refurl", link.isFile() ? new String(Files.readAllBytes(link.toPath()), StandardCharsets.UTF_8).trim() : ""));
        }
        return a;
    }

    /** isLatest 1 unless update/ holds an apk of a higher version than the one sent. */
    private JsonElement update(ServerStandIn.Req r) throws IOException {
        File newest = null;
        String newestVersion = r.get("version");
        for (File f : s.contentFiles("update")) {
            String n = f.getName();
            if (!n.endsWith(".apk") || n.lastIndexOf('-') < 0) continue;
            String v = n.substring(n.lastIndexOf('-') + 1, n.length() - 4);
            if (compare(v, newestVersion) > 0) {
                newest = f;
                newestVersion = v;
            }
        }
        if (newest == null) return o("isLatest", 1, "name", "", "size", "", "msg", "已是最新版本", "url", "");
        File txt = new File(newest.getPath().replaceAll("\\.apk$", ".txt"));
        return o("isLatest", 0, "name", newestVersion, "size", String.format("%.1fM", newest.length() / 1048576.0),
                "msg", txt.isFile() ? new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8) : "",
                "url", ServerStandIn.contentUrl(r, "update/" + newest.getName()));
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** When each kind of asset last changed (ms): content folders, and the user's cloud files. */
    private JsonElement assets(ServerStandIn.Req r) throws IOException {
        long files = 0;
        for (JsonElement e : s.store.where("files", "userId", r.get("userid"))) {
            try {
                files = Math.max(files, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(e.getAsJsonObject(), "updateTime")).getTime());
            } catch (java.text.ParseException ex) {
                throw new IOException(ex);
            }
        }
        JsonArray a = new JsonArray();
        String[][] kinds = {{"广告", "banners"}, {"字库", "fonts"}, {"边框", "frames"}, {"徽标", "logos"}, {"模板", "templates"}};
        for (String[] k : kinds) a.add(o("assetName", k[0], "lastupdateTime", s.lastModified(new File(s.content, k[1]))));
        a.add(o("assetName", "文件", "lastupdateTime", files));
        return env(true, "", a);
    }
}
