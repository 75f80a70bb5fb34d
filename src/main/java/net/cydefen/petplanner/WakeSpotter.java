/*
 * Turns the user's Chinese wake name into a keyword file and runs an on-device sherpa-onnx keyword
 * spotter on it. ensure() unpacks the four model files from a bundled zip into a staging folder,
 * marks it with .ready and renames it into place. open() converts the name to pinyin, maps each
 * syllable to model tokens, writes the keywords file and builds the spotter. The spotter and its
 * key are cached in static fields shared by all callers, and a failed key is remembered so later
 * calls return null without rebuilding. Session feeds 16 kHz audio to one stream on that spotter
 * and reports keyword hits.
 */
package net.cydefen.petplanner;

import android.content.Context;
import android.icu.text.Transliterator;
import android.os.Build;
import android.system.Os;
import android.util.Log;

import com.k2fsa.sherpa.onnx.KeywordSpotter;
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Generates sherpa-onnx hotword tokens from the user's Chinese text on-device. */
final class WakeSpotter {
    static final Set<String> MODELS = new HashSet<>(Arrays.asList(
            "encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt"));
    /**
     * loaded is the word/mode key the engine was built for, and failed is the last key that could
     * not be built; the empty string means none.
     */
    static KeywordSpotter engine; static String loaded = ""; static String failed = "";
    static final class Session implements AutoCloseable {
        final KeywordSpotter model; final OnlineStream stream;
        /**
         * Each session gets its own stream, and all sessions share the single cached model.
         */
        Session(KeywordSpotter m) { model = m; stream = model.createStream(""); }
        boolean push(float[] pcm, int shorts) {
            // pcm may be a larger reused buffer; only the first shorts samples are used, and a
            // copy is made only when that count is smaller than the buffer.
            float[] samples = shorts == pcm.length ? pcm : Arrays.copyOf(pcm, shorts);
            stream.acceptWaveform(samples, 16000);
            boolean hit = false;
            // Decodes every frame the stream has ready. Each reported keyword resets the stream so
            // it starts over, and a single hit anywhere in the chunk makes the result true.
            while (model.isReady(stream)) { model.decode(stream); if (!model.getResult(stream).getKeyword().isEmpty()) { hit = true; model.reset(stream); } }
            return hit;
        }
        void reset() { model.reset(stream); }
        @Override public void close() { stream.release(); }
    }
    static File dir(Context context) { return new File(context.getNoBackupFilesDir(), "pet-wake-model-v1"); }
    static void ensure(Context context) throws Exception {
        // Fast path: the marker exists and all four model files are non-empty.
        File root = dir(context); if (new File(root, ".ready").isFile()) { boolean ok = true; for (String n : MODELS) ok &= new File(root, n).length() > 0; if (ok) return; }
        // Any leftover staging folder from an earlier attempt is removed before unpacking.
        File stage = new File(context.getNoBackupFilesDir(), "pet-wake-stage"); VoicePack.clean(stage);
        if (!stage.mkdirs()) throw new IOException("wake files");
        try {
            Set<String> seen = new HashSet<>(); byte[] buffer = new byte[32 * 1024]; long total = 0;
            try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("wake-word-v1.zip"))) {
                ZipEntry entry; while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Every entry must be one of the four model names, must not be a directory and
                    // must not appear twice; anything else rejects the whole archive.
                    if (entry.isDirectory() || !MODELS.contains(name) || !seen.add(name)) throw new IOException("wake archive");
                    File out = new File(stage, name);
                    try (FileOutputStream o = new FileOutputStream(out)) {
                        // The cap applies to the total across all entries: 20 * 1024 * 1024 =
                        // 20,971,520 bytes.
                        for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) { total += n; if (total > 20 * 1024 * 1024) throw new IOException("wake limit"); o.write(buffer, 0, n); }
                    }
                    if (out.length() == 0) throw new IOException("empty wake model");
                }
            }
            // The marker is created only after all four files are written, so the folder that gets
            // renamed into place is always complete.
            if (seen.size() != MODELS.size() || !new File(stage, ".ready").createNewFile()) throw new IOException("incomplete wake model");
            // The old model folder is deleted before the rename, so the staging folder can take
            // its name.
            if (root.exists()) VoicePack.clean(root);
            Os.rename(stage.getAbsolutePath(), root.getAbsolutePath());
        } finally { VoicePack.clean(stage); }
    }

    /** Fixed readings for the default names; other names use ICU transliteration on API 29 and later. */
    static String pinyin(String text) {
        // The five default names use fixed readings instead of transliteration.
        if (text.equals("墨墨")) return "mò mò";
        if (text.equals("栗子")) return "lì zǐ";
        if (text.equals("团团")) return "tuán tuán";
        if (text.equals("芽芽")) return "yá yá";
        if (text.equals("星扣")) return "xīng kòu";
        // Below API 29 this returns an empty string, which splits into one empty syllable, so
        // tokensFor rejects any name of two or more characters.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Transliterator.getInstance("Han-Latin").transliterate(text) : "";
    }

    /** Maps pinyin to model tokens, one syllable per character; unknown syllables are split into initial and final. */
    static String tokensFor(String hanzi, int chars, Set<String> known) {
        // Lowercasing and NFC composition make tone-marked vowels single code points, so lookups
        // in the token set can match.
        String normalized = Normalizer.normalize(hanzi.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFC);
        // Syllables are separated by whitespace, ASCII apostrophes or U+2019.
        String[] syllables = normalized.split("[\\s'\\u2019]+");
        // The name needs exactly one syllable per character, otherwise no tokens are produced.
        if (syllables.length != chars) return null;
        List<String> tokens = new ArrayList<>();
        // Two-letter initials come first so that, for example, "zhang" splits as zh + ang rather
        // than z + hang.
        String[] initials = {"zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w"};
        for (String syllable : syllables) {
            if (known.contains(syllable)) { tokens.add(syllable); continue; }
            boolean split = false;
            for (String initial : initials) {
                // The final is empty when the syllable does not start with the initial or consists
                // only of it, and such a split is never used.
                String final_ = syllable.startsWith(initial) ? syllable.substring(initial.length()) : "";
                if (!final_.isEmpty() && known.contains(initial) && known.contains(final_)) {
                    tokens.add(initial); tokens.add(final_); split = true; break;
                }
            }
            // If even one syllable can be neither used whole nor split, the whole name is
            // rejected.
            if (!split) return null;
        }
        return String.join(" ", tokens);
    }

    /** Strips the tone marks from the last syllable, giving its neutral-tone reading. */
    static String neutralLast(String pinyin) {
        // A reading with a single syllable is returned unchanged.
        int space = pinyin.lastIndexOf(' ');
        if (space < 0) return pinyin;
        // NFD decomposition separates the grave, acute, macron and caron tone marks so they can be
        // removed; for example "mò mò" becomes "mò mo".
        String last = Normalizer.normalize(pinyin.substring(space + 1), Normalizer.Form.NFD)
                .replace("\u0300", "").replace("\u0301", "").replace("\u0304", "").replace("\u030c", "");
        return pinyin.substring(0, space + 1) + Normalizer.normalize(last, Normalizer.Form.NFC);
    }

    static Session open(Context context, String word, boolean far) {
        // The key combines word and mode, so a change to either one forces a rebuild.
        String key = word + (far ? "/far" : "/normal");
        if (failed.equals(key)) return null;
        try {
            if (!key.equals(loaded) || engine == null) {
                ensure(context); File root = dir(context); File tokens = new File(root, "tokens.txt");
                Set<String> known = new HashSet<>(); try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(tokens), StandardCharsets.UTF_8))) { for (String line = reader.readLine(); line != null; line = reader.readLine()) { int space = line.lastIndexOf(' '); if (space > 0) known.add(line.substring(0, space)); } }
                // Characters are counted by code point, so a Han character outside the BMP counts
                // once.
                String primary = pinyin(word); int chars = word.codePointCount(0, word.length());
                String token = tokensFor(primary, chars, known); if (token == null) { failed = key; return null; }
                String neutral = tokensFor(neutralLast(primary), chars, known);
                File entries = new File(root, "local-name.txt"); String body = token + " @wake\n";
                // The neutral-tone variant becomes a second keyword line only if it maps to tokens
                // and differs from the main one.
                if (neutral != null && !neutral.equals(token)) body += neutral + " @wake\n";
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(entries), StandardCharsets.UTF_8)) { writer.write(body); }
                KeywordSpotterConfig config = new KeywordSpotterConfig(); config.setKeywordsFile(entries.toString()); config.setMaxActivePaths(4);
                // Four thresholds: far mode uses .27 for names of two characters or fewer and .22
                // for longer names; normal mode uses .31 and .26.
                config.setKeywordsScore(1.35f); config.setKeywordsThreshold(far ? chars <= 2 ? .27f : .22f : chars <= 2 ? .31f : .26f);
                config.setNumTrailingBlanks(1);
                OnlineModelConfig model = config.getModelConfig(); model.setProvider("cpu"); model.setNumThreads(1); model.setModelType("zipformer2"); model.setTokens(tokens.toString());
                OnlineTransducerModelConfig transducer = model.getTransducer(); transducer.setEncoder(new File(root, "encoder.onnx").toString()); transducer.setDecoder(new File(root, "decoder.onnx").toString()); transducer.setJoiner(new File(root, "joiner.onnx").toString());
                // The previous spotter is released before its replacement is built.
                if (engine != null) { engine.release(); engine = null; }
                // A successful build clears any recorded failure.
                engine = new KeywordSpotter(null, config); loaded = key; failed = "";
            }
            return new Session(engine);
        } catch (Exception | LinkageError e) { failed = key; Log.w("PetWake", "Using standard offline recognizer for wake name", e); return null; }
    }
}
