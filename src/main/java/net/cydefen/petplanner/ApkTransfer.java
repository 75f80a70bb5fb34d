/*
 * Downloads an APK of known size into a local file in resumable pieces and accepts it only if its
 * SHA-256 matches the expected hex digest. fetch drives the loop. Each readOnce call continues
 * from the file's current length with an HTTP Range request, and fetch uses the exception type to
 * decide whether to switch to the backup URL, retry after a growing delay, or give up. The partial
 * file is the only progress state, so a later fetch with the same file resumes where an earlier
 * one stopped. Status receives byte counts throughout.
 */
package net.cydefen.petplanner;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApkTransfer {
    /**
     * Receives the bytes written so far and the total; retrying is true just before the pause
     * ahead of a retry.
     */
    interface Status { void step(int done, int total, boolean retrying); }

    /**
     * Invalid and Storage end fetch at once, Missing moves fetch to the backup URL, and Network is
     * what fetch throws when it runs out of sources or attempts.
     */
    static class Invalid extends IOException { Invalid(String message) { super(message); } }
    static class Missing extends IOException { }
    static class Network extends IOException {
        Network(String message, Throwable cause) { super(message, cause); }
    }
    static class Storage extends IOException {
        Storage(String message, Throwable cause) { super(message, cause); }
    }

    static final int MAX = 128 * 1024 * 1024, ATTEMPTS = 5;
    /**
     * Matches a Content-Range value such as bytes 1000-4999/5000, capturing the first byte, the
     * last byte and the full length.
     */
    static final Pattern RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");

    static String path(int version, String file) {
        return "/apk/" + version + "/" + file.toLowerCase(Locale.ROOT) + ".apk";
    }

    /**
     * Returns the last byte index after checking that the range starts at from, is ordered, lies
     * inside the file and gives total as the full length; for from 1000 and total 5000, bytes
     * 1000-4999/5000 returns 4999.
     */
    private static int end(String header, int from, int total) throws Invalid {
        Matcher match = RANGE.matcher(header == null ? "" : header);
        if (!match.matches()) throw new Invalid("Content-Range missing");
        try {
            long first = Long.parseLong(match.group(1));
            long last = Long.parseLong(match.group(2));
            long full = Long.parseLong(match.group(3));
            if (first != from || last < first || last >= full || full != total)
                throw new Invalid("Content-Range mismatch");
            return (int) last;
        } catch (NumberFormatException error) { throw new Invalid("Content-Range value"); }
    }

    static void fetch(URL primary, URL backup, File apk, int size, String digest, Status status)
        throws Exception {
        // Size must be between 1 byte and MAX (128 MiB), and the digest exactly 64 hex characters
        // in either case.
        if (size < 1 || size > MAX || !digest.matches("(?i)[a-f0-9]{64}"))
            throw new Invalid("Manifest fields");
        // A local file longer than the target cannot be a prefix of it, so it is deleted and the
        // download starts from zero.
        if (apk.length() > size) discard(apk);
        status.step((int) apk.length(), size, false); int attempts = 0;
        URL source = primary;
        while (apk.length() < size) {
            try {
                readOnce(source, apk, size, status);
            } catch (Missing missing) {
                // A missing file on the primary switches to the backup without using an attempt;
                // if the backup is missing too, the transfer ends.
                if (source.equals(backup)) throw new Network("Version not found", missing);
                source = backup;
            } catch (Storage | Invalid error) {
                throw error;
            } catch (IOException error) {
                // Other I/O failures are retried after 350, 700, 1050 and 1400 ms; the fifth
                // failure in the whole fetch throws, even if earlier tries made progress.
                if (++attempts >= ATTEMPTS) throw new Network("Transfer interrupted", error);
                status.step((int) apk.length(), size, true);
                Thread.sleep(350L * attempts);
            }
        }
        status.step(size, size, false);
        // The hash is checked only after the full size is on disk; a mismatch deletes the file so
        // the next fetch starts over.
        if (apk.length() != size || !matches(apk, digest)) {
            discard(apk); throw new Invalid("APK SHA-256");
        }
    }

    static void readOnce(URL source, File apk, int size, Status status)
        throws IOException {
        int offset = (int) apk.length();
        HttpURLConnection http = (HttpURLConnection) source.openConnection();
        // Redirects are refused, and identity encoding is requested so the body bytes are the file
        // bytes and match the byte ranges.
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(15000);
        http.setReadTimeout(35000); http.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) http.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int code = http.getResponseCode();
            if (code == 404) throw new Missing();
            // start is where this response's bytes go in the file, and expected is one past the
            // last byte it should deliver. A 416 deletes the partial file and throws a retriable
            // IOException, so the next attempt starts from zero.
            int start, expected;
            // With 206 the body continues at offset and may end before the file does: for example,
            // bytes 1000-2999/5000 gives expected 3000, and fetch asks for the rest next. With 200
            // the server sent the whole file, so writing restarts at 0.
            if (code == 206) { start = offset; expected = end(http.getHeaderField("Content-Range"), offset, size) + 1; }
            else if (code == 200) { start = 0; expected = size; }
            else if (code == 416) { discard(apk); throw new IOException("Remote range changed"); }
            else if (code == 403 || code == 410) throw new Missing();
            else throw new IOException("HTTP " + code);
            String encoding = http.getContentEncoding();
            if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                throw new Invalid("Unexpected response encoding");
            long declared = http.getContentLengthLong();
            // For a 206 of bytes 1000-4999 a declared length must be 4000; a value of -1 means no
            // length header and skips the check.
            if (declared >= 0 && declared != expected - start)
                throw new Invalid("APK response length");
            try (InputStream input = http.getInputStream();
                 RandomAccessFile output = local(apk)) {
                try {
                    // Truncating to start drops anything past it, which on a 200 throws away the
                    // old partial data.
                    output.setLength(start);
                    output.seek(start);
                } catch (IOException error) {
                    throw new Storage("Seek failed", error);
                }
                byte[] buffer = new byte[64 * 1024];
                int count;
                long lastUi = 0;
                while ((count = input.read(buffer)) != -1) {
                    if (count == 0) continue;
                    // A chunk that would go past expected empties the whole file before the method
                    // fails, because the server is not sending what was asked for.
                    if (count > expected - start) {
                        discardAfter(output); throw new Invalid("APK larger than expected");
                    }
                    try {
                        output.write(buffer, 0, count);
                    } catch (IOException error) {
                        throw new Storage("Cannot save APK", error);
                    }
                    start += count;
                    // Progress is reported at most every 160 ms, and always on completion.
                    long now = System.nanoTime() / 1_000_000;
                    if (start == expected || now - lastUi >= 160) {
                        status.step(start, size, false);
                        lastUi = now;
                    }
                }
            }
            // A stream that ends early throws EOFException, a plain IOException that fetch retries
            // from the new file length.
            if (start != expected) throw new EOFException("Interrupted APK");
        } finally { http.disconnect(); }
    }

    static RandomAccessFile local(File apk) throws Storage {
        try { return new RandomAccessFile(apk, "rw"); }
        catch (IOException error) { throw new Storage("Cannot open APK", error); }
    }

    static void discardAfter(RandomAccessFile partial) {
        // Errors here are ignored because the caller is already about to throw Invalid.
        try { partial.setLength(0); } catch (IOException ignored) { }
    }
    static void discard(File file) { if (file.exists()) file.delete(); }

    static boolean matches(File file, String digest) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024]; int count;
            while ((count = input.read(buffer)) != -1) if (count > 0) sha.update(buffer, 0, count);
        } catch (IOException error) { throw new Storage("Cannot read saved APK", error); }
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, and the comparison ignores case, so
        // an uppercase expected digest still matches.
        for (byte item : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return digest.equalsIgnoreCase(hex.toString());
    }
}
