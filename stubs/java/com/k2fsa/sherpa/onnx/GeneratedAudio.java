/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class GeneratedAudio {
    final float[] samples;
    final int sampleRate;

    GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public float[] getSamples() { return samples; }
    public int getSampleRate() { return sampleRate; }
}
