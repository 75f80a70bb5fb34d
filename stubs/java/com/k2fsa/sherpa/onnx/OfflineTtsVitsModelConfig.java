/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    String model = "", tokens = "", lexicon = "";

    public void setModel(String model) { this.model = model; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setLexicon(String lexicon) { this.lexicon = lexicon; }
}
