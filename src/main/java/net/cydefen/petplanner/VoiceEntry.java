/*
 * Main subclass that opens voice input for an intent carrying a voiceRequest id, at most once per
 * id, when a new intent arrives with the window focused or when focus arrives later.
 */
package net.cydefen.petplanner;

import android.app.NotificationManager;
import android.content.Intent;

/**
 * Entry point that opens voice input once per new voice request when the window has focus.
 */
public final class VoiceEntry extends Main {
    /**
     * Last handled id, shared by all instances.
     */
    static long opened;
    long handled;

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so openVoice() reads the newest request.
        setIntent(intent);
        if (hasWindowFocus()) openVoice();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) openVoice();
    }

    void openVoice() {
        long requested = getIntent().getLongExtra("voiceRequest", 0L);
        // A missing id or a repeated one is skipped; a null voice returns before marking the id
        // handled, so a later focus can retry.
        if (requested == 0L || requested == handled || voice == null) return;
        handled = requested;
        opened = requested;
        getSystemService(NotificationManager.class)
                .cancel(74);
        voice.tap();
    }
}
