/*
 * Checks a fixed HTTPS site for version metadata on a background thread, validates it, and applies
 * the result on the main thread, where one static Job holds the offered version and its phase
 * (OFFER, DOWN, READY, FAIL). Every Updater registers itself in a static set, and changed()
 * reposts refresh() to each one, so status lines and open panels follow the shared job whichever
 * thread updated its volatile fields. begin() moves a job to DOWN and starts the UpdateDownload
 * foreground service. Once the job is READY, the panel's primary button calls prompt(), which may
 * first route through the unknown-sources setting and then opens the installer on a content URI
 * under AUTH. Static helpers fetch size-capped bytes from the site and check an archive's package
 * name, version code and signer set against the installed app.
 */
package net.cydefen.petplanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Checks for app updates on the official site and drives the update panel and install prompt. */
final class Updater {
    /**
     * Base for both the metadata fetch, where download() appends a path, and the browser fallback
     * page.
     */
    static final String HOME = "https://downloads.example";
    /**
     * Authority of the content URI that prompt() hands to the installer.
     */
    static final String AUTH = "net.cydefen.petplanner.update";
    /**
     * 128 MiB, or 134,217,728 bytes; check() rejects metadata whose byte count is above this or
     * not positive.
     */
    static final int LIMIT = 128 * 1024 * 1024;

    /**
     * Values for Job.phase: a job starts in OFFER, moves to DOWN in begin(), and is shown as ready
     * or failed in READY and FAIL, with FAIL carrying error text.
     */
    static final int OFFER = 0;
    static final int DOWN = 1;
    static final int READY = 2;
    static final int FAIL = 3;
    /**
     * Main-thread handler; the check thread and changed() post every field and view change through
     * it.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Instances not yet destroyed; changed() refreshes them in insertion order.
     */
    static final LinkedHashSet<Updater> live = new LinkedHashSet<>();
    /**
     * One job is shared by all instances and threads; it stays set after a check, so later checks
     * reopen the panel instead of fetching again.
     */
    static volatile Job job;

    final Main activity;
    /**
     * Status title used while no job exists; check results and the browser fallback overwrite it.
     */
    String checkState = "由官方站点提供 · 安装前自动校验";
    /**
     * Set before the check thread starts and cleared only in its posted callbacks, so overlapping
     * checks are refused.
     */
    boolean checking;
    /**
     * The open panel, or null; refresh() touches the panel views only while this is set.
     */
    Dialog meter;
    TextView panelTag;
    TextView panelTitle;
    TextView detail;
    ProgressBar bar;
    Button primary;
    Button secondary;
    /**
     * An install was requested and prompt() should carry it out.
     */
    boolean pending;
    /**
     * The user was sent to the unknown-sources setting; resumed() finishes the install attempt
     * when the activity returns.
     */
    boolean awaitingPermission;

    /**
     * Metadata of one offered version plus its download progress; the volatile fields can be
     * written off the main thread and read during refresh().
     */
    static final class Job {
        final int code;
        final String name;
        final String hash;
        /** Server-reported byte count. */
        final int size;
        volatile int phase = OFFER;
        /**
         * Bytes received so far, compared against size for progress and for the verifying state.
         */
        volatile int done;
        volatile String error = "";
        volatile boolean retry;

        Job(int code, String name, String hash, int size) {
            this.code = code;
            this.name = name;
            this.hash = hash;
            this.size = size;
        }

        /**
         * Picks text by phase; in DOWN the checks run in order: done equal to size means
         * verifying, then retry means reconnecting, then zero bytes means connecting, else the
         * UpdateMeter label.
         */
        String progress() {
            if (phase == READY) return "下载完成，安装包已校验。";
            if (phase == FAIL) return error;
            // Size in MiB to one decimal, e.g. 15,728,640 bytes gives 15.0.
            if (phase != DOWN) return "安装包 " + String.format(Locale.ROOT,
                    "%.1f", size / 1048576.0) + " MB。覆盖安装保留任务。";
            if (done == size) return "100% · 正在校验安装包…";
            if (retry) return "正在重连 · " + UpdateMeter.label(done, size);
            return done == 0 ? "正在连接下载站…"
                    : UpdateMeter.label(done, size);
        }
    }

    /**
     * Loops over a snapshot array, so instances added or removed during a refresh don't disturb
     * the loop.
     */
    static void changed() {
        UI.post(() -> {
            for (Updater updater : live.toArray(new Updater[0])) updater.refresh();
        });
    }

    /**
     * The instance stays in the static set until destroy() is called.
     */
    Updater(Main activity) {
        this.activity = activity;
        live.add(this);
    }

    /**
     * Any lookup failure falls back to a fixed app label.
     */
    String currentName() {
        try {
            return "v" + activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "桌宠计划";
        }
    }

    /**
     * A running check makes this a no-op; an existing job skips the network entirely, and a manual
     * call just reopens the panel. Automatic checks leave the status text alone until a result
     * arrives.
     */
    void check(boolean automatic) {
        if (checking) return;
        if (job != null) {
            if (!automatic) openPanel();
            return;
        }
        checking = true;
        if (!automatic) {
            checkState = "正在检查更新…";
            refresh();
        }
        new Thread(() -> {
            try {
                // Metadata is capped at 8,192 bytes; a longer body throws inside download().
                byte[] raw = download("/version.json", 8 * 1024);
                JSONObject metadata = new JSONObject(new String(
                        raw, StandardCharsets.UTF_8));
                int latest = metadata.getInt("versionCode");
                int size = metadata.getInt("bytes");
                String name = metadata.getString("versionName");
                String hash = metadata.getString("sha256");
                int registered = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionCode;
                if (!activity.getPackageName().equals(
                        metadata.getString("packageName"))
                        || !hash.matches("[a-f0-9A-F]{64}")
                        || size <= 0 || size > LIMIT
                        || !name.matches("[0-9]+(?:[.][0-9]+){1,3}")) {
                    throw new IOException("Version metadata");
                }
                UI.post(() -> {
                    checking = false;
                    // checking is cleared before this return, so a later check can still run.
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    if (latest <= registered) {
                        checkState = "已是最新版本 · " + currentName();
                        refresh();
                        return;
                    }
                    // Another instance may have created a job while this thread ran; a job past
                    // OFFER is kept, so a running or finished download is not replaced.
                    if (job == null || job.phase == OFFER) {
                        job = new Job(latest, name, hash, size);
                    }
                    refresh();
                    // The panel opens only for manual checks and only while the window has focus.
                    if (!automatic && activity.hasWindowFocus()) openPanel();
                });
            } catch (Exception ignored) {
                UI.post(() -> {
                    checking = false;
                    checkState = "没查到新版本，稍后可以重试。";
                    refresh();
                });
            }
        }, "pet-update-check").start();
    }

    /**
     * Always updates the activity's status line; the panel views are updated only when a panel is
     * open and a job exists.
     */
    void refresh() {
        if (activity.isDestroyed()) return;
        Job current = job;
        String title = current == null ? checkState
                : current.phase == OFFER ? "发现新版 v" + current.name : current.progress();
        // A running check takes precedence over the job state in the action label.
        String action = checking ? "正在检查…"
                : current == null ? "检查更新"
                : current.phase == OFFER ? "查看新版"
                : current.phase == DOWN ? "查看下载进度"
                : current.phase == READY ? "安装新版" : "查看下载状态";
        activity.updateStatus(title, action);
        if (meter == null || current == null) return;
        panelTag.setText(current.phase == DOWN ? "下载进行中"
                : current.phase == READY ? "已通过校验" : current.phase == FAIL
                ? "更新未完成" : "新版本已发布");
        panelTitle.setText("桌宠计划 v" + current.name);
        detail.setText(current.progress());
        bar.setVisibility(current.phase == DOWN || current.phase == READY
                ? View.VISIBLE : View.GONE);
        // Indeterminate while connecting, when done is 0, or while verifying, when done equals
        // size.
        bar.setIndeterminate(current.phase == DOWN && (current.done == 0 ||
                current.done == current.size));
        bar.setProgress(UpdateMeter.percent(current.done, current.size));
        secondary.setText(current.phase == DOWN ? "后台下载" : "关闭");
        primary.setText(current.phase == OFFER ? "下载更新"
                : current.phase == READY ? "现在安装"
                : current.phase == FAIL ? "继续下载" : "查看进度");
        // Hidden during DOWN, leaving the background-download and official-page buttons.
        primary.setVisibility(current.phase == DOWN ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing without a job, while the activity is ending, or when a panel is already open,
     * so each instance shows at most one panel.
     */
    void openPanel() {
        Job current = job;
        if (current == null || activity.isDestroyed()
                || activity.isFinishing() || meter != null) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = activity.stack();
        sheet.setPadding(activity.dp(15), activity.dp(15),
                activity.dp(15), activity.dp(14));
        sheet.setBackground(PetStage.pill(activity, 0xFFFDF7FF,
                25, 0xFFEADDF5));
        LinearLayout header = activity.stack();
        header.setPadding(activity.dp(15), activity.dp(12),
                activity.dp(13), activity.dp(13));
        header.setBackground(PetStage.pill(activity, 0xFF584278, 20, 0));
        panelTag = activity.label("", 12, 0xFFF0D8FF, true);
        panelTitle = activity.label("", 23, 0xFFFFFFFF, true);
        header.addView(panelTag);
        header.addView(panelTitle);
        sheet.addView(header);
        detail = activity.label("", 14, 0xFF302344, false);
        detail.setPadding(activity.dp(5), activity.dp(13),
                activity.dp(5), activity.dp(8));
        sheet.addView(detail);
        bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(0xFF8E61BD));
        sheet.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(19)));
        secondary = activity.btn("关闭", this::closeMeter);
        // When READY, closes the panel and asks for install; in any other phase calls begin(),
        // which ignores DOWN.
        primary = activity.btn("下载更新", () -> {
            Job latest = job;
            if (latest == null) return;
            if (latest.phase == READY) {
                closeMeter();
                pending = true;
                prompt();
            } else begin(latest);
        }, true);
        activity.row(sheet, secondary, primary);
        activity.row(sheet, activity.btn("官方下载页", this::browser));
        // Set before refresh() so that call fills the new views.
        meter = dialog;
        dialog.setContentView(sheet);
        dialog.setCanceledOnTouchOutside(true);
        // Clears meter only if it still refers to this dialog, so a late dismissal of an old panel
        // cannot drop a newer one; this also covers outside taps.
        dialog.setOnDismissListener(finished -> {
            if (meter == dialog) meter = null;
        });
        refresh();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.42f);
        }
        dialog.show();
        if (window != null) {
            int screen = activity.getResources().getDisplayMetrics().widthPixels;
            // At most 386dp wide, keeping a 14dp margin on each side of narrow screens.
            window.setLayout(Math.min(activity.dp(386), screen - activity.dp(28)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Restarts from OFFER or FAIL, clearing error and retry but leaving done as it was; if the
     * service cannot start, the job goes straight to FAIL with a message.
     */
    void begin(Job current) {
        if (current.phase == DOWN || current.phase == READY) return;
        current.phase = DOWN;
        current.error = "";
        current.retry = false;
        try {
            activity.startForegroundService(new Intent(activity,
                    UpdateDownload.class));
        } catch (RuntimeException ignored) {
            current.error = "系统暂时没允许后台下载。保持 App 打开后重试，或用官方下载页。";
            current.phase = FAIL;
        }
        refresh();
    }

    /**
     * meter is cleared before dismiss(), so repeated calls are no-ops and the dismiss listener
     * finds nothing to clear.
     */
    void closeMeter() {
        Dialog dialog = meter;
        if (dialog == null) return;
        meter = null;
        dialog.dismiss();
    }

    /**
     * Without this the static set keeps the instance, and changed() keeps refreshing it.
     */
    void destroy() {
        closeMeter();
        live.remove(this);
    }

    /**
     * If no app can open the page, the URL is shown as the status text instead.
     */
    void browser() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(HOME + "/")));
        } catch (RuntimeException ignored) {
            checkState = "请用浏览器打开 " + HOME + "/";
            closeMeter();
            refresh();
        }
    }

    /**
     * After returning from settings, the pending install is dropped if permission is still missing
     * and resumed otherwise.
     */
    void resumed() {
        refresh();
        if (!awaitingPermission) return;
        awaitingPermission = false;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pending = false;
            return;
        }
        if (pending) prompt();
    }

    void focus() {
        refresh();
    }

    /**
     * No-op unless pending. Without install permission it clears pending and asks; choosing
     * settings re-arms pending and awaitingPermission so resumed() continues.
     */
    void prompt() {
        if (!pending) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pending = false;
            new AlertDialog.Builder(activity)
                    .setTitle("允许桌宠安装更新")
                    .setMessage("安卓需要先允许此来源安装。授权后，你仍需要手动确认安装。")
                    .setNegativeButton("暂不安装", null)
                    .setPositiveButton("去设置", (option, which) -> {
                        try {
                            pending = true;
                            awaitingPermission = true;
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException ignored) {
                            pending = false;
                            awaitingPermission = false;
                            refresh();
                        }
                    })
                    .show();
            return;
        }
        // Cleared before launching, so a later resume does not start the installer again.
        pending = false;
        try {
            File apk = new File(activity.getCacheDir(), "verified-update.apk");
            // If the cached archive is gone, the job moves to FAIL so the panel offers a new
            // download.
            if (!apk.isFile()) {
                Job current = job;
                if (current != null) {
                    current.error = "手机已清理安装包，请重下。";
                    current.phase = FAIL;
                    refresh();
                }
                return;
            }
            // The installer gets the content URI under AUTH, not a file path, with read permission
            // granted.
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("content://" + AUTH + "/latest.apk"),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (RuntimeException ignored) {
            // A launch failure only changes the status line; the job stays READY.
            activity.updateStatus("没能打开安装，请检查系统限制。", "查看下载状态");
        }
    }

    /**
     * Fetches HOME plus path and throws on any status other than 200. Reading stops with an error
     * once the total would pass limit: with limit 8,192, after 8,000 bytes a 500-byte chunk makes
     * 8,500 and throws. The connection is always disconnected.
     */
    static byte[] download(String path, int limit) throws Exception {
        URL source = new URL(HOME + path);
        HttpsURLConnection connection = (HttpsURLConnection) source.openConnection();
        // Redirects are not followed, so only the fixed site is contacted.
        connection.setInstanceFollowRedirects(false);
        // 12-second connect timeout and 25-second timeout per read.
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(25_000);
        try {
            if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > limit) throw new IOException();
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The archive must parse, carry this package name, and have exactly the expected version code,
     * which must also exceed the installed one. Its signer set must equal the installed signer
     * set, ignoring order and duplicates. Failures throw ApkTransfer.Invalid.
     */
    static void verifyPackage(Context context, File apk,
            int expectedCode) throws Exception {
        PackageManager packages = context.getPackageManager();
        PackageInfo incoming, installed;
        // Signing-certificate info on API 28 and up, legacy signatures below.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        incoming = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        installed = packages.getPackageInfo(context.getPackageName(), flags);
        if (incoming == null || !context.getPackageName().equals(incoming.packageName)
                || incoming.versionCode != expectedCode
                || incoming.versionCode <= installed.versionCode) {
            throw new ApkTransfer.Invalid("Package identity");
        }
        Signature[] newSignatures = certificates(incoming);
        Signature[] oldSignatures = certificates(installed);
        if (newSignatures == null || oldSignatures == null
                || newSignatures.length == 0 || !new HashSet<>(
                        Arrays.asList(newSignatures)).equals(new HashSet<>(
                                Arrays.asList(oldSignatures)))) {
            throw new ApkTransfer.Invalid("Signing certificate mismatch");
        }
    }

    /**
     * Uses the APK content signers when signingInfo is present on API 28 and up, otherwise the
     * legacy field, which may be null; verifyPackage() rejects null.
     */
    static Signature[] certificates(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }
}
