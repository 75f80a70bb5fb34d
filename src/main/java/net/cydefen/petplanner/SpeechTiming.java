/*
 * Shortens float audio by trimming silence at the ends and long gaps inside, and gives pause
 * lengths between text chunks. tighten works on 10 ms frames and marks a frame loud by its peak or
 * its mean energy. It keeps from 3 frames before the first loud frame to 5 after the last, and
 * shortens inner silent runs of 24 or more frames with a short cross-fade. between returns a pause
 * length in samples, chosen by the text's last character.
 */
package net.cydefen.petplanner;

import java.util.Arrays;

final class SpeechTiming {
    static float[] tighten(float[] audio, int hz) {
        if (audio.length == 0 || hz < 100) return audio;
        int frame = hz / 100, frames = (audio.length + frame - 1) / frame;
        boolean[] loud = new boolean[frames];
        int first = -1, last = -1;
        for (int f = 0; f < frames; f++) {
            int from = f * frame, to = Math.min(from + frame, audio.length);
            float peak = 0; double energy = 0;
            for (int i = from; i < to; i++) { peak = Math.max(peak, Math.abs(audio[i])); energy += audio[i] * audio[i]; }
            // The mean-energy limit 0.00001225 equals an RMS of 0.0035.
            if (peak >= 0.012f || energy / (to - from) > 0.00001225) { loud[f] = true; if (first < 0) first = f; last = f; }
        }
        // Audio with no loud frame is returned unchanged.
        if (first < 0) return audio;

        float[] out = new float[audio.length];
        int readFrom = Math.max(0, first - 3) * frame, writeTo = 0;
        int hangFrames = 5, keepFrames = 7, fadeSamples = hz / 200;
        int tail = Math.min(audio.length, (last + 5) * frame);
        // Long silent gaps inside the speech are cut down, cross-fading across the cut.
        for (int f = first + 1; f < last; ) {
            if (loud[f]) { f++; continue; }
            int silentFrom = f, silentTo = f + 1;
            while (silentTo < last && !loud[silentTo]) silentTo++;
            // Keeps 5 frames after the silence begins and resumes 7 frames before speech returns,
            // so a 30-frame gap becomes 12 frames, less the fade.
            if (silentTo - silentFrom >= 24) {
                int copyTo = (silentFrom + hangFrames) * frame;
                int wrote = copyTo - readFrom;
                System.arraycopy(audio, readFrom, out, writeTo, wrote); writeTo += wrote;
                int resume = (silentTo - keepFrames) * frame;
                int available = audio.length - resume;
                int fade = Math.min(fadeSamples, Math.min(writeTo, available));
                // A linear cross-fade over at most hz/200 samples (5 ms) blends the last written
                // samples into the resume point; the resume samples used by the fade are then
                // skipped.
                for (int i = 0; i < fade; i++) { float mix = (i + 1f) / (fade + 1f); out[writeTo - fade + i] = out[writeTo - fade + i] * (1 - mix) + audio[resume + i] * mix; }
                readFrom = resume + fade;
            }
            f = silentTo;
        }
        System.arraycopy(audio, readFrom, out, writeTo, tail - readFrom); writeTo += tail - readFrom;
        return Arrays.copyOf(out, writeTo);
    }

    static int between(String text, int hz) {
        if (text.isEmpty()) return 0;
        // At 16000 Hz this gives 1200 samples after sentence-ending punctuation and 576 otherwise.
        return hz * ("。？！!?；;".indexOf(text.charAt(text.length() - 1)) >= 0 ? 75 : 36) / 1000;
    }
}
