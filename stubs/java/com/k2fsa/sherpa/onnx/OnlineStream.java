/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

/**
 * Buffers accepted audio and cuts it into 10 ms frames. Each frame's mean square decides whether
 * it carries signal; the segment keeps its length, its trailing silence and the text it was given.
 */
public class OnlineStream {
    static final int FRAME = 160;
    static final double SIGNAL = 1e-5;
    float[] buffered = new float[0];
    boolean finished, voiced;
    int frames, silent;
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        int at = buffered.length;
        buffered = Arrays.copyOf(buffered, at + samples.length);
        System.arraycopy(samples, 0, buffered, at, samples.length);
    }

    public void inputFinished() { finished = true; }

    public void release() { buffered = new float[0]; }

    boolean ready() { return buffered.length >= FRAME || finished && buffered.length > 0; }

    /** Consumes every buffered frame; returns true when a silent segment turns voiced. */
    boolean consume() {
        boolean started = false;
        int at = 0;
        for (; at < buffered.length && (buffered.length - at >= FRAME || finished); at += FRAME) {
            int end = Math.min(buffered.length, at + FRAME);
            double energy = 0;
            for (int i = at; i < end; i++) energy += buffered[i] * buffered[i];
            frames++;
            if (energy / (end - at) >= SIGNAL) {
                started |= !voiced;
                voiced = true;
                silent = 0;
            } else silent++;
        }
        buffered = Arrays.copyOfRange(buffered, Math.min(at, buffered.length), buffered.length);
        return started;
    }

    void reset() {
        voiced = false;
        frames = silent = 0;
        text = "";
    }
}
