/*
 * Stand-in for the HVAC interface server (the app's .NET asmx service): its in-memory state.
 * Loaded at start from the seed file /seed.json (stubs/server/data); stations, users, memberships,
 * meters, messages, check-ins and the hourly readings the simulated feed writes. Every access
 * goes through this object's lock.
 */
package hvacserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Store {

    /** Times of messages, check-ins, memberships and meters: "yyyy-MM-dd HH:mm:ss". */
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Times of readings and switch states: "yyyy-MM-ddTHH:mm:ss". */
    public static final DateTimeFormatter DATADATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static final int TYPE_SWITCH = 2001;

    public static class Station {
        public String equid;
        public String name;
        public double lat;
        public double lon;
        /** Ciphertext of the station key, compared as the app sends it. */
        public String key;
    }

    public static class User {
        public String phone;
        public String password;
        public String username;
        public String email;
        public String image;
    }

    public static class Membership {
        public String phone;
        public String equid;
        public boolean isadmin;
        public boolean banned;
        public String createtime;
    }

    public static class Meter {
        public String meterid;
        public String equid;
        public String metername;
        public int type;
        public String pmeterid;
        public String customname;
        public String memo;
        public String createtime;
        public float maxvalue;
        public float minvalue;
        public boolean deleted;
        /** Switches only: 1 on, 0 off, and when it was set. */
        public int state;
        public LocalDateTime stateTime;

        /** Bounds count as set unless both are 0 (the app sends 0/0 for "no bounds"). */
        public boolean hasBounds() {
            return maxvalue != 0f || minvalue != 0f;
        }
    }

    public static class Message {
        public long seq;
        public String equname;
        public String username;
        public String phone;
        public String msg;
        public int type;
        public LocalDateTime time;
    }

    public static class CheckIn {
        public String phone;
        public String location;
        public double lat;
        public double lon;
        public LocalDateTime time;
    }

    final Map<String, Station> stations = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Membership> memberships = new ArrayList<>();
    final Map<String, Meter> meters = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<CheckIn> checkins = new ArrayList<>();
    /** meterid -> reading time (hour) -> value. */
    final Map<String, TreeMap<LocalDateTime, Float>> readings = new HashMap<>();
    private long nextSeq = 1;

    /** Loads the seed file /seed.json through the class loader. */
    static Store load() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IOException("seed.json not found on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Store store = new Store();
            store.fill(JsonParser.parseReader(reader).getAsJsonObject());
            return store;
        }
    }

    private void fill(JsonObject seed) {
        LocalDate today = LocalDate.now();
        for (JsonElement e : seed.getAsJsonArray("stations")) {
            JsonObject o = e.getAsJsonObject();
            Station s = new Station();
            s.equid = str(o, "equid");
            s.name = str(o, "name");
            s.lat = o.get("lat").getAsDouble();
            s.lon = o.get("lon").getAsDouble();
            s.key = str(o, "key");
            stations.put(s.equid, s);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.phone = str(o, "phone");
            u.password = str(o, "password");
            u.username = str(o, "username");
            u.email = str(o, "email");
            u.image = o.has("image") ? str(o, "image") : "";
            users.put(u.phone, u);
        }
        for (JsonElement e : seed.getAsJsonArray("memberships")) {
            JsonObject o = e.getAsJsonObject();
            Membership m = new Membership();
            m.phone = str(o, "phone");
            m.equid = str(o, "equid");
            m.isadmin = o.get("isadmin").getAsBoolean();
            m.banned = o.get("banned").getAsBoolean();
            m.createtime = str(o, "createtime");
            memberships.add(m);
        }
        LocalDateTime loaded = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        for (JsonElement e : seed.getAsJsonArray("meters")) {
            JsonObject o = e.getAsJsonObject();
            Meter m = new Meter();
            m.meterid = str(o, "meterid");
            m.equid = str(o, "equid");
            m.metername = str(o, "metername");
            m.type = o.get("type").getAsInt();
            m.pmeterid = str(o, "parent");
            m.customname = o.has("customname") ? str(o, "customname") : "";
            m.memo = o.has("memo") ? str(o, "memo") : "";
            m.createtime = str(o, "createtime");
            m.maxvalue = o.has("maxvalue") ? o.get("maxvalue").getAsFloat() : 0f;
            m.minvalue = o.has("minvalue") ? o.get("minvalue").getAsFloat() : 0f;
            m.deleted = o.has("deleted") && o.get("deleted").getAsBoolean();
            if (m.type == TYPE_SWITCH) {
                m.state = o.has("state") ? o.get("state").getAsInt() : 0;
                m.stateTime = loaded;
            }
            meters.put(m.meterid, m);
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject();
            Station s = stations.get(str(o, "equid"));
            String phone = o.has("phone") ? str(o, "phone") : "";
            User author = users.get(phone);
            String username = o.has("username") ? str(o, "username") : (author == null ? "" : author.username);
            addMessage(s.name, o.get("type").getAsInt(), username, phone, str(o, "msg"), relative(today, o));
        }
        for (JsonElement e : seed.getAsJsonArray("checkins")) {
            JsonObject o = e.getAsJsonObject();
            CheckIn c = new CheckIn();
            c.phone = str(o, "phone");
            c.location = str(o, "location");
            c.lat = o.get("lat").getAsDouble();
            c.lon = o.get("lon").getAsDouble();
            c.time = relative(today, o);
            checkins.add(c);
        }
    }

    private static LocalDateTime relative(LocalDate today, JsonObject o) {
        return today.minusDays(o.get("daysAgo").getAsInt()).atTime(LocalTime.parse(str(o, "time")));
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- look-ups (callers hold the lock) ----

    public synchronized Station stationByName(String name) {
        for (Station s : stations.values()) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    public synchronized Station station(String equid) {
        return stations.get(equid);
    }

    public synchronized User user(String phone) {
        return phone == null ? null : users.get(phone);
    }

    public synchronized Membership membership(String phone, String equid) {
        for (Membership m : memberships) {
            if (m.phone.equals(phone) && m.equid.equals(equid)) {
                return m;
            }
        }
        return null;
    }

    public synchronized List<Membership> membershipsOfStation(String equid) {
        List<Membership> list = new ArrayList<>();
        for (Membership m : memberships) {
            if (m.equid.equals(equid)) {
                list.add(m);
            }
        }
        return list;
    }

    public synchronized List<Membership> membershipsOfUser(String phone) {
        List<Membership> list = new ArrayList<>();
        for (Membership m : memberships) {
            if (m.phone.equals(phone)) {
                list.add(m);
            }
        }
        return list;
    }

    public synchronized Meter meter(String meterid) {
        return meterid == null ? null : meters.get(meterid);
    }

    public synchronized List<Meter> metersOfStation(String equid) {
        List<Meter> list = new ArrayList<>();
        for (Meter m : meters.values()) {
            if (m.equid.equals(equid)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Not deleted children of a meter. */
    public synchronized List<Meter> children(String meterid) {
        List<Meter> list = new ArrayList<>();
        for (Meter m : meters.values()) {
            if (meterid.equals(m.pmeterid) && !m.deleted) {
                list.add(m);
            }
        }
        return list;
    }

    /** Messages of a station and type at or after {@code after}, newest first. */
    public synchronized List<Message> messages(String equname, int type, LocalDateTime after) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.equname.equals(equname) && m.type == type && !m.time.isBefore(after)) {
                list.add(m);
            }
        }
        Collections.sort(list, (a, b) -> {
            int c = b.time.compareTo(a.time);
            return c != 0 ? c : Long.compare(b.seq, a.seq);
        });
        return list;
    }

    public synchronized Message addMessage(String equname, int type, String username, String phone, String msg,
                                           LocalDateTime time) {
        Message m = new Message();
        m.seq = nextSeq++;
        m.equname = equname;
        m.type = type;
        m.username = username;
        m.phone = phone;
        m.msg = msg;
        m.time = time;
        messages.add(m);
        return m;
    }

    /** The meter's readings in [from, to), oldest first. */
    public synchronized TreeMap<LocalDateTime, Float> readings(String meterid, LocalDateTime from, LocalDateTime to) {
        TreeMap<LocalDateTime, Float> all = readings.get(meterid);
        if (all == null) {
            return new TreeMap<>();
        }
        return new TreeMap<>(all.subMap(from, true, to, false));
    }

    synchronized void putReading(String meterid, LocalDateTime hour, float value) {
        TreeMap<LocalDateTime, Float> all = readings.get(meterid);
        if (all == null) {
            all = new TreeMap<>();
            readings.put(meterid, all);
        }
        all.put(hour, value);
    }
}
