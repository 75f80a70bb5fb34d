/*
 * Loads on-device speech models from the voice pack directory and shares them: a streaming
 * zipformer recognizer for listening and a VITS synthesizer for replies. Each is built on first
 * use and then kept in a static field. listen wraps the shared recognizer in a Session that owns
 * one stream; callers push audio, poll text and endpoint, then finish and close it. speak
 * synthesizes text, trims leading near-silence and caches short results.
 */
package net.cydefen.petplanner;

import android.content.Context;

import com.k2fsa.sherpa.onnx.EndpointConfig;
import com.k2fsa.sherpa.onnx.EndpointRule;
import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;

final class OfflineSpeech {
    static final String GREETING = "我在。你讲吧。";
    /**
     * Access-ordered map used as an LRU cache of synthesized phrases: get moves an entry to the
     * end, so the first key is the least recently used.
     */
    private static final LinkedHashMap<String, Speech> hot = new LinkedHashMap<>(8, 0.75f, true);
    static OnlineRecognizer asr;
    /**
     * Holds the greeting audio apart from hot, so eviction never drops it.
     */
    static Speech wakeGreeting;
    static OfflineTts tts;

    static String path(Context context, String name) {
        return new File(VoicePack.dir(context), name).getAbsolutePath();
    }

    static Session listen(Context context) throws Exception {
        return new Session(recognizer(context));
    }

    static OnlineRecognizer recognizer(Context context) throws Exception {
        VoicePack.ensure(context);
        if (asr == null) {
            OnlineRecognizerConfig config = new OnlineRecognizerConfig();
            config.setDecodingMethod("greedy_search");
            config.setEnableEndpoint(true);
            // Each sherpa-onnx rule is (needs speech, trailing silence seconds, minimum utterance
            // seconds): 30 s of silence with no speech, 0.51 s of silence after an utterance of at
            // least 0.65 s, or any utterance reaching 30 s.
            config.setEndpointConfig(new EndpointConfig(
                    new EndpointRule(false, 30f, 0f),
                    new EndpointRule(true, 0.51f, 0.65f),
                    new EndpointRule(false, 0f, 30f)));
            OnlineModelConfig model = config.getModelConfig();
            model.setNumThreads(2);
            model.setProvider("cpu");
            model.setModelType("zipformer");
            model.setTokens(path(context, "asr/tokens.txt"));
            OnlineTransducerModelConfig transducer = model.getTransducer();
            transducer.setEncoder(path(context, "asr/encoder.onnx"));
            transducer.setDecoder(path(context, "asr/decoder.onnx"));
            transducer.setJoiner(path(context, "asr/joiner.onnx"));
            // A null AssetManager makes sherpa-onnx read the absolute file paths above rather than
            // app assets.
            asr = new OnlineRecognizer(null, config);
        }
        return asr;
    }

    static synchronized OfflineTts synthesizer(Context context) throws Exception {
        VoicePack.ensure(context);
        if (tts == null) {
            OfflineTtsConfig config = new OfflineTtsConfig();
            OfflineTtsModelConfig model = config.getModel();
            model.setNumThreads(2);
            model.setProvider("cpu");
            OfflineTtsVitsModelConfig vits = model.getVits();
            vits.setModel(path(context, "tts/model.onnx"));
            vits.setTokens(path(context, "tts/tokens.txt"));
            vits.setLexicon(path(context, "tts/lexicon.txt"));
            config.setRuleFsts(path(context, "tts/date.fst") + ","
                    + path(context, "tts/number.fst") + ","
                    + path(context, "tts/phone.fst") + ","
                    + path(context, "tts/new_heteronym.fst"));
            tts = new OfflineTts(null, config);
        }
        return tts;
    }

    /**
     * Synthesizing the greeting once loads the model and fills wakeGreeting ahead of the first
     * real greeting.
     */
    static synchronized void warmOutput(Context context) throws Exception {
        speak(context, GREETING);
    }

    static synchronized Speech speak(Context context, String text) throws Exception {
        boolean greeting = GREETING.equals(text);
        if (greeting && wakeGreeting != null) return wakeGreeting;
        Speech cached = hot.get(text);
        if (cached != null) return cached;
        GeneratedAudio audio = synthesizer(context).generate(text, 0, 1f);
        float[] raw = audio.getSamples();
        int rate = audio.getSampleRate();
        int first = 0;
        // The silence scan stops at a third of a second or half the clip, whichever is shorter; at
        // 16000 Hz that is at most 5333 samples.
        int limit = Math.min(raw.length / 2, rate / 3);
        while (first < limit && Math.abs(raw[first]) < 0.008f) first++;
        // Backs off rate/50 samples (320 at 16000 Hz) before the first loud sample so the onset
        // stays; when nothing is trimmed the original array is reused.
        int start = Math.max(0, first - rate / 50);
        Speech result = new Speech(rate, start == 0 ? raw : Arrays.copyOfRange(raw, start, raw.length));
        // Empty audio is never cached; other phrases are cached only when at most 60 chars and at
        // most 8 seconds long.
        if (greeting && result.samples.length > 0) wakeGreeting = result;
        else if (text.length() <= 60 && result.samples.length > 0
                && result.samples.length <= rate * 8) {
            hot.put(text, result);
            if (hot.size() > 8) hot.remove(hot.keySet().iterator().next());
        }
        return result;
    }

    static final class Speech {
        final int rate;
        final float[] samples;

        Speech(int rate, float[] samples) {
            this.rate = rate;
            this.samples = samples;
        }
    }

    /**
     * One stream on the shared recognizer; close releases only that stream, leaving the recognizer
     * in place.
     */
    static final class Session {
        final OnlineRecognizer recognizer;
        final OnlineStream stream;

        Session(OnlineRecognizer recognizer) {
            this.recognizer = recognizer;
            stream = recognizer.createStream("");
        }

        void decode() {
            while (recognizer.isReady(stream)) recognizer.decode(stream);
        }

        void push(float[] chunk, int count) {
            // Only the first count samples are sent, and a full buffer goes without copying; audio
            // is always declared as 16000 Hz.
            float[] exact = count == chunk.length
                    ? chunk
                    : Arrays.copyOf(chunk, count);
            stream.acceptWaveform(exact, 16000);
            decode();
        }

        String text() {
            return recognizer.getResult(stream).getText();
        }

        boolean endpoint() {
            return recognizer.isEndpoint(stream);
        }

        void reset() {
            recognizer.reset(stream);
            decode();
        }

        String finish(long heardMs) {
            // Appends SpeechEnd.pad(heardMs) zero samples, then marks input finished so the last
            // frames decode before the final text is read.
            stream.acceptWaveform(new float[SpeechEnd.pad(heardMs)], 16000);
            stream.inputFinished();
            decode();
            return text();
        }

        void close() {
            stream.release();
        }
    }
}
