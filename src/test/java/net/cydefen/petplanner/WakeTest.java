/*
 * Tests of the wake-word service, started from Main's wake sheet. OnlineRecognizer.hear queues, in
 * order, what the service will hear: the name, then a command, then any follow-up. wakeOn checks
 * the toggle, captures the started WakeService intent and runs it through the ServiceController
 * kept in service. The @After method disables wake, waits until the running service's working flag
 * clears, and only then destroys it.
 */
package net.cydefen.petplanner;

import static net.cydefen.petplanner.MainTest.find;
import static net.cydefen.petplanner.MainTest.launch;
import static net.cydefen.petplanner.VoiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    Application app;
    ServiceController<WakeService> service;

    @Before public void devices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Before each test the device is set interactive and unlocked, the music volume is raised
        // and the microphone level is set.
        Shadows.shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        Shadows.shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(false);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        Host.microphone(1200);
    }

    @After public void stop() throws InterruptedException {
        // Wake is disabled before the wait, and the service is destroyed only after working is
        // false.
        WakeService.disable(app);
        if (service != null) {
            WakeService running = service.get();
            await(() -> !running.working);
            service.destroy();
        }
    }

    /** Turns wake on in Main's sheet and runs the service it starts. */
    Main wakeOn() {
        Main main = launch();
        find(main.getWindow().getDecorView(), "语音唤醒").performClick();
        // With permissions already granted, checking the toggle enables wake at once and starts
        // WakeService.
        main.wakeSheet.toggle.setChecked(true);
        assertTrue(WakeService.enabled(app));
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(WakeService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built from that intent and run
        // here.
        service = Robolectric.buildService(WakeService.class, started).create().startCommand(0, 1);
        return main;
    }

    void grant() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test public void calledByNameItSavesASpokenTask() throws Exception {
        grant();
        // Name, sentence and 保存 in turn; the test waits until one task is stored and the
        // conversation has closed.
        OnlineRecognizer.hear("墨墨", "明天下午三点提醒我交材料", "保存");
        wakeOn();
        await(() -> Alarm.tasks(app).length() == 1 && !WakeService.conversationOpen());
        assertEquals("交材料", Alarm.tasks(app).getJSONObject(0).getString("title"));
        assertEquals(1, Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test public void tapOnTheBubbleSavesTheWaitingPreview() throws Exception {
        grant();
        // No 保存 is queued, so only the tap can save the preview.
        OnlineRecognizer.hear("墨墨", "明天下午三点提醒我交材料");
        // The tap comes as soon as the bubble shows the preview: the fake clock runs the
        // service's 33 s confirmation window in well under a second.
        Thread tap = new Thread(() -> {
            DesktopConfirmation.Draft draft;
            while ((draft = WakeService.pendingDraft()) == null) Thread.onSpinWait();
            // The thread spins until the service exposes a pending draft, then saves it with that
            // draft's token.
            WakeService.tapSave(draft.token);
        });
        // A daemon thread cannot keep the JVM alive if no draft ever appears.
        tap.setDaemon(true);
        tap.start();
        wakeOn();
        await(() -> Alarm.tasks(app).length() == 1);
        assertEquals("交材料", Alarm.tasks(app).getJSONObject(0).getString("title"));
    }

    @Test public void sayingCloseWakeTurnsItOff() throws Exception {
        grant();
        // 关闭唤醒 after the name turns wake off; refresh makes the sheet re-read that state.
        OnlineRecognizer.hear("墨墨", "关闭唤醒");
        Main main = wakeOn();
        await(() -> !WakeService.enabled(app));
        main.wakeSheet.refresh();
        assertFalse(main.wakeSheet.toggle.isChecked());
        assertEquals("已关闭", main.wakeSheet.state.getText().toString());
    }

    @Test public void wakeWaitsForConsentAndStaysOffWhenRefused() {
        Main main = launch();
        find(main.getWindow().getDecorView(), "语音唤醒").performClick();
        main.wakeSheet.toggle.setChecked(true);
        // Permissions are not granted here, so the toggle only asks for consent: the state reads
        // 等待授权 and the toggle is disabled until the result arrives.
        assertTrue(main.wakeConsent);
        assertEquals("等待授权", main.wakeSheet.state.getText().toString());
        assertFalse(main.wakeSheet.toggle.isEnabled());
        // A denied RECORD_AUDIO result keeps wake off, resets the state to 已关闭 and explains in the
        // hint.
        main.onRequestPermissionsResult(Main.WAKE, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertFalse(WakeService.enabled(app));
        assertEquals("已关闭", main.wakeSheet.state.getText().toString());
        assertTrue(main.hint.getText().toString().contains("语音唤醒保持关闭"));
    }
}
