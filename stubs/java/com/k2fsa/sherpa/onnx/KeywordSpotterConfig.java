/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class KeywordSpotterConfig {
    final OnlineModelConfig modelConfig = new OnlineModelConfig();
    String keywordsFile = "";

    public void setKeywordsFile(String keywordsFile) { this.keywordsFile = keywordsFile; }
    public void setMaxActivePaths(int maxActivePaths) { }
    public void setKeywordsScore(float keywordsScore) { }
    public void setKeywordsThreshold(float keywordsThreshold) { }
    public void setNumTrailingBlanks(int numTrailingBlanks) { }
    public OnlineModelConfig getModelConfig() { return modelConfig; }
}
