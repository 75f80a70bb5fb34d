/*
 * Turns downloaded and total bytes into a percentage clamped to 0–100 and a label such as 40% with
 * 20.0 / 50.0 MB.
 */
package net.cydefen.petplanner;

import java.util.Locale;

final class UpdateMeter {
    static int percent(long done, long size) {
        if (size <= 0) return 0;
        return (int) (Math.max(0L, Math.min(done, size)) * 100L / size);
    }

    static String label(long done, long size) {
        return String.format(Locale.ROOT, "%d%%   ·   %.1f / %.1f MB",
                percent(done, size), done / 1024D / 1024D, size / 1024D / 1024D);
    }
}
