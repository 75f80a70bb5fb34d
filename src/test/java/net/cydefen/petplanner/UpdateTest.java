/*
 * Robolectric tests of the app-update path. Main finds an offer from StandInServer at start; its
 * panel button starts UpdateDownload, whose result shows in the static Updater.job phase and
 * error. A ready download is handed to the installer through a content URI. Setup signs the
 * installed package with the certificate used for the update package, and StandInServer.tamper
 * switches the served package to one that fails verification until the @After method resets it.
 * The last test calls ApkTransfer.fetch directly to resume a partly downloaded file.
 */
package net.cydefen.petplanner;

import static net.cydefen.petplanner.MainTest.launch;
import static net.cydefen.petplanner.VoiceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Application app;

    /** The installed app is signed by the stand-in signer, as the update is (the host's part). */
    @Before public void installed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // Updater.job is static, so it is cleared to stop an earlier test's job from carrying
        // over.
        Updater.job = null;
        // The certificate stored under alias update in this PKCS12 file becomes the installed
        // app's signature.
        KeyStore signer = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/update-signer.p12")) {
            signer.load(in, "stand-in".toCharArray());
        }
        PackageInfo self = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.signatures = new Signature[]{new Signature(signer.getCertificate("update").getEncoded())};
        // Without this the app could not request package installs.
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * tamper is static; resetting it lets later tests get the unaltered package.
     */
    @After public void honest() { StandInServer.tamper = false; }

    /** Finds the offer at start, opens the panel and downloads through UpdateDownload. */
    Main download() throws Exception {
        Main main = launch();
        await(() -> main.status.getText().toString().equals("发现新版 v1.1"));
        assertEquals("查看新版", main.updateAction.getText().toString());
        main.updateAction.performClick();
        assertEquals("下载更新", main.updater.primary.getText().toString());
        main.updater.primary.performClick();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(UpdateDownload.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds UpdateDownload from the
        // captured intent and runs its start command itself.
        Robolectric.buildService(UpdateDownload.class, started).create().startCommand(0, 1);
        // The row shows the end of the download once the job's last change reached the screen.
        await(() -> main.updateAction.getText().toString().matches("安装新版|查看下载状态"));
        return main;
    }

    @Test public void verifiedDownloadIsHandedToTheInstaller() throws Exception {
        Main main = download();
        // The job's error text is the assertion message, so a failure shows why the job did not
        // reach READY.
        assertEquals(Updater.job.error, Updater.READY, Updater.job.phase);
        assertEquals("现在安装", main.updater.primary.getText().toString());
        main.updater.primary.performClick();
        Intent install = Shadows.shadowOf(app).getNextStartedActivity();
        // The install intent carries a content URI with a read grant, and reading through it
        // returns exactly the bytes of stubs/update.apk.
        assertEquals("content://net.cydefen.petplanner.update/latest.apk", install.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream read = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update.apk")), read.readAllBytes());
        }
    }

    @Test public void tamperedDownloadFailsAndLeavesNothing() throws Exception {
        StandInServer.tamper = true;
        download();
        assertEquals(Updater.FAIL, Updater.job.phase);
        assertEquals("安装包没通过校验，当前版本未改动。", Updater.job.error);
        // After the failed check no verified-update.apk is left in the cache.
        assertFalse(new File(app.getCacheDir(), "verified-update.apk").exists());
    }

    @Test public void transferResumesAPartFromTheBackupWhenTheVersionIsMissing() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("stubs/update.apk"));
        File part = new File(app.getCacheDir(), "resume.part.apk");
        // The part file holds the first 1000 bytes of the package.
        Files.write(part.toPath(), Arrays.copyOf(apk, 1000));
        List<Integer> steps = new ArrayList<>();
        // The first URL is built by ApkTransfer.path for a version the server lacks, so fetch has
        // to fall back to the second URL.
        ApkTransfer.fetch(new URL("https://pet-app.example" + ApkTransfer.path(9, "ab")),
                new URL("https://pet-app.example/latest.apk"), part, apk.length,
                StandInServer.sha256(apk),
                (done, total, retrying) -> steps.add(done));
        // The first progress report is 1000, not 0, so the transfer resumed from the part instead
        // of restarting, and the finished file equals the whole package.
        assertEquals(1000, (int) steps.get(0));
        assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
    }
}
