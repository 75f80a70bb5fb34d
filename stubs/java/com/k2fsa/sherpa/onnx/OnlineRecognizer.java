/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Has no acoustic model: what the speaker says is handed in as text by hear(), the way a host
 * feeds a fake microphone, and becomes the text of the next utterance that carries signal.
 * Endpointing applies the configured rules to the audio's own energy.
 */
public class OnlineRecognizer {
    static final ConcurrentLinkedQueue<String> SPOKEN = new ConcurrentLinkedQueue<>();
    final OnlineRecognizerConfig config;

    public OnlineRecognizer(AssetManager assets, OnlineRecognizerConfig config) {
        config.modelConfig.check();
        this.config = config;
    }

    /** What the speaker says next, in the order said. */
    public static void hear(String... sentences) {
        for (String sentence : sentences) SPOKEN.add(sentence);
    }

    public OnlineStream createStream(String hotwords) { return new OnlineStream(); }

    public boolean isReady(OnlineStream stream) { return stream.ready(); }

    public void decode(OnlineStream stream) {
        if (stream.consume()) {
            String said = SPOKEN.poll();
            stream.text = said == null ? "" : said;
        }
    }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        return new OnlineRecognizerResult(stream.text);
    }

    public boolean isEndpoint(OnlineStream stream) {
        if (!config.enableEndpoint || config.endpointConfig == null) return false;
        float trailing = stream.silent / 100f, utterance = stream.frames / 100f;
        for (EndpointRule rule : config.endpointConfig.rules) {
            if (rule.fires(stream.voiced, trailing, utterance)) return true;
        }
        return false;
    }

    public void reset(OnlineStream stream) { stream.reset(); }
}
