/*
 * Robolectric tests of Main's online-model settings and of rule-pack sync, each run with
 * StandInServer started beforehand. The settings helper opens the 在线模型 dialog, fills its fields by
 * child position and presses the positive button. The tests then feed Main a recognized sentence
 * through voiceRecognized and poll with await until aiBusy clears or the hint changes. Finally
 * they check Main.last and the values stored in Alarm.prefs.
 */
package net.cydefen.petplanner;

import static net.cydefen.petplanner.MainTest.find;
import static net.cydefen.petplanner.MainTest.idle;
import static net.cydefen.petplanner.MainTest.launch;
import static net.cydefen.petplanner.VoiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    Application app;

    /**
     * Runs before every test, so each test that calls the model or syncs rules finds the server
     * up; app is kept for reading preferences back.
     */
    @Before public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start();
    }

    /** Fills Main's model settings and presses 保存; returns the dialog. */
    static AlertDialog settings(Main main, String endpoint, String key) {
        // find locates the view by its visible text, and idle lets the click's dialog appear
        // before getLatestDialog reads it.
        find(main.getWindow().getDecorView(), "在线模型").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view is read as a LinearLayout whose children, in order, are a Switch, the
        // endpoint field, the model-name field and the key field, so reordering that layout breaks
        // this helper.
        LinearLayout box = (LinearLayout) Shadows.shadowOf(dialog).getView();
        ((Switch) box.getChildAt(0)).setChecked(true);
        ((EditText) box.getChildAt(1)).setText(endpoint);
        ((EditText) box.getChildAt(2)).setText("pet-chat");
        ((EditText) box.getChildAt(3)).setText(key);
        // Pressing the positive button either closes the dialog or leaves it open with an error,
        // so callers decide by calling isShowing on the returned dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test public void modelAnswersWhatTheOfflineAgentCannot() throws Exception {
        Main main = launch();
        // A closed dialog means the settings were accepted, and the key is then read back from
        // preferences to confirm it was stored.
        assertFalse(settings(main, "https://model.example/v1", StandInServer.KEY).isShowing());
        assertEquals(StandInServer.KEY, Alarm.prefs(app).getString("apiKey", ""));
        main.voiceRecognized("讲个笑话");
        // aiBusy is already true when voiceRecognized returns, so the reply arrives later and
        // await polls until the flag clears.
        assertTrue(main.aiBusy);
        await(() -> !main.aiBusy);
        // The expected reply contains the model name typed in the settings helper, pet-chat, so it
        // proves that value reached the request.
        assertEquals("（替身模型 pet-chat）你说的是「讲个笑话」。", main.last);
    }

    @Test public void wrongKeyGetsTheRefusal() throws Exception {
        Main main = launch();
        // An endpoint ending in /responses is kept as given by ModelEndpoint.resolve, and the
        // wrong key leads to the HTTP 401 text.
        settings(main, "https://model.example/v1/responses", "wrong-key");
        main.voiceRecognized("讲个笑话");
        await(() -> !main.aiBusy);
        assertEquals("服务拒绝访问（HTTP 401）。请检查 HelloX 令牌及模型权限。", main.last);
    }

    @Test public void badEndpointIsShownAndNotSaved() {
        Main main = launch();
        // A plain http endpoint is rejected, so the dialog stays open, the endpoint field carries
        // the error and modelOn remains false.
        AlertDialog dialog = settings(main, "http://model.example/v1", StandInServer.KEY);
        assertTrue(dialog.isShowing());
        EditText endpoint = (EditText) ((LinearLayout) Shadows.shadowOf(dialog).getView()).getChildAt(1);
        assertTrue(endpoint.getError().toString().startsWith("接口地址填错了"));
        assertFalse(Alarm.prefs(app).getBoolean("modelOn", false));
    }

    @Test public void syncedAliasTurnsASentenceIntoAReminder() throws Exception {
        Main main = launch();
        // The first click switches sync off, as the label shows; after the second click the test
        // waits for the hint reporting revision 1.
        main.ruleToggle.performClick();
        assertEquals("规则同步：关", main.ruleToggle.getText().toString());
        main.ruleToggle.performClick();
        await(() -> main.hint.getText().toString().equals("说法规则已同步，当前第 1 版。"));
        // The stored pack holds the synced aliases, and the next sentence, which uses 记得 where 提醒我
        // would normally stand, is then previewed as a reminder.
        assertTrue(Alarm.prefs(app).getString(RuleSync.PACK, "").contains("到时候叫一声"));
        main.voiceRecognized("明天下午三点记得交材料");
        assertTrue(main.last, main.last.startsWith("我先记下：\n• 交材料 · "));
    }
}
