/*
 * Stand-in for the HVAC interface server: the methods the app calls, answered from the in-memory
 * state. Each answer is a JSON object with "success" (0 ok, a negative code otherwise) and "msg",
 * plus the keys the app's callers read ("list", "password", the user fields of UserLogin), with
 * list items shaped like the app's pojo classes, which Gson fills by field name.
 *
 * Codes: -1 unknown user, missing or invalid value; -2 unknown station (or, as the method says,
 * wrong old password / station key / unknown phone / not a member); -3 already registered or
 * joined, or not the station's admin; -4 unknown meter type; -5 unknown meter; -6 the meter is
 * already in the asked state (deleted or not); -99 not a member of the station to leave.
 */
package hvacserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Api {

    /** The meter types the app knows (ManageInstance.typeMap). */
    static final Set<Integer> TYPES = new HashSet<>(Arrays.asList(111, 411, 412, 413, 431, 456, 999, Store.TYPE_SWITCH));
    /** Energy types: a day's value is the sum of its hours; other types take the mean. */
    static final Set<Integer> ENERGY_TYPES = new HashSet<>(Arrays.asList(111, 412, 413));

    private final Store store;
    private final MeterFeed feed;

    Api(Store store, MeterFeed feed) {
        this.store = store;
        this.feed = feed;
    }

    JsonObject call(HvacServer.Request r) throws HvacServer.Fault {
        feed.catchUp();
        synchronized (store) {
            switch (r.method) {
                case "UserLogin": return userLogin(r);
                case "UserRegisterWithId": return userRegisterWithId(r);
                case "UserQueryEqu": return userQueryEqu(r);
                case "UserAddEquWithId": return userAddEquWithId(r);
                case "UserDelEqu": return userDelEqu(r);
                case "UserChangePassword": return userChangePassword(r);
                case "UserResetPassword": return userResetPassword(r);
                case "UserSetPortrait": return userSetPortrait(r);
                case "UserEnum": return userEnum(r);
                case "UserSetEnabled": return userSetEnabled(r);
                case "UserSetAdmin": return userSetAdmin(r);
                case "EquQueryPasswordEncrypt": return equQueryPasswordEncrypt(r);
                case "EquSetPasswordEncrypt": return equSetPasswordEncrypt(r);
                case "MeterQueryWithType": return meterQueryWithType(r);
                case "MeterQuerySubByMeterId": return meterQuerySubByMeterId(r);
                case "MeterDel": return meterDel(r);
                case "MeterEnumDeleted": return meterEnumDeleted(r);
                case "MeterReAdd": return meterReAdd(r);
                case "MeterEditInfo": return meterEditInfo(r);
                case "DataQueryByDay": return dataQueryByDay(r);
                case "MDataQueryByDay": return mDataQueryByDay(r);
                case "MDataQueryByDays": return mDataQueryByDays(r);
                case "DataQueryCurrent": return dataQueryCurrent(r);
                case "MeterOnOffWithPassword": return meterOnOffWithPassword(r);
                case "MessageQuery": return messageQuery(r);
                case "MessagePublish": return messagePublish(r);
                case "CheckinfoLog": return checkinfoLog(r);
                case "CheckinfoQueryByEqu": return checkinfoQueryByEqu(r);
                default:
                    throw new HvacServer.Fault("soap:Client", "Server did not recognize the method " + r.method);
            }
        }
    }

    // ---- users ----

    private JsonObject userLogin(HvacServer.Request r) {
        Store.User u = store.user(r.str("phone"));
        if (u == null || !u.password.equals(r.str("password"))) {
            return fail(-1, "手机号或密码错误");
        }
        JsonObject o = ok("登录成功");
        o.addProperty("phone", u.phone);
        o.addProperty("username", u.username);
        o.addProperty("email", u.email);
        o.addProperty("image", u.image == null ? "" : u.image);
        return o;
    }

    private JsonObject userRegisterWithId(HvacServer.Request r) {
        String phone = r.str("phone");
        if (blank(phone) || blank(r.str("password")) || blank(r.str("username"))) {
            return fail(-1, "注册信息不完整");
        }
        Store.Station s = station(r.str("equname"), r.str("equid"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        if (store.user(phone) != null) {
            return fail(-3, "该手机号已注册");
        }
        Store.User u = new Store.User();
        u.phone = phone;
        u.password = r.str("password");
        u.username = r.str("username");
        u.email = r.str("email") == null ? "" : r.str("email");
        u.image = "";
        store.users.put(phone, u);
        join(phone, s);
        return ok("注册成功");
    }

    private JsonObject userQueryEqu(HvacServer.Request r) {
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        JsonArray list = new JsonArray();
        for (Store.Membership m : store.membershipsOfUser(u.phone)) {
            Store.Station s = store.station(m.equid);
            JsonObject e = new JsonObject();
            e.addProperty("phone", u.phone);
            e.addProperty("equname", s.name);
            e.addProperty("isadmin", m.isadmin);
            e.addProperty("disabled", m.banned);
            e.addProperty("createtime", m.createtime);
            e.addProperty("lat", s.lat);
            e.addProperty("lon", s.lon);
            e.addProperty("equid", s.equid);
            list.add(e);
        }
        return ok("查询成功", list);
    }

    private JsonObject userAddEquWithId(HvacServer.Request r) {
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        Store.Station s = station(r.str("equname"), r.str("equid"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        if (store.membership(u.phone, s.equid) != null) {
            return fail(-3, "已添加该设备站");
        }
        join(u.phone, s);
        return ok("加入设备站成功");
    }

    private JsonObject userDelEqu(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        String equid = r.str("equid");
        Store.Membership m = null;
        if (s != null && (blank(equid) || equid.equals(s.equid))) {
            m = store.membership(r.str("phone"), s.equid);
        }
        if (m == null) {
            return fail(-99, "您不是该设备站的成员");
        }
        store.memberships.remove(m);
        return ok("删除成功");
    }

    private JsonObject userChangePassword(HvacServer.Request r) {
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        if (!u.password.equals(r.str("oldpassword"))) {
            return fail(-2, "原密码不正确");
        }
        if (blank(r.str("newpassword"))) {
            return fail(-1, "新密码不能为空");
        }
        u.password = r.str("newpassword");
        return ok("修改密码成功");
    }

    private JsonObject userResetPassword(HvacServer.Request r) {
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-2, "该手机号未注册");
        }
        if (blank(r.str("newpassword"))) {
            return fail(-1, "新密码不能为空");
        }
        u.password = r.str("newpassword");
        return ok("重置密码成功");
    }

    private JsonObject userSetPortrait(HvacServer.Request r) {
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        u.image = r.str("portait") == null ? "" : r.str("portait");
        return ok("上传头像成功");
    }

    private JsonObject userEnum(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        JsonArray list = new JsonArray();
        for (Store.Membership m : store.membershipsOfStation(s.equid)) {
            Store.User u = store.user(m.phone);
            JsonObject c = new JsonObject();
            c.addProperty("phone", u.phone);
            c.addProperty("username", u.username);
            c.addProperty("isAdmin", m.isadmin);
            c.addProperty("enanbled", m.banned);
            c.addProperty("image", u.image == null ? "" : u.image);
            list.add(c);
        }
        return ok("查询成功", list);
    }

    /** enabled = true bans the member at the station (PeopleActivity's 禁用), false lifts it. */
    private JsonObject userSetEnabled(HvacServer.Request r) throws HvacServer.Fault {
        boolean banned = r.bool("enabled");
        Store.Membership m = member(r.str("phone"), r.str("equName"));
        if (m == null) {
            return fail(-2, "不存在该设备站或成员");
        }
        m.banned = banned;
        return ok(banned ? "禁用成功" : "解除禁用成功");
    }

    private JsonObject userSetAdmin(HvacServer.Request r) throws HvacServer.Fault {
        boolean admin = r.bool("isAdmin");
        Store.Membership m = member(r.str("phone"), r.str("equName"));
        if (m == null) {
            return fail(-2, "不存在该设备站或成员");
        }
        m.isadmin = admin;
        return ok("设置成功");
    }

    // ---- station key ----

    private JsonObject equQueryPasswordEncrypt(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        JsonObject o = ok("查询成功");
        o.addProperty("password", s.key);
        return o;
    }

    private JsonObject equSetPasswordEncrypt(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        Store.Membership m = s == null ? null : store.membership(r.str("phone"), s.equid);
        if (m == null || !m.isadmin) {
            return fail(-3, "您不是该设备站的管理员");
        }
        if (!s.key.equals(r.str("oldpassword"))) {
            return fail(-2, "原始密钥错误");
        }
        if (blank(r.str("newpassword"))) {
            return fail(-1, "新密钥不能为空");
        }
        s.key = r.str("newpassword");
        return ok("修改密钥成功");
    }

    // ---- meters ----

    private JsonObject meterQueryWithType(HvacServer.Request r) {
        Integer type = parseInt(r.str("type"));
        if (type == null || !TYPES.contains(type)) {
            return fail(-4, "类型无效");
        }
        Store.Station s = store.stationByName(r.str("equname"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        JsonArray list = new JsonArray();
        for (Store.Meter m : store.metersOfStation(s.equid)) {
            if (m.type == type && m.pmeterid == null && !m.deleted) {
                list.add(meterJson(m));
            }
        }
        return ok("查询成功", list);
    }

    private JsonObject meterQuerySubByMeterId(HvacServer.Request r) {
        Store.Meter parent = store.meter(r.str("meterid"));
        if (parent == null) {
            return fail(-5, "不存在该设备");
        }
        JsonArray list = new JsonArray();
        for (Store.Meter m : store.children(parent.meterid)) {
            list.add(meterJson(m));
        }
        return ok("查询成功", list);
    }

    private JsonObject meterDel(HvacServer.Request r) {
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        Store.Meter m = store.meter(r.str("meterid"));
        if (m == null) {
            return fail(-5, "不存在该设备");
        }
        if (m.deleted) {
            return fail(-6, "设备已删除");
        }
        m.deleted = true;
        operationLog(m, u, u.username + "删除了设备" + m.metername + "（" + m.meterid + "）");
        return ok("删除成功");
    }

    private JsonObject meterEnumDeleted(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        JsonArray list = new JsonArray();
        for (Store.Meter m : store.metersOfStation(s.equid)) {
            if (m.deleted) {
                list.add(meterJson(m));
            }
        }
        return ok("查询成功", list);
    }

    private JsonObject meterReAdd(HvacServer.Request r) {
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        Store.Meter m = store.meter(r.str("meterid"));
        if (m == null) {
            return fail(-5, "不存在该设备");
        }
        if (!m.deleted) {
            return fail(-6, "设备已存在");
        }
        m.deleted = false;
        operationLog(m, u, u.username + "重新添加了设备" + m.metername + "（" + m.meterid + "）");
        return ok("添加设备成功");
    }

    private JsonObject meterEditInfo(HvacServer.Request r) throws HvacServer.Fault {
        float max = r.num("maxvalue");
        float min = r.num("minvalue");
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        Store.Meter m = store.meter(r.str("meterid"));
        if (m == null) {
            return fail(-5, "不存在该设备");
        }
        if (min > max) {
            return fail(-1, "最小值不能大于最大值");
        }
        m.maxvalue = max;
        m.minvalue = min;
        m.customname = r.str("customname") == null ? "" : r.str("customname");
        m.memo = r.str("metermemo") == null ? "" : r.str("metermemo");
        String bounds = m.hasBounds() ? "范围" + min + "~" + max : "不设范围";
        operationLog(m, u, u.username + "修改了设备" + m.metername + "（" + m.meterid + "）：" + bounds
                + "，自定义名称“" + m.customname + "”，备注“" + m.memo + "”");
        return ok("提交成功");
    }

    // ---- readings ----

    private JsonObject dataQueryByDay(HvacServer.Request r) {
        Store.Meter m = store.meter(r.str("meterid"));
        if (m == null) {
            return fail(-5, "不存在该设备");
        }
        LocalDate day = parseDay(r.str("day"));
        if (day == null) {
            return fail(-1, "日期格式错误");
        }
        return ok("查询成功", hourValues(m, day));
    }

    private JsonObject mDataQueryByDay(HvacServer.Request r) {
        LocalDate day = parseDay(r.str("day"));
        if (day == null) {
            return fail(-1, "日期格式错误");
        }
        List<Store.Meter> meters = meters(r.meterids);
        if (meters == null) {
            return fail(-5, "不存在该设备");
        }
        JsonArray list = new JsonArray();
        for (Store.Meter m : meters) {
            list.add(ok("查询成功", hourValues(m, day)));
        }
        return ok("查询成功", list);
    }

    private JsonObject mDataQueryByDays(HvacServer.Request r) {
        LocalDate begin = parseDay(r.str("daybegin"));
        LocalDate end = parseDay(r.str("dayend"));
        if (begin == null || end == null || begin.isAfter(end)) {
            return fail(-1, "日期格式错误");
        }
        List<Store.Meter> meters = meters(r.meterids);
        if (meters == null) {
            return fail(-5, "不存在该设备");
        }
        JsonArray list = new JsonArray();
        for (Store.Meter m : meters) {
            TreeMap<LocalDateTime, Float> hours =
                    store.readings(m.meterid, begin.atStartOfDay(), end.plusDays(1).atStartOfDay());
            TreeMap<LocalDate, double[]> days = new TreeMap<>();   // day -> {sum, count}
            for (Map.Entry<LocalDateTime, Float> e : hours.entrySet()) {
                LocalDate d = e.getKey().toLocalDate();
                double[] acc = days.get(d);
                if (acc == null) {
                    acc = new double[2];
                    days.put(d, acc);
                }
                acc[0] += e.getValue();
                acc[1]++;
            }
            JsonArray values = new JsonArray();
            for (Map.Entry<LocalDate, double[]> e : days.entrySet()) {
                double[] acc = e.getValue();
                double v = ENERGY_TYPES.contains(m.type) ? acc[0] : acc[0] / acc[1];
                values.add(value(m, (float) (Math.round(v * 100) / 100.0), e.getKey().atStartOfDay()));
            }
            list.add(ok("查询成功", values));
        }
        return ok("查询成功", list);
    }

    // ---- switches ----

    private JsonObject dataQueryCurrent(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        String like = r.str("customname") == null ? "" : r.str("customname");
        JsonArray list = new JsonArray();
        for (Store.Meter m : store.metersOfStation(s.equid)) {
            if (m.type == Store.TYPE_SWITCH && !m.deleted && m.customname.contains(like)) {
                JsonObject o = new JsonObject();
                o.addProperty("meterid", m.meterid);
                o.addProperty("metername", m.metername);
                o.addProperty("data", (float) m.state);
                o.addProperty("datadate", Store.DATADATE.format(m.stateTime));
                list.add(o);
            }
        }
        return ok("查询成功", list);
    }

    private JsonObject meterOnOffWithPassword(HvacServer.Request r) throws HvacServer.Fault {
        boolean on = r.bool("onOff");
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        Store.Meter m = store.meter(r.str("meterid"));
        if (m == null || m.type != Store.TYPE_SWITCH) {
            return fail(-5, "不存在该开关");
        }
        Store.Station s = store.station(m.equid);
        if (!s.key.equals(r.str("password"))) {
            return fail(-2, "密钥错误");
        }
        m.state = on ? 1 : 0;
        m.stateTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        operationLog(m, u, u.username + (on ? "打开了" : "关闭了") + m.metername + "（" + m.meterid + "）");
        return ok(on ? "已打开" : "已关闭");
    }

    // ---- messages ----

    private JsonObject messageQuery(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        Integer type = parseInt(r.str("type"));
        LocalDateTime after = parseAfter(r.str("after"));
        if (type == null || after == null) {
            return fail(-1, "参数格式错误");
        }
        JsonArray list = new JsonArray();
        for (Store.Message m : store.messages(s.name, type, after)) {
            JsonObject o = new JsonObject();
            o.addProperty("username", m.username);
            o.addProperty("phone", m.phone);
            o.addProperty("msg", m.msg);
            o.addProperty("type", m.type);
            o.addProperty("time", Store.TIME.format(m.time));
            o.addProperty("equname", m.equname);
            list.add(o);
        }
        return ok("查询成功", list);
    }

    private JsonObject messagePublish(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        Integer type = parseInt(r.str("type"));
        if (type == null || blank(r.str("msg"))) {
            return fail(-1, "消息内容或类型无效");
        }
        store.addMessage(s.name, type, u.username, u.phone, r.str("msg"),
                LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        return ok("发布成功");
    }

    // ---- check-ins ----

    private JsonObject checkinfoLog(HvacServer.Request r) throws HvacServer.Fault {
        double lat = r.dbl("lat");
        double lon = r.dbl("lon");
        Store.User u = store.user(r.str("phone"));
        if (u == null) {
            return fail(-1, "用户不存在");
        }
        Store.CheckIn c = new Store.CheckIn();
        c.phone = u.phone;
        c.location = r.str("location") == null ? "" : r.str("location");
        c.lat = lat;
        c.lon = lon;
        c.time = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        store.checkins.add(c);
        return ok("打卡成功");
    }

    private JsonObject checkinfoQueryByEqu(HvacServer.Request r) {
        Store.Station s = store.stationByName(r.str("equname"));
        if (s == null) {
            return fail(-2, "不存在该设备站");
        }
        LocalDateTime after = parseAfter(r.str("after"));
        if (after == null) {
            return fail(-1, "日期格式错误");
        }
        Set<String> members = new HashSet<>();
        for (Store.Membership m : store.membershipsOfStation(s.equid)) {
            members.add(m.phone);
        }
        List<Store.CheckIn> found = new ArrayList<>();
        for (Store.CheckIn c : store.checkins) {
            if (members.contains(c.phone) && !c.time.isBefore(after)) {
                found.add(c);
            }
        }
        found.sort((a, b) -> b.time.compareTo(a.time));   // newest first
        JsonArray list = new JsonArray();
        for (Store.CheckIn c : found) {
            list.add(checkLogJson(c));
        }
        return ok("查询成功", list);
    }

    private JsonObject checkLogJson(Store.CheckIn c) {
        Store.User u = store.user(c.phone);
        JsonObject o = new JsonObject();
        o.addProperty("phone", c.phone);
        o.addProperty("userName", u == null ? "" : u.username);
        o.addProperty("lon", c.lon);
        o.addProperty("lat", c.lat);
        o.addProperty("location", c.location);
        o.addProperty("time", Store.TIME.format(c.time));
        return o;
    }

    // ---- helpers ----

    private JsonObject meterJson(Store.Meter m) {
        JsonObject o = new JsonObject();
        o.addProperty("metername", m.metername);
        o.addProperty("meterid", m.meterid);
        o.addProperty("metertype", String.valueOf(m.type));
        o.addProperty("createtime", m.createtime);
        o.addProperty("maxvalue", m.maxvalue);
        o.addProperty("minvalue", m.minvalue);
        o.addProperty("customname", m.customname);
        o.addProperty("metermemo", m.memo);
        if (m.pmeterid != null) {
            o.addProperty("pmeterid", m.pmeterid);
        }
        o.addProperty("submetercount", store.children(m.meterid).size());
        return o;
    }

    private JsonArray hourValues(Store.Meter m, LocalDate day) {
        JsonArray values = new JsonArray();
        TreeMap<LocalDateTime, Float> hours =
                store.readings(m.meterid, day.atStartOfDay(), day.plusDays(1).atStartOfDay());
        for (Map.Entry<LocalDateTime, Float> e : hours.entrySet()) {
            values.add(value(m, e.getValue(), e.getKey()));
        }
        return values;
    }

    private static JsonObject value(Store.Meter m, float data, LocalDateTime time) {
        JsonObject o = new JsonObject();
        o.addProperty("data", data);
        o.addProperty("meterid", m.meterid);
        o.addProperty("datadate", Store.DATADATE.format(time));
        return o;
    }

    /** The meters of the ids in order, or null when the list is empty or an id is unknown. */
    private List<Store.Meter> meters(List<String> ids) {
        if (ids.isEmpty()) {
            return null;
        }
        List<Store.Meter> list = new ArrayList<>();
        for (String id : ids) {
            Store.Meter m = store.meter(id);
            if (m == null) {
                return null;
            }
            list.add(m);
        }
        return list;
    }

    private void operationLog(Store.Meter m, Store.User u, String text) {
        Store.Station s = store.station(m.equid);
        store.addMessage(s.name, 3, u.username, u.phone, text, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
    }

    private void join(String phone, Store.Station s) {
        Store.Membership m = new Store.Membership();
        m.phone = phone;
        m.equid = s.equid;
        m.createtime = Store.TIME.format(LocalDateTime.now());
        store.memberships.add(m);
    }

    /** The station of that name whose id is equid, or null. */
    private Store.Station station(String equname, String equid) {
        Store.Station s = store.stationByName(equname);
        return s != null && s.equid.equals(equid) ? s : null;
    }

    private Store.Membership member(String phone, String equname) {
        Store.Station s = store.stationByName(equname);
        return s == null ? null : store.membership(phone, s.equid);
    }

    private static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 0);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject ok(String msg, JsonArray list) {
        JsonObject o = ok(msg);
        o.add("list", list);
        return o;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Integer parseInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "yyyy-MM-dd" (a longer text counts by its first 10 characters), or null. */
    static LocalDate parseDay(String s) {
        if (s == null || s.trim().length() < 10) {
            return null;
        }
        try {
            return LocalDate.parse(s.trim().substring(0, 10));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "yyyy-MM-dd", "yyyy-MM-ddTHH:mm:ss" or "yyyy-MM-dd HH:mm:ss", or null. */
    static LocalDateTime parseAfter(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        try {
            if (t.length() == 10) {
                return LocalDate.parse(t).atStartOfDay();
            }
            return LocalDateTime.parse(t.replace(' ', 'T'));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
