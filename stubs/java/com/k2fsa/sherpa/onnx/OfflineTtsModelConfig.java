/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    final OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();

    public void setNumThreads(int numThreads) { }
    public void setProvider(String provider) { }
    public OfflineTtsVitsModelConfig getVits() { return vits; }
}
