/*
 * Robolectric tests of Main's desktop-pet controls: showing and hiding FloatPet, the
 * overlay-permission detour, and choosing another pet. Robolectric records started services
 * without running them, so each test takes the next started intent from the shadow application and
 * drives FloatPet through a ServiceController by hand. windows() reads the views added to the
 * shadow window manager.
 */
package net.cydefen.petplanner;

import static net.cydefen.petplanner.MainTest.find;
import static net.cydefen.petplanner.MainTest.idle;
import static net.cydefen.petplanner.MainTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class FloatTest {
    Application app;

    @Before public void grant() {
        app = RuntimeEnvironment.getApplication();
        // Notification permission is granted before each test, so starting the pet service is not
        // held up by a permission prompt.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    @Test public void switchShowsThePetWhoseChatSavesATask() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Main main = launch();
        main.floatToggle.performClick();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        // The recorded intent is replayed into a real FloatPet, which is created and given start
        // id 1.
        ServiceController<FloatPet> pet = Robolectric.buildService(FloatPet.class, started).create().startCommand(0, 1);
        idle();
        assertEquals("收起桌面桌宠", main.floatToggle.getText().toString());
        assertTrue(windows().contains(pet.get().view));

        // Tapping the floating view opens the chat panel as a second window, and a typed task goes
        // through a confirm step before it is saved.
        pet.get().view.performClick();
        DesktopChat chat = pet.get().panel;
        assertTrue(windows().contains(chat));
        chat.input.setText("明天下午三点提醒我交材料");
        find(chat, "发送").performClick();
        assertEquals(View.VISIBLE, chat.confirm.getVisibility());
        chat.confirm.performClick();
        assertEquals("交材料", Alarm.tasks(app).getJSONObject(0).getString("title"));

        // With the pet now visible, the same switch sends the "hide" action instead of a start.
        main.floatToggle.performClick();
        Intent hide = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("hide", hide.getAction());
        // Delivering hide and destroying the service should flip the label back through the
        // FloatPet observer.
        pet.withIntent(hide).startCommand(0, 2).destroy();
        assertEquals("显示桌面桌宠", main.floatToggle.getText().toString());
    }

    @Test public void withoutOverlayPermissionTheSwitchAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        Main main = launch();
        main.floatToggle.performClick();
        Intent asked = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:net.cydefen.petplanner", asked.getDataString());
        // Without overlay permission, only the settings page opens and no service is started.
        assertEquals(null, Shadows.shadowOf(app).getNextStartedService());
    }

    @Test public void choosingChestnutChangesTheStageAndTheWakeName() {
        Main main = launch();
        find(main.getWindow().getDecorView(), "换个桌宠").performClick();
        idle();
        // Clicks the second item; the pet index, the stage's kind, the stage's attachment and the
        // wake phrase must all follow it.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(1, main.pet);
        assertEquals(1, main.stage.pet.kind);
        assertNotNull(main.stage.getParent());
        assertEquals("栗子", WakeService.phrase(app));
    }
}
