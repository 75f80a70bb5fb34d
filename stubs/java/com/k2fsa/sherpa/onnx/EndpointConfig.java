/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class EndpointConfig {
    final EndpointRule[] rules;

    public EndpointConfig(EndpointRule rule1, EndpointRule rule2, EndpointRule rule3) {
        rules = new EndpointRule[]{rule1, rule2, rule3};
    }
}
