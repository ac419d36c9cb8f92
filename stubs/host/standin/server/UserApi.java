// Stand-in for the maker's HTTP server: users, SMS and picture codes (printed, not sent), login, profile, sign-in, groups, feedback and crash logs.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import static standin.server.ServerStandIn.env;
import static standin.server.ServerStandIn.now;
import static standin.server.ServerStandIn.o;
import static standin.server.ServerStandIn.str;

/**
 * Maps request paths to handlers that keep users, one-time codes, groups, feedback and a crash log
 * in tables of the store held by the ServerStandIn passed in. Handlers edit the user and group
 * objects the store returns, and the /user paths answer through env envelopes while the others
 * answer with bare objects such as a userid or status field. A code kept by code() is removed once
 * checkCode() matches it, so /user/sms must come before each /user/login or /user/unregister call.
 * byField finds a user by scanning every stored user for an equal, non-empty field value.
 */
class UserApi {
    private final ServerStandIn s;
    private final Random random = new Random();

    UserApi(ServerStandIn s) {
        this.s = s;
    }

    void routes(Map<String, ServerStandIn.Handler> m) {
        m.put("/user/sms", this::sms);
        m.put("/user/login", this::login);
        m.put("/user/unregister", this::unregister);
        m.put("/user/getsigninfo", r -> signInfo(user(r), "签到信息"));
        m.put("/user/signin", this::signIn);
        m.put("/user/save", this::save);
        m.put("/user/upImg", this::upImg);
        m.put("/user/grouplistbyuser", r -> groups(r, true));
        m.put("/user/grouplistexcludeuser", r -> groups(r, false));
        m.put("/user/userlistbygid", this::members);
        m.put("/user/addgroup", this::addGroup);
        m.put("/user/groupcreate", this::createGroup);
        m.put("/login", this::loginV1);
        m.put("/getIdCode", r -> o("IDCode", code("idcode")));
        m.put("/register", this::register);
        m.put("/loginOnOthers", this::loginOnOthers);
        m.put("/feedback", this::feedback);
        m.put("/SaveLog", r -> {
            s.store.log("crash.log", now() + " pkg=" + r.get("pkg") + " imei=" + r.get("imei") + "\n" + r.get("msg"));
            return o("status", "1");
        });
    }

    /** A new 4-digit code kept for the phone; it is printed, since an SMS gateway is not rebuilt. */
    private String code(String phone) throws IOException {
        String code = String.format("%04d", random.nextInt(10000));
        s.store.put("codes", phone, o("code", code, "time", now()));
        System.out.println("[server] SMS code for " + phone + ": " + code);
        return code;
    }

    /** Whether the code matches the one last sent to the phone; a matching code is used up. */
    private boolean checkCode(String phone, String code) throws IOException {
        JsonObject c = s.store.get("codes", phone);
        if (c == null || code.isEmpty() || !code.equals(str(c, "code"))) return false;
        s.store.table("codes").remove(phone);
        return true;
    }

    private JsonElement sms(ServerStandIn.Req r) throws IOException {
        String phone = r.get("phone");
        if (!phone.matches("\\d*\\|?\\d{5,}")) return env(false, "手机号码有误", "");
        code(phone);
        return env(true, "验证码已发送", "");
    }

    JsonObject user(ServerStandIn.Req r) throws IOException {
        return s.store.get("users", r.any("userId", "userid", "uid"));
    }

    private JsonObject byField(String field, String value) throws IOException {
        for (Map.Entry<String, JsonElement> e : s.store.table("users").entrySet()) {
            if (!value.isEmpty() && value.equals(str(e.getValue().getAsJsonObject(), field))) return e.getValue().getAsJsonObject();
        }
        return null;
    }

    private JsonObject newUser(String phone) throws IOException {
        String id = s.store.nextId();
        JsonObject u = o("userId", id, "uid", "U" + id, "phone", phone, "name", "", "img", "", "email", "", "score", 0,
                "addTime", now());
        u.add("signins", new JsonArray());
        return s.store.put("users", id, u);
    }

    /** The phone is kept as "country|number" (as the SMS code is sent) and answered as the number that the screens show. */
    private JsonObject loginData(JsonObject u, boolean bound) {
        return o("userId", str(u, "userId"), "uid", str(u, "uid"), "phoneIsBinding", bound, "name", str(u, "name"),
                "img", str(u, "img"), "email", str(u, "email"), "phone", str(u, "phone").replaceFirst("^\\d*\\|", ""), "score", u.get("score"));
    }

    /** type 2: phone + SMS code; 11/12/13: a QQ/WeChat/Weibo account; 21/22/23: bind such an account to a phone. */
    private JsonElement login(ServerStandIn.Req r) throws IOException {
        String type = r.get("type");
        String third = "third" + r.get("account");
        if (type.startsWith("1") && type.length() == 2) {
            JsonObject u = byField(third, type);
            if (u == null) return env(true, "请绑定手机", o("phoneIsBinding", false, "userId", "", "uid", ""));
            return env(true, "登录成功", loginData(u, true));
        }
        String phone = r.get("u_phone");
        if (!checkCode(phone, r.get("u_code"))) return env(false, "验证码错误", "");
        JsonObject u = byField("phone", phone);
        if (u == null) u = newUser(phone);
        if (type.startsWith("2") && type.length() == 2) u.addProperty(third, "1" + type.substring(1));
        u.addProperty("signinDev", r.get("signinDev"));
        return env(true, "登录成功", loginData(u, true));
    }

    private JsonElement unregister(ServerStandIn.Req r) throws IOException {
        JsonObject u = user(r);
        String phone = r.get("u_phone");
        if (u == null || !phone.equals(str(u, "phone"))) return env(false, "手机号与账号不符", "");
        if (!checkCode(phone, r.get("u_code"))) return env(false, "验证码错误", "");
        s.store.table("users").remove(str(u, "userId"));
        return env(true, "账号已注销", "");
    }

    /** Sign-in counts: last date, days signed, days in a row up to the last one, score. */
    private JsonElement signInfo(JsonObject u, String msg) throws IOException {
        if (u == null) return env(false, "用户不存在", "");
        JsonArray days = u.getAsJsonArray("signins");
        int row = 0;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        if (days.size() > 0) {
            try {
                c.setTime(f.parse(days.get(days.size() - 1).getAsString()));
            } catch (java.text.ParseException e) {
                throw new IOException(e);
            }
            for (int i = days.size() - 1; i >= 0 && days.get(i).getAsString().equals(f.format(c.getTime())); i--) {
                row++;
                c.add(Calendar.DATE, -1);
            }
        }
        String last = days.size() > 0 ? days.get(days.size() - 1).getAsString() : "";
        JsonObject info = o("signtime", last, "totalday", days.size(), "numday", row, "totalscore", u.get("score"));
        JsonObject e = env(true, msg, info);
        for (String k : info.keySet()) e.add(k, info.get(k));
        return e;
    }

    private JsonElement signIn(ServerStandIn.Req r) throws IOException {
        JsonObject u = user(r);
        if (u == null) return env(false, "用户不存在", "");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        JsonArray days = u.getAsJsonArray("signins");
        if (days.size() > 0 && days.get(days.size() - 1).getAsString().equals(today)) return env(false, "今天已签到", "");
        days.add(today);
        int score = u.get("score").getAsInt() + (r.get("score").matches("\\d+") ? Integer.parseInt(r.get("score")) : 0);
        u.addProperty("score", score);
        u.addProperty("loc", r.get("loc"));
        return env(true, "签到成功", String.valueOf(score));
    }

    private JsonElement save(ServerStandIn.Req r) throws IOException {
        JsonObject u = user(r);
        if (u == null) return env(false, "用户不存在", "");
        u.addProperty("name", r.get("uname"));
        u.addProperty("email", r.get("email"));
        return env(true, "保存成功", "");
    }

    private JsonElement upImg(ServerStandIn.Req r) throws IOException {
        JsonObject u = user(r);
        if (u == null || r.file == null) return env(false, u == null ? "用户不存在" : "没有图片", "");
        String name = "avatar/" + str(u, "userId") + "_" + System.currentTimeMillis() + ".png";
        Store.write(s.store.pub(name), r.file);
        u.addProperty("img", r.base + "/files/" + name);
        return env(true, "头像已更新", str(u, "img"));
    }

    private JsonElement groups(ServerStandIn.Req r, boolean member) throws IOException {
        JsonObject u = user(r);
        if (u == null) return env(false, "用户不存在", "");
        JsonArray a = new JsonArray();
        for (Map.Entry<String, JsonElement> e : s.store.table("groups").entrySet()) {
            JsonObject g = e.getValue().getAsJsonObject();
            boolean in = g.getAsJsonArray("members").contains(u.get("userId"));
            if (in == member) a.add(o("groupid", e.getKey(), "groupname", str(g, "groupname"), "groupowner", str(g, "groupowner"),
                    "status", in ? 1 : 0));
        }
        return env(true, "", a);
    }

    private JsonElement members(ServerStandIn.Req r) throws IOException {
        JsonObject g = s.store.get("groups", r.get("gid"));
        if (g == null) return env(false, "群不存在", "");
        JsonArray a = new JsonArray();
        for (JsonElement id : g.getAsJsonArray("members")) {
            JsonObject u = s.store.get("users", id.getAsString());
            if (u != null) a.add(o("userid", str(u, "userId"), "name", str(u, "name"), "userimg", str(u, "img")));
        }
        return env(true, "", a);
    }

    private JsonElement addGroup(ServerStandIn.Req r) throws IOException {
        JsonObject u = user(r);
        JsonObject g = s.store.get("groups", r.get("groupid"));
        if (u == null || g == null) return env(false, u == null ? "用户不存在" : "群不存在", "");
        if (!g.getAsJsonArray("members").contains(u.get("userId"))) g.getAsJsonArray("members").add(u.get("userId"));
        return signInfo(u, "已加入" + str(g, "groupname"));
    }

    private JsonElement createGroup(ServerStandIn.Req r) throws IOException {
        JsonObject u = user(r);
        if (u == null || r.get("groupname").isEmpty()) return env(false, u == null ? "用户不存在" : "请输入群名", "");
        JsonObject g = o("groupname", r.get("groupname"), "groupowner", str(u, "userId"));
        JsonArray members = new JsonArray();
        members.add(u.get("userId"));
        g.add("members", members);
        String id = s.store.nextId();
        s.store.put("groups", id, g);
        return env(true, "群已创建", id);
    }

    /** The first login: type 1 by phone (the code was checked on the device), type 3 by account and password. */
    private JsonElement loginV1(ServerStandIn.Req r) throws IOException {
        if ("3".equals(r.get("type"))) {
            JsonObject u = byField("login", r.get("uLogin"));
            if (u == null) return o("userid", "0", "score", "0");
            if (!r.get("uPswd").equals(str(u, "pswd"))) return o("userid", "-2", "score", "0");
            return o("userid", str(u, "userId"), "score", str(u, "score"));
        }
        String phone = r.get("phone");
        if (!phone.matches("\\d{5,}")) return o("userid", "-1");
        JsonObject u = null;
        for (JsonElement e : s.store.where("users", null, "")) {
            String p = str(e.getAsJsonObject(), "phone");
            if (p.equals(phone) || p.endsWith("|" + phone)) u = e.getAsJsonObject();
        }
        if (u == null) u = newUser(phone);
        return o("userid", str(u, "userId"), "score", str(u, "score"));
    }

    private JsonElement register(ServerStandIn.Req r) throws IOException {
        String login = r.get("uLogin");
        if (login.isEmpty() || r.get("uPswd").isEmpty()) return o("userid", "0");
        if (byField("login", login) != null || byField("phone", r.get("uPhone")) != null || byField("email", r.get("email")) != null) {
            return o("userid", "-1");
        }
        JsonObject u = newUser(r.get("uPhone"));
        for (String k : new String[]{"constellatory", "gender", "birthday", "address", "bloodType"}) u.addProperty(k, r.get(k));
        u.addProperty("login", login);
        u.addProperty("pswd", r.get("uPswd"));
        u.addProperty("name", r.get("uName"));
        u.addProperty("email", r.get("email"));
        return o("userid", str(u, "userId"));
    }

    private JsonElement loginOnOthers(ServerStandIn.Req r) throws IOException {
        JsonObject u = byField("login", r.get("uLogin"));
        return o("error", u == null ? 1 : !r.get("uPswd").equals(str(u, "pswd")) ? 2 : 0);
    }

    /** status 1 kept, -1 unknown user, -2 empty advice. */
    private JsonElement feedback(ServerStandIn.Req r) throws IOException {
        if (r.get("advice").trim().isEmpty()) return o("status", "-2", "msg", "反馈内容为空");
        if (user(r) == null) return o("status", "-1", "msg", "用户不存在");
        s.store.put("feedback", s.store.nextId(), o("userId", r.get("userId"), "advice", r.get("advice"), "email", r.get("email"), "time", now()));
        return o("status", "1", "msg", "反馈成功");
    }
}
