/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    final OnlineModelConfig modelConfig = new OnlineModelConfig();
    EndpointConfig endpointConfig;
    boolean enableEndpoint;

    public void setDecodingMethod(String decodingMethod) { }
    public void setEnableEndpoint(boolean enableEndpoint) { this.enableEndpoint = enableEndpoint; }
    public void setEndpointConfig(EndpointConfig endpointConfig) { this.endpointConfig = endpointConfig; }
    public OnlineModelConfig getModelConfig() { return modelConfig; }
}
