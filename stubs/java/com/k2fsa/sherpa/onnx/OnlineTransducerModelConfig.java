/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OnlineTransducerModelConfig {
    String encoder = "", decoder = "", joiner = "";

    public void setEncoder(String encoder) { this.encoder = encoder; }
    public void setDecoder(String decoder) { this.decoder = decoder; }
    public void setJoiner(String joiner) { this.joiner = joiner; }
}
