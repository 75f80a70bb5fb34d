/*
 * Keeps the microphone open while the screen is on and unlocked, listens for a configured wake
 * phrase, then runs a multi-turn voice conversation with an Agent, speaking replies and showing
 * cues on the pet. onStartCommand checks preferences and permissions, enters the foreground and
 * calls kick. kick runs loop on the VoiceTurn.ENGINE executor, and loop alternates waitForName
 * with listen, agent and speak turns. The main thread and the engine thread share volatile flags,
 * the static instance and the conversation id, which acts as an ownership token. interruptMic
 * stops the recorder so that a read on the engine thread returns early. Static helpers let other
 * code start a voice turn, pause listening for other audio, or confirm a save by tap.
 */
package net.cydefen.petplanner;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicInteger;

public final class WakeService extends Service {

    /**
     * PREF and WORD are keys in Alarm.prefs, CH is the notification channel id, and STOP is the
     * action the notification's stop button sends back to this service.
     */
    static final String PREF = "wakeEnabled",
            WORD = "wakePhrase",
            CH = "planner.wake",
            STOP = "stop";
    /**
     * Serves both as the foreground notification id and as the request code of the stop
     * PendingIntent.
     */
    static final int ID = 52;
    /**
     * Sample rate in Hz; waitForName also uses it as one second's worth of samples.
     */
    static final int RATE = 16_000;
    /**
     * Set together with instance in onStartCommand and cleared in onDestroy only by the instance
     * that set it.
     */
    static volatile boolean running;
    static volatile WakeService instance;
    /**
     * Counts foregroundAudio wrappers not yet finished; while it is non-zero usable() is false, so
     * all listening and conversations stop.
     */
    static final AtomicInteger MANUAL = new AtomicInteger();

    /**
     * Defaults to false when the preference was never written.
     */
    static boolean enabled(Context context) { return Alarm.prefs(context).getBoolean(PREF, false); }

    /**
     * Writes the preference first so usable() fails on the engine thread, then ends the
     * conversation and stops the recorder so a blocked read returns, and finally stopService leads
     * to onDestroy.
     */
    static void disable(Context context) {
        Alarm.prefs(context).edit().putBoolean(PREF, false).apply();
        WakeService service = instance;
        if (service != null) { service.endConversation(); service.interruptMic(); }
        context.stopService(new Intent(context, WakeService.class));
    }

    /**
     * Increments when the wrapper is created, not when it runs, so the microphone is released
     * before the action starts. If the returned Runnable never runs, the count stays raised and
     * listening stays off. The decrement sits in finally so a throwing action still resumes
     * listening. The instance is read again because the service may have been recreated in
     * between.
     */
    static Runnable foregroundAudio(Runnable action) {
        MANUAL.incrementAndGet();
        WakeService service = instance;
        if (service != null) service.interruptMic();
        return () -> {
            try { action.run(); } finally { MANUAL.decrementAndGet(); WakeService current = instance;
                if (current != null) current.ui.post(current::kick); }
        };
    }

    /**
     * A non-zero conversation id means a conversation is in progress.
     */
    static boolean conversationOpen() { WakeService service = instance; return service != null && service.conversation != 0; }
    static void stopConversation() { WakeService service = instance; if (service != null) service.endConversation(); }
    /**
     * Returns the visible draft only while its own conversation is still talking, so a stale draft
     * from an ended conversation is hidden.
     */
    static DesktopConfirmation.Draft pendingDraft() {
        WakeService service = instance;
        if (service == null) return null;
        DesktopConfirmation.Draft draft = service.confirmation.visible;
        return draft == null || !service.talking(draft.conversation) ? null : draft;
    }

    /**
     * Records the tap for that conversation and stops the recorder so the current listen ends
     * early and the turn loop can pick the tap up through confirmation.consume.
     */
    static void tapSave(long conversation) {
        WakeService service = instance;
        if (service != null && pendingDraft() != null && service.confirmation.request(conversation)) service.interruptMic();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * May run again while the service is alive, for example after a settings change; then it only
     * refreshes state instead of starting a second listener.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && STOP.equals(intent.getAction())) { disable(this); return START_NOT_STICKY; }
        // Any failed precondition stops the service without a restart request.
        if (!enabled(this) || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || !Alarm.permitted(this)) {
            stopSelf(); return START_NOT_STICKY;
        }
        String selected = word();
        if (!WakeWords.valid(selected)) { stopSelf(); return START_NOT_STICKY; }
        boolean farVolume = Alarm.prefs(this).getBoolean(WakeLevel.PREF, false);
        // Compares with the values from the previous start; on the first start phrase holds the
        // field default and farGain is false.
        boolean configChanged = !selected.equals(phrase) || farVolume != farGain;
        // Clearing blocked lets a new start command retry after an earlier microphone failure.
        phrase = selected; farGain = farVolume; blocked = false;
        // Runs on every start; creating a channel with an existing id is allowed by the platform.
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CH, "桌宠唤醒",
                        NotificationManager.IMPORTANCE_LOW));
        // Changing the phrase or gain also breaks waitForName's loop condition; stopping the
        // recorder makes it return at once so the next round uses the new settings.
        if (alive) {
            updateNotice(false);
            if (configChanged) { endConversation(); interruptMic(); }
            kick(); return START_STICKY;
        }
        try {
            // From Android R the microphone foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(ID, notice(false), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else startForeground(ID, notice(false));
        } catch (RuntimeException e) { stopSelf(); return START_NOT_STICKY; }
        // Screen off pauses listening. Screen on and unlock resume it, though usable() still
        // rejects a locked device.
        IntentFilter screenEvents = new IntentFilter();
        screenEvents.addAction(Intent.ACTION_SCREEN_OFF);
        screenEvents.addAction(Intent.ACTION_SCREEN_ON);
        screenEvents.addAction(Intent.ACTION_USER_PRESENT);
        // Android 13 and later take an explicit export flag; only system broadcasts are wanted
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screen, screenEvents, RECEIVER_NOT_EXPORTED);
        else registerReceiver(screen, screenEvents);
        // instance is published before kick so static helpers can reach the running service;
        // registered guards the unregister in onDestroy.
        registered = true; instance = this; running = true; alive = true; kick();
        return START_STICKY;
    }

    /**
     * Skips the wake word. It ends any current conversation and sets desktopRequest, which makes
     * waitForName return and loop treat the request as a bare wake-word hit. Returns false when
     * the service is missing, blocked or unusable.
     */
    static boolean desktopVoice() {
        WakeService service = instance;
        if (service == null || service.blocked || !service.usable()) return false;
        service.endConversation(); service.desktopRequest = true;
        service.interruptMic(); service.ui.post(service::kick);
        return true;
    }
    static boolean available() { WakeService service = instance; return service != null && service.alive && !service.blocked; }
    /**
     * A valid custom phrase wins; otherwise the pet's name is taken from PetCatalog using the
     * stored "pet" index, default 0.
     */
    static String phrase(Context context) {
        SharedPreferences prefs = Alarm.prefs(context);
        String custom = prefs.getString(WORD, "");
        if (WakeWords.valid(custom)) return custom;
        int pet = prefs.getInt("pet", 0);
        return PetCatalog.NAMES[PetCatalog.index(pet)];
    }
    String word() { return phrase(this); }

    /**
     * The muted text is shown after a microphone failure. The stop action is delivered to
     * onStartCommand, which calls disable. Private visibility hides the content on a secure lock
     * screen.
     */
    Notification notice(boolean muted) {
        PendingIntent stop = PendingIntent.getService(this, ID,
                new Intent(this, WakeService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CH).setSmallIcon(R.drawable.pet)
                .setContentTitle("桌宠唤醒已开启")
                .setContentText(muted ? "暂时不能使用麦克风，点此恢复。"
                        : "亮屏解锁后，喊「" + phrase + "」就能聊天。")
                .setContentIntent(Alarm.open(this))
                .addAction(new Notification.Action.Builder(null, "关闭唤醒", stop).build())
                .setOngoing(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
    }
    /**
     * Skipped once alive is false, so a late post after onDestroy cannot bring the notification
     * back.
     */
    void updateNotice(boolean muted) {
        if (alive) getSystemService(NotificationManager.class).notify(ID, notice(muted));
    }
    /**
     * Exceptions are ignored because the engine thread may already have released this recorder.
     */
    void interruptMic() { AudioRecord current = microphone; if (current != null) try { current.stop(); } catch (RuntimeException ignored) {} }

    /**
     * alive goes false first so usable() fails on the engine thread; pending kicks are removed;
     * stopping the recorder makes the engine thread leave its read and release the recorder in its
     * own finally.
     */
    @Override public void onDestroy() {
        alive = false;
        if (instance == this) { instance = null; running = false; }
        endConversation();
        ui.removeCallbacksAndMessages(null);
        interruptMic();
        if (registered) unregisterReceiver(screen);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Main-thread handler; kick and the working flag are only used on this thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    final DesktopConfirmation confirmation = new DesktopConfirmation();
    volatile boolean alive, screenPaused, farGain;
    volatile AudioRecord microphone;
    /**
     * Zero when idle, otherwise the id returned by PetCue.begin for the current conversation.
     */
    volatile long conversation;
    /**
     * working keeps at most one loop task on the engine at a time.
     */
    boolean registered, working;
    volatile boolean blocked;
    volatile boolean desktopRequest;
    /**
     * Placeholder until onStartCommand stores the configured phrase.
     */
    volatile String phrase = "墨墨";

    /**
     * Returns 0 when unusable; talking(0) is false, so the turn loop then runs no turns.
     */
    synchronized long startConversation() {
        if (!usable()) return 0;
        conversation = PetCue.begin(PetCue.LISTEN, "我在听，你说…");
        return conversation;
    }

    /**
     * The id is cleared before the side effects so talking() already fails while the cue and
     * recorder are shut down; the confirmation is cleared even when no conversation was active.
     */
    synchronized void endConversation() {
        long active = conversation; conversation = 0;
        confirmation.clear(active);
        if (active != 0) { PetCue.clear(active); interruptMic(); }
    }

    /**
     * Only the owning conversation may finish; if it was already ended or replaced, nothing
     * happens. A non-empty message is left resting on the pet, otherwise the cue is cleared.
     */
    synchronized void finishConversation(long owner, String finalMessage) {
        if (conversation != owner) return;
        confirmation.clear(owner);
        conversation = 0;
        if (finalMessage.isEmpty() || !usable()) PetCue.clear(owner);
        else PetCue.rest(owner, finalMessage);
    }
    /**
     * A pending desktopRequest makes the current conversation stop so the requested one can begin.
     */
    boolean talking(long owner) {
        return owner != 0 && conversation == owner && !desktopRequest && usable();
    }

    /**
     * Screen off also drops any pending desktop request. For the other events kick runs 150 ms
     * later, and while the keyguard is still locked it does nothing until unlock.
     */
    final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenPaused = true; desktopRequest = false; endConversation(); interruptMic();
            } else { screenPaused = false; ui.postDelayed(WakeService.this::kick, 150); }
        }
    };

    /**
     * Checked on every frame and turn, so a change in any of these conditions stops listening
     * within one 50 ms read.
     */
    boolean usable() {
        if (!alive || screenPaused || !enabled(this) || MANUAL.get() != 0) return false;
        PowerManager power = getSystemService(PowerManager.class);
        KeyguardManager keys = getSystemService(KeyguardManager.class);
        return power.isInteractive() && !keys.isDeviceLocked();
    }

    /**
     * In the finally, kick is reposted on the main thread so listening restarts after loop ends,
     * unless a failure set blocked. A failure is counted as blocking only when it happens while
     * the service is still usable; failures caused by becoming unusable count as normal stops.
     */
    void kick() {
        if (working || blocked || !usable()) return; working = true;
        VoiceTurn.ENGINE.execute(() -> {
            try {
                // A failed warmup is only logged; listening still starts.
                try {
                    OfflineSpeech.warmOutput(this);
                } catch (Exception | LinkageError e) {
                    Log.w("PetWake", "Greeting warmup unavailable", e);
                }
                loop();
            } catch (Exception | LinkageError e) {
                if (usable()) { blocked = true; Log.w("PetWake", "Microphone/voice unavailable", e);
                    ui.post(() -> updateNotice(true)); }
            } finally { ui.post(() -> { working = false; if (!blocked) kick(); }); }
        });
    }

    /**
     * Tries the VOICE_RECOGNITION source first, then MIC. The buffer is at least 16000 × 2 bytes ×
     * 200 / 1000 = 6400 bytes, 200 ms of 16-bit mono audio. Returns null when the service became
     * unusable, and throws only when every source failed while still usable.
     */
    AudioRecord openMic() {
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) throw new IllegalStateException("No microphone stream");
        int[] sources = {MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC};
        for (int source : sources) {
            AudioRecord candidate = null;
            try {
                candidate = new AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, RATE * Short.BYTES * 200 / 1000));
                if (candidate.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new IllegalStateException();
                // Publishing before startRecording lets interruptMic reach the recorder; the
                // usable() check after publishing covers a disable that ran just before.
                microphone = candidate; if (!usable()) { release(candidate); return null; }
                candidate.startRecording(); return candidate;
            } catch (RuntimeException ignored) {
                if (candidate != null) release(candidate);
                if (!usable()) return null;
            }
        }
        throw new IllegalStateException("Cannot start microphone");
    }

    /**
     * Clears the shared field only if it still points to this recorder, so a newer recorder is
     * left untouched.
     */
    void release(AudioRecord candidate) {
        if (microphone == candidate) microphone = null;
        try { candidate.release(); } catch (RuntimeException ignored) {}
    }

    /**
     * Scales 16-bit samples into [-1, 1) and returns their mean square; a sample of 16384 becomes
     * 0.5 and adds 0.25 to the sum.
     */
    static double convert(short[] raw, float[] target, int read) {
        double energy = 0;
        for (int i = 0; i < read; i++) {
            target[i] = raw[i] / 32768f; energy += target[i] * target[i];
        }
        return energy / read;
    }

    /**
     * Feeds every frame both to the WakeSpotter and to full offline speech recognition. A match
     * comes from WakeWords.detect on the recognised text, or from a recent spotter hit plus a
     * short utterance. Returns NONE when state changes end the wait.
     */
    WakeWords.Hit waitForName(String wanted) throws Exception {
        boolean gain = farGain; WakeLevel level = new WakeLevel(gain);
        OfflineSpeech.Session stt = OfflineSpeech.listen(this);
        WakeSpotter.Session spotter = null;
        AudioRecord input = null;
        try {
            spotter = WakeSpotter.open(this, wanted, gain);
            input = openMic();
            if (input == null) return WakeWords.Hit.NONE;
            // 800 samples is 50 ms at RATE.
            short[] raw = new short[800];
            float[] pcm = new float[800];
            // All counters are in samples, where RATE is one second. spottedAt starts at -32_000
            // so that heard - spottedAt can stay within RATE only after a real spotter hit.
            int heard = 0, quiet = 0, speechStart = -1, spottedAt = -32_000, speechEnd = -1;
            // A phrase or gain change ends the wait so loop restarts with the new settings.
            while (usable() && !desktopRequest && wanted.equals(phrase) && gain == farGain) {
                int read = input.read(raw, 0, raw.length);
                // A failed read is expected after interruptMic; it is an error only if listening
                // should still go on.
                if (read <= 0) {
                    if (usable() && !desktopRequest && wanted.equals(phrase) && gain == farGain)
                        throw new IllegalStateException("Microphone read");
                    return WakeWords.Hit.NONE;
                }
                level.frame(raw, pcm, read);
                // quiet counts consecutive non-signal samples and goes back to 0 on any signal
                // frame.
                heard += read; quiet = level.signal ? 0 : quiet + read;
                if (level.signal) {
                    if (speechStart < 0) speechStart = heard - read;
                    speechEnd = heard;
                }
                if (spotter != null && spotter.push(pcm, read)) spottedAt = heard;
                stt.push(pcm, read);
                boolean endpoint = stt.endpoint();
                // A check runs at an endpoint or after 4_400 quiet samples (0.275 s) following
                // speech. The bare-word path needs 3_600 quiet samples (0.225 s) and a spotter hit
                // within one second, for example a hit at 16_000 checked at 30_000.
                if (endpoint || (quiet >= 4_400 && speechStart >= 0)) {
                    WakeWords.Hit result = WakeWords.detect(stt.text(), wanted);
                    if (result.found) return result;
                    // A recent spotter hit plus a short utterance counts as the bare wake word.
                    if (heard - spottedAt <= RATE && quiet >= 3_600
                            && WakeWords.keywordOnly(stt.text(), wanted, speechEnd - speechStart))
                        return new WakeWords.Hit(true, "");
                }
                // The window resets at an endpoint, after 30_000 quiet samples (1.875 s), after 13
                // s with 2_666 quiet samples, or at 20 s; a window of at least 2 s with 2_400
                // quiet samples gets one last check first.
                if (endpoint || quiet >= 30_000 || (heard >= 13 * RATE && quiet >= 2_666)
                        || heard >= 20 * RATE) {
                    if (heard >= 2 * RATE && quiet >= 2_400) {
                        WakeWords.Hit result = WakeWords.detect(stt.text(), wanted);
                        if (result.found) return result;
                    }
                    stt.reset(); if (spotter != null) spotter.reset();
                    // spottedAt returns to its sentinel so a hit from an earlier window cannot
                    // count.
                    heard = quiet = 0; speechStart = -1; spottedAt = -32_000; speechEnd = -1;
                }
            }
            return WakeWords.Hit.NONE;
        } finally { if (input != null) release(input); if (spotter != null) spotter.close();
            stt.close(); }
    }

    /**
     * Returns once unusable; kick's finally then schedules the next attempt.
     */
    void loop() throws Exception {
        while (usable()) {
            // The phrase is captured so a hit found after the phrase changed is discarded.
            String wanted = phrase;
            WakeWords.Hit hit = desktopRequest ? WakeWords.Hit.NONE
                    : waitForName(wanted);
            // desktopRequest is cleared before startConversation, otherwise talking() would reject
            // the new conversation.
            if (desktopRequest) { desktopRequest = false; hit = new WakeWords.Hit(true, ""); }
            if (!usable() || !wanted.equals(phrase) || !hit.found) continue;
            long owner = startConversation();
            // Left on the pet after the conversation; only a spoken final reply sets it.
            String lastVoiceMessage = "";
            try {
                String command = hit.command;
                // The greeting plays only when nothing followed the wake word. If playback fails,
                // a tone is used instead; when media is muted, neither plays.
                if (command.isEmpty() && talking(owner)) {
                    PetCue.set(owner, PetCue.SPEAK, "我在。你讲吧。");
                    try { if (!VoicePlayer.mediaMuted(this)) VoicePlayer.speak(this, "我在。你讲吧。",
                            () -> talking(owner), owner); }
                    catch (Exception | LinkageError e) { Log.w("PetWake",
                            "Could not play greeting", e); if (talking(owner)) readySound(); }
                }
                Agent agent = new Agent();
                int failedConfirmations = 0;
                for (int turn = 0; turn < WakeSessionRules.MAX_TURNS && talking(owner); turn++) {
                    boolean needsDecision = !agent.pending.isEmpty();
                    // On the first turn a command spoken together with the wake word is used
                    // instead of listening.
                    String heard = (turn == 0 && !hit.command.isEmpty())
                            ? hit.command : listen(owner, needsDecision);
                    // A tap on save overrides whatever was heard.
                    if (confirmation.consume(owner)) heard = "保存";
                    if (!talking(owner)) break;
                    // Silence ends the conversation unless a draft awaits a decision; then a tap
                    // on save still completes it.
                    if (heard.isEmpty()) {
                        if (!needsDecision || !waitForTap(owner)) break;
                        heard = "保存";
                    }
                    String intent = WakeWords.clean(heard);
                    // The disable is posted in finally so it happens even if the goodbye fails to
                    // play; the empty final message clears the cue.
                    if (intent.equals("关闭唤醒")) {
                        try { speak(owner, "好，已关闭唤醒。"); }
                        finally { ui.post(() -> disable(this)); }
                        finishConversation(owner, "");
                        return;
                    }
                    if (WakeSessionRules.ends(intent)) break;
                    RuleSync.init(this);
                    Agent.Reply reply = agent.talkVoice(heard, ZonedDateTime.now());
                    if (!talking(owner)) break;
                    // The draft goes into the bubble for tap confirmation and is read aloud with
                    // the save prompt; the failure counter restarts.
                    if (reply.kind == Agent.PREVIEW) {
                        String shown = reply.text.replace(
                                "\n对的话，说「保存」。", "");
                        confirmation.show(owner, shown);
                        PetCue.set(owner, PetCue.THINK, "待保存");
                        speak(owner, shown.replace(" · ", "，")
                                + "。说「保存」，或点气泡里的保存。");
                        failedConfirmations = 0;
                        continue;
                    }
                    // With a draft pending and an unrelated reply, the first miss re-prompts and
                    // the second waits for a tap, which becomes a spoken save.
                    if (!agent.pending.isEmpty() && reply.kind == Agent.CHAT) {
                        if (++failedConfirmations == 1) {
                            speak(owner, "我没听清是否要保存。可以直接说保存，" +
                                    "或点气泡里的保存。");
                            continue;
                        }
                        if (!waitForTap(owner)) break;
                        reply = agent.talkVoice("保存", ZonedDateTime.now());
                    }
                    if (agent.pending.isEmpty()) confirmation.clear(owner);
                    // Holding the lock that endConversation takes keeps the save from running
                    // after another thread ended the conversation; the result stays on the pet
                    // after finish.
                    if (reply.kind == Agent.SAVE) {
                        final String finalMessage;
                        synchronized (this) {
                            if (!talking(owner)) break;
                            finalMessage = AgentTasks.reply(this, agent, reply);
                        }
                        lastVoiceMessage = finalMessage;
                        speak(owner, finalMessage);
                        break;
                    }
                    String answer = AgentTasks.reply(this, agent, reply);
                    // The answer becomes the online model's reply; the agent's unknown state is
                    // kept only when that reply starts with the prefix tested here.
                    if (reply.kind == Agent.UNKNOWN && ModelConversation.desktopEnabled(this)) {
                        PetCue.set(owner, PetCue.THINK, "正在等在线模型回复…");
                        answer = ModelConversation.reply(this, heard);
                        if (!talking(owner)) break;
                        if (!answer.startsWith("模型当前没连通"))
                            agent.clearUnknown();
                    }
                    speak(owner, answer);
                    if (agent.stopAfterReply()) break;
                }
                finishConversation(owner, lastVoiceMessage);
            } catch (Throwable e) {
                // Finishes the conversation before rethrowing so kick's handler can mark the
                // microphone blocked.
                finishConversation(owner, lastVoiceMessage);
                throw e;
            }
        }
    }

    /**
     * The 105 ms sleep lets the 85 ms tone finish before the generator is released.
     */
    void readySound() {
        if (usable() && !VoicePlayer.mediaMuted(this)) {
            ToneGenerator tone = null;
            try {
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 28);
                tone.startTone(ToneGenerator.TONE_PROP_ACK, 85); SystemClock.sleep(105);
            } catch (RuntimeException ignored) {}
            finally { if (tone != null) tone.release(); }
        }
    }

    /**
     * Polls every 60 ms until TAP_MS runs out; returns true only when a tap was consumed for this
     * conversation.
     */
    boolean waitForTap(long owner) {
        if (!talking(owner)) return false;
        PetCue.set(owner, PetCue.HAPPY, "语音没确认，点「保存」完成。");
        long deadline = SystemClock.elapsedRealtime() + DesktopConfirmation.TAP_MS;
        while (talking(owner) && SystemClock.elapsedRealtime() < deadline) {
            if (confirmation.consume(owner)) return true;
            SystemClock.sleep(60);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no usable speech. Reads are non-blocking, sleeping 15
     * ms when no data is ready. The loop runs at most MAX_UTTERANCE_MS, and once past minimum only
     * while something has been decoded.
     */
    String listen(long owner, boolean confirming) throws Exception {
        if (!talking(owner) || confirmation.waiting(owner)) return "";
        OfflineSpeech.Session stt = OfflineSpeech.listen(this);
        AudioRecord input = null;
        try {
            input = openMic();
            if (input == null) return "";
            if (!talking(owner) || confirmation.waiting(owner)) return "";
            PetCue.set(owner, PetCue.LISTEN, confirming ? "现在可以说「保存」。"
                            : "我在听，你说…");
            long start = SystemClock.elapsedRealtime();
            long minimum = confirming ? DesktopConfirmation.VOICE_MS : WakeSessionRules.IDLE_MS;
            SpeechEnd end = new SpeechEnd(start);
            WakeLevel level = new WakeLevel(farGain);
            short[] raw = new short[800];
            float[] pcm = new float[800];
            while (talking(owner) && !confirmation.waiting(owner)
                    && SystemClock.elapsedRealtime() - start < WakeSessionRules.MAX_UTTERANCE_MS
                    && (end.decoded || SystemClock.elapsedRealtime() - start < minimum)) {
                int read = input.read(raw, 0, raw.length, AudioRecord.READ_NON_BLOCKING);
                if (read < 0) {
                    if (talking(owner) && !confirmation.waiting(owner))
                        throw new IllegalStateException("Microphone read");
                    return "";
                }
                if (read == 0) { SystemClock.sleep(15); continue; }
                double energy = level.frame(raw, pcm, read); stt.push(pcm, read);
                boolean endpoint = stt.endpoint();
                long now = SystemClock.elapsedRealtime();
                String text = stt.text();
                // Frames below the level gate get their energy capped so background noise is not
                // taken as speech by SpeechEnd.
                if (!level.signal) energy = Math.min(energy, 5e-06);
                // In confirm mode the loop ends only after something was decoded and either the
                // save word was said or 800 ms of trailing silence passed; otherwise SpeechEnd
                // must be ready to finalise.
                if (end.update(now, energy, text, endpoint, minimum)
                        && (confirming ? end.decoded : end.readyToFinalize())
                        && (!confirming || WakeWords.explicitSave(text) || end.trailing(now) >= 800)) break;
            }
            if (!talking(owner) || confirmation.waiting(owner) || !end.hasSignal()) return "";
            // Nothing decoded by the time the minimum wait has passed counts as silence.
            if (!end.decoded && SystemClock.elapsedRealtime() - start >= minimum) return "";
            // Recording stops before final decoding, which is given the trailing silence length.
            try { input.stop(); } catch (RuntimeException ignored) {}
            PetCue.set(owner, PetCue.THINK, "正在识别…");
            return stt.finish(end.trailing(SystemClock.elapsedRealtime())).trim();
        } finally { if (input != null) release(input); stt.close(); }
    }

    /**
     * Playback stops as soon as the conversation ends or a save tap is waiting.
     */
    void speak(long owner, String message) throws Exception {
        PetCue.set(owner, PetCue.THINK, "正在准备朗读…");
        VoicePlayer.speak(this, message,
                () -> talking(owner) && !confirmation.waiting(owner), owner);
    }
}
