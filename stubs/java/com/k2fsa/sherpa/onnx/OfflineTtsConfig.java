/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    final OfflineTtsModelConfig model = new OfflineTtsModelConfig();
    String ruleFsts = "";

    public OfflineTtsModelConfig getModel() { return model; }
    public void setRuleFsts(String ruleFsts) { this.ruleFsts = ruleFsts; }
}
