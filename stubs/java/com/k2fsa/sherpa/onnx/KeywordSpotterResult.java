/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class KeywordSpotterResult {
    final String keyword;

    KeywordSpotterResult(String keyword) { this.keyword = keyword; }

    public String getKeyword() { return keyword; }
}
