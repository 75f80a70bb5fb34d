package net.cydefen.petplanner;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLinux;

/**
 * The device's part under Robolectric: a microphone that delivers a tone then silence in real
 * time (the clock moves 50 ms per 800 samples), a speaker that takes 16-bit writes, the file
 * system's rename, and the package manager's reading of an archive's signers (Robolectric parses
 * an archive but returns null once GET_SIGNING_CERTIFICATES is asked; here the JDK checks the
 * archive's JAR signature and hands on its certificates).
 */
final class Host {
    static final ByteArrayOutputStream PLAYED = new ByteArrayOutputStream();
    static volatile AudioTrack track;

    /**
     * Each new recording hears toneMs of a 440 Hz tone, then silence. Speech still queued from an
     * earlier test is played out first, so what is heard and played starts afresh.
     */
    static void microphone(int toneMs) throws Exception {
        VoiceTurn.ENGINE.submit(() -> { }).get();
        // Robolectric asks for the source on every read, so each recording keeps its own.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources =
                Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record,
                key -> new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = sample < toneMs * 16 ? (short) (9000 * Math.sin(sample * 2 * Math.PI * 440 / 16000)) : 0;
                }
                SystemClock.sleep(size / 16);
                return size;
            }
        }));
        ShadowAudioTrack.addAudioDataListener((written, bytes, format) -> {
            track = written;
            PLAYED.write(bytes, 0, bytes.length);
        });
        PLAYED.reset();
    }

    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            byte[] bytes = new byte[size * 2];
            for (int i = 0; i < size; i++) {
                bytes[2 * i] = (byte) data[offset + i];
                bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
            }
            return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
        }
    }

    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Files extends ShadowLinux {
        @Implementation public void rename(String from, String to) throws ErrnoException {
            if (!new File(from).renameTo(new File(to))) throw new ErrnoException("rename", OsConstants.EIO);
        }
    }

    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Packages extends ShadowApplicationPackageManager {
        @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            int signers = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~signers);
            if (info == null || (flags & signers) == 0) return info;
            try (JarFile jar = new JarFile(path, true)) {
                byte[] buffer = new byte[8192];
                for (JarEntry entry : Collections.list(jar.entries())) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        while (in.read(buffer) != -1) { }
                    }
                }
                Certificate[] chain = jar.getJarEntry("AndroidManifest.xml").getCertificates();
                info.signatures = chain == null ? null : new Signature[]{new Signature(chain[0].getEncoded())};
                return info;
            } catch (IOException | SecurityException | CertificateEncodingException unsigned) {
                return null;
            }
        }
    }
}
