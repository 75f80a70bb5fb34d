package net.cydefen.petplanner;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLinux;

/**
 * The device's part under Robolectric: a microphone that delivers a tone then silence in real
 * time (the clock moves 50 ms per 800 samples), a speaker that takes 16-bit writes, and the file
 * system's rename.
 */
final class Host {
    static final ByteArrayOutputStream PLAYED = new ByteArrayOutputStream();
    static volatile AudioTrack track;

    /** Each new recording hears toneMs of a 440 Hz tone, then silence. */
    static void microphone(int toneMs) {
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
}
