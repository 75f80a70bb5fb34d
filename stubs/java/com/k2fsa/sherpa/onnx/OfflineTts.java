/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

/** No voice: each character becomes a short tone, punctuation and spaces a pause, speed applied. */
public class OfflineTts {
    static final int RATE = 16000;
    static final float CHARACTER = .12f;

    public OfflineTts(AssetManager assets, OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        OnlineModelConfig.present(vits.model, vits.tokens, vits.lexicon);
        if (!config.ruleFsts.isEmpty()) OnlineModelConfig.present(config.ruleFsts.split(","));
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        int each = Math.round(RATE * CHARACTER / speed);
        int[] points = text.codePoints().toArray();
        float[] out = new float[points.length * each];
        for (int c = 0; c < points.length; c++) {
            if (Character.isLetterOrDigit(points[c])) {
                double hz = 180 + points[c] % 12 * 20;
                for (int i = 0; i < each; i++) {
                    out[c * each + i] = (float) (.3 * Math.sin(2 * Math.PI * hz * i / RATE));
                }
            }
        }
        return new GeneratedAudio(out, RATE);
    }
}
