// Stand-in for the maker's HTTP server: docking packages (对接包) with versions, entities, conditions, label models, documents and the zipped package; the label preview is a plain picture, since the renderer is not rebuilt.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.server.ServerStandIn.env;
import static standin.server.ServerStandIn.list;
import static standin.server.ServerStandIn.now;
import static standin.server.ServerStandIn.o;
import static standin.server.ServerStandIn.str;

class PkgApi {
    private final ServerStandIn s;

    PkgApi(ServerStandIn s) {
        this.s = s;
    }

    void routes(Map<String, ServerStandIn.Handler> m) {
        m.put("/pkgproject/list", this::packages);
        m.put("/pkgproject/get", r -> {
            JsonObject p = s.store.get("pkgs", r.get("pkgId"));
            return p == null ? env(false, "对接包不存在", "") : env(true, "", p);
        });
        m.put("/pkgproject/save", this::savePackage);
        m.put("/pkgproject/copy", this::copyPackage);
        m.put("/project/delete", this::deletePackage);
        m.put("/version/save", this::saveVersion);
        m.put("/version/delete", r -> {
            boolean ok = s.store.table("versions").remove(r.get("pid") + "/" + r.get("version")) != null;
            return o("status", ok ? "1" : "0");
        });
        m.put("/version/pack", this::pack);
        m.put("/version/QueryPack", r -> o("status", zip(r.get("pid"), r.get("version")).isFile() ? "1" : "0", "index", 0));
        m.put("/version/downPackZip", r -> ServerStandIn.existing(zip(r.get("pid"), r.get("version"))));
        m.put("/pkgentity/list", r -> env(true, "", s.store.where("entities", "pkgId", r.get("pkgId"))));
        m.put("/pkgentity/save", this::saveEntity);
        m.put("/pkgentity/delete", this::deleteEntity);
        m.put("/pkgentity/conditions", r -> env(true, "", s.store.where("conditions", "entityId", r.get("entityId"))));
        m.put("/pkgmodel/new", r -> {
            s.store.put("models", r.get("modelid"), o("modelid", r.get("modelid"), "pkgid", r.get("pkgid"), "entityid", r.get("entityid"),
                    "modelname", "", "modelsize", "", "seq", "0", "printTimes", 1, "path", "", "img", "", "items", new JsonArray()));
            return env(true, "已创建", "");
        });
        m.put("/pkgmodel/list", r -> env(true, "", s.store.where("models", "entityid", r.get("entityId"))));
        m.put("/pkgmodel/detail", r -> {
            JsonObject d = s.store.get("models", r.get("modelid"));
            return d == null ? env(false, "模板不存在", "") : env(true, "", d);
        });
        m.put("/pkgmodel/save", this::saveModel);
        m.put("/pkgmodel/delete", r -> o("status", s.store.table("models").remove(r.get("templateId")) != null ? "1" : "0"));
        m.put("/pkgmodel/up", this::modelUp);
        m.put("/pkgmodel/down", r -> ServerStandIn.existing(s.store.priv("pkgmodel/" + r.get("modelId") + ".xlsd")));
        m.put("/pkgdoc/list", r -> list(s.store.where("docs", "pid", r.get("pid")), true));
        m.put("/pkgdoc/up", this::docUp);
        m.put("/pkgdoc/delete", r -> o("status", s.store.table("docs").remove(r.get("id")) != null ? "1" : "0"));
        m.put("/pkgdoc/down", r -> ServerStandIn.existing(s.store.priv("pkgdoc/" + r.get("id"))));
        m.put("/pkguse/buildlabel", this::buildLabel);
    }

    /** The user's packages; userGroup "全局" (or none) lists all of them, else those of that group. */
    private JsonElement packages(ServerStandIn.Req r) throws IOException {
        JsonArray a = new JsonArray();
        String group = r.get("userGroup");
        for (JsonElement e : s.store.where("pkgs", "userId", r.get("userId"))) {
            String groups = str(e.getAsJsonObject(), "usergroups");
            if (group.isEmpty() || "全局".equals(group) || ("," + groups + ",").contains("," + group + ",")) a.add(e);
        }
        return list(a, true);
    }

    private JsonElement savePackage(ServerStandIn.Req r) throws IOException {
        if (r.get("userId").isEmpty() || r.get("projectName").isEmpty()) return env(false, "请完善信息", "");
        String id = r.get("id");
        JsonObject p = "true".equals(r.get("isNew")) ? null : s.store.get("pkgs", id);
        if (p == null) {
            id = s.store.nextId();
            p = s.store.put("pkgs", id, o("id", id, "userId", r.get("userId"), "addTime", now()));
        }
        p.addProperty("name", r.get("projectName"));
        p.addProperty("version", r.get("versionNum"));
        for (String k : new String[]{"printers", "usergroups", "mark"}) p.addProperty(k, r.get(k));
        s.store.put("versions", id + "/" + r.get("versionNum"), o("pid", id, "version", r.get("versionNum"), "mark", r.get("mark")));
        JsonObject out = env(true, "保存成功", "");
        out.addProperty("id", id);
        return out;
    }

    /** A new package with the given name and the entities, conditions and models of the old one. */
    private JsonElement copyPackage(ServerStandIn.Req r) throws IOException {
        JsonObject old = s.store.get("pkgs", r.get("id"));
        if (old == null) return o("status", "0");
        String id = s.store.nextId();
        JsonObject p = old.deepCopy();
        p.addProperty("id", id);
        p.addProperty("userId", r.get("userId"));
        p.addProperty("addTime", now());
        p.addProperty("name", r.get("projectName").isEmpty() ? str(old, "name") : r.get("projectName"));
        for (String k : new String[]{"mark", "printers"}) if (!r.get(k).isEmpty()) p.addProperty(k, r.get(k));
        if (!r.get("versionNum").isEmpty()) p.addProperty("version", r.get("versionNum"));
        s.store.put("pkgs", id, p);
        for (JsonElement e : s.store.where("entities", "pkgId", r.get("id"))) {
            String eid = s.store.nextId();
            JsonObject copy = e.getAsJsonObject().deepCopy();
            copy.addProperty("id", eid);
            copy.addProperty("pkgId", id);
            s.store.put("entities", eid, copy);
            for (JsonElement c : s.store.where("conditions", "entityId", str(e.getAsJsonObject(), "id"))) {
                String cid = s.store.nextId();
                JsonObject cc = c.getAsJsonObject().deepCopy();
                cc.addProperty("id", cid);
                cc.addProperty("entityId", eid);
                s.store.put("conditions", cid, cc);
            }
            for (JsonElement md : s.store.where("models", "entityid", str(e.getAsJsonObject(), "id"))) {
                JsonObject mc = md.getAsJsonObject().deepCopy();
                String mid = s.store.nextId();
                mc.addProperty("modelid", mid);
                mc.addProperty("pkgid", id);
                mc.addProperty("entityid", eid);
                s.store.put("models", mid, mc);
                File f = s.store.priv("pkgmodel/" + str(md.getAsJsonObject(), "modelid") + ".xlsd");
                if (f.isFile()) Store.write(s.store.priv("pkgmodel/" + mid + ".xlsd"), Files.readAllBytes(f.toPath()));
            }
        }
        return o("status", "1", "id", id);
    }

    private JsonElement deletePackage(ServerStandIn.Req r) throws IOException {
        JsonObject p = s.store.get("pkgs", r.get("id"));
        if (p == null || !str(p, "userId").equals(r.get("userId"))) return o("status", "0");
        s.store.table("pkgs").remove(r.get("id"));
        return o("status", "1");
    }

    /** isNew "true" adds a version (status 0 when it exists), else updates its mark. */
    private JsonElement saveVersion(ServerStandIn.Req r) throws IOException {
        String key = r.get("pid") + "/" + r.get("version");
        JsonObject p = s.store.get("pkgs", r.get("pid"));
        boolean exists = s.store.get("versions", key) != null;
        if (p == null || r.get("version").isEmpty() || exists == "true".equals(r.get("isNew"))) return o("status", "0");
        s.store.put("versions", key, o("pid", r.get("pid"), "version", r.get("version"), "mark", r.get("mark")));
        p.addProperty("version", r.get("version"));
        return o("status", "1");
    }

    private File zip(String pid, String version) {
        return s.store.priv("pack/" + pid.replaceAll("[^\\w-]", "_") + "_" + version.replaceAll("[^\\w.-]", "_") + ".zip");
    }

    /** Zips the package: package.json (package, entities with conditions, models) and the model and document files. */
    private JsonElement pack(ServerStandIn.Req r) throws IOException {
        JsonObject p = s.store.get("pkgs", r.get("pid"));
        if (p == null) return o("status", "0");
        JsonObject all = o("package", p, "version", r.get("version"));
        JsonArray entities = new JsonArray();
        File out = zip(r.get("pid"), r.get("version"));
        out.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            for (JsonElement e : s.store.where("entities", "pkgId", r.get("pid"))) {
                JsonObject entity = e.getAsJsonObject().deepCopy();
                entity.add("conditions", s.store.where("conditions", "entityId", str(entity, "id")));
                JsonArray models = s.store.where("models", "entityid", str(entity, "id"));
                entity.add("models", models);
                entities.add(entity);
                for (JsonElement md : models) {
                    File f = s.store.priv("pkgmodel/" + str(md.getAsJsonObject(), "modelid") + ".xlsd");
                    if (f.isFile()) put(z, "models/" + f.getName(), Files.readAllBytes(f.toPath()));
                }
            }
            for (JsonElement d : s.store.where("docs", "pid", r.get("pid"))) {
                File f = s.store.priv("pkgdoc/" + str(d.getAsJsonObject(), "docId"));
                if (f.isFile()) put(z, "docs/" + str(d.getAsJsonObject(), "name"), Files.readAllBytes(f.toPath()));
            }
            all.add("entities", entities);
            put(z, "package.json", all.toString().getBytes(StandardCharsets.UTF_8));
        }
        return o("status", "1");
    }

    private static void put(ZipOutputStream z, String name, byte[] data) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(data);
        z.closeEntry();
    }

    /** editType "" a new entity (conditions "k1=v1@k2=v2||…"), "2" an entity's name and type, "1" a condition. */
    private JsonElement saveEntity(ServerStandIn.Req r) throws IOException {
        String editType = r.get("editType");
        if ("1".equals(editType)) {
            if (s.store.get("entities", r.get("entityId")) == null) return o("status", "0", "code", "10001", "msg", "实体不存在");
            String id = r.get("id").isEmpty() ? s.store.nextId() : r.get("id");
            s.store.put("conditions", id, o("id", id, "entityId", r.get("entityId"), "key1", r.get("key1"), "value1", r.get("value1"),
                    "key2", r.get("key2"), "value2", r.get("value2")));
            return env(true, "保存成功", "");
        }
        JsonObject e = "2".equals(editType) ? s.store.get("entities", r.get("entityId")) : null;
        if ("2".equals(editType) && e == null) return env(false, "实体不存在", "");
        if (e == null) {
            if (s.store.get("pkgs", r.get("pid")) == null) return env(false, "对接包不存在", "");
            String id = s.store.nextId();
            e = s.store.put("entities", id, o("id", id, "pkgId", r.get("pid"), "version", r.get("version"),
                    "usergroup", r.get("usergroup"), "addTime", now()));
            for (String cond : r.get("conditions").split("\\|\\|")) {
                String[] kv = cond.split("@");
                if (cond.isEmpty() || !kv[0].contains("=")) continue;
                String cid = s.store.nextId();
                String[] a = kv[0].split("=", 2), b = kv.length > 1 && kv[1].contains("=") ? kv[1].split("=", 2) : new String[]{"", ""};
                s.store.put("conditions", cid, o("id", cid, "entityId", id, "key1", a[0], "value1", a[1], "key2", b[0], "value2", b[1]));
            }
        }
        e.addProperty("name", r.get("entityname"));
        e.addProperty("type", r.get("type"));
        JsonObject out = env(true, "保存成功", "");
        out.addProperty("id", str(e, "id"));
        return out;
    }

    /** editType "3" deletes a condition, otherwise the entity with its conditions and models. */
    private JsonElement deleteEntity(ServerStandIn.Req r) throws IOException {
        if ("3".equals(r.get("editType"))) {
            boolean ok = s.store.table("conditions").remove(r.get("id")) != null;
            return env(ok, ok ? "已删除" : "条件不存在", "");
        }
        String id = r.get("entityId");
        if (s.store.table("entities").remove(id) == null) return env(false, "实体不存在", "");
        for (JsonElement c : s.store.where("conditions", "entityId", id)) s.store.table("conditions").remove(str(c.getAsJsonObject(), "id"));
        for (JsonElement md : s.store.where("models", "entityid", id)) s.store.table("models").remove(str(md.getAsJsonObject(), "modelid"));
        return env(true, "已删除", "");
    }

    private JsonElement saveModel(ServerStandIn.Req r) throws IOException {
        JsonObject md = s.store.get("models", r.get("modelId"));
        if (md == null) return env(false, "模板不存在", "");
        md.addProperty("modelname", r.get("modelName"));
        md.addProperty("printTimes", r.get("printtimes").matches("\\d+") ? Integer.parseInt(r.get("printtimes")) : 1);
        return env(true, "保存成功", "");
    }

    /** The upload's file name is "saveName|fileName|modelId|itemId|userId": the label file of that model. */
    private JsonElement modelUp(ServerStandIn.Req r) throws IOException {
        String[] parts = (r.fileName + "||||").split("\\|", -1);
        JsonObject md = s.store.get("models", parts[2]);
        if (md == null || r.file == null) return env(false, "模板不存在", "");
        Store.write(s.store.priv("pkgmodel/" + parts[2] + ".xlsd"), r.file);
        String name = parts[1].isEmpty() ? parts[0] : parts[1];
        if (str(md, "modelname").isEmpty()) md.addProperty("modelname", name.replaceAll("\\.xlsd$", ""));
        md.addProperty("path", name);
        md.addProperty("modelsize", String.valueOf(r.file.length));
        md.getAsJsonArray("items").add(o("modelid", parts[2], "itemid", parts[3].isEmpty() ? s.store.nextId() : parts[3],
                "labelid", name, "printertype", "", "path", name, "labelimage", ""));
        return env(true, "添加成功", "");
    }

    /** The upload's file name is "fileName|saveName|pkgId|userId"; status -3 when it is not. */
    private JsonElement docUp(ServerStandIn.Req r) throws IOException {
        String[] parts = r.fileName.split("\\|", -1);
        if (parts.length < 4 || r.file == null) return o("status", "-3");
        if (s.store.get("pkgs", parts[2]) == null) return o("status", "0");
        String id = s.store.nextId();
        Store.write(s.store.priv("pkgdoc/" + id), r.file);
        s.store.put("docs", id, o("docId", id, "pid", parts[2], "name", parts[1].isEmpty() ? parts[0] : parts[1], "userId", parts[3],
                "addTime", now()));
        return o("status", "1", "docId", id);
    }

    /** One plain picture per model of the entity, with the model's name and the data sent; a label renderer is not rebuilt. */
    private JsonElement buildLabel(ServerStandIn.Req r) throws IOException {
        JsonArray models = s.store.where("models", "entityid", r.get("entityId"));
        if (models.size() == 0) return env(false, "该实体没有模板", "");
        JsonArray out = new JsonArray();
        for (JsonElement md : models) {
            BufferedImage img = new BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 400, 240);
            g.setColor(Color.BLACK);
            g.drawRect(2, 2, 395, 235);
            g.drawString(str(md.getAsJsonObject(), "modelname"), 12, 24);
            String[] lines = r.get("xml").replaceAll("<[^>]*>", " ").trim().split("\\s+");
            for (int i = 0; i < lines.length && i < 9; i++) g.drawString(lines[i], 12, 48 + i * 20);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", png);
            out.add(o("type", "bmp", "content", Base64.getEncoder().encodeToString(png.toByteArray())));
        }
        return env(true, "生成标签成功", out);
    }
}
