/*
 * Robolectric tests of the task path: typed sentences go into Main's quick field and are sent with
 * 添加. The tests then check the JSON array from Alarm.tasks, the rows in main.list and the alarms
 * recorded by the AlarmManager shadow. Further tests drive the edit dialog and the 完成 button, and
 * call Alarm.onReceive directly for a fired reminder and a boot. POST_NOTIFICATIONS is granted
 * before each test.
 */
package net.cydefen.petplanner;

import static net.cydefen.petplanner.MainTest.find;
import static net.cydefen.petplanner.MainTest.idle;
import static net.cydefen.petplanner.MainTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    Application app;

    @Before public void grant() {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Shadow of the application's AlarmManager, read for the alarms that have been scheduled.
     */
    ShadowAlarmManager alarms() { return Shadows.shadowOf(app.getSystemService(AlarmManager.class)); }

    /**
     * Launches a fresh Main on each call, types the text, presses 添加 and idles so the reply and
     * list update are visible.
     */
    Main typed(String text) {
        Main main = launch();
        main.quick.setText(text);
        find(main.getWindow().getDecorView(), "添加").performClick();
        idle();
        return main;
    }

    /**
     * Epoch milliseconds for tomorrow at hour:00 in the system zone; for example, 15 gives
     * tomorrow 15:00 local, the same value a saved task stores.
     */
    static long tomorrowAt(int hour) {
        return ZonedDateTime.now().toLocalDate().plusDays(1).atTime(hour, 0)
                .atZone(ZonedDateTime.now().getZone()).toInstant().toEpochMilli();
    }

    @Test public void typedTaskIsStoredListedAndArmed() throws Exception {
        Main main = typed("明天下午三点提醒我交材料");
        JSONArray tasks = Alarm.tasks(app);
        assertEquals(1, tasks.length());
        JSONObject task = tasks.getJSONObject(0);
        assertEquals("交材料", task.getString("title"));
        assertEquals(tomorrowAt(15), task.getLong("at"));
        assertNotNull(find(main.list, "交材料"));
        // The next scheduled alarm fires at the stored task's time.
        assertEquals(tomorrowAt(15), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(main.stage.bubble.getText().toString().startsWith("已保存 1 项。"));
    }

    @Test public void rejectedSentenceShowsItsAskAndStoresNothing() {
        // Without a time, the ask is shown, nothing is stored and the typed text stays in the
        // field to be corrected.
        Main main = typed("提醒我交材料");
        assertEquals("请告诉我时间和要做的事，例如「下午三点提醒我交材料」。", main.stage.bubble.getText().toString());
        assertEquals(0, Alarm.tasks(app).length());
        assertEquals("提醒我交材料", main.quick.getText().toString());
    }

    @Test public void doneCancelsAndEditMovesTheAlarm() throws Exception {
        Main main = typed("明天下午三点提醒我交材料");
        find(main.list, "编辑").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Child 1 of the edit dialog's layout is the time field.
        EditText time = (EditText) ((LinearLayout) Shadows.shadowOf(dialog).getView()).getChildAt(1);
        time.setText("明天三点");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 明天三点 lacks 上午 or 下午, so the dialog marks the field with an error instead of saving.
        assertEquals("请加上上午或下午。", time.getError().toString());
        time.setText("明天上午十点");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(tomorrowAt(10), Alarm.tasks(app).getJSONObject(0).getLong("at"));
        // Exactly one alarm is left, so the edit replaced the 15:00 alarm rather than adding one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(tomorrowAt(10), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // 完成 marks the task done and removes its alarm; the list then shows the empty text, so
        // done tasks are not listed.
        find(main.list, "完成").performClick();
        assertTrue(Alarm.tasks(app).getJSONObject(0).getBoolean("done"));
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertNotNull(find(main.list, "还没有待办。"));
    }

    @Test public void fireNotifiesADueTaskAndBootRearmsAFutureOne() throws Exception {
        // future is one hour ahead; task due is one second past and task later lies in the future.
        long future = System.currentTimeMillis() + 3_600_000;
        Alarm.save(app, new JSONArray()
                .put(new JSONObject().put("id", "due").put("title", "喝水").put("at", System.currentTimeMillis() - 1000).put("done", false))
                .put(new JSONObject().put("id", "later").put("title", "开会").put("at", future).put("done", false)));
        // The FIRE intent names the task by the id at the end of its URI; the notice is posted
        // with the task id as tag and 1 as id, and it shows the title.
        new Alarm().onReceive(app, new Intent("net.cydefen.petplanner.FIRE")
                .setData(android.net.Uri.parse("petplanner://reminder/due")));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertEquals(1, Shadows.shadowOf(notices).size());
        assertEquals("喝水", Shadows.shadowOf(Shadows.shadowOf(notices).getNotification("due", 1)).getContentText());
        // An alarm left from a task's earlier time does not notify before its new time.
        new Alarm().onReceive(app, new Intent("net.cydefen.petplanner.FIRE")
                .setData(android.net.Uri.parse("petplanner://reminder/later")));
        // The count stays at 1, because later is not yet due.
        assertEquals(1, Shadows.shadowOf(notices).size());

        // After a boot only the undone future task is rearmed: one alarm, at future, while the
        // past task gets none.
        new Alarm().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(future, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }
}
