/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

import java.io.File;

public class OnlineModelConfig {
    final OnlineTransducerModelConfig transducer = new OnlineTransducerModelConfig();
    String tokens = "";

    public void setNumThreads(int numThreads) { }
    public void setProvider(String provider) { }
    public void setModelType(String modelType) { }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public OnlineTransducerModelConfig getTransducer() { return transducer; }

    /** The model files must exist and hold data, as the real loader needs. */
    void check() {
        present(tokens, transducer.encoder, transducer.decoder, transducer.joiner);
    }

    static void present(String... paths) {
        for (String path : paths) {
            if (new File(path).length() == 0) throw new IllegalArgumentException("Missing model file " + path);
        }
    }
}
