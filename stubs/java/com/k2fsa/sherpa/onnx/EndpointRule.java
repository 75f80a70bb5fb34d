/* Stand-in for the sherpa-onnx Java API (not served by any registry here): no speech engine, only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class EndpointRule {
    final boolean mustContainNonSilence;
    final float minTrailingSilence;
    final float minUtteranceLength;

    public EndpointRule(boolean mustContainNonSilence, float minTrailingSilence, float minUtteranceLength) {
        this.mustContainNonSilence = mustContainNonSilence;
        this.minTrailingSilence = minTrailingSilence;
        this.minUtteranceLength = minUtteranceLength;
    }

    /** Seconds of trailing silence and of the whole utterance, as the real endpointer reads them. */
    boolean fires(boolean voiced, float trailing, float utterance) {
        return (!mustContainNonSilence || voiced) && trailing >= minTrailingSilence
                && utterance >= minUtteranceLength;
    }
}
