/*
 * Stores tasks as a JSON array in private shared preferences and turns their times into
 * AlarmManager broadcasts that come back to this receiver as notifications. schedule and cancel
 * share one PendingIntent per task id, built by intent. onReceive reschedules every stored task
 * for any action other than the fire action; for the fire action it posts a notification for the
 * task named in the intent. permitted and exact report whether notifications may be shown and
 * exact alarms set, and older Android versions count as allowed.
 */
package net.cydefen.petplanner;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Alarm extends BroadcastReceiver {
    static final String REM = "planner.reminder";
    static final String FLOAT = "planner.pet";

    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Reminders use a high-importance channel and the pet display a low-importance one;
        // creating a channel that already exists does not duplicate it, so onReceive can call this
        // on every broadcast.
        manager.createNotificationChannel(new NotificationChannel(REM, "任务提醒",
            NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(FLOAT, "桌宠显示",
            NotificationManager.IMPORTANCE_LOW));
    }

    static boolean permitted(Context context) {
        // Below Android 13 only the app-wide notification switch counts; from 13 on, the
        // POST_NOTIFICATIONS runtime permission must also be granted.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    static boolean exact(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pet_planner", Context.MODE_PRIVATE);
    }

    static JSONArray tasks(Context context) {
        // Missing data gives an empty array, and so does stored text that does not parse.
        try { return new JSONArray(prefs(context).getString("tasks", "[]")); }
        catch (JSONException ignored) { return new JSONArray(); }
    }

    static void save(Context context, JSONArray tasks) {
        prefs(context).edit().putString("tasks", tasks.toString()).apply();
    }

    static PendingIntent open(Context context) {
        Intent intent = new Intent(context, Main.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent intent(Context context, String id) {
        Intent intent = new Intent(context, Alarm.class).setAction(
            "net.cydefen.petplanner.FIRE")
            .setData(Uri.parse("petplanner://reminder/" + id));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancel(Context context, String id) {
        context.getSystemService(AlarmManager.class).cancel(intent(context, id));
    }

    static void schedule(Context context, JSONObject item) {
        String id = item.optString("id"); long at = item.optLong("at");
        // Nothing is scheduled for an item with no id, a time that is not in the future, or a done
        // flag.
        if (id.isEmpty() || at <= System.currentTimeMillis() || item.optBoolean("done")) return;
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent pending = intent(context, id);
        if (exact(context)) {
            // If exact alarms are refused with a SecurityException, the fallback below still sets
            // the alarm, only inexactly.
            try { manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending); return; }
            catch (SecurityException ignored) { }
        }
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
    }

    @Override public void onReceive(Context context, Intent intent) {
        channels(context); JSONArray tasks = tasks(context);
        // Any broadcast other than the fire action registers alarms again for all stored tasks;
        // schedule skips those that are past or done.
        if (!"net.cydefen.petplanner.FIRE".equals(intent.getAction())) {
            for (int index = 0; index < tasks.length(); index++) {
                JSONObject item = tasks.optJSONObject(index);
                if (item != null) schedule(context, item);
            }
            return;
        }
        String id = intent.getData() == null ? "" : intent.getData().getLastPathSegment();
        if (!permitted(context) || id.isEmpty()) return;
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject item = tasks.optJSONObject(index);
            // The task must match the id, be open and be due; the 1000 ms allowance lets an alarm
            // delivered up to a second early still fire.
            if (item == null || !id.equals(item.optString("id"))
                || item.optBoolean("done")
                || item.optLong("at") > System.currentTimeMillis() + 1000) continue;
            NotificationManager notifications = context.getSystemService(
                NotificationManager.class);
            Notification.Builder notice = new Notification.Builder(context, REM);
            notice.setSmallIcon(R.drawable.pet).setContentTitle("桌宠提醒你")
                .setContentText(item.optString("title"))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setContentIntent(open(context));
            // The task id is the notification tag, so each task gets its own notification and a
            // repeat for the same task replaces it.
            notifications.notify(id, 1, notice.build());
            return;
        }
    }
}
