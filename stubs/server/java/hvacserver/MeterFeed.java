/*
 * Stand-in for the HVAC interface server: the simulated meter feed. From 35 days back to the
 * current hour it writes one reading an hour for every meter that is not a switch, from plain
 * formulas per type (deterministic from meter id and time), and an alarm message (type 1) for the
 * station for each reading outside the meter's bounds when bounds are set. A timer adds the new
 * hours' readings as time passes.
 */
package hvacserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class MeterFeed {

    static final int DAYS_BACK = 35;

    private final Store store;
    private ScheduledExecutorService timer;
    /** The last hour written; the feed starts at midnight DAYS_BACK days ago. */
    private LocalDateTime lastHour;

    MeterFeed(Store store) {
        this.store = store;
        this.lastHour = LocalDate.now().minusDays(DAYS_BACK).atStartOfDay().minusHours(1);
    }

    /** Writes the readings up to the current hour, then checks every 30 seconds for a new hour. */
    void start() {
        catchUp();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "hvac-meter-feed");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::catchUp, 30, 30, TimeUnit.SECONDS);
    }

    void stop() {
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    /** Writes every hour after the last one written up to the current hour. */
    void catchUp() {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        synchronized (store) {
            while (lastHour.isBefore(now)) {
                lastHour = lastHour.plusHours(1);
                for (Store.Meter m : store.meters.values()) {
                    if (m.type != Store.TYPE_SWITCH) {
                        write(m, lastHour);
                    }
                }
            }
        }
    }

    private void write(Store.Meter m, LocalDateTime hour) {
        float value = value(m.meterid, m.type, hour);
        store.putReading(m.meterid, hour, value);
        if (!m.deleted && m.hasBounds() && (value > m.maxvalue || value < m.minvalue)) {
            Store.Station s = store.station(m.equid);
            String unit = unit(m.type);
            String text = m.metername + "（" + m.meterid + "）读数" + value + unit
                    + (value > m.maxvalue ? "，高于上限" + m.maxvalue : "，低于下限" + m.minvalue) + unit;
            store.addMessage(s.name, 1, "系统", "", text, hour);
        }
    }

    static String unit(int type) {
        switch (type) {
            case 111:
            case 412:
            case 413:
                return "kWh";
            case 411:
                return "m³";
            case 431:
                return "℃";
            case 456:
                return "%RH";
            default:
                return "";
        }
    }

    /** The reading of a meter for the hour starting at {@code hour}, rounded to 2 decimals. */
    static float value(String meterid, int type, LocalDateTime hour) {
        long id = meterid.hashCode();
        double scale = 0.8 + 0.4 * fraction(mix(id, 0));              // per meter, 0.8 .. 1.2
        double shift = 2.0 * fraction(mix(id, 1));                    // per meter, 0 .. 2 h
        long epochHour = hour.toLocalDate().toEpochDay() * 24 + hour.getHour();
        double noise = fraction(mix(id, epochHour + 2)) - 0.5;        // -0.5 .. 0.5
        double h = hour.getHour() + shift;
        double v;
        switch (type) {
            case 111:   // electricity, kWh in the hour
                v = scale * (20 + 10 * Math.sin(2 * Math.PI * (h - 8) / 24)) + 2 * noise;
                break;
            case 411:   // flow, m³ in the hour
                v = scale * (50 + 20 * Math.sin(2 * Math.PI * (h - 9) / 24)) + 4 * noise;
                break;
            case 412:   // cold, kWh in the hour
                v = scale * (120 + 60 * Math.sin(2 * Math.PI * (h - 10) / 24)) + 6 * noise;
                break;
            case 413:   // heat, kWh in the hour
                v = scale * (80 + 30 * Math.cos(2 * Math.PI * (h - 6) / 24)) + 4 * noise;
                break;
            case 431:   // temperature, ℃, 5 .. 30 over the day
                v = 17.5 + 11 * Math.sin(2 * Math.PI * (h - 9) / 24) + 2 * noise;
                break;
            case 456:   // humidity, %RH, 30 .. 80
                v = 55 + 21 * Math.cos(2 * Math.PI * (h - 4) / 24) + 6 * noise;
                break;
            case 999:   // COP, 3 .. 6
                v = 4.5 + 1.3 * Math.sin(2 * Math.PI * (h - 12) / 24) + 0.3 * noise;
                break;
            default:
                v = 10 + 5 * Math.sin(2 * Math.PI * h / 24) + noise;
                break;
        }
        return Math.round(v * 100) / 100f;
    }

    private static long mix(long a, long b) {
        long x = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        x *= 0xC4CEB9FE1A85EC53L;
        x ^= x >>> 33;
        return x;
    }

    /** 0 .. 1 from the top 53 bits. */
    private static double fraction(long x) {
        return (x >>> 11) * 0x1.0p-53;
    }
}
