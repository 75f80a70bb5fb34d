/*
 * Runs one voice turn at a time for the Main activity: it either records and recognizes speech,
 * then hands the text back, or speaks a reply. All background work runs on the single-thread
 * ENGINE, so warm-up, listening and speaking never overlap. Each turn takes a new generation
 * number. A later tap, say or stopListen bumps it, which makes active(turn) false for the old
 * worker, ends its loops and drops its posted UI updates. phase drives buttonLabel: 0 idle, 1
 * preparing, 2 listening, 3 processing.
 */
package net.cydefen.petplanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VoiceTurn {
    /**
     * Static, so warm-up is queued at most once per process, not once per instance.
     */
    static boolean warmed;
    static final int RATE = 16000;
    /**
     * 800 samples, which is 50 ms of audio at 16 kHz.
     */
    static final int CHUNK = RATE / 20;
    /**
     * Request code passed to requestPermissions when the microphone permission is missing.
     */
    static final int MIC = 73;
    static final ExecutorService ENGINE =
            Executors.newSingleThreadExecutor();

    final Main activity;
    final Handler ui = new Handler(Looper.getMainLooper());
    volatile boolean listening;
    volatile boolean closed;
    /**
     * Published so stopListen, on another thread, can stop the recording that the worker is
     * reading.
     */
    volatile AudioRecord mic;
    volatile int generation;
    /**
     * Owner id returned by PetCue.begin for the current turn; later cue updates and clears use it.
     */
    volatile long cue;
    volatile int phase;

    VoiceTurn(Main activity) {
        this.activity = activity;
    }

    void warm() {
        if (warmed) return;
        warmed = true;
        ContextWarm.start(activity.getApplicationContext());
    }

    void tap() {
        // Taps are ignored while closing or while the activity reports aiBusy; a tap while
        // listening acts as cancel.
        if (closed || activity.isFinishing() || activity.aiBusy) return;
        if (listening) {
            stopListen();
            activity.voiceHint("已取消。点「说话」可重新开始。");
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Listening does not start here; the user has to tap again after granting the
            // permission.
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC);
            return;
        }
        if (!activity.hasWindowFocus()) {
            activity.voiceHint("请回到桌宠页面再点说话。");
            return;
        }
        // pause bumps generation and clears any cue, so speech that is still playing stops before
        // the new turn takes its own number.
        pause();
        int turn = ++generation;
        listening = true;
        phase = 1;
        cue = PetCue.begin(PetCue.THINK, "正在准备…");
        activity.voiceHint("正在准备麦克风。看到「正在听」再开口。");
        ENGINE.execute(WakeService.foregroundAudio(() -> recognize(turn)));
    }

    boolean active(int turn) {
        return !closed && turn == generation;
    }

    /**
     * The hint is posted to the main thread and shown only if the turn is still current when it
     * runs.
     */
    void hint(int turn, String text) {
        ui.post(() -> {
            if (active(turn)) activity.voiceHint(text);
        });
    }

    void recognize(int turn) {
        OfflineSpeech.Session session = null;
        AudioRecord record = null;
        String text = "";
        String error = "";
        try {
            if (!active(turn)) return;
            session = OfflineSpeech.listen(activity.getApplicationContext());
            // Rechecked after each slow step so a cancelled turn never opens the microphone.
            if (!active(turn)) return;
            int min = AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IllegalStateException("missing mic");
            // The last argument is in bytes: CHUNK*8 is 6400 bytes, or 3200 samples (0.2 s),
            // unless the device minimum is larger.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, CHUNK * 8));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("mic init");
            }
            mic = record;
            if (!active(turn)) return;
            record.startRecording();
            phase = 2;
            PetCue.set(cue, PetCue.LISTEN, "我在听，你说…");
            hint(turn, "正在听 · 说完自动回复，不用再点。");
            long start = SystemClock.elapsedRealtime();
            SpeechEnd ending = new SpeechEnd(start);
            short[] raw = new short[CHUNK];
            float[] frame = new float[CHUNK];
            long nextHint = 0;
            String heard = "";
            // Listening lasts at most 8 s from the start, or 15 s once the ending tracker reports
            // decoded.
            while (active(turn)
                    && SystemClock.elapsedRealtime() - start < (ending.decoded ? 15_000 : 8_000)) {
                // The read does not block, so cancellation is noticed quickly; an empty read
                // sleeps 15 ms and tries again.
                int count = record.read(raw, 0, raw.length, AudioRecord.READ_NON_BLOCKING);
                if (count == 0) {
                    SystemClock.sleep(15);
                    continue;
                }
                // A negative count after stopListen has cancelled the turn is the expected result
                // of stopping the mic, so the loop just exits; while still active it is an error.
                if (count < 0) {
                    if (active(turn)) throw new IllegalStateException("mic read");
                    break;
                }
                // The frame is normalized to [-1, 1) and its mean square (energy/count) goes to
                // the endpoint tracker.
                double energy = 0;
                for (int i = 0; i < count; i++) {
                    frame[i] = raw[i] / 32768f;
                    energy += frame[i] * frame[i];
                }
                long now = SystemClock.elapsedRealtime();
                session.push(frame, count);
                boolean endpoint = session.endpoint();
                String snapshot = session.text().trim();
                // Partial results are shown at most every 180 ms, and only when the text has
                // changed.
                if (now >= nextHint) {
                    nextHint = now + 180;
                    if (!snapshot.isEmpty() && !snapshot.equals(heard)) {
                        heard = snapshot;
                        hint(turn, "正在听：" + heard);
                    }
                }
                // Recording ends early only when update reports an end and readyToFinalize agrees.
                if (ending.update(now, energy / count, snapshot, endpoint, 8_000)
                        && ending.readyToFinalize()) break;
            }
            try { record.stop(); } catch (RuntimeException ignored) {}
            // Without detected signal, or after cancellation, text stays empty and the UI shows
            // the nothing-heard hint.
            if (active(turn) && ending.hasSignal()) {
                phase = 3;
                PetCue.set(cue, PetCue.THINK, "正在识别…");
                hint(turn, "正在处理这句话…");
                text = session.finish(ending.trailing(SystemClock.elapsedRealtime()));
            }
        } catch (Exception | LinkageError e) {
            Log.w("PetVoice", "Speech input failed", e);
            error = "没能启动本地语音，请检查麦克风权限和剩余存储空间。";
        } finally {
            if (record != null) {
                // The field is cleared only if it still points at this record.
                if (mic == record) mic = null;
                try { record.release(); } catch (RuntimeException ignored) {}
            }
            if (session != null) session.close();
        }
        // A null result from finish is treated as empty.
        String recognized = text == null ? "" : text.trim();
        String failure = error;
        // State is reset on the main thread; on failure or empty text the cue is cleared,
        // otherwise the text goes to voiceRecognized.
        ui.post(() -> {
            if (!active(turn)) return;
            listening = false;
            phase = 0;
            if (!failure.isEmpty()) {
                PetCue.clear(cue);
                activity.voiceHint(failure);
            } else if (recognized.isEmpty()) {
                PetCue.clear(cue);
                activity.voiceHint("没识别到讲话。点「重试说话」，等出现「正在听」再开口。");
            } else {
                activity.voiceRecognized(recognized);
            }
        });
    }

    void say(String text) {
        say(text, VoicePlayer.style(activity));
    }

    void say(String text, VoiceStyle voice) {
        // Speaking is refused while listening; the new generation stops any earlier speech,
        // because its active supplier now returns false.
        if (closed || activity.isFinishing() || listening) return;
        int turn = ++generation;
        // owner is captured locally so the finally below rests this turn's cue even after the cue
        // field has moved on.
        long owner = cue = PetCue.begin(PetCue.THINK, "正在准备朗读…");
        ENGINE.execute(WakeService.foregroundAudio(() -> {
            try {
                if (!active(turn)) return;
                // A muted media stream only produces a hint; playback is still attempted.
                if (VoicePlayer.mediaMuted(activity)) {
                    hint(turn, "媒体音量为零，请调高手机的媒体音量。");
                }
                VoicePlayer.speak(activity.getApplicationContext(), text,
                        () -> active(turn), owner, voice);
            } catch (Exception | LinkageError e) {
                Log.w("PetVoice", "Speech output failed", e);
                hint(turn, "这次没能播出语音，可点「朗读上条」重试。");
            } finally {
                // The cue is rested only if no newer turn has taken over.
                if (active(turn)) PetCue.rest(owner, text);
            }
        }));
    }

    void stopListen() {
        PetCue.clear(cue);
        // Bumping generation cancels both a listening turn and any speech, since each worker
        // checks active(turn).
        generation++;
        listening = false;
        phase = 0;
        AudioRecord record = mic;
        if (record != null) {
            try {
                // Stopping the recording makes the worker's non-blocking read fail, so its loop
                // exits.
                record.stop();
            } catch (RuntimeException ignored) {
            }
        }
    }

    void pause() {
        stopListen();
    }

    String buttonLabel() {
        switch (phase) {
            case 1:
                return "准备麦克风…";
            case 2:
                return "正在听 · 点此取消";
            case 3:
                return "正在处理…";
            default:
                return "🎙  说话";
        }
    }

    boolean isListening() {
        return listening;
    }

    void close() {
        // With closed set, active() is false for every turn and tap and say do nothing.
        closed = true;
        pause();
    }

    static final class ContextWarm {
        /**
         * Queued on ENGINE, so it finishes before any turn queued after it; failures are only
         * logged.
         */
        static void start(Context context) {
            ENGINE.execute(() -> {
                try {
                    OfflineSpeech.recognizer(context);
                    OfflineSpeech.warmOutput(context);
                } catch (Exception | LinkageError e) {
                    Log.w("PetVoice", "Voice warmup unavailable", e);
                }
            });
        }
    }
}
