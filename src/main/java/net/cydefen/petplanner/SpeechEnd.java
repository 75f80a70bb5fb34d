/*
 * Decides when a spoken utterance has ended, using per-frame loudness, partial recognizer text and
 * elapsed time in milliseconds. Each instance is fed through update with increasing timestamps.
 * update keeps an adaptive noise floor and returns true once an end condition holds; the last
 * three methods then report what was captured. spokenChunks and pad are stateless helpers.
 */
package net.cydefen.petplanner;

import java.util.ArrayList;

final class SpeechEnd {
    static final long MIN = 650, TAIL = 440, FAST = 240, FALSE_TAIL = 880, ONLINE_PAD = 690;
    final long start;
    long lastFrame, lastText, lastLoud, voicedMs;
    String previous = "";
    double floor = .000003;
    boolean decoded, heard;

    SpeechEnd(long now) { start = lastFrame = lastText = lastLoud = now; }

    /**
     * Splits after a heavy stop once the chunk is at least 3 characters from its start, or after a
     * comma-like mark once it is at least 10, never when another mark follows. For example, text
     * of four characters, a full stop, then three more characters splits after the stop.
     */
    static String[] spokenChunks(String text) {
        ArrayList<String> chunks = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length() - 1; i++) {
            boolean heavy = "。！？；!?".indexOf(text.charAt(i)) >= 0;
            boolean soft = i - start >= 10 && "：，、".indexOf(text.charAt(i)) >= 0;
            if (!heavy && !soft || heavy && i - start < 3) continue;
            if ("。！？；!?：，、".indexOf(text.charAt(i + 1)) >= 0) continue; // keep closing marks with their speech
            chunks.add(text.substring(start, i + 1)); start = i + 1;
        }
        if (start < text.length()) chunks.add(text.substring(start));
        return chunks.toArray(new String[0]);
    }

    static int pad(long inference) {
        long slow = Math.max(0, inference);
        // Clamps the result to 200..690 before scaling by 16: an inference time of 300 gives 390 *
        // 16 = 6240, and 600 gives 200 * 16 = 3200.
        return (int) (Math.max(200, ONLINE_PAD - Math.min(ONLINE_PAD, slow)) * 16);
    }

    boolean update(long now, double rms, String heardText, boolean unstable, long ceiling) {
        if (!heardText.isEmpty() && !heardText.equals(previous)) {
            previous = heardText; lastText = now; decoded = true;
        }
        // The threshold is three times the noise floor, clamped to 0.00001..0.00045; the starting
        // floor gives 0.00001.
        double threshold = Math.max(.00001, Math.min(.00045, floor * 3));
        if (rms >= threshold) {
            lastLoud = now; heard = true;
            // Each loud frame adds the time since the previous frame, capped at 55 ms per frame.
            voicedMs += Math.min(55, Math.max(0, now - lastFrame));
        }
        lastFrame = now;
        // Before any text arrives, the floor follows every frame slowly, with loud values capped;
        // after text arrives, it adapts faster but only on quiet frames.
        if (!decoded) floor = floor * .95 + Math.min(rms, .00015) * .05;
        else if (rms < threshold) floor = floor * .92 + rms * .08;
        long quiet = now - lastLoud;
        // Ends once the text has been steady for 240 ms and either the recognizer is unstable
        // after 650 ms, or there has been 440 ms of quiet after sound.
        if (decoded && now - lastText >= FAST && (unstable && now - start >= MIN || heard && quiet >= TAIL)) return true;
        if (heard && !decoded && quiet >= FALSE_TAIL) return true;
        return !heard && !decoded && now - start >= ceiling;
    }

    /**
     * Finalizing needs decoded text or at least 160 ms of voiced audio.
     */
    boolean readyToFinalize() { return decoded || voicedMs >= 160; }
    boolean hasSignal() { return heard || decoded; }
    long trailing(long now) { return heard ? Math.max(0, now - lastLoud) : 0; }
}
