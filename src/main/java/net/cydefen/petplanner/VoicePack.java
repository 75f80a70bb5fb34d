/*
 * Extracts a fixed set of eleven model files from a bundled zip asset into no-backup storage, with
 * a .complete marker showing the set is finished. ensure() is synchronized and returns early when
 * ready() holds. Otherwise it unpacks into a fresh staging directory and accepts only listed,
 * non-duplicate, non-empty entries within a combined size cap. It then renames staging onto the
 * target directory, so the marker and files appear together.
 */
package net.cydefen.petplanner;

import android.content.Context;
import android.system.Os;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Copies bundled voice models from the APK into app-private extracted files. */
final class VoicePack {
    static final Set<String> FILES = new HashSet<>(Arrays.asList(
            "asr/encoder.onnx", "asr/decoder.onnx", "asr/joiner.onnx",
            "asr/tokens.txt", "tts/model.onnx", "tts/tokens.txt",
            "tts/lexicon.txt", "tts/date.fst", "tts/phone.fst",
            "tts/number.fst", "tts/new_heteronym.fst"));

    static File dir(Context context) {
        return new File(context.getNoBackupFilesDir(), "pet-voice-zh-v1");
    }

    /**
     * Needs the marker plus a non-zero length for every listed file; a missing file reports length
     * 0, so it fails too.
     */
    static boolean ready(Context context) {
        File readyDir = dir(context);
        if (!new File(readyDir, ".complete").isFile()) return false;
        for (String name : FILES) {
            if (new File(readyDir, name).length() == 0) return false;
        }
        return true;
    }

    static synchronized void ensure(Context context) throws Exception {
        if (ready(context)) return;
        File target = dir(context);
        File staging = new File(context.getNoBackupFilesDir(),
                "pet-voice-stage-v1");
        // Clears leftovers from an interrupted earlier run before creating the workspace.
        clean(staging);
        if (!staging.mkdirs()) throw new IOException("Voice workspace");
        try {
            Set<String> seen = new HashSet<>();
            byte[] buffer = new byte[65536];
            long total = 0;
            try (ZipInputStream models = new ZipInputStream(new BufferedInputStream(
                    context.getAssets().open("voice-zh-v1.zip")))) {
                ZipEntry entry;
                while ((entry = models.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Only exact names from FILES are written, each once, so no entry can land
                    // outside staging or overwrite another.
                    if (entry.isDirectory() || !FILES.contains(name) || !seen.add(name)) {
                        throw new IOException("Voice asset contents");
                    }
                    File output = new File(staging, name);
                    File parent = output.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Voice model folder");
                    }
                    try (FileOutputStream write = new FileOutputStream(output)) {
                        for (int count; (count = models.read(buffer)) != -1;) {
                            total += count;
                            // The cap is 167,772,160 bytes summed over all entries, not per file.
                            if (total > 160L * 1024L * 1024L) {
                                throw new IOException("Voice asset size");
                            }
                            write.write(buffer, 0, count);
                        }
                    }
                    if (output.length() == 0) throw new IOException("Empty voice model");
                }
            }
            // Every listed file must have appeared; the marker is created inside staging so it
            // moves with the rename.
            if (!seen.equals(FILES) || !new File(staging, ".complete").createNewFile()) {
                throw new IOException("Incomplete voice assets");
            }
            // Removed first because renaming onto an existing non-empty directory fails.
            if (target.exists()) clean(target);
            Os.rename(staging.getAbsolutePath(), target.getAbsolutePath());
        } finally {
            // After a successful rename staging no longer exists; after a failure this removes the
            // partial output.
            clean(staging);
        }
    }

    /**
     * Deletes depth-first and ignores delete failures.
     */
    static void clean(File node) {
        File[] children = node.listFiles();
        if (children != null) for (File child : children) clean(child);
        node.delete();
    }
}
