/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    final String text;

    OnlineRecognizerResult(String text) { this.text = text; }

    public String getText() { return text; }
}
