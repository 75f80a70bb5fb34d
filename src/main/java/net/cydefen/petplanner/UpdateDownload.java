/*
 * Runs the download of Updater.job as a foreground service that shows a progress notification.
 * onStartCommand checks that the job is in phase DOWN, goes foreground and starts one worker
 * thread running fetch. fetch reuses an already verified file, or else downloads into a resumable
 * partial file, verifies it and renames it into place. The worker writes the shared job's done,
 * retry, error and phase fields and calls Updater.changed. The stopped flag, set by onTimeout or
 * onDestroy, makes the worker abandon the transfer at its next progress callback.
 */
package net.cydefen.petplanner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.Locale;

public final class UpdateDownload extends Service {
    /**
     * Serves both as the notification id and as the PendingIntent request code.
     */
    static final int NOTICE = 156;
    static final String CHANNEL = "pet.updates";
    /**
     * Set on the main thread and read by the worker, hence volatile; finished lets onDestroy tell
     * a completed fetch from one still running.
     */
    volatile boolean stopped;
    volatile boolean finished;
    /**
     * Non-null once a fetch thread has been started, so repeated start commands never begin a
     * second download.
     */
    Thread worker;
    long lastNotice;

    @Override public IBinder onBind(Intent value) { return null; }
    @Override public int onStartCommand(Intent request, int flags, int id) {
        Updater.Job task = Updater.job;
        // Only a job in phase DOWN is downloaded. Anything else ends the service at once.
        if (task == null || task.phase != Updater.DOWN) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (worker != null) return START_NOT_STICKY;
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, "桌宠版本下载", NotificationManager.IMPORTANCE_LOW));
            // From API 29 on, the foreground start declares the data-sync service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTICE, notice(task, false),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else startForeground(NOTICE, notice(task, false));
        } catch (RuntimeException denied) {
            // startForeground can throw when the system refuses a foreground start, and the job
            // then ends in phase FAIL.
            task.error = "手机没允许后台下载，请回到设置重试。";
            task.phase = Updater.FAIL;
            Updater.changed();
            stopSelf();
            return START_NOT_STICKY;
        }
        worker = new Thread(() -> fetch(task), "pet-update-fetch");
        worker.start();
        return START_NOT_STICKY;
    }

    Notification notice(Updater.Job task, boolean ending) {
        // Tapping opens Main with showUpdate set; CLEAR_TOP brings an existing Main to the front
        // rather than stacking another.
        Intent open = new Intent(this, Main.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(this, NOTICE, open.putExtra("showUpdate", true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder look = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.pet).setContentIntent(tap)
                .setContentTitle(ending ? "桌宠新版已下载" : "正在下载桌宠 v" + task.name)
                .setContentText(ending ? "点这里查看并安装" : task.progress())
                .setOnlyAlertOnce(true).setOngoing(!ending).setAutoCancel(ending);
        // The progress bar is indeterminate before the first byte arrives and once done equals
        // size.
        if (!ending) look.setProgress(100, UpdateMeter.percent(task.done, task.size), task.done == 0 || task.done == task.size);
        return look.build();
    }

    void fetch(Updater.Job task) {
        File cache = getCacheDir();
        File complete = new File(cache, "verified-update.apk");
        // The partial name carries the version code and the lowercase hash, so a partial file left
        // from another release is not resumed for this one.
        File partial = new File(cache, "update-" + task.code + "-" +
                task.hash.toLowerCase(Locale.ROOT) + ".part.apk");
        boolean downloaded = false;
        try {
            // A file of the right size and hash skips the download and only repeats the package
            // check.
            boolean ready = complete.length() == task.size && ApkTransfer.matches(complete, task.hash);
            if (ready) {
                Updater.verifyPackage(this, complete, task.code);
            } else {
                // Keep 4 MB spare beyond what is still left to download.
                if (cache.getUsableSpace() < 4L * 1024 * 1024 +
                        Math.max(0L, task.size - partial.length())) throw new ApkTransfer.Storage("Not enough storage", null);
                ApkTransfer.fetch(new URL("https://pet-app.example" +
                                ApkTransfer.path(task.code, task.hash)), new URL("https://pet-app.example/latest.apk"),
                        partial, task.size, task.hash, (done, total, switched) -> {
                            // Throwing here is how a stop request ends the transfer; task.retry
                            // records the callback's switched flag.
                            if (stopped) throw new IllegalStateException("Stopped");
                            task.done = done; task.retry = switched; Updater.changed();
                            long now = SystemClock.elapsedRealtime();
                            // Notification updates are limited to one per 600 ms, while
                            // Updater.changed runs on every callback.
                            if (now - lastNotice >= 600) {
                                lastNotice = now;
                                getSystemService(NotificationManager.class)
                                        .notify(NOTICE, notice(task, false));
                            }
                        });
                // A stop that arrives after the last callback is still honoured before
                // verification.
                if (stopped) throw new IllegalStateException("Stopped");
                Updater.verifyPackage(this, partial, task.code);
                // The partial file becomes the complete one only after verifyPackage returns.
                Os.rename(partial.getAbsolutePath(), complete.getAbsolutePath());
            }
            task.done = task.size;
            task.phase = Updater.READY;
            downloaded = true;
        } catch (Exception failed) {
            // Only a failed check discards the partial file; other errors keep it so a later
            // attempt can continue.
            if (failed instanceof ApkTransfer.Invalid) ApkTransfer.discard(partial);
            task.error = failed instanceof ApkTransfer.Storage ? "剩余空间不够，清理一些后再试。" :
                    (failed instanceof ApkTransfer.Invalid ? "安装包没通过校验，当前版本未改动。" :
                            "下载没完成。已下载部分会保留，可以继续。");
            task.phase = Updater.FAIL;
            Log.w("PetUpdate", "Download stopped or failed", failed);
        } finally {
            finished = true;
            // Only a completed download announces itself with the install notification.
            boolean announce = downloaded;
            // Cleanup runs on the UI handler: the foreground notice is removed, and a finished
            // download gets a dismissable install notice when Alarm.permitted allows.
            Updater.UI.post(() -> {
                stopForeground(STOP_FOREGROUND_REMOVE);
                if (announce && Alarm.permitted(this)) getSystemService(NotificationManager.class)
                        .notify(NOTICE, notice(task, true));
                Updater.changed();
                stopSelf();
            });
        }
    }

    /**
     * Called when the foreground time limit runs out; the worker sees stopped at its next check
     * and ends in FAIL.
     */
    @Override public void onTimeout(int id, int type) {
        stopped = true;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
    @Override public void onDestroy() {
        // Destroying the service before fetch finishes asks the worker to stop.
        if (!finished) stopped = true;
        super.onDestroy();
    }
}
