/*
 * Tests the app's self-update path under Robolectric against the stubbed backend: the update check
 * and its banners, the DownloadManager download, the checks run on DOWNLOAD_COMPLETE, the install
 * intent, and the ApkProvider that serves the cached file. Real APKs are built by aapt at chosen
 * version codes. finishDownload plays the download manager: it writes the bytes, registers parsed
 * package info with the shadow package manager, sets the status and broadcasts completion. Update
 * state lives in app prefs (upd_state, upd_dl_id, upd_code, upd_sha, upd_size), which the tests
 * read, and which dropped sets directly.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;

import app.callbacks.ActionReceiver;
import app.callbacks.ReceiverRegistry;
import app.util.UpdateInfo;

import boxit.stub.BackendStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Issue 14: the app's own update - check, banner, DownloadManager download and its checks, install, ApkProvider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Banner text awaited once an update is offered. Its 1.4.11 matches apk(53), whose version
     * name is 1.4.(53 - 42).
     */
    static final String OFFERED = "\u2b07 \u062a\u062d\u062f\u064a\u062b \u0645\u062a\u0648\u0641\u0631 1.4.11 \u2014 \u0627\u0636\u063a\u0637 \u0644\u0644\u062a\u0646\u0632\u064a\u0644";
    /**
     * Banner text awaited once a downloaded file has passed its checks.
     */
    static final String READY = "\u062a\u062d\u062f\u064a\u062b \u062c\u062f\u064a\u062f \u062c\u0627\u0647\u0632 \u2014 \u0627\u0636\u063a\u0637 \u0644\u0644\u062a\u062b\u0628\u064a\u062a";
    static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Two distinct fake signers. setUp makes SIGNER the installed app's signer, so a download
     * registered as signed by OTHER must fail the signer check.
     */
    static final Signature SIGNER = new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x52});
    static final Signature OTHER = new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x07});
    AppDriver d;
    /**
     * Temporary directory holding the built APKs and the parse copies; tearDown deletes it.
     */
    Path dir;

    @Before public void setUp() throws Exception {
        d = new AppDriver();
        dir = Files.createTempDirectory("boxit-update");
        // The installed app's signer; and a first download id used up, as the real provider's ids start at 1.
        signedBy(shadowOf(pm()).getInternalMutablePackageInfo(d.app().getPackageName()), SIGNER);
        dm().enqueue(new DownloadManager.Request(Uri.parse("https://elsewhere.example/file")));
    }

    @After public void tearDown() throws Exception {
        d.stop();
        try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when its turn comes to be deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    PackageManager pm() { return d.app().getPackageManager(); }

    DownloadManager dm() { return (DownloadManager) d.app().getSystemService(Context.DOWNLOAD_SERVICE); }

    /**
     * Null when the shadow holds no request under that id. The tests use this to see that a
     * finished or dropped entry was removed.
     */
    ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager.Request r = ((ShadowDownloadManager) Shadow.extract(dm())).getRequest(id);
        return r == null ? null : shadowOf(r);
    }

    String pref(String key) { return d.app().api.getPref(key); }

    View banner() { return d.activity.updateBanner; }

    /**
     * Casts the banner background to ColorDrawable and returns its ARGB int, which the tests
     * compare against fixed values.
     */
    int bannerColour() { return ((ColorDrawable) banner().getBackground()).getColor(); }

    /** An APK of this app built by aapt from the project's own manifest and resources, at another version (and package). */
    Path apk(int versionCode, String... more) throws Exception {
        // The name joins the version code and the count of extra aapt arguments, so apk(53) and
        // apk(53, two more args) write different files: boxit-530.apk and boxit-532.apk.
        Path out = dir.resolve("boxit-" + versionCode + more.length + ".apk");
        // --replace-version makes these flags override the manifest's own values. So apk(52) is
        // 1.4.10, apk(53) is 1.4.11 and apk(54) is 1.4.12.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code",
                String.valueOf(versionCode), "--version-name", "1.4." + (versionCode - 42), "--replace-version", "-F", out.toString()));
        cmd.addAll(Arrays.asList(more));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to the end before waiting, so the process cannot stall on a
        // full pipe. On failure the log becomes the assertion message.
        String log = new String(p.getInputStream().readAllBytes());
        // Fails the test if aapt runs past 60 seconds or exits non-zero.
        assertTrue("aapt: " + log, p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
        return out;
    }

    /**
     * Uses the app's own UpdateInfo.toHex, so expected digests share the app helper's hex
     * formatting.
     */
    static String sha256(byte[] data) throws Exception { return UpdateInfo.toHex(MessageDigest.getInstance("SHA-256").digest(data)); }

    static PackageInfo signedBy(PackageInfo info, Signature signer) {
        // Puts a SigningInfo with a single signer on the given info and returns that same object.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {signer});
        info.signingInfo = signing;
        return info;
    }

    /**
     * Plays the download manager for request id: writes what it fetched (the request's URI, or the given bytes)
     * to the destination, reports the status and broadcasts DOWNLOAD_COMPLETE. The package parser reads the
     * file's manifest for real; its signer is named here, as Robolectric's sandbox cannot read a JAR signature.
     */
    void finishDownload(long id, int status, byte[] bytes, Signature signer) throws Exception {
        ShadowDownloadManager.ShadowRequest r = request(id);
        // With no bytes given, it fetches the request's URI itself, which in these tests is the
        // stub's APK URL.
        if (bytes == null) try (InputStream in = new URL(r.getUri().toString()).openStream()) { bytes = in.readAllBytes(); }
        File dest = new File(r.getDestination().getPath());
        Files.write(dest.toPath(), bytes);
        // (parsed from a copy at a new path: the sandbox's asset cache would give an earlier file's manifest)
        Path copy = Files.write(Files.createTempFile(dir, "parse", ".apk"), bytes);
        PackageInfo parsed = pm().getPackageArchiveInfo(copy.toString(), 0);
        // A failed parse, as for bytes that are not a package, is registered as null for the
        // destination path.
        shadowOf(pm()).setPackageArchiveInfo(dest.getPath(), parsed == null ? null : signedBy(parsed, signer));
        r.setStatus(status);
        // Carries the request id, as the real download manager does. d.idle lets the queued work
        // run before the caller asserts.
        d.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        d.idle();
    }

    @Test
    public void checksOnItsScheduleAndShowsTheBanners() throws Exception {
        d.launch();
        // Before sign-in, the check goes to app/latest without an Authorization header. The stub
        // offers nothing yet, so the banner stays hidden.
        d.waitUntil("signed-out check", () -> d.stub.lastRequest("GET", "/api/boxit/app/latest") != null);
        assertNull(d.stub.lastRequest("GET", "/api/boxit/app/latest").header("Authorization"));
        d.idle();
        assertEquals("no update: no banner", View.GONE, banner().getVisibility());

        d.stub.setUpdateApk(apk(53));
        d.signIn(BackendStub.RESTAURANT_PHONE);
        // Cycling the activity through pause, stop, restart and resume triggers a new check.
        // Signed in, it goes to app-version with a bearer token.
        d.controller.pause().stop().restart().resume();
        d.waitUntil("signed-in check", () -> d.stub.lastRequest("GET", "/api/boxit/app-version") != null);
        assertTrue(d.stub.lastRequest("GET", "/api/boxit/app-version").header("Authorization").startsWith("Bearer "));
        d.waitForText(OFFERED);
        assertEquals(-14714299, bannerColour());

        // A required version with no file to fetch: the red banner, and a tap says whom to ask.
        d.stub.setUpdateApk(null);
        // With no APK served and min_code set to 55, the next resume must show the second banner
        // text and colour. Tapping it then shows a further message.
        d.stub.setSetting("min_code", 55);
        d.controller.pause().stop().restart().resume();
        d.waitForText("\u2b07 \u0644\u0627\u0632\u0645 \u062a\u062d\u062f\u0651\u062b \u0627\u0644\u062a\u0637\u0628\u064a\u0642 1.4.10 \u0644\u062a\u0643\u0645\u0644");
        assertEquals(-5036514, bannerColour());
        banner().performClick();
        d.waitForText("\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0644\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062c\u062f\u064a\u062f\u0629");
    }

    @Test
    public void downloadsInTheBackgroundAndVerifiesOnDownloadComplete() throws Exception {
        Path apk = apk(53);
        byte[] bytes = Files.readAllBytes(apk);
        d.stub.setUpdateApk(apk);
        // Gives the external files directory 100000 blocks, all free and available, before the
        // launch queues the download.
        ShadowStatFs.registerStats(d.app().getExternalFilesDir(null), 100000, 100000, 100000);
        d.launch();
        // Launching alone queues the download. The test waits for upd_state to become downloading,
        // then reads the request id from upd_dl_id.
        d.waitUntil("download queued", () -> "downloading".equals(pref("upd_state")));
        long id = Long.parseLong(pref("upd_dl_id"));
        ShadowDownloadManager.ShadowRequest r = request(id);
        assertEquals(d.stub.origin() + "/app/sample-app.apk", r.getUri().toString());
        assertEquals(ReceiverRegistry.getPartFile(d.app(), 53).getPath(), r.getDestination().getPath());
        assertEquals(APK_TYPE, r.getMimeType());
        assertFalse(r.getAllowedOverRoaming());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, r.getNotificationVisibility());
        // The prefs hold the offered code and the digest and size of exactly the bytes served,
        // which the completion checks compare against.
        assertEquals(Arrays.asList("53", sha256(bytes), String.valueOf(bytes.length)), Arrays.asList(pref("upd_code"), pref("upd_sha"), pref("upd_size")));
        // DOWNLOAD_COMPLETE comes from the download provider, another app: the receiver must take it.
        boolean exported = false;
        // Scans every registered receiver; the last ActionReceiver whose filter has
        // DOWNLOAD_COMPLETE decides the result.
        for (ShadowApplication.Wrapper w : shadowOf(d.app()).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof ActionReceiver && w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                exported = (w.flags & Context.RECEIVER_EXPORTED) != 0;
        assertTrue("DOWNLOAD_COMPLETE receiver exported", exported);

        // Null bytes make finishDownload fetch the served file under the installed app's signer,
        // so every check should pass.
        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL, null, SIGNER);
        assertEquals("ready", pref("upd_state"));
        // The verified bytes end up in ApkProvider's update file, the part file no longer exists,
        // and the manager entry is gone.
        assertArrayEquals(bytes, Files.readAllBytes(ApkProvider.getUpdateFile(d.app()).toPath()));
        assertFalse(ReceiverRegistry.getPartFile(d.app(), 53).exists());
        assertNull("the finished entry is removed from the download manager", request(id));
        d.waitForText(READY);
    }

    /** Queues a download of update 53 as MainTask does, finishes it with these bytes and says whether it was dropped. */
    boolean dropped(byte[] file, String sha, long size, Signature signer, int status) throws Exception {
        File part = ReceiverRegistry.getPartFile(d.app(), 53);
        // Enqueues straight to the part file for code 53 and writes the prefs a queued download
        // carries, without asking the backend.
        long id = dm().enqueue(new DownloadManager.Request(Uri.parse(d.stub.origin() + "/app/sample-app.apk")).setDestinationUri(Uri.fromFile(part)));
        for (String[] kv : new String[][] {{"upd_state", "downloading"}, {"upd_dl_id", String.valueOf(id)}, {"upd_code", "53"},
                {"upd_sha", sha}, {"upd_size", String.valueOf(size)}})
            d.app().api.setPref(kv[0], kv[1]);
        finishDownload(id, status, file, signer);
        // Kept means state ready with the update file present. Anything else must be the full drop
        // asserted next.
        boolean ready = "ready".equals(pref("upd_state")) && ApkProvider.getUpdateFile(d.app()).exists();
        // dropped: state cleared, the entry removed (which deletes a failed download's file), a finished file deleted
        assertTrue(ready || ("".equals(pref("upd_state")) && request(id) == null
                && (status != DownloadManager.STATUS_SUCCESSFUL || !part.exists())));
        return !ready;
    }

    @Test
    public void aDownloadThatFailsACheckIsDropped() throws Exception {
        byte[] good = Files.readAllBytes(apk(53));
        String sha = sha256(good);
        int ok = DownloadManager.STATUS_SUCCESSFUL;
        // Each call changes one thing from a good download and expects it discarded: first the
        // digest, then the size (one byte more), then bytes that are not a package.
        assertTrue("hash", dropped(good, sha256(new byte[] {1}), good.length, SIGNER, ok));
        assertTrue("size", dropped(good, sha, good.length + 1, SIGNER, ok));
        byte[] junk = "not an apk".getBytes();
        assertTrue("not a package", dropped(junk, sha256(junk), junk.length, SIGNER, ok));
        // Built APKs that parse but break a rule: another package name at code 53, code 52, and
        // code 54 where 53 was offered.
        for (Path other : new Path[] {apk(53, "--rename-manifest-package", "com.other.shop"), apk(52), apk(54)}) {
            byte[] b = Files.readAllBytes(other);
            assertTrue("package / not newer / not the offered code: " + other, dropped(b, sha256(b), b.length, SIGNER, ok));
        }
        assertTrue("signer", dropped(good, sha, good.length, OTHER, ok));
        assertTrue("failed download", dropped(good, sha, good.length, SIGNER, DownloadManager.STATUS_FAILED));
        // The last call repeats the good case unchanged and must be kept. This leaves a ready
        // update file for the next step to tamper with.
        assertFalse("the same file, matching, is kept", dropped(good, sha, good.length, SIGNER, ok));

        // A ready file that changed since is discarded when the app opens.
        Files.write(ApkProvider.getUpdateFile(d.app()).toPath(), junk);
        d.launch();
        assertEquals("", pref("upd_state"));
        assertFalse(ApkProvider.getUpdateFile(d.app()).exists());

        // So is a ready state whose file is gone, at the next check.
        for (String[] kv : new String[][] {{"upd_state", "ready"}, {"upd_code", "53"}, {"upd_sha", sha}, {"upd_size", String.valueOf(good.length)}})
            d.app().api.setPref(kv[0], kv[1]);
        // A DOWNLOAD_COMPLETE without an id is enough to run the check that clears a ready state
        // lacking its file.
        d.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        d.idle();
        assertEquals("", pref("upd_state"));
    }

    @Test
    public void bannerTapDownloadsThenOpensTheInstaller() throws Exception {
        Path apk = apk(53);
        byte[] good = Files.readAllBytes(apk);
        d.stub.setUpdateApk(apk);
        d.launch();
        d.waitForText(OFFERED);
        // The host serves a file other than the one announced: not kept.
        Files.write(apk, "something else".getBytes());
        // This tap fetches the changed bytes, which match neither the announced digest nor the
        // size, so a mismatch message shows and no update file remains.
        banner().performClick();
        d.waitForText("\u0627\u0644\u0645\u0644\u0641 \u0645\u0627 \u0637\u0627\u0628\u0642 \u2014 \u0645\u0627 \u0631\u062d \u064a\u062a\u062b\u0628\u0651\u062a");
        assertFalse(ApkProvider.getUpdateFile(d.app()).exists());
        // With the announced bytes restored, the next tap completes the download.
        Files.write(apk, good);
        banner().performClick();
        d.waitForText(READY);
        assertArrayEquals(good, Files.readAllBytes(ApkProvider.getUpdateFile(d.app()).toPath()));

        // Installs from this source not allowed yet: its settings screen first.
        banner().performClick();
        Intent settings = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.selvalor.boxit", settings.getDataString());
        // Once installs from unknown sources are allowed, the same tap starts ACTION_VIEW on the
        // provider URI with the APK MIME type.
        shadowOf(pm()).setCanRequestPackageInstalls(true);
        banner().performClick();
        Intent install = shadowOf(d.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.selvalor.boxit.apk/update.apk", install.getDataString());
        assertEquals(APK_TYPE, install.getType());
        // Masks the two flag bits and requires both to be set; other flags may be present too.
        assertEquals(0x10000001, install.getFlags() & 0x10000001);
        try (InputStream in = d.app().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals("the installer reads the APK through ApkProvider", good, in.readAllBytes());
        }
    }

    @Test
    public void apkProviderServesTheCachedApkReadOnly() throws Exception {
        // 1234 bytes, all of value 7, give a known size and content for the query and the read to
        // match.
        byte[] data = new byte[1234];
        Arrays.fill(data, (byte) 7);
        Files.write(ApkProvider.getUpdateFile(d.app()).toPath(), data);
        ContentResolver resolver = d.app().getContentResolver();
        Uri uri = Uri.parse("content://com.selvalor.boxit.apk/update.apk");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("selvalor-boxit.apk", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(1234, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals(APK_TYPE, resolver.getType(uri));
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r"); InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // Each mode asking for write access fails with FileNotFoundException, as does a path other
        // than update.apk.
        for (String mode : new String[] {"w", "rw", "wt"}) assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, mode));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse("content://com.selvalor.boxit.apk/other.apk"), "r"));
    }
}
