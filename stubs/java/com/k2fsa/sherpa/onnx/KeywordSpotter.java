/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Reads its model and keywords files, consumes the audio, and never reports a keyword. */
public class KeywordSpotter {
    final List<String> keywords;

    public KeywordSpotter(AssetManager assets, KeywordSpotterConfig config) throws IOException {
        config.modelConfig.check();
        keywords = Files.readAllLines(Paths.get(config.keywordsFile), StandardCharsets.UTF_8);
        if (keywords.isEmpty()) throw new IllegalArgumentException("No keywords");
    }

    public OnlineStream createStream(String keywords) { return new OnlineStream(); }

    public boolean isReady(OnlineStream stream) { return stream.ready(); }

    public void decode(OnlineStream stream) { stream.consume(); }

    public KeywordSpotterResult getResult(OnlineStream stream) { return new KeywordSpotterResult(""); }

    public void reset(OnlineStream stream) { stream.reset(); }

    public void release() { }
}
