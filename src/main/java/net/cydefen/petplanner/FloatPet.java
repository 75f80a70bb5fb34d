/*
 * Runs a foreground service that keeps a draggable pet overlay on screen and can show two more
 * overlays beside it: a small cue bubble and a chat panel. Static fields hold state that other
 * code reads and changes. A counter of foreground holders hides the pet while it is above zero,
 * and OBSERVERS are run whenever the pet's shown state flips. refreshCue decides where the cue
 * goes: into the open chat panel, into the bubble, or nowhere. It runs after drags, layout
 * changes, visibility changes and chat open or close, and PetCue calls it through the cue
 * runnable. onStartCommand sets up wm, view and lp, which the placement methods read.
 */
package net.cydefen.petplanner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;

public final class FloatPet extends Service {
    /**
     * Runnables run when visible flips. The set keeps insertion order and ignores a runnable added
     * twice.
     */
    static final LinkedHashSet<Runnable> OBSERVERS = new LinkedHashSet<>();
    /**
     * The running instance. It is set only after its pet window is added, and onDestroy clears it
     * only if it still points to that instance.
     */
    static FloatPet current;
    /**
     * Net count of foreground(true) minus foreground(false) calls, never below zero. Any positive
     * value hides the pet.
     */
    static int foreground;
    static boolean visible;

    /**
     * One stored method reference, so the object passed to PetCue.add is the same one later passed
     * to PetCue.remove. Writing this::refreshCue again could create a different object that remove
     * would not match.
     */
    final Runnable cue = this::refreshCue;
    WindowManager wm;
    PetView view;
    WindowManager.LayoutParams lp;
    LinearLayout bubble;
    TextView bubbleText;
    Button bubbleStop, bubbleSave;
    boolean bubbleAdded;
    WindowManager.LayoutParams bubbleParams;
    DesktopChat panel;
    WindowManager.LayoutParams panelParams;
    /**
     * Token of the draft shown in the bubble. Zero means no draft, and the save click then does
     * nothing.
     */
    long draftToken;

    static void visibilityChanged() {
        // Iterates over a copy, so an observer may add or remove observers during the loop without
        // a ConcurrentModificationException.
        for (Runnable run : OBSERVERS.toArray(new Runnable[0])) run.run();
    }

    static void foreground(boolean on) {
        // Clamped at zero, so an extra false call cannot drive the count negative. For example, 0
        // with false stays 0, and a later true makes it 1, which hides the pet.
        foreground = Math.max(0, foreground + (on ? 1 : -1));
        if (current != null) current.syncVisibility();
    }

    /**
     * Applies the counter to the pet: while it is positive the pet is hidden, untouchable and the
     * chat is closed, otherwise it is restored. The flags are pushed only if the view is attached,
     * then the cue is recomputed, which removes the bubble while the pet is hidden.
     */
    void syncVisibility() {
        if (view == null) return;
        view.setVisibility(foreground == 0 ? View.VISIBLE : View.INVISIBLE);
        if (foreground > 0) {
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            closeChat();
        } else lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (view.isAttachedToWindow()) {
            // A failed update is swallowed. The flags stay in lp and take effect on the next
            // layout update.
            try { wm.updateViewLayout(view, lp); } catch (RuntimeException ignored) {}
        }
        refreshCue();
    }

    void dismissBubble() {
        // Removes the window only if it was added, then resets every bubble field so the next
        // refreshCue builds a fresh bubble. Clearing draftToken also makes a late save tap do
        // nothing.
        if (bubble != null && bubbleAdded) try {
            wm.removeViewImmediate(bubble);
        } catch (IllegalArgumentException ignored) {}
        bubbleAdded = false;
        bubble = null;
        bubbleText = null;
        bubbleStop = null;
        bubbleSave = null;
        draftToken = 0;
        bubbleParams = null;
    }

    // Screen size without system bars and cutouts, falling back to the display size.
    int[] usableScreen() {
        // On API 30 and later, system bars and cutouts are subtracted from the window bounds. For
        // example, 1080x2400 bounds with an 80px top inset and a 48px bottom inset give 1080x2272.
        // A non-positive result or an exception falls back to the default display size, with each
        // side at least 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowMetrics metrics = wm.getCurrentWindowMetrics();
                Rect bounds = metrics.getBounds();
                Insets bars = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                int width = bounds.width() - bars.left - bars.right;
                int height = bounds.height() - bars.top - bars.bottom;
                if (width > 0 && height > 0) return new int[]{width, height};
            } catch (RuntimeException ignored) {}
        }
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return new int[]{Math.max(1, point.x), Math.max(1, point.y)};
    }

    int measureAt(View overlay, int width, int maxHeight) {
        // Exact width with height capped at maxHeight (at least 1). The measured height then
        // becomes a concrete window height for the bubble or the panel.
        overlay.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(1, maxHeight), View.MeasureSpec.AT_MOST));
        return overlay.getMeasuredHeight();
    }

    void refreshCue() {
        // No bubble may show while the pet is hidden by a foreground holder or before its window
        // is attached.
        if (foreground > 0 || view == null || !view.isAttachedToWindow()) {
            dismissBubble();
            return;
        }
        boolean open = WakeService.conversationOpen();
        // A pending draft turns the bubble into a save confirmation.
        DesktopConfirmation.Draft draft = WakeService.pendingDraft();

        if (panel != null) {
            // With the chat panel open, the cue is shown inside the panel instead of a bubble.
            dismissBubble();
            panel.voiceCue(open, PetCue.words, draft);
            placeChat();
            return;
        }

        if (PetCue.words.isEmpty()) {
            dismissBubble();
            return;
        }
        // Built once and reused until dismissBubble clears it. The click listeners read draftToken
        // when tapped, not when built.
        if (bubble == null) {
            bubble = new LinearLayout(this);
            bubble.setOrientation(LinearLayout.HORIZONTAL);
            bubble.setGravity(Gravity.CENTER_VERTICAL);
            bubble.setPadding(dp(11), dp(4), dp(4), dp(4));
            bubbleText = new TextView(this);
            bubbleText.setTextSize(13);
            bubbleText.setTextColor(0xFF352442);
            bubbleText.setGravity(Gravity.CENTER);
            bubbleText.setMaxLines(3);
            bubbleText.setEllipsize(TextUtils.TruncateAt.END);
            bubble.addView(bubbleText, new LinearLayout.LayoutParams(0, -2, 1));
            bubbleStop = new Button(this);
            bubbleStop.setText("\u00D7");
            bubbleStop.setContentDescription("\u7ed3\u675f\u5bf9\u8bdd");
            bubbleStop.setTextSize(19);
            bubbleStop.setAllCaps(false);
            bubbleStop.setMinWidth(0);
            bubbleStop.setMinimumWidth(0);
            bubbleStop.setPadding(0, 0, 0, 0);
            bubbleStop.setTextColor(0xFF65418E);
            bubbleStop.setStateListAnimator(null);
            bubbleStop.setMinimumHeight(dp(44));
            bubbleStop.setMinHeight(dp(44));
            bubbleStop.setBackground(PetStage.pill(this, 0xFFF1E5FA, 12, 0));
            bubbleStop.setOnClickListener(view -> WakeService.stopConversation());
            bubbleSave = new Button(this);
            bubbleSave.setText("\u4FDD\u5B58");
            bubbleSave.setAllCaps(false);
            bubbleSave.setTextSize(13);
            bubbleSave.setTextColor(0xFFFFFFFF);
            bubbleSave.setMinWidth(0);
            bubbleSave.setMinimumWidth(0);
            bubbleSave.setPadding(0, 0, 0, 0);
            bubbleSave.setStateListAnimator(null);
            bubbleSave.setBackground(PetStage.pill(this, 0xFF6E4B99, 12, 0));
            bubbleSave.setOnClickListener(view -> {
                // Disabling the button stops a second tap from saving the same draft twice. It is
                // enabled again only when a new token arrives below.
                long token = draftToken;
                if (token == 0) return;
                view.setEnabled(false);
                WakeService.tapSave(token);
            });
            LinearLayout.LayoutParams save = new LinearLayout.LayoutParams(dp(58), dp(44));
            save.leftMargin = dp(6);
            bubble.addView(bubbleSave, save);
            LinearLayout.LayoutParams stop = new LinearLayout.LayoutParams(dp(44), dp(44));
            stop.leftMargin = dp(3);
            bubble.addView(bubbleStop, stop);
            bubble.setBackground(PetStage.pill(this, 0xFFFFF9FF, 18, 0xFFD9C5F3));
            bubble.setElevation(dp(3));
            // The starting width and height are replaced on every refresh below.
            bubbleParams = new WindowManager.LayoutParams(
                    dp(176), WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
        }
        // The bubble only takes touches while a conversation is running.
        bubbleParams.flags = open
                ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // An untouchable overlay lets touches pass through only while it stays
        // below the system's maximum obscuring opacity.
        if (!open && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // For example, if the system maximum is 0.8 or higher, alpha is 0.8. A lower reported
            // maximum is used as it is.
            bubbleParams.alpha = Math.min(0.8f, getSystemService(InputManager.class)
                    .getMaximumObscuringOpacityForTouch());
        } else bubbleParams.alpha = 1f;
        // The stop button shows only while a conversation is open, which is also the only time the
        // bubble takes touches.
        bubbleStop.setVisibility(open ? View.VISIBLE : View.GONE);
        if (draft != null) {
            // Only a new token re-enables the button; the same draft keeps its disabled state.
            if (draftToken != draft.token) bubbleSave.setEnabled(true);
            draftToken = draft.token;
        } else draftToken = 0;
        bubbleSave.setVisibility(draft != null ? View.VISIBLE : View.GONE);
        bubbleText.setMaxLines(draft != null ? 5 : 3);
        // A draft shows its preview on up to 5 lines. Otherwise a shortened form of the cue words
        // shows on up to 3 lines.
        bubbleText.setText(draft != null ? draft.preview : PetCue.shortReply(PetCue.words));
        int[] screen = usableScreen();
        // At density 2 with a draft, 248dp is 496px. On a 400px-wide screen the width is min(496,
        // 400 - 28) = 372.
        bubbleParams.width = Math.max(1, Math.min(dp(draft != null ? 248 : 176), screen[0] - dp(14)));
        int height = measureAt(bubble, bubbleParams.width, screen[1]);
        bubbleParams.height = height;
        // Positions the bubble from the pet's rectangle, the bubble size and the screen size. The
        // last two arguments take the slots that chatPosition fills with margin and gap.
        int[] bubblePosition = PetBubbleLayout.place(lp.x, lp.y, lp.width, lp.height, bubbleParams.width, height,
                screen[0], screen[1], dp(7), dp(1));
        bubbleParams.x = bubblePosition[0];
        bubbleParams.y = bubblePosition[1];
        // The first show adds the window and later refreshes update it. If either call throws, the
        // bubble is torn down so the next refresh retries with a new one.
        try {
            if (bubbleAdded) wm.updateViewLayout(bubble, bubbleParams);
            else {
                wm.addView(bubble, bubbleParams);
                bubbleAdded = true;
            }
        } catch (RuntimeException ignored) {
            dismissBubble();
        }
    }

    void placeChat() {
        // Runs only while the panel is attached. refreshCue calls it, and DesktopChat also
        // receives it as a callback.
        if (panel == null || panelParams == null || view == null || !panel.isAttachedToWindow()) return;
        int[] screen = usableScreen();
        int[] target = chatPosition(panel, panelParams, screen);
        // Skips the window update when position and size are unchanged.
        if (panelParams.x == target[0] && panelParams.y == target[1] && panelParams.width == target[2] && panelParams.height == target[3]) return;
        panelParams.x = target[0];
        panelParams.y = target[1];
        panelParams.width = target[2];
        panelParams.height = target[3];
        try { wm.updateViewLayout(panel, panelParams); } catch (IllegalArgumentException ignored) {}
    }

    // Returns x, y, width and height for the chat panel next to the pet.
    int[] chatPosition(View panel, WindowManager.LayoutParams params, int[] screen) {
        // At density 2, margin is 18px and gap is 10px. On a 1080x2272 screen, width is min(712,
        // 1044) = 712 and fullHeight is 2236.
        int margin = dp(9);
        int gap = dp(5);
        int width = Math.max(1, Math.min(dp(356), screen[0] - margin * 2));
        int fullHeight = Math.max(1, screen[1] - margin * 2);
        int side = PetBubbleLayout.sideSpace(lp.y, lp.height, screen[1], margin, gap);
        // Limit the panel to the space beside the pet when that space is tall enough.
        int maxHeight = side >= dp(200) ? Math.min(fullHeight, side) : fullHeight;
        int chatHeight = measureAt(panel, width, maxHeight);
        int[] position = PetBubbleLayout.place(lp.x, lp.y, lp.width, lp.height, width, chatHeight,
                screen[0], screen[1], margin, gap
        );
        return new int[]{position[0], position[1], width, chatHeight};
    }

    int dp(int value) {
        // Rounds to the nearest pixel. For example, 86 at density 2.75 is 236.5, which becomes
        // 237.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The service cannot be bound, only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's close action sends this action, and stopping the service leads to
        // onDestroy, which removes the overlays.
        if (intent != null && "hide".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Without overlay permission nothing can be drawn, so the service stops before calling
        // startForeground.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The channels are created before the notification is built on the Alarm.FLOAT channel.
        Alarm.channels(this);
        // The action button sends the "hide" intent back to this service.
        PendingIntent hide = PendingIntent.getService(this, 1,
                new Intent(this, FloatPet.class).setAction("hide"),
                PendingIntent.FLAG_IMMUTABLE);
        startForeground(41, new Notification.Builder(this, Alarm.FLOAT)
                .setSmallIcon(R.drawable.pet)
                .setContentTitle("\u684C\u5BA0\u6B63\u5728\u663E\u793A")
                .setContentText("\u70B9\u8FD9\u91CC\u6253\u5F00\u8BA1\u5212\uFF0C\u6216\u5173\u95ED\u684C\u5BA0\u3002")
                .setContentIntent(Alarm.open(this))
                .addAction(new Notification.Action.Builder(null, "\u5173\u95ED\u684C\u5BA0", hide).build())
                .setOngoing(true)
                .build());
        int kind = PetCatalog.index(Alarm.prefs(this).getInt("pet", 0));
        // A repeat start with a live pet only changes its kind and redraws it. No second window is
        // added.
        if (view != null) {
            view.kind = kind;
            view.invalidate();
            return START_NOT_STICKY;
        }
        wm = getSystemService(WindowManager.class);
        view = new PetView(this, kind);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription("\u684C\u5BA0\uFF0C\u70B9\u51FB\u6253\u5F00\u5BF9\u8BDD\uFF0C\u62D6\u52A8\u79FB\u52A8\u4F4D\u7F6E");
        // A tap stops a running conversation. Otherwise it calls showChat, which toggles the
        // panel.
        view.setOnClickListener(value -> {
            if (WakeService.conversationOpen()) WakeService.stopConversation();
            else showChat();
        });
        view.addOnLayoutChangeListener((item, left, top, right, bottom,
                beforeLeft, beforeTop, beforeRight, beforeBottom) -> {
            // Re-seat the bubble only when the pet's bounds actually changed.
            if (left != beforeLeft || top != beforeTop || right != beforeRight || bottom != beforeBottom) refreshCue();
        });
        // An 86dp square that never takes focus. Top-left gravity makes x and y offsets from the
        // screen's top-left corner.
        lp = new WindowManager.LayoutParams(
                dp(86), dp(86),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = dp(18);
        lp.y = dp(150);
        view.setOnTouchListener(new View.OnTouchListener() {
            // Gesture state: the raw touch point and the window position at ACTION_DOWN, and
            // whether the slop was passed.
            float x, y;
            int px, py;
            boolean dragged;

            @Override public boolean onTouch(View item, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.motionTouch(true);
                        x = event.getRawX();
                        y = event.getRawY();
                        px = lp.x;
                        py = lp.y;
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - x;
                        float dy = event.getRawY() - y;
                        // Once the 8dp slop is passed, dragged stays true for the rest of the
                        // gesture, so ACTION_UP will not click.
                        if (Math.hypot(dx, dy) > dp(8)) dragged = true;
                        if (dragged) {
                            int[] screen = usableScreen();
                            // Keeps the pet fully on screen. For a 1080px width and a 237px pet, x
                            // stays in 0..843, so starting at 800 and moving 100 gives 843.
                            lp.x = Math.max(0, Math.min(px + (int) dx,
                                    Math.max(0, screen[0] - lp.width)));
                            lp.y = Math.max(0, Math.min(py + (int) dy,
                                    Math.max(0, screen[1] - lp.height)));
                            wm.updateViewLayout(view, lp);
                            // Moves the bubble along with the pet.
                            refreshCue();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.motionTouch(false);
                        // A tap without a drag goes through performClick, which runs the click
                        // listener.
                        if (!dragged) item.performClick();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.motionTouch(false);
                        return true;
                }
                return true;
            }
        });
        // current and visible are published only after addView succeeds. syncVisibility is posted
        // because it updates the layout only once the view is attached.
        try {
            wm.addView(view, lp);
            current = this;
            visible = true;
            visibilityChanged();
            view.post(this::syncVisibility);
            PetCue.add(cue);
        } catch (RuntimeException error) {
            // Clearing view lets a later start try again from the beginning.
            view = null;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    // Toggles the desktop chat panel next to the pet.
    void showChat() {
        if (panel != null) {
            closeChat();
            return;
        }
        if (!Settings.canDrawOverlays(this)) return;
        // A width of 1 is a placeholder that chatPosition replaces. The panel omits
        // FLAG_NOT_FOCUSABLE so it can take keyboard input, while FLAG_NOT_TOUCH_MODAL lets
        // outside touches reach other windows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        int kind = PetCatalog.index(Alarm.prefs(this).getInt("pet", 0));
        // Passes closeChat, openVoice and placeChat as the panel's callbacks.
        DesktopChat chat = new DesktopChat(this, PetCatalog.NAMES[kind], kind,
                this::closeChat, this::openVoice, this::placeChat);
        int[] position = chatPosition(chat, params, usableScreen());
        params.x = position[0];
        params.y = position[1];
        params.width = position[2];
        params.height = position[3];
        // The bubble is removed before the panel is added.
        dismissBubble();
        try {
            wm.addView(chat, params);
            // panel and panelParams are set only after a successful add. refreshCue then routes
            // the cue into the panel.
            panel = chat;
            panelParams = params;
            refreshCue();
        } catch (RuntimeException error) {
            // On failure panel stays null, so the cue keeps going to the bubble.
            Toast.makeText(this, "\u65e0\u6cd5\u6253\u5f00\u684c\u9762\u804a\u5929\uff0c\u8bf7\u68c0\u67e5\u60ac\u6d6e\u7a97\u6743\u9650\u3002",
                    Toast.LENGTH_LONG).show();
        }
    }

    // Starts voice input; if the activity did not open in time, offers a notification entry instead.
    void openVoice() {
        // The panel closes first. If desktopVoice returns true, nothing else is needed.
        closeChat();
        if (WakeService.desktopVoice()) return;
        // The elapsed-time stamp goes into the intent. After 1100ms, a VoiceEntry.opened equal to
        // it means the activity opened.
        long request = SystemClock.elapsedRealtime();
        Intent entry = new Intent(this, VoiceEntry.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("voiceRequest", request);
        try {
            startActivity(entry);
        } catch (RuntimeException ignored) {}
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Does nothing if the activity reported this request, or if the service has already
            // torn down its pet.
            if (VoiceEntry.opened == request || view == null) return;
            if (Alarm.permitted(this)) {
                // The same request code and notification id are used each time, so a newer
                // fallback replaces the older one. FLAG_UPDATE_CURRENT carries the latest request
                // extra.
                PendingIntent fallback = PendingIntent.getActivity(this, 74, entry,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                getSystemService(NotificationManager.class).notify(74,
                        new Notification.Builder(this, Alarm.FLOAT)
                        .setSmallIcon(R.drawable.pet)
                        .setContentTitle("\u70b9\u8fd9\u91cc\u7ee7\u7eed\u684c\u5ba0\u8bed\u97f3")
                        .setContentText("\u624b\u673a\u62e6\u622a\u4e86\u76f4\u63a5\u5f39\u51fa\uff0c\u70b9\u901a\u77e5\u8fdb\u5165\u8bed\u97f3\u9875\u3002")
                        .setContentIntent(fallback)
                        .setAutoCancel(true)
                        .build());
            }
            // The hint text depends on whether Alarm.permitted allows the notification.
            Toast.makeText(this, Alarm.permitted(this)
                            ? "\u82e5\u6ca1\u6253\u5f00\uff0c\u8bf7\u70b9\u901a\u77e5\u680f\u7684\u684c\u5ba0\u8bed\u97f3\u5165\u53e3\u3002"
                            : "\u82e5\u6ca1\u6253\u5f00\uff0c\u8bf7\u6253\u5f00\u684c\u5ba0 App\uff0c\u518d\u70b9\u300c\u8bf4\u8bdd\u300d\u3002",
                    Toast.LENGTH_LONG).show();
        }, 1100);
    }

    void closeChat() {
        if (panel == null) return;
        // The fields are cleared before removal so the refreshCue at the end finds no panel and
        // sends the cue back to the bubble.
        DesktopChat item = panel;
        panel = null;
        panelParams = null;
        item.hideKeyboard();
        if (item.isAttachedToWindow()) wm.removeView(item);
        refreshCue();
    }

    @Override public void onDestroy() {
        // Removes the cue from PetCue so it no longer holds a reference to this instance.
        PetCue.remove(cue);
        dismissBubble();
        // Only the published instance resets the shared flags and tells observers.
        if (current == this) {
            current = null;
            visible = false;
            visibilityChanged();
        }
        closeChat();
        // closeChat ends with refreshCue, which can add the bubble again while the pet is still
        // attached, so the bubble is removed once more here.
        dismissBubble();
        if (view != null && view.isAttachedToWindow()) wm.removeView(view);
        view = null;
        // Removes the ongoing notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
