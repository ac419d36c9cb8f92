// Stand-in for the maker's HTTP server: its storage, one JSON file per table and the received files, under the data folder the run names.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class Store {
    private final File dir;
    private final Map<String, JsonObject> tables = new HashMap<>();

    Store(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** A table: records keyed by id, loaded from &lt;data&gt;/&lt;name&gt;.json on first use. */
    JsonObject table(String name) throws IOException {
        JsonObject t = tables.get(name);
        if (t == null) {
            File f = new File(dir, name + ".json");
            t = f.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            tables.put(name, t);
        }
        return t;
    }

    JsonObject get(String table, String id) throws IOException {
        JsonElement e = table(table).get(id);
        return e == null ? null : e.getAsJsonObject();
    }

    JsonObject put(String table, String id, JsonObject rec) throws IOException {
        table(table).add(id, rec);
        return rec;
    }

    /** Records of a table whose field equals the value (all records when field is null). */
    JsonArray where(String table, String field, String value) throws IOException {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, JsonElement> e : table(table).entrySet()) {
            if (field == null || value.equals(ServerStandIn.str(e.getValue().getAsJsonObject(), field))) a.add(e.getValue());
        }
        return a;
    }

    /** A new id, counting up from 1001 over the life of the data folder. */
    String nextId() throws IOException {
        JsonObject meta = table("meta");
        long n = meta.has("seq") ? meta.get("seq").getAsLong() + 1 : 1001;
        meta.addProperty("seq", n);
        return String.valueOf(n);
    }

    /** Files only the program's own calls hand back (labels, documents). */
    File priv(String rel) {
        return new File(dir, "files/priv/" + rel);
    }

    /** Pictures served as /files/&lt;rel&gt; (avatars, previews, photos). */
    File pub(String rel) {
        return new File(dir, "files/pub/" + rel);
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** Each table is written beside its file and moved over it, so a reader never meets a half-written table. */
    void save() throws IOException {
        for (Map.Entry<String, JsonObject> e : tables.entrySet()) {
            File tmp = new File(dir, e.getKey() + ".json.tmp");
            Files.write(tmp.toPath(), e.getValue().toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dir, e.getKey() + ".json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** Appends a line to a log file of the data folder. */
    void log(String name, String line) throws IOException {
        File f = new File(dir, "logs/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }
}
