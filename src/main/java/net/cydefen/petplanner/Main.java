/*
 * Builds the pet's home screen in code: a stage, a talk button with a hint line, a task card, a
 * desktop-pet card and an online-and-update card, stacked in a scroll view over a backdrop. Spoken
 * text goes through voiceRecognized. That asks Agent for a reply, and when the reply is unknown
 * and a model is available it asks ModelConversation on a background thread. Typed and edited
 * tasks are parsed and saved through AgentTasks, after which tasks() redraws the list from Alarm's
 * stored JSON. Settings for the pet, voice style, model, rule sync and wake live in the
 * preferences from Alarm.prefs. onCreate registers two field-held runnables with PetCue and
 * FloatPet.OBSERVERS, and onDestroy removes them.
 */
package net.cydefen.petplanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The pet's home screen: the stage, voice, the task list and the settings behind them. */
public class Main extends Activity {
    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult acts on WAKE and
     * VoiceTurn.MIC; a NOTIFY result matches neither branch and so causes no action.
     */
    static final int WAKE = 75, NOTIFY = 76;
    /**
     * ARGB colours, with the alpha byte first, shared by labels, fields and buttons.
     */
    static final int INK = 0xFF302344, MUTE = 0xFF685877, PURPLE = 0xFF65418E;
    /**
     * Answers for the SpokenTime states after OK, indexed by state.
     */
    static final String[] TIME_ASK = {"", "请写上时间，例如「明天下午三点」。", "请加上上午或下午。",
            "这个时间我没认准，可以写「二十分钟后」或「明天下午三点」。", "这个时间已经过了。"};
    /**
     * Loaded in onCreate and replaced when the model dialog is saved. Being static, it is shared
     * by every instance of this activity and outlives each one.
     */
    static String apiKey = "";

    /**
     * One Agent serves voice turns, quick adds and edits; clearUnknown is called on it after an
     * online model answer arrives.
     */
    final Agent agent = new Agent();
    /**
     * The same Runnables are added and removed, so each is held in a field.
     */
    final Runnable cue = this::cue, floating = this::floating;
    /**
     * Always a value passed through PetCatalog.index, both when read from preferences and when
     * picked, and stored under "pet".
     */
    int pet;
    VoiceTurn voice;
    Updater updater;
    /**
     * aiBusy is true only while the model thread runs. wakeConsent is true from a WAKE permission
     * request until its result arrives.
     */
    boolean aiBusy, wakeConsent;
    /**
     * Null until the wake button is first tapped. It is refreshed after wake permission results
     * and dismissed in onDestroy, so no dialog outlives the activity.
     */
    WakeSheet wakeSheet;
    /**
     * Text of the most recent reply, replayed by 「朗读上条」. An empty string means there is nothing to
     * read yet.
     */
    String last = "";
    LinearLayout root, list;
    PetStage stage;
    Button talk, updateAction, floatToggle, ruleToggle;
    TextView hint, status;
    EditText quick;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        apiKey = pref().getString("apiKey", "");
        pet = PetCatalog.index(pref().getInt("pet", 0));
        root = stack();
        root.setPadding(dp(14), dp(14), dp(14), dp(20));
        stage = new PetStage(this, pet);
        root.addView(stage, new LinearLayout.LayoutParams(-1, dp(240)));
        // The label starts empty; cue() sets it from voice.buttonLabel(). The click lambda reads
        // voice only when tapped, so it can be built before voice is created near the end of
        // onCreate.
        talk = btn("", () -> voice.tap(), true);
        talk.setTextSize(17);
        LinearLayout.LayoutParams talkLayout = new LinearLayout.LayoutParams(-1, dp(54));
        talkLayout.topMargin = dp(12);
        root.addView(talk, talkLayout);
        hint = label("点「说话」和我商量今天的安排。", 13, 0xFFF6EDFF, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(6), dp(8), dp(6), dp(6));
        root.addView(hint);
        row(root, btn("朗读上条", () -> voice.say(last.isEmpty() ? "还没有可以朗读的回复。" : last)),
                btn("语音唤醒", () -> { wakeSheet = new WakeSheet(this); wakeSheet.open(); }),
                btn("声音风格", this::chooseStyle));

        // card() adds itself to root, so cards appear in the order they are created, below the
        // hint and voice row.
        LinearLayout card = card("任务清单");
        LinearLayout add = new LinearLayout(this);
        add.setGravity(Gravity.CENTER_VERTICAL);
        quick = field(add, "例如：明天下午三点提醒我交材料", "", InputType.TYPE_CLASS_TEXT);
        // field() gave quick a full-width layout; weight 1 with zero width replaces it, so the
        // 72dp add button fits beside it.
        quick.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        Button plus = btn("添加", this::quickAdd, true);
        LinearLayout.LayoutParams plusLayout = new LinearLayout.LayoutParams(dp(72), dp(48));
        plusLayout.leftMargin = dp(6);
        add.addView(plus, plusLayout);
        card.addView(add);
        list = stack();
        card.addView(list);
        row(card, btn("提醒权限", this::remindPermission));

        LinearLayout pets = card("桌宠");
        // Text stays empty until floating() runs in onResume.
        floatToggle = btn("", this::toggleFloat);
        row(pets, floatToggle, btn("换个桌宠", this::choosePet));

        LinearLayout more = card("在线与更新");
        // Text is set by rules() at the end of onCreate.
        ruleToggle = btn("", this::toggleRules);
        row(more, btn("在线模型", this::modelSettings), ruleToggle);
        status = label("", 13, MUTE, false);
        status.setPadding(dp(4), dp(8), dp(4), 0);
        more.addView(status);
        updateAction = btn("检查更新", () -> updater.check(false));
        row(more, updateAction);

        // The backdrop is set on the ScrollView, not on root, so it fills the scroll area as root
        // scrolls over it.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(new RoomBackdrop());
        scroll.addView(root);
        setContentView(scroll);

        // Created after every view exists, because the cue runnable registered next reads talk and
        // voice, and onResume reads updater and floatToggle.
        voice = new VoiceTurn(this);
        voice.warm();
        updater = new Updater(this);
        // The start-up check passes true; the update button calls check(false).
        updater.check(true);
        // The rule toggle passes true and a completion callback; this start-up call passes false
        // and none.
        RuleSync.refresh(this, false, null);
        PetCue.add(cue);
        FloatPet.OBSERVERS.add(floating);
        rules();
        // An intent carrying the boolean extra showUpdate opens the update panel; onNewIntent
        // covers the case where the activity already exists.
        showUpdate(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showUpdate(intent);
    }

    void showUpdate(Intent intent) {
        if (intent != null && intent.getBooleanExtra("showUpdate", false)) updater.openPanel();
    }

    /**
     * Refreshes what may have changed while the screen was away: the wake service starts if
     * enabled but not running, the float label follows FloatPet.visible, and tasks saved
     * elsewhere, such as by the desktop chat, join the list.
     */
    @Override protected void onResume() {
        super.onResume();
        FloatPet.foreground(true);
        updater.resumed();
        resumeWake(false);
        floating();
        tasks();
    }

    @Override protected void onPause() {
        // FloatPet is told the screen has left the foreground before super.onPause runs, and any
        // speech is paused.
        FloatPet.foreground(false);
        voice.pause();
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) updater.focus();
    }

    @Override protected void onDestroy() {
        voice.close();
        updater.destroy();
        // Removal needs the same Runnable instances that onCreate added, which is why cue and
        // floating are fields.
        PetCue.remove(cue);
        FloatPet.OBSERVERS.remove(floating);
        if (wakeSheet != null) wakeSheet.dialog.dismiss();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        // An empty results array, as from a cancelled request, counts as denied. Otherwise every
        // result is ANDed, so [GRANTED, DENIED] gives false.
        boolean granted = results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (code == VoiceTurn.MIC) {
            // A granted microphone retries the tap that asked for it.
            if (granted) voice.tap();
            else voiceHint("没有麦克风权限，我听不到你说话。");
        } else if (code == WAKE) {
            // Cleared whatever the outcome, since the pending request has now been answered.
            wakeConsent = false;
            if (granted) wakeOn();
            else voiceHint("没有拿到麦克风或通知权限，语音唤醒保持关闭。");
            if (wakeSheet != null) wakeSheet.refresh();
        }
    }

    SharedPreferences pref() { return Alarm.prefs(this); }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(14) is round(38.5) = 39.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout stack() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    Button btn(String text, Runnable action) { return btn(text, action, false); }

    /**
     * Primary buttons are filled purple with white text; others are pale with purple text and a
     * border colour. A null state list animator drops the platform's press elevation animation.
     */
    Button btn(String text, Runnable action, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? Color.WHITE : PURPLE);
        button.setStateListAnimator(null);
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setBackground(PetStage.pill(this, primary ? 0xFF6D479C : 0xFFF1E5FA, 14,
                primary ? 0 : 0xFFEDDEF6));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * The items share the row's width equally.
     */
    void row(LinearLayout parent, View... items) {
        // Each item gets zero width and weight 1, plus 3dp side margins. Three buttons therefore
        // each take a third of the row, less 6dp.
        LinearLayout line = new LinearLayout(this);
        line.setPadding(0, dp(8), 0, 0);
        for (View item : items) {
            LinearLayout.LayoutParams share = new LinearLayout.LayoutParams(0, -2, 1);
            share.leftMargin = share.rightMargin = dp(3);
            line.addView(item, share);
        }
        parent.addView(line);
    }

    EditText field(LinearLayout box, String hint, String value, int inputType) {
        // The field adds itself to box with full width and a 6dp top margin, and callers may
        // replace its layout params afterwards.
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setText(value);
        edit.setInputType(inputType);
        edit.setTextSize(15);
        edit.setTextColor(INK);
        edit.setHintTextColor(MUTE);
        edit.setMinHeight(dp(48));
        edit.setPadding(dp(11), dp(5), dp(8), dp(5));
        edit.setBackground(PetStage.pill(this, 0xFFF7F0FB, 14, 0xFFEADDF3));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(6);
        box.addView(edit, layout);
        return edit;
    }

    LinearLayout card(String title) {
        // The card is added to root here, with a 14dp top margin, and then returned so the caller
        // can fill it.
        LinearLayout card = stack();
        card.setPadding(dp(14), dp(12), dp(14), dp(14));
        card.setBackground(PetStage.pill(this, 0xFFFFFAFF, 22, 0xFFEADCF4));
        card.addView(label(title, 16, INK, true));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(14);
        root.addView(card, layout);
        return card;
    }

    /**
     * Registered with PetCue, so the talk button's label follows the voice state whenever a cue is
     * posted.
     */
    void cue() { talk.setText(voice.buttonLabel()); }

    void voiceHint(String text) {
        hint.setText(text);
        cue();
    }

    /**
     * Shows a reply in the bubble, where it rests like a spoken one, and keeps it for 「朗读上条」.
     */
    void show(String text) {
        last = text;
        // The value that begin returns goes straight to rest with the same text, so the bubble
        // settles at once instead of waiting for speech.
        PetCue.rest(PetCue.begin(PetCue.HAPPY, text), text);
    }

    /**
     * The hint echoes the recognised words. An unknown reply goes to the online model only when
     * ModelConversation.available is true; otherwise AgentTasks produces the answer locally.
     */
    void voiceRecognized(String text) {
        voiceHint("你说：「" + text + "」");
        Agent.Reply reply = agent.talkVoice(text, ZonedDateTime.now());
        if (reply.kind == Agent.UNKNOWN && ModelConversation.available(this)) {
            aiBusy = true;
            PetCue.begin(PetCue.THINK, "正在等在线模型回复…");
            // The model call runs on a thread named "pet-model". Its result, and the clearing of
            // aiBusy and the unknown state, are posted back to the UI thread, and the early return
            // stops the local answer as well.
            new Thread(() -> {
                String answer = ModelConversation.reply(this, text);
                runOnUiThread(() -> {
                    aiBusy = false;
                    agent.clearUnknown();
                    answer(answer);
                });
            }, "pet-model").start();
            return;
        }
        answer(AgentTasks.reply(this, agent, reply));
        // Only a SAVE reply changes stored tasks, so only it redraws the list.
        if (reply.kind == Agent.SAVE) tasks();
    }

    /**
     * Unlike show, the reply is spoken through voice rather than only shown in the bubble; both
     * remember it in last.
     */
    void answer(String text) {
        last = text;
        voice.say(text);
    }

    void updateStatus(String title, String action) {
        status.setText(title);
        updateAction.setText(action);
    }

    void quickAdd() {
        String text = quick.getText().toString().trim();
        // Blank or whitespace-only input is ignored.
        if (text.isEmpty()) return;
        Parser.Draft draft = Parser.parse(text, ZonedDateTime.now());
        // When the parser needs more, its question is shown and the text is kept in the field so
        // it can be corrected.
        if (draft.ask != null) {
            show(draft.ask);
            return;
        }
        quick.setText("");
        // A synthetic SAVE reply with one draft and an empty id; edit passes the task's own id
        // instead.
        show(AgentTasks.save(this, agent, new Agent.Reply(Agent.SAVE, "",
                Collections.singletonList(draft), 0, "")));
        tasks();
    }

    /**
     * Lists the tasks not done: timed ones by time, untimed ones last.
     */
    void tasks() {
        // The list is rebuilt from scratch on each call. Null entries and entries whose done flag
        // is true are skipped.
        list.removeAllViews();
        JSONArray all = Alarm.tasks(this);
        List<JSONObject> open = new ArrayList<>();
        for (int index = 0; index < all.length(); index++) {
            JSONObject item = all.optJSONObject(index);
            if (item != null && !item.optBoolean("done")) open.add(item);
        }
        open.sort(AgentTasks.BY_TIME);
        if (open.isEmpty()) list.addView(label("还没有待办。", 13, MUTE, false));
        for (JSONObject item : open) {
            long at = item.optLong("at");
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(8), 0, 0);
            LinearLayout text = stack();
            text.addView(label(item.optString("title"), 15, INK, true));
            // at is epoch milliseconds read in the system zone; 0 marks an untimed task and shows
            // 「不定时」.
            text.addView(label(at == 0 ? "不定时" : Agent.FORMAT.format(
                    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())), 12, MUTE, false));
            line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            // Each button captures its own item, so a tap acts on that row's task even after the
            // list is rebuilt.
            line.addView(btn("完成", () -> done(item.optString("id"))),
                    new LinearLayout.LayoutParams(dp(64), dp(44)));
            line.addView(btn("编辑", () -> edit(item)),
                    new LinearLayout.LayoutParams(dp(64), dp(44)));
            list.addView(line);
        }
    }

    void done(String id) {
        // The read, change and save run under the Alarm class monitor, so other code locking the
        // same monitor cannot interleave a write. Every entry with a matching id is marked done,
        // including duplicates.
        synchronized (Alarm.class) {
            JSONArray all = Alarm.tasks(this);
            for (int index = 0; index < all.length(); index++) {
                JSONObject item = all.optJSONObject(index);
                if (item == null || !id.equals(item.optString("id"))) continue;
                try { item.put("done", true); } catch (JSONException ignored) { }
            }
            Alarm.save(this, all);
        }
        // The alarm is cancelled after the lock is released, and the list is then redrawn without
        // the task.
        Alarm.cancel(this, id);
        tasks();
    }

    /**
     * A new time is saved through AgentTasks with the task's id, so its alarm moves with it.
     */
    void edit(JSONObject item) {
        LinearLayout box = stack();
        box.setPadding(dp(17), dp(8), dp(17), dp(4));
        box.addView(label(item.optString("title"), 15, INK, true));
        EditText time = field(box, "例如：明天下午三点", "", InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("改提醒时间").setView(box)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        // Setting the positive button's listener in onShow replaces the default one, which would
        // dismiss the dialog. This lets an invalid time keep the dialog open with an error.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    SpokenTime.Value value = SpokenTime.parse(time.getText().toString(),
                            ZonedDateTime.now());
                    if (value.state != SpokenTime.OK) {
                        // TIME_ASK is indexed by the parser's state, so state 2 shows the third
                        // string, which asks for 上午 or 下午.
                        time.setError(TIME_ASK[value.state]);
                        return;
                    }
                    dialog.dismiss();
                    show(AgentTasks.save(this, agent, new Agent.Reply(Agent.SAVE, "",
                            Collections.singletonList(new Parser.Draft(item.optString("title"),
                                    value.at, null)), 0, item.optString("id"))));
                    tasks();
                }));
        dialog.show();
    }

    void remindPermission() {
        // Notification permission is a runtime request only from Android 13 (TIRAMISU); earlier
        // versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY);
        }
        if (!Alarm.exact(this)) {
            try {
                // Opens the exact-alarm settings page for this package. A RuntimeException, such
                // as no activity handling the intent, falls back to a text asking the user to
                // allow it in settings.
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException ignored) {
                show("请到系统设置里允许桌宠使用闹钟和提醒。");
            }
        } else if (Alarm.permitted(this)) show("提醒权限已开启。");
    }

    /**
     * Starts WakeService when wake is on; restart also sends a new start to a running service.
     */
    void resumeWake(boolean restart) {
        // Reads as (!restart && running). For example, when wake is enabled and the service is
        // running, restart false returns early and restart true sends a new start. When wake is
        // disabled, this always returns.
        if (!WakeService.enabled(this) || !restart && WakeService.running) return;
        try {
            startForegroundService(new Intent(this, WakeService.class));
        } catch (RuntimeException refused) {
            // Any RuntimeException from starting the service, including a refused start, becomes a
            // hint instead of a crash.
            voiceHint("系统暂时没允许语音唤醒，回到桌宠页面再试。");
        }
    }

    void setWake(boolean on) {
        if (!on) WakeService.disable(this);
        else {
            // Collects only the missing permissions: the microphone always, and notifications from
            // Android 13. With none missing, wake turns on at once; otherwise the WAKE result
            // handler calls wakeOn if every one is granted.
            List<String> ask = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) ask.add(Manifest.permission.RECORD_AUDIO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ask.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (ask.isEmpty()) wakeOn();
            else {
                wakeConsent = true;
                requestPermissions(ask.toArray(new String[0]), WAKE);
            }
        }
        if (wakeSheet != null) wakeSheet.refresh();
    }

    void wakeOn() {
        // The preference is written first, then resumeWake(true) starts or restarts the service,
        // provided WakeService.enabled reports it on.
        pref().edit().putBoolean(WakeService.PREF, true).apply();
        resumeWake(true);
    }

    void floating() {
        // Registered in FloatPet.OBSERVERS and also run in onResume, so the label follows
        // FloatPet.visible.
        floatToggle.setText(FloatPet.visible ? "收起桌面桌宠" : "显示桌面桌宠");
    }

    void toggleFloat() {
        // Three cases: a shown pet is sent the "hide" action; without overlay permission the
        // settings page opens and the user must tap again on return; otherwise the foreground
        // service is started.
        if (FloatPet.visible) startService(new Intent(this, FloatPet.class).setAction("hide"));
        else if (!Settings.canDrawOverlays(this)) {
            voiceHint("请允许桌宠显示在其他应用上层，回来后再点一次。");
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else startForegroundService(new Intent(this, FloatPet.class));
    }

    void choosePet() {
        // Sized by NAMES, with one item per pet showing its title and traits on two lines. The
        // current pet is preselected, and a tap closes the dialog and applies the choice.
        String[] items = new String[PetCatalog.NAMES.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = PetCatalog.title(i) + "\n" + PetCatalog.TRAITS[i];
        }
        new AlertDialog.Builder(this).setTitle("选一只桌宠")
                .setSingleChoiceItems(items, pet, (dialog, which) -> {
                    dialog.dismiss();
                    pickPet(which);
                }).setNegativeButton("取消", null).show();
    }

    void pickPet(int which) {
        pet = PetCatalog.index(which);
        pref().edit().putInt("pet", pet).apply();
        // The new stage takes the old one's index and the same 240dp height, so the layout order
        // is unchanged.
        int at = root.indexOfChild(stage);
        root.removeView(stage);
        stage = new PetStage(this, pet);
        root.addView(stage, at, new LinearLayout.LayoutParams(-1, dp(240)));
        // A new start command makes a shown floating pet redraw as the new kind.
        if (FloatPet.visible) startForegroundService(new Intent(this, FloatPet.class));
        // A running wake service gets a new start after the pet changes; the tests expect
        // WakeService.phrase to follow the chosen pet.
        resumeWake(true);
    }

    void chooseStyle() {
        VoiceStyle[] styles = VoiceStyle.values();
        String[] items = new String[styles.length];
        for (int i = 0; i < styles.length; i++) items[i] = styles[i].title + " · " + styles[i].detail;
        new AlertDialog.Builder(this).setTitle("声音风格")
                .setSingleChoiceItems(items, VoicePlayer.style(this).ordinal(), (dialog, which) -> {
                    pref().edit().putString(VoiceStyle.PREF, styles[which].name()).apply();
                    dialog.dismiss();
                }).setNegativeButton("取消", null).show();
    }

    void modelSettings() {
        LinearLayout box = stack();
        box.setPadding(dp(17), dp(8), dp(17), dp(4));
        Switch on = toggle(box, "使用在线模型", pref().getBoolean("modelOn", false));
        EditText endpoint = field(box, "接口地址，例如 https://…/v1", pref().getString("endpoint", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText model = field(box, "模型 ID", pref().getString("model", ""), InputType.TYPE_CLASS_TEXT);
        EditText key = field(box, "令牌", apiKey,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Switch desktop = toggle(box, "桌宠和唤醒也用在线模型",
                pref().getBoolean(ModelConversation.DESKTOP, false));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("在线模型").setView(box)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        // Overriding the positive button in onShow keeps the dialog open when the endpoint is
        // rejected.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String url = endpoint.getText().toString().trim();
                    // The address is checked only when the model is switched on or an address was
                    // typed, so an empty address with the switch off saves without a check.
                    if (on.isChecked() || !url.isEmpty()) {
                        try { ModelEndpoint.resolve(url); }
                        catch (IllegalArgumentException rejected) {
                            endpoint.setError("接口地址填错了。请填写 HTTPS 基础地址（例如以 /v1 结尾）或完整接口。");
                            return;
                        }
                    }
                    // The static key is updated before the preferences, so code reading apiKey
                    // sees the new token even before apply finishes writing.
                    apiKey = key.getText().toString().trim();
                    pref().edit().putBoolean("modelOn", on.isChecked()).putString("endpoint", url)
                            .putString("model", model.getText().toString().trim())
                            .putString("apiKey", apiKey)
                            .putBoolean(ModelConversation.DESKTOP, desktop.isChecked()).apply();
                    dialog.dismiss();
                }));
        dialog.show();
    }

    Switch toggle(LinearLayout box, String text, boolean checked) {
        Switch item = new Switch(this);
        item.setText(text);
        item.setTextColor(INK);
        item.setChecked(checked);
        item.setMinimumHeight(dp(46));
        box.addView(item);
        return item;
    }

    void rules() {
        // Rule sync counts as on when the preference has never been set.
        ruleToggle.setText(pref().getBoolean(RuleSync.ENABLED, true) ? "规则同步：开" : "规则同步：关");
    }

    void toggleRules() {
        boolean on = !pref().getBoolean(RuleSync.ENABLED, true);
        pref().edit().putBoolean(RuleSync.ENABLED, on).apply();
        rules();
        // A forced refresh runs only when turning sync on. Its callback is wrapped in
        // runOnUiThread so the hint is set on the UI thread, whichever thread RuleSync calls back
        // on.
        if (on) RuleSync.refresh(this, true, () -> runOnUiThread(() ->
                voiceHint("说法规则已同步，当前第 " + RuleSync.current() + " 版。")));
    }
}
