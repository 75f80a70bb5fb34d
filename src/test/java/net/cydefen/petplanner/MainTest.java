/*
 * Shared Robolectric helpers, plus one start-up test. launch() builds Main through setup() and
 * window focus, then drains the main looper. texts() and find() walk a view tree depth-first,
 * skipping any view that is not VISIBLE along with all its children. FloatTest imports find, idle
 * and launch.
 */
package net.cydefen.petplanner;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    static List<String> texts(View view, List<String> out) {
        // Collects text in tree order, so earlier views come first in the list.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The first shown view whose text is exactly text. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Main launch() {
        // Focus is delivered because Main forwards it to updater.focus(); idle then runs any
        // posted work before a test reads views.
        Main main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true).get();
        idle();
        return main;
    }

    static void idle() { Shadows.shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Checks that the stage, the talk label, the bubble, the pet and the update row are all on
     * screen, and that the status text is among the shown texts.
     */
    @Test public void startShowsStageVoiceAndUpdateRow() {
        Main main = launch();
        assertTrue(main.stage.isShown());
        List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("🎙  说话"));
        assertTrue(main.stage.bubble.isShown() && main.stage.pet.isShown());
        assertTrue(main.updateAction.isShown() && main.status.isShown());
        assertTrue(shown.contains(main.status.getText().toString()));
    }
}
