/*
 * Voice tests with recognition and audio supplied by test doubles: OnlineRecognizer.hear queues
 * what the next turn will recognize, Host.microphone sets the microphone input, and Host.PLAYED
 * and Host.track expose what was played. Each turn starts from Main's talk button, and results are
 * read from the hint, Main.last, the stored tasks and scheduled alarms. await and say are also
 * used by the other test classes.
 */
package net.cydefen.petplanner;

import static net.cydefen.petplanner.MainTest.find;
import static net.cydefen.petplanner.MainTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.media.AudioManager;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    Application app;

    /**
     * Grants RECORD_AUDIO and POST_NOTIFICATIONS and sets the music volume and microphone before
     * every test.
     */
    @Before public void devices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        Host.microphone(1200);
    }

    /**
     * Checks the condition first, then idles the main looper and sleeps 10 ms per round so work
     * posted from other threads can run. It fails with AssertionError after 20 s of wall time.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            MainTest.idle();
        }
    }

    /**
     * Queues the words, starts a turn and waits until the hint echoes exactly what was heard.
     */
    static void say(Main main, String words) throws InterruptedException {
        OnlineRecognizer.hear(words);
        main.talk.performClick();
        await(() -> main.hint.getText().toString().equals("你说：「" + words + "」"));
    }

    @Test public void spokenTaskIsPreviewedThenSaved() throws Exception {
        Main main = launch();
        say(main, "明天下午三点提醒我交材料");
        assertTrue(main.last, main.last.startsWith("我先记下：\n• 交材料 · "));
        // Waits until Host.PLAYED holds more than 16,000 entries and listening has stopped; a
        // preview alone stores no task.
        await(() -> Host.PLAYED.size() > 16_000 && !main.voice.isListening());
        assertEquals(0, Alarm.tasks(app).length());

        // 保存 turns the preview into one stored task, one alarm and one list row.
        say(main, "保存");
        assertEquals("交材料", Alarm.tasks(app).getJSONObject(0).getString("title"));
        assertTrue(main.last, main.last.startsWith("已保存 1 项。"));
        assertEquals(1, Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertTrue(find(main.list, "交材料") != null);
    }

    @Test public void silentTurnSaysNothingWasHeard() throws Exception {
        // With microphone level 0 the turn hears nothing, the hint says so and the button returns
        // to its idle label.
        Host.microphone(0);
        Main main = launch();
        main.talk.performClick();
        await(() -> main.hint.getText().toString().startsWith("没识别到讲话"));
        assertEquals("🎙  说话", main.talk.getText().toString());
    }

    @Test public void readAloudPlaysTheLastReplyInTheChosenStyle() throws Exception {
        Main main = launch();
        find(main.getWindow().getDecorView(), "声音风格").performClick();
        MainTest.idle();
        AlertDialog styles = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the style list stores SOFT under VoiceStyle.PREF.
        Shadows.shadowOf(styles).clickOnItem(1);
        assertEquals("SOFT", Alarm.prefs(app).getString(VoiceStyle.PREF, ""));

        // This sentence has no time, so the last reply is the ask, and 朗读上条 reads that reply
        // aloud.
        main.quick.setText("提醒我交材料");
        find(main.getWindow().getDecorView(), "添加").performClick();
        find(main.getWindow().getDecorView(), "朗读上条").performClick();
        await(() -> Host.PLAYED.size() > 0);
        // In SOFT style the track plays at speed 0.94 with a 16000 Hz sample rate.
        assertEquals(.94f, Host.track.getPlaybackParams().getSpeed(), 1e-6);
        assertEquals(16000, Host.track.getSampleRate());
    }
}
