/*
 * Builds a floating chat panel with a pet header, a hidden voice bar, a height-capped message
 * thread, quick-action chips, a text input with mic and send buttons, and a hidden confirm button.
 * Typed text goes through submit, which echoes it, asks the Agent for a reply, shows that reply
 * and then speaks it on a background engine. A generation counter makes sure only the latest turn
 * can reset the pet cue or report a speech failure. Each new bubble scrolls the thread and runs
 * the reposition callback so the host can lay the panel out again.
 */
package net.cydefen.petplanner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.ZonedDateTime;

final class DesktopChat extends LinearLayout {
    static final int PURPLE = 0xFF65418E;
    static final int INK = 0xFF322044;
    static final int MUTE = 0xFF695878;

    final Context c;
    final LinearLayout messages;
    final ScrollView scroll;
    final EditText input;
    final Button confirm;
    final Agent agent = new Agent();
    final Runnable reposition;
    final TextView voiceCaption;
    final Button endVoice;
    final Button voiceSave;
    /**
     * Cue id from the most recent submit; hideKeyboard clears it.
     */
    volatile long speakingCue;
    /**
     * Bumped by every submit and by hideKeyboard; a speech task compares the value it captured
     * with this to learn whether it is still the current turn, and volatile lets the engine thread
     * see the bumps.
     */
    volatile int voiceGeneration;
    /**
     * Token of the draft last passed to voiceCue, or 0 when there is none; the save button hands
     * it to WakeService.tapSave.
     */
    long draftToken;

    DesktopChat(Context c, String pet, int kind, Runnable close, Runnable voice, Runnable reposition) {
        super(c);
        this.c = c; this.reposition = reposition;
        setOrientation(VERTICAL); setFocusableInTouchMode(true);
        setPadding(dp(12), dp(12), dp(12), dp(12));
        setBackground(PetStage.pill(c, 0xFFFFFAFF, 26, 0xFFEADCF4));
        LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(6), dp(5), dp(9), dp(5));
        GradientDrawable banner = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] {0xFFF6DDF6, 0xFFE7DDFF, 0xFFFFEFE4});
        banner.setCornerRadius(dp(18));
        header.setBackground(banner);
        addView(header, new LayoutParams(-1, -2));
        PetView mini = new PetView(c, kind); mini.follows = false; mini.samplePose = PetCue.HAPPY;
        header.addView(mini, new LayoutParams(dp(62), dp(62)));
        LinearLayout titles = new LinearLayout(c); titles.setOrientation(VERTICAL);
        titles.addView(label("✦  桌宠小屋", 10, PURPLE, true));
        titles.addView(label(pet, 20, INK, true));
        header.addView(titles, new LayoutParams(0, -2, 1));
        Button hide = button("×", "关闭聊天", close, false); hide.setTextSize(22);
        header.addView(hide, new LayoutParams(dp(44), dp(44)));
        LinearLayout voiceBar = new LinearLayout(c); voiceBar.setGravity(Gravity.CENTER_VERTICAL);
        voiceCaption = label("", 12, MUTE, false); voiceCaption.setMaxLines(2);
        voiceBar.addView(voiceCaption, new LayoutParams(0, -2, 1));
        endVoice = button("结束对话", "结束桌宠语音对话", WakeService::stopConversation, false);
        voiceSave = button("保存", "保存语音里的任务", () -> WakeService.tapSave(draftToken), true);
        voiceBar.addView(voiceSave, new LayoutParams(dp(54), -2));
        voiceBar.addView(endVoice, new LayoutParams(dp(86), -2));
        voiceBar.setVisibility(GONE); addView(voiceBar, new LayoutParams(-1, -2));
        // Thread height is a quarter of the screen height, clamped to 78..180 dp; for a 2400 px
        // screen at density 3, 600 px is cut to the 540 px maximum.
        int thread = Math.max(dp(78), Math.min(dp(180),
            getResources().getDisplayMetrics().heightPixels / 4));
        scroll = new ScrollView(c) {
            @Override
            protected void onMeasure(int w, int h) {
                int mode = MeasureSpec.getMode(h);
                // Caps the height at the thread limit, or at the parent's size if that is smaller;
                // AT_MOST lets a short thread wrap its content instead of filling the cap.
                int cap = mode == MeasureSpec.UNSPECIFIED ? thread : Math.min(thread, MeasureSpec.getSize(h));
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false);
        messages = new LinearLayout(c); messages.setOrientation(VERTICAL);
        messages.setPadding(dp(2), dp(8), dp(2), dp(7)); scroll.addView(messages, new FrameLayout.LayoutParams(-1, -2));
        addView(scroll, new LayoutParams(-1, -2));
        LinearLayout quick = new LinearLayout(c);
        chip(quick, "今日安排", () -> submit("查看今日安排"));
        chip(quick, "添加提醒", this::prefill);
        addView(quick, new LayoutParams(-1, -2));
        LinearLayout controls = new LinearLayout(c); controls.setGravity(Gravity.CENTER_VERTICAL);
        input = new EditText(c); input.setSingleLine(true); input.setTextColor(INK);
        input.setHintTextColor(MUTE); input.setTextSize(14); input.setHint("跟" + pet + "说点什么");
        input.setMinHeight(dp(48)); input.setPadding(dp(11), dp(5), dp(8), dp(5));
        input.setBackground(PetStage.pill(c, 0xFFF7F0FB, 14, 0xFFEADDF3));
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_SEND) { submit(input.getText().toString()); return true; }
            return false;
        });
        controls.addView(input, new LayoutParams(0, -2, 1));
        Button mic = button("语音", "开始语音对话", voice, false);
        Button send = button("发送", "发送消息", () -> submit(input.getText().toString()), true);
        addAction(controls, mic); addAction(controls, send);
        LayoutParams controlsLp = new LayoutParams(-1, -2); controlsLp.topMargin = dp(5);
        addView(controls, controlsLp);
        confirm = button("确认保存", "确认保存当前任务", () -> submit("确认保存"), true);
        confirm.setVisibility(GONE);
        LayoutParams confirmLp = new LayoutParams(-1, -2); confirmLp.topMargin = dp(6);
        addView(confirm, confirmLp);
        // Seeds the thread with a greeting bubble so it is never empty on open.
        add("桌宠", "在呢，今天有什么想安排的？");
        requestFocus();
    }

    /**
     * Rounds to whole pixels; for example, 12 dp at density 2.75 gives 33 px.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView label(String text, int sp, int color, boolean bold) {
        TextView t = new TextView(c); t.setText(text); t.setTextColor(color); t.setTextSize(sp);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }
    Button button(String text, String description, Runnable action, boolean primary) {
        Button b = new Button(c); b.setText(text); b.setContentDescription(description); b.setTextSize(13);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setAllCaps(false);
        b.setTextColor(primary ? Color.WHITE : PURPLE);
        b.setStateListAnimator(null); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinimumHeight(dp(44)); b.setPadding(dp(5), 0, dp(5), 0);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x45FFFFFF : 0x33754CA3),
            PetStage.pill(c, primary ? 0xFF6D479C : 0xFFF1E5FA, 14,
                primary ? 0 : 0xFFEDDEF6), null));
        b.setOnClickListener(v -> action.run());
        return b;
    }
    void chip(LinearLayout p, String s, Runnable a) {
        Button b = button(s, s, a, false); b.setTextSize(12); b.setPadding(dp(9), 0, dp(9), 0);
        LayoutParams lp = new LayoutParams(-2, -2); lp.rightMargin = dp(6); p.addView(b, lp);
    }
    void prefill() {
        // Puts the cursor after the starter text so the user keeps typing from there.
        input.setText("提醒我"); input.setSelection(input.length()); input.requestFocus();
        InputMethodManager imm = c.getSystemService(InputMethodManager.class);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
    void addAction(LinearLayout p, Button b) {
        LayoutParams lp = new LayoutParams(dp(48), dp(48)); lp.leftMargin = dp(5); p.addView(b, lp);
    }
    void add(String who, String body) {
        // Only the exact sender "你" gets the user style: aligned to the end, white text on purple,
        // indented from the start; any other sender is aligned to the start and indented from the
        // end.
        boolean me = "你".equals(who);
        TextView bubble = label(body, 14, me ? Color.WHITE : INK, false);
        bubble.setPadding(dp(11), dp(7), dp(11), dp(7)); bubble.setLineSpacing(dp(2), 1);
        bubble.setBackground(PetStage.pill(c, me ? 0xFF7956A7 : 0xFFF0E7F9, 14, 0));
        LayoutParams lp = new LayoutParams(-2, -2); lp.gravity = me ? Gravity.END : Gravity.START;
        lp.topMargin = dp(4); if (me) lp.leftMargin = dp(20); else lp.rightMargin = dp(20);
        messages.addView(bubble, lp);
        // Once a 25th bubble is added, the oldest is dropped, so at most 24 stay.
        if (messages.getChildCount() > 24) messages.removeViewAt(0); // keep the thread short
        // Posted so the scroll runs after layout has measured the new bubble; reposition then lets
        // the host resize to the grown thread.
        scroll.post(() -> {
            scroll.scrollTo(0, messages.getHeight()); reposition.run();
        });
    }
    void voiceCue(boolean active, String reply, DesktopConfirmation.Draft saved) {
        View bar = (View) voiceCaption.getParent();
        bar.setVisibility(active ? VISIBLE : GONE);
        // A null draft maps to token 0, which hides the save button; the token is updated even
        // when the bar is being hidden.
        draftToken = saved == null ? 0 : saved.token;
        voiceSave.setVisibility(draftToken == 0 ? GONE : VISIBLE);
        // The caption changes only while the bar is active and prefers the draft preview over the
        // shortened reply.
        if (active) voiceCaption.setText(saved == null ? PetCue.shortReply(reply) : saved.preview);
    }
    void submit(String raw) {
        // Blank or whitespace-only input is ignored and leaves the field untouched.
        String text = raw.trim(); if (text.isEmpty()) return;
        // Text over 600 characters is refused with a notice and stays in the field for editing.
        if (text.length() > 600) { add("桌宠", "请把这句话缩短到 600 字以内。"); return; }
        input.setText(""); add("你", text);
        Agent.Reply reply = agent.talk(text, ZonedDateTime.now());
        // The confirm button shows only while the agent holds pending items; reposition is posted
        // because the visibility change alters the panel height.
        confirm.setVisibility(agent.pending.isEmpty() ? GONE : VISIBLE); post(reposition);
        String body = AgentTasks.reply(c, agent, reply);
        add("桌宠", body);
        // Capturing the new generation marks this as the latest turn until another submit or
        // hideKeyboard bumps the counter.
        final int generation = ++voiceGeneration;
        long cue = speakingCue = PetCue.begin(PetCue.THINK, "正在想…");
        // A muted media stream only triggers a toast; speech is still attempted.
        if (VoicePlayer.mediaMuted(c)) {
            Toast.makeText(c, "请调高手机的媒体音量", Toast.LENGTH_SHORT).show();
        }
        // Speak off the UI thread; only the latest generation resets the cue.
        VoiceTurn.ENGINE.execute(WakeService.foregroundAudio(() -> {
            // The predicate stays true only while no newer turn or hideKeyboard has bumped the
            // generation.
            try { VoicePlayer.speak(c, body,
                    () -> generation == voiceGeneration, cue); }
            catch (Exception | LinkageError e) {
                post(() -> {
                    if (generation == voiceGeneration) {
                        Toast.makeText(c, "语音未播出，回复已显示", Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                // A stale turn leaves the cue alone, since a newer turn or hideKeyboard now owns
                // it.
                if (generation == voiceGeneration) PetCue.rest(cue, body);
            }
        }));
    }
    void hideKeyboard(){
        // Clearing the cue and bumping the generation makes any in-flight speech task stale, so it
        // neither toasts nor rests the cue.
        PetCue.clear(speakingCue);
        ++voiceGeneration;
        InputMethodManager imm = c.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
}
