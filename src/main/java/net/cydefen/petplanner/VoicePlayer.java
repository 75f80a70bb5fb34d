/*
 * Turns text into speech and plays it on a streaming AudioTrack, stopping as soon as the caller's
 * active check turns false. speak cleans and caps the text, synthesizes it with OfflineSpeech and
 * passes the samples through SpeechTiming.tighten. It then converts the float samples to 16-bit
 * PCM in chunks of 2048 samples and waits until the playback head has passed every written sample,
 * with a deadline. The voice style comes from stored preferences through VoiceStyle.read.
 */
package net.cydefen.petplanner;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

final class VoicePlayer {
    static boolean mediaMuted(Context context) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // True only when the service exists and the music stream is either muted or at volume
        // zero; a missing service counts as not muted.
        return audio != null && (audio.isStreamMute(AudioManager.STREAM_MUSIC)
                || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
    }

    static VoiceStyle style(Context context) {
        return VoiceStyle.read(Alarm.prefs(context).getString(VoiceStyle.PREF, ""));
    }

    static void speak(Context context, String spoken, BooleanSupplier active, long owner) throws Exception {
        speak(context, spoken, active, owner, style(context));
    }

    static void speak(Context context, String spoken, BooleanSupplier active,
            long owner, VoiceStyle voice) throws Exception {
        if (!active.getAsBoolean()) return;
        // Bullet prefixes are dropped and each newline becomes an ideographic full stop, so
        // separate lines are still read as separate sentences.
        String text = spoken.replace("\u2022 ", "").replace('\n', '\u3002').trim();
        // The cap applies after trimming; the empty check that follows also catches input that was
        // only bullets or whitespace.
        if (text.length() > 260) text = text.substring(0, 260);
        if (text.isEmpty()) return;
        OfflineSpeech.Speech speech = OfflineSpeech.speak(context, text);
        float[] spoke = SpeechTiming.tighten(speech.samples, speech.rate);
        // Checked again because synthesis can take long enough for the turn to be cancelled
        // meanwhile.
        if (!active.getAsBoolean()) return;
        int rate = speech.rate;
        int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for unsupported formats, so anything
        // below one means the device cannot output at this rate.
        if (min < 1 || spoke.length == 0) throw new IllegalStateException("No audio output");
        // The buffer is the larger of three minimum buffers and rate*2/5 bytes, which is 0.2 s of
        // 16-bit mono; at 22050 Hz that is 8820 bytes, or 4410 samples.
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(min * 3, rate * 2 / 5))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        try {
            // This check sits inside the try so the finally still releases the track on an early
            // return.
            if (!active.getAsBoolean()) return;
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("Audio output unavailable");
            }
            // The cue carries the original text, not the cleaned copy, and is set just before
            // playback starts.
            PetCue.set(owner, PetCue.SPEAK, spoken);
            track.play();
            // Speed and pitch are applied after play(); if the device rejects them, the speech
            // still plays at the normal rate.
            if (voice != VoiceStyle.NATURAL) {
                try {
                    track.setPlaybackParams(new PlaybackParams().allowDefaults()
                            .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT)
                            .setSpeed(voice.speed)
                            .setPitch(voice.pitch));
                } catch (IllegalArgumentException | IllegalStateException ignored) {
                    // Playback params are optional; the default rate and pitch are kept.
                }
            }
            short[] buffer = new short[2048];
            int written = 0;
            while (written < spoke.length && active.getAsBoolean()) {
                int count = Math.min(buffer.length, spoke.length - written);
                for (int offset = 0; offset < count; offset++) {
                    float sample = spoke[written + offset];
                    // Samples are clamped to [-1, 1] before scaling, so 1.3 becomes 32767 and 0.5
                    // becomes 16384.
                    buffer[offset] = (short) Math.round(Math.max(-1f, Math.min(1f, sample)) * 32767f);
                }
                int sent = track.write(buffer, 0, count, AudioTrack.WRITE_BLOCKING);
                // A zero or negative return is an error code; without this check the loop would
                // never advance.
                if (sent <= 0) throw new IllegalStateException("Audio write failed");
                written += sent;
            }
            // The deadline is the audio length divided by min(1, speed), plus 3 s, capped at 15 s;
            // 44100 samples at 22050 Hz is 2000 ms, and with SOFT (0.94) that gives 2127 + 3000 =
            // 5127 ms. Faster styles never shorten it.
            long due = SystemClock.elapsedRealtime()
                    + Math.min(15_000, (long) (written * 1000.0 / rate
                    / Math.min(1f, voice.speed)) + 3000);
            while (active.getAsBoolean()
                    && Integer.toUnsignedLong(track.getPlaybackHeadPosition()) < written) {
                if (SystemClock.elapsedRealtime() >= due) {
                    throw new IllegalStateException("Audio did not finish");
                }
                SystemClock.sleep(20);
            }
        } finally {
            // pause and flush may throw on a track in a bad state; the error is ignored so release
            // always runs.
            try { track.pause(); track.flush(); } catch (RuntimeException ignored) {}
            track.release();
        }
    }
}
