/*
 * Holds the pet's shared pose and caption, which only the newest owner token from begin may
 * change, and notifies registered watchers on the main thread after each change. rest shows HAPPY,
 * then returns to IDLE after 3.6 s unless something changed it meanwhile.
 */
package net.cydefen.petplanner;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;

final class PetCue {
    static final int IDLE = 0;
    static final int LISTEN = 1;
    static final int THINK = 2;
    static final int SPEAK = 3;
    static final int HAPPY = 4;
    static final Handler UI =
            new Handler(Looper.getMainLooper());
    static final LinkedHashSet<Runnable> WATCH =
            new LinkedHashSet<>();
    static volatile int pose = IDLE;
    static volatile String words = "";
    static long stamp;
    static long latest;

    static synchronized long begin(int value, String text) {
        // Incrementing latest makes every earlier token stale, so older callers' set, rest and
        // clear calls do nothing.
        latest++;
        set(latest, value, text);
        return latest;
    }

    static synchronized void set(long owner, int value, String text) {
        if (owner == 0L || owner != latest) return;
        pose = value;
        words = text == null ? "" : text.trim();
        stamp++;
        UI.post(() -> {
            // Watchers run from a copy, so one may add or remove watchers while being notified.
            Runnable[] watchers = WATCH.toArray(new Runnable[0]);
            for (Runnable watcher : watchers) watcher.run();
        });
    }

    static synchronized void rest(
            long owner, String text) {
        if (owner == 0L || owner != latest) return;
        set(owner, HAPPY, text);
        // The delayed reset fires only if no later set has bumped stamp.
        long token = stamp;
        UI.postDelayed(() -> {
            synchronized (PetCue.class) {
                if (stamp == token) set(owner, IDLE, "");
            }
        }, 3600L);
    }

    static void clear(long owner) {
        set(owner, IDLE, "");
    }

    static void add(Runnable watcher) {
        WATCH.add(watcher);
        watcher.run();
    }

    static void remove(Runnable watcher) {
        WATCH.remove(watcher);
    }

    static String shortReply(String text) {
        String compact = text.replace("• ", "").replace('\n', ' ').trim();
        // Replies over 100 code points keep the first 99 plus an ellipsis; counting code points
        // avoids splitting surrogate pairs.
        return compact.codePointCount(0, compact.length()) <= 100 ? compact
                : compact.substring(0, compact.offsetByCodePoints(0, 99)) + "…";
    }
}
