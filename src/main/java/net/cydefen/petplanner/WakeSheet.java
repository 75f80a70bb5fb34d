/*
 * Builds a dialog that shows and edits the voice wake settings: the on/off switch, the wake
 * phrase, the sensitivity switch and a test button. The constructor builds the view tree once,
 * open() shows and sizes the window, and refresh() copies the current state from WakeService, Main
 * and preferences back into the widgets. Programmatic changes in refresh() would fire the switch
 * listeners, so the filling flag makes those listeners ignore them. When the dialog is dismissed
 * it clears main.wakeSheet, but only if that field still refers to this sheet.
 */
package net.cydefen.petplanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** Explains and enables on-device voice wake. */
final class WakeSheet {
    /**
     * filling is true only for the duration of refresh(), so the switch listeners can tell widget
     * updates made by code from taps by the user.
     */
    final Main main; final Dialog dialog; final Switch toggle; final Switch far; final TextView state; final TextView phrase; final Button test; boolean filling;

    WakeSheet(Main host) {
        main = host;
        dialog = new Dialog(main);
        LinearLayout root = main.stack();
        root.setPadding(main.dp(17), main.dp(16), main.dp(17), main.dp(17));
        root.setBackground(PetStage.pill(main, 0xfffffbff, 26, 0xffeadcf3));

        LinearLayout head = new LinearLayout(main); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(main.dp(10), main.dp(5), main.dp(10), main.dp(5));
        head.setBackground(PetStage.pill(main, 0xfff0e5f8, 20, 0));
        // The avatar holds a fixed sample pose rather than following anything.
        PetView avatar = new PetView(main, main.pet); avatar.follows = false; avatar.samplePose = PetCue.HAPPY;
        head.addView(avatar, new LinearLayout.LayoutParams(main.dp(76), main.dp(76)));
        LinearLayout headLabels = main.stack(); headLabels.addView(main.label("叫我就来", 23, 0xff302344, true));
        headLabels.addView(main.label("桌宠 · 语音唤醒", 13, 0xff685877, false));
        // Zero width with weight 1 makes the labels take all space left over beside the avatar; -2
        // is WRAP_CONTENT.
        head.addView(headLabels, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(head);

        LinearLayout topRow = new LinearLayout(main); topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.setPadding(main.dp(5), main.dp(11), main.dp(1), main.dp(9));
        LinearLayout toggleLabels = main.stack();
        toggleLabels.addView(main.label("语音唤醒", 16, 0xff302344, true));
        state = main.label("", 13, 0xff685877, false); toggleLabels.addView(state); topRow.addView(toggleLabels, new LinearLayout.LayoutParams(0, -2, 1));
        toggle = new Switch(main); toggle.setContentDescription("语音唤醒"); toggle.setMinimumHeight(main.dp(48)); toggle.setMinWidth(main.dp(56));
        // ColorStateList uses the first state set that matches, so the checked entry must come
        // first and the empty set acts as the fallback for every other state.
        int[][] states = {{android.R.attr.state_checked}, {}};
        toggle.setThumbTintList(new ColorStateList(states, new int[]{0xff7955a2, 0xfffbf7ff}));
        toggle.setTrackTintList(new ColorStateList(states, new int[]{0xffddc9ee, 0xffd1c3db}));
        topRow.addView(toggle); root.addView(topRow);

        LinearLayout phraseRow = new LinearLayout(main); phraseRow.setGravity(Gravity.CENTER_VERTICAL);
        phraseRow.setPadding(main.dp(10), main.dp(5), main.dp(6), main.dp(5));
        phraseRow.setBackground(PetStage.pill(main, 0xfff8f0fc, 15, 0xffeedff6));
        LinearLayout phraseLabels = main.stack(); phraseLabels.addView(main.label("唤醒词", 12, 0xff685877, false)); phrase = main.label("", 17, 0xff302344, true); phraseLabels.addView(phrase);
        phraseRow.addView(phraseLabels, new LinearLayout.LayoutParams(0, -2, 1)); phraseRow.addView(main.btn("修改", this::edit)); root.addView(phraseRow);

        LinearLayout farRow = new LinearLayout(main); farRow.setGravity(Gravity.CENTER_VERTICAL);
        farRow.setPadding(main.dp(5), main.dp(8), main.dp(1), 0);
        LinearLayout farLabels = main.stack(); farLabels.addView(main.label("增强唤醒灵敏度", 15, 0xff302344, true));
        farLabels.addView(main.label("放远一点时试试。背景说话多时可能误唤醒。", 12, 0xff685877, false));
        farRow.addView(farLabels, new LinearLayout.LayoutParams(0, -2, 1));
        far = new Switch(main); far.setContentDescription("增强唤醒灵敏度"); far.setMinimumHeight(main.dp(46)); farRow.addView(far); root.addView(farRow);
        // Saves the new sensitivity preference, restarts wake listening with it and redraws the
        // sheet; skipped while refresh() is setting the switch.
        far.setOnCheckedChangeListener((v, c) -> { if (!filling) { main.pref().edit().putBoolean(WakeLevel.PREF, c).apply(); main.resumeWake(true); refresh(); } });
        TextView note = main.label("亮屏解锁时可用，锁屏会暂歇。声音只在手机上识别，不保存、不上传。", 12, 0xff685877, false);
        note.setPadding(main.dp(3), main.dp(12), main.dp(2), main.dp(5)); root.addView(note);
        // Does nothing while wake is off; otherwise it restarts listening, closes this sheet and
        // shows a hint that includes the current phrase.
        test = main.btn("试叫一下", () -> { if (WakeService.enabled(main)) { main.resumeWake(true); dialog.dismiss(); main.voiceHint("现在喊「" + WakeService.phrase(main) + "」，看到「我在听」或听到提示音后就可以说话。"); } }, true);
        main.row(root, test, main.btn("完成", dialog::dismiss));

        ScrollView scroll = new ScrollView(main);
        scroll.addView(root); dialog.setContentView(scroll);
        // A transparent window background lets the rounded background of root show without the
        // default dialog frame around it.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The identity check keeps a newer sheet already stored in main.wakeSheet from being
        // cleared when an older one closes.
        dialog.setOnDismissListener(d -> { if (main.wakeSheet == this) main.wakeSheet = null; });
        // The user's choice goes to main.setWake; changes made by refresh() are ignored.
        toggle.setOnCheckedChangeListener((v, c) -> { if (!filling) main.setWake(c); });
    }

    void open() {
        dialog.show();
        // Width is the smaller of 430dp and the screen width minus 28dp, and height wraps the
        // content. For example, on a 1080px-wide screen at density 3, 430dp is 1290px and 1080 -
        // 84 is 996px, so the window is 996px wide.
        Window w = dialog.getWindow(); if (w != null) w.setLayout(Math.min(main.dp(430), main.getResources().getDisplayMetrics().widthPixels - main.dp(28)), -2);
        refresh();
    }

    void refresh() {
        // While consent is pending the switch shows as on but is disabled, even if the service is
        // not yet enabled.
        filling = true; boolean on = WakeService.enabled(main); toggle.setChecked(on || main.wakeConsent); toggle.setEnabled(!main.wakeConsent);
        // Pending consent takes precedence; otherwise the text reports on and available, on but
        // unavailable, or off.
        state.setText(main.wakeConsent ? "等待授权" : on ? (WakeService.available() ? "已开启" : "已开启 · 点试叫恢复") : "已关闭");
        // The sensitivity switch is greyed out while wake is off, but it still shows the saved
        // value.
        far.setChecked(main.pref().getBoolean(WakeLevel.PREF, false)); far.setEnabled(on); phrase.setText("「" + WakeService.phrase(main) + "」");
        // When wake is off, the test button is disabled and faded to 48% opacity.
        test.setEnabled(on); test.setAlpha(on ? 1 : .48f); filling = false;
    }

    void edit() {
        LinearLayout box = main.stack(); box.setPadding(main.dp(17), main.dp(8), main.dp(17), main.dp(4));
        box.addView(main.label("建议选 3 至 5 个字，平时不常听到的名字更好分辨。", 13, 0xff685877, false));
        EditText name = main.field(box, "2 至 10 个汉字", WakeService.phrase(main), InputType.TYPE_CLASS_TEXT);
        // The neutral button removes the saved custom word, then restarts listening and refreshes,
        // so the phrase shown afterwards is whatever WakeService.phrase falls back to.
        AlertDialog d = new AlertDialog.Builder(main).setTitle("给桌宠起个名字").setView(box)
                .setNeutralButton("用宠物名", (x, y) -> { main.pref().edit().remove(WakeService.WORD).apply(); main.resumeWake(true); refresh(); })
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        // The positive button gets its handler here, after show(), replacing the default handler,
        // because AlertDialog's default button handling closes the dialog; this way invalid input
        // leaves the dialog open with an error.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = name.getText().toString().trim();
            // Input is trimmed before validation and must be 2 to 10 Han characters.
            if (!WakeWords.valid(value)) { name.setError("请输入 2 至 10 个连续汉字"); return; }
            main.pref().edit().putString(WakeService.WORD, value).apply(); d.dismiss(); main.resumeWake(true); refresh();
        }));
        d.show();
    }
}
