/*
 * Loads, fetches and applies the alias pack used by RuleAliases, keeping the raw JSON in
 * preferences under PACK. init applies the stored pack once per process. refresh calls init and
 * then, unless skipped, downloads the pack on a background thread. The new pack is applied only
 * when it parses, has a higher revision than the current one, and is committed to storage. loaded,
 * busy and last are guarded by the class lock, while revision is volatile so current can read it
 * without locking.
 */
package net.cydefen.petplanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RuleSync {
    static final String PACK = "rulePackV1", ENABLED = "ruleSyncEnabled";
    static final String URL_RULES = "https://pet-rules.example/rules.json";
    private static volatile int revision;
    /**
     * Starting at -60000 lets the first non-forced refresh pass the 30 s throttle, because
     * elapsedRealtime is never negative.
     */
    private static long last = -60000;
    private static boolean loaded, busy;

    static void init(Context context) {
        synchronized (RuleSync.class) {
            if (loaded) return;
            loaded = true;
            try {
                // A missing pack reads as an empty string, which fails to parse. Any failure
                // leaves the aliases empty and revision at 0, and loaded stays true, so it is not
                // retried.
                Pack pack = new Pack(Alarm.prefs(context).getString(PACK, ""));
                RuleAliases.set(pack.aliases);
                revision = pack.rev;
            } catch (Exception ignored) { }
        }
    }
    static int current() { return revision; }

    static void refresh(Context context, boolean forced, Runnable done) {
        Context app = context.getApplicationContext();
        init(app);
        SharedPreferences prefs = Alarm.prefs(app);
        synchronized (RuleSync.class) {
            long now = SystemClock.elapsedRealtime();
            // Skips when a fetch is already running, or, unless forced, when sync is off (it is on
            // by default) or the last fetch began under 30 s ago; done still runs, on the calling
            // thread.
            if (busy || (!forced && (!prefs.getBoolean(ENABLED, true) || now - last < 30000))) {
                if (done != null) done.run();
                return;
            }
            busy = true;
            // busy and last are set under the lock before the thread starts, so two callers cannot
            // both launch a fetch.
            last = now;
        }
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(URL_RULES).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Accept", "application/json");
                if (revision > 0)
                    connection.setRequestProperty("If-None-Match", "\"rules-" + revision + "\"");
                if (connection.getResponseCode() == 200) {
                    String raw = ModelConversation.read(connection.getInputStream(), 8192);
                    Pack pack = new Pack(raw); // an invalid pack keeps the last good one
                    // Storing before applying, and only on a successful commit, keeps the saved
                    // pack and the live aliases at the same revision; a pack with an equal or
                    // lower revision is dropped.
                    if (pack.rev > revision && prefs.edit().putString(PACK, raw).commit()) {
                        RuleAliases.set(pack.aliases); revision = pack.rev;
                    }
                }
            } catch (Exception ignored) { // offline is not an error
            } finally {
                if (connection != null) connection.disconnect();
                // Clearing busy and running done in finally means every launched fetch, whatever
                // fails, ends with done called once on the worker thread.
                synchronized (RuleSync.class) { busy = false; }
                if (done != null) done.run();
            }
        }, "pet-rule-sync").start();
    }

    static final class Pack {
        final int rev; final List<String> aliases;
        Pack(String raw) throws JSONException {
            JSONObject root = new JSONObject(raw);
            Object version = root.opt("revision");
            Object schema = root.opt("schema");
            // The root must have exactly three keys: an integer schema equal to 1, an integer
            // revision of at least 1, and the aliases array read below.
            if (root.length() != 3 || !(schema instanceof Integer)
                    || (Integer) schema != 1 || !(version instanceof Integer)
                    || (Integer) version < 1) throw new JSONException("rule pack version");
            rev = (Integer) version;
            JSONArray array = root.getJSONArray("aliases");
            ArrayList<String> items = new ArrayList<>();
            if (array.length() > 24) throw new JSONException("rule limit");
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i); if (!(value instanceof String)) throw new JSONException("rule type");
                items.add((String) value);
            }
            aliases = RuleAliases.checked(items);
        }
    }
}
