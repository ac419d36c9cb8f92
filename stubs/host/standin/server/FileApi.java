// Stand-in for the maker's HTTP server: each user's cloud label files (list, upload, download, delete, reset) and favourites (upload, list, download, delete, share, info).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import static standin.server.ServerStandIn.list;
import static standin.server.ServerStandIn.now;
import static standin.server.ServerStandIn.o;
import static standin.server.ServerStandIn.str;

class FileApi {
    private final ServerStandIn s;

    FileApi(ServerStandIn s) {
        this.s = s;
    }

    void routes(Map<String, ServerStandIn.Handler> m) {
        m.put("/file/list", this::fileList);
        m.put("/file/up", this::fileUp);
        m.put("/file/down", r -> ServerStandIn.existing(s.store.priv("label/" + r.get("userId") + "/" + r.get("fileId") + ".xlsd")));
        m.put("/file/del", this::fileDel);
        m.put("/file/reset", this::fileReset);
        m.put("/favourite/up2", this::favUp);
        m.put("/favourite/list2", r -> list(s.store.where("favourites", "userId", r.get("userId")), false));
        m.put("/favourite/down", this::favDown);
        m.put("/favourite/del", this::favDel);
        m.put("/favourite/share", this::favShare);
        m.put("/favourite/info", this::favInfo);
    }

    /** The user's files; with "date" only those changed since then. Deleted files stay listed with flag 0. */
    private JsonElement fileList(ServerStandIn.Req r) throws IOException {
        String since = r.get("date");
        if (since.matches("\\d+")) since = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.parseLong(since) * 1000);
        JsonArray a = new JsonArray();
        for (JsonElement e : s.store.where("files", "userId", r.get("userId"))) {
            if (since.isEmpty() || str(e.getAsJsonObject(), "updateTime").compareTo(since) >= 0) a.add(e);
        }
        return list(a, false);
    }

    /** The upload's file name is "userId|modelId|labelName" (label name URL-encoded in the newer code). */
    private JsonElement fileUp(ServerStandIn.Req r) throws IOException {
        String[] parts = r.fileName.split("\\|", 3);
        String userId = r.any("userid", "userId");
        String modelId = r.get("modelid");
        String name = r.get("labelname");
        if (parts.length == 3) {
            if (userId.isEmpty()) userId = parts[0];
            if (modelId.isEmpty()) modelId = parts[1];
            if (name.isEmpty()) name = ServerStandIn.decode(parts[2]);
        }
        if (userId.isEmpty() || modelId.isEmpty() || r.file == null) return o("fileId", "-1", "status", "-1");
        Store.write(s.store.priv("label/" + userId + "/" + modelId + ".xlsd"), r.file);
        String time = now();
        s.store.put("files", userId + "/" + modelId, o("fileId", modelId, "fileName", name, "userId", userId,
                "md5", ServerStandIn.md5(r.file), "updateTime", time, "addTime", time, "size", r.file.length,
                "spotId", r.get("spotid"), "flag", 1, "shared", 0));
        return o("fileId", modelId, "status", "1", "code", "10000");
    }

    /** fileId is one id or a JSON array of ids; the records stay with flag 0 so other devices delete them too. */
    private JsonElement fileDel(ServerStandIn.Req r) throws IOException {
        String userId = r.get("userId");
        String ids = r.get("fileId");
        JsonArray a = ids.startsWith("[") ? JsonParser.parseString(ids).getAsJsonArray() : new JsonArray();
        if (a.size() == 0) a.add(ids);
        int n = 0;
        for (JsonElement id : a) {
            JsonObject f = s.store.get("files", userId + "/" + id.getAsString());
            if (f == null) continue;
            f.addProperty("flag", 0);
            f.addProperty("updateTime", now());
            s.store.priv("label/" + userId + "/" + id.getAsString() + ".xlsd").delete();
            n++;
        }
        return o("status", n > 0 ? "1" : "0", "count", n);
    }

    private JsonElement fileReset(ServerStandIn.Req r) throws IOException {
        String userId = r.get("userId");
        if (userId.isEmpty()) return o("status", "0");
        for (JsonElement e : s.store.where("files", "userId", userId)) {
            s.store.table("files").remove(userId + "/" + str(e.getAsJsonObject(), "fileId"));
        }
        File[] fs = s.store.priv("label/" + userId).listFiles();
        if (fs != null) for (File f : fs) f.delete();
        return o("status", "1");
    }

    /** A favourite: the label file, its preview (Base64 PNG in "img"), name and size. */
    private JsonElement favUp(ServerStandIn.Req r) throws IOException {
        String id = r.get("fileId");
        if (r.get("userId").isEmpty() || id.isEmpty() || r.file == null) return o("fileId", "-1");
        Store.write(s.store.priv("favourite/" + id + ".xlsd"), r.file);
        String img = "";
        if (!r.get("img").isEmpty()) {
            Store.write(s.store.pub("favourite/" + id + ".png"), Base64.getMimeDecoder().decode(r.get("img")));
            img = r.base + "/files/favourite/" + id + ".png";
        }
        s.store.put("favourites", id, o("fileId", id, "fileName", r.get("fileName"), "userId", r.get("userId"),
                "size", r.get("size"), "img", img, "md5", ServerStandIn.md5(r.file), "updateTime", now(), "flag", 1,
                "shared", 0, "category", ""));
        return o("fileId", id, "status", "1");
    }

    /** A favourite's file, else a cloud template's file of that id (the details screen fetches both here). */
    private Object favDown(ServerStandIn.Req r) throws IOException {
        File f = ServerStandIn.existing(s.store.priv("favourite/" + r.get("fileId") + ".xlsd"));
        return f != null ? f : TemplateApi.templateFile(s, r.get("fileId"));
    }

    private JsonElement favDel(ServerStandIn.Req r) throws IOException {
        JsonObject f = s.store.get("favourites", r.get("fileId"));
        if (f == null || !str(f, "userId").equals(r.get("userId"))) return o("status", "0");
        s.store.table("favourites").remove(r.get("fileId"));
        s.store.priv("favourite/" + r.get("fileId") + ".xlsd").delete();
        return o("status", "1");
    }

    /** op "yes" (or none) puts the favourite in the SHARE zone under the category, "no" takes it out. */
    private JsonElement favShare(ServerStandIn.Req r) throws IOException {
        JsonObject f = s.store.get("favourites", r.get("fileId"));
        if (f == null || !str(f, "userId").equals(r.get("userId"))) return o("status", "0");
        boolean share = !"no".equals(r.get("op"));
        String category = r.get("category").isEmpty() ? "未分类" : r.get("category");
        f.addProperty("shared", share ? 1 : 0);
        if (share) {
            f.addProperty("category", category);
            TemplateApi.addCategory(s, "SHARE", category);
        }
        return o("status", "1", "shared", share ? 1 : 0);
    }

    private JsonElement favInfo(ServerStandIn.Req r) throws IOException {
        JsonObject f = s.store.get("favourites", r.get("templetId"));
        if (f == null) return o("status", "0");
        String path = r.base + "/favourite/down?userId=" + str(f, "userId") + "&fileId=" + str(f, "fileId");
        return o("status", "1", "type", "SHARE", "id", str(f, "fileId"), "code", str(f, "fileId"),
                "templetName", str(f, "fileName"), "templetSize", str(f, "size"), "templetPreviewImg", str(f, "img"),
                "path", path, "url", path, "size", str(f, "size"), "category", str(f, "category"), "printers", "",
                "tailDirection", "", "paperDirection", "", "material", "", "papertype", "", "quantity", "",
                "description", str(f, "fileName"));
    }
}
