/*
 * Gathers a one-shot location fix for MainActivity and manages a self-update APK that moves
 * between a downloading and a ready state kept in BoxitApi preferences. requestCurrentLocation
 * seeds a result from recent last-known fixes, registers one listener per provider on the main
 * looper and schedules a 15-second timeout; all of these share one-element arrays for the fix and
 * the completion flags. checkUpdateState reads the stored state, hands a finished DownloadManager
 * download to verifyDownloadedApk, and rechecks a ready file so that a stale or mismatching one is
 * discarded. verifyDownloadedApk checks hash, size, package, version and signers before moving the
 * file into place and marking it ready. clearPendingDownload is the common reset path for every
 * failure.
 */
package app.callbacks;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.api.BoxitApi;
import app.device.BackgroundTask;
import app.ui.LocationSampleListener;
import app.ui.LocationUpdateListener;
import app.ui.ScheduledActionRunnable;
import app.util.AppUtils;
import app.util.UpdateInfo;
import app.util.TimedLocation;

import com.selvalor.boxit.ApkProvider;
import com.selvalor.boxit.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class ReceiverRegistry {

    /**
     * Never returns a result; every outcome, including the three early exits with kinds 0, 1 and
     * 2, reaches callback through a task posted to the main-looper handler.
     */
    public static void requestCurrentLocation(MainActivity activity, LocationSampleListener callback) {
        Context context = activity.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !hasLocationPermission(context)) {
            handler.post(new ScheduledActionRunnable(callback, 0));
            return;
        }
        List<String> providers = new ArrayList<>();
        // GPS is added only when fine permission is granted (0 is PERMISSION_GRANTED), while the
        // network provider is tried even when only coarse permission passed hasLocationPermission.
        int grantedPermission = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
        // All three checks share one try, so an exception in an earlier check also skips the
        // providers checked after it.
        try {
            if (grantedPermission == PackageManager.PERMISSION_GRANTED && locationManager.isProviderEnabled("gps")) providers.add("gps");
            if (locationManager.isProviderEnabled("network")) providers.add("network");
            // The fused provider is used only on API 31 and above, and only when the manager lists
            // it among all providers.
            if (Build.VERSION.SDK_INT >= 31 && locationManager.getAllProviders().contains("fused") && locationManager.isProviderEnabled("fused")) providers.add("fused");
        } catch (RuntimeException ignored) {}
        if (providers.isEmpty()) {
            handler.post(new ScheduledActionRunnable(callback, 1));
            return;
        }

        // Start time on the elapsed-realtime clock in milliseconds, handed to every listener.
        long startTimeMillis = SystemClock.elapsedRealtime();
        // One-element arrays let the listeners and tasks created below read and replace the same
        // fix and flags.
        final TimedLocation[] location = {null};
        final boolean[] timedOut = {false};
        final boolean[] completed = {false};
        final ArrayList<LocationUpdateListener> listeners = new ArrayList<>();
        // Receives the listeners list before any listener is added, so it sees every listener
        // registered by the loop below; it is wrapped in an array that timeoutTask keeps a
        // reference to.
        final Runnable[] timeoutRunnable = {new app.callbacks.BackgroundTask(completed, listeners, locationManager, 5)};
        // The same task is posted after 15 seconds at the end of this method and is also handed to
        // each listener.
        BackgroundTask timeoutTask = new BackgroundTask(completed, timeoutRunnable, callback, location, 2);
        // Uses the same clock as Location.getElapsedRealtimeNanos, so the staleness of each cached
        // fix is measured consistently.
        long nowNanos = SystemClock.elapsedRealtimeNanos();

        // Seed with the freshest recent last-known fix (at most 10 minutes old)
        List<String> allProviders = new ArrayList<>(providers);
        // The passive provider is consulted here for cached fixes only; live updates are requested
        // from providers alone.
        if (!allProviders.contains("passive")) allProviders.add("passive");
        for (String provider : allProviders) {
            try {
                // Each provider has its own try, so one failing lookup does not stop the others.
                TimedLocation lastLocation = toLocationSample(locationManager.getLastKnownLocation(provider));
                // howStale is scaled by 1000 and compared with 600000, so a value of 600 gives
                // 600000 and is kept while 601 is rejected; pickLatestLocation chooses between the
                // current best, null at first, and this fix.
                if (AppUtils.isValidLocation(lastLocation) && lastLocation.secondsSince(nowNanos) * 1000L <= 600000L) location[0] = AppUtils.pickLatestLocation(location[0], lastLocation);
            } catch (RuntimeException ignored) {}
        }

        // A cached fix is delivered at once, while live updates are still requested afterwards.
        if (location[0] != null) handler.post(new app.callbacks.BackgroundTask(completed, callback, location[0], 6));

        for (String provider : providers) {
            LocationUpdateListener listener = new LocationUpdateListener(completed, location, timedOut, callback, startTimeMillis, handler, timeoutTask);
            try {
                Looper mainLooper = Looper.getMainLooper();
                // A 1000 ms minimum interval with a 0 m minimum distance, so updates are not
                // filtered by movement; callbacks arrive on the main looper.
                locationManager.requestLocationUpdates(provider, 1000L, 0.0F, listener, mainLooper);
                // Only listeners whose registration succeeded are kept, so the list seen by the
                // timeout runnable holds only registered ones.
                listeners.add(listener);
            } catch (RuntimeException ignored) {}
        }

        // When a cached fix exists but no listener registered, this is skipped and the 15-second
        // timeout is still scheduled.
        if (listeners.isEmpty() && location[0] == null) {
            // Run directly instead of being posted.
            timeoutRunnable[0].run();
            handler.post(new ScheduledActionRunnable(callback, 2));
            return;
        }

        handler.postDelayed(timeoutTask, 15000L);
    }

    /**
     * Returns null for null input; a fix without accuracy gets 99999, and the mock flag comes from
     * isMock on API 31 and above, otherwise from isFromMockProvider.
     */
    public static TimedLocation toLocationSample(Location location) {
        if (location == null) return null;
        boolean mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        return new TimedLocation(location.getLatitude(), location.getLongitude(), location.hasAccuracy() ? location.getAccuracy() : 99999.0F, location.getElapsedRealtimeNanos(), mock);
    }

    /**
     * Either fine or coarse permission is enough here; GPS is gated separately on fine permission.
     */
    public static boolean hasLocationPermission(Context context) {
        return context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The whole body sits in one catch, so any exception leaves the stored preferences as they
     * were; upd_state values other than downloading and ready do nothing.
     */
    public static void checkUpdateState(Context context, BoxitApi api) {
        try {
            String state = api.getPref("upd_state");
            if ("downloading".equals(state)) {
                long downloadId = 0;
                // A missing or unparseable id falls back to 0.
                try { downloadId = Long.parseLong(api.getPref("upd_dl_id")); } catch (Exception ignored) {}
                long pendingCode = getUpdateCode(api);
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                Cursor cursor = manager == null ? null : manager.query(query);
                // Stays -1 when the query returns no row.
                int status = -1;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        cursor.getInt(cursor.getColumnIndexOrThrow("reason"));
                        cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
                    }
                    cursor.close();
                }
                // With no manager or no row the download cannot be followed, so the pending state
                // is reset.
                if (manager == null || status == -1) {
                    clearPendingDownload(context, api);
                    return;
                }
                // 8 is DownloadManager.STATUS_SUCCESSFUL and 16 is STATUS_FAILED; pending, running
                // or paused statuses leave the state untouched, so a later call checks again.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    File partFile = getPartFile(context, pendingCode);
                    String expectedHash = api.getPref("upd_sha");
                    long expectedSize = 0;
                    try { expectedSize = Long.parseLong(api.getPref("upd_size")); } catch (Exception ignored) {}
                    verifyDownloadedApk(context, api, partFile, expectedHash, expectedSize, (int) pendingCode);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    clearPendingDownload(context, api);
                }
            } else if ("ready".equals(state)) {
                long updateCode = getUpdateCode(api);
                int installedCode = 0;
                try {
                    PackageInfo installedInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                    installedCode = (int) (Build.VERSION.SDK_INT >= 28 ? installedInfo.getLongVersionCode() : installedInfo.versionCode);
                } catch (Exception ignored) {}
                // For example, with upd_code 42 and installed code 42 the update is already
                // applied, so the state is cleared and the file deleted; if the package lookup
                // failed, installedCode stays 0 and any positive code goes on to verification.
                if (updateCode <= installedCode) {
                    clearPendingDownload(context, api);
                    File readyFile = ApkProvider.getUpdateFile(context);
                    if (readyFile.exists()) readyFile.delete();
                } else {
                    File readyFile = ApkProvider.getUpdateFile(context);
                    boolean valid = false;
                    if (readyFile.exists()) {
                        String actualHash = hashFileSha256(readyFile);
                        String hash = api.getPref("upd_sha");
                        long expectedSize = 0;
                        try { expectedSize = Long.parseLong(api.getPref("upd_size")); } catch (Exception ignored) {}
                        long actualSize = readyFile.length();
                        // The installed code is read again for this check.
                        int currentInstalledCode = 0;
                        try {
                            PackageInfo installedInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                            currentInstalledCode = (int) (Build.VERSION.SDK_INT >= 28 ? installedInfo.getLongVersionCode() : installedInfo.versionCode);
                        } catch (Exception ignored) {}
                        // valid needs a stored hash and a code that is still newer, then
                        // matchesExpected on both the hash pair and the size pair.
                        if (hash != null && updateCode > currentInstalledCode) valid = UpdateInfo.matchesExpected(hash, actualHash, expectedSize, actualSize);
                    }
                    // An invalid ready file is both cleared from preferences and deleted, so a
                    // later call starts from an empty state.
                    if (!valid) {
                        clearPendingDownload(context, api);
                        File readyFile2 = ApkProvider.getUpdateFile(context);
                        if (readyFile2.exists()) readyFile2.delete();
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Every path ends either with upd_state set to ready or with partFile deleted and the pending
     * state cleared, including when an exception is thrown.
     */
    public static void verifyDownloadedApk(Context context, BoxitApi api, File partFile, String expectedSha256, long expectedSize, int updateCode) {
        try {
            String actualHash = hashFileSha256(partFile);
            PackageManager packageManager = context.getPackageManager();
            String archivePath = partFile.getAbsolutePath();
            PackageInfo downloadedInfo = packageManager.getPackageArchiveInfo(archivePath, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            if (downloadedInfo == null && Build.VERSION.SDK_INT < 28) downloadedInfo = packageManager.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);

            PackageInfo currentInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            // The installed set includes past signing certificates when there is a single signer,
            // so getSignatureHashes decides which downloaded signers are accepted.
            Set<String> currentSigs = getSignatureHashes(currentInfo);
            Set<String> downloadedSigs = getSignatureHashes(downloadedInfo);

            // 1 = valid; 2/3 = hash or size mismatch; 4 = other package; 5 = not newer; 6 = signer mismatch; 7 = unreadable
            int result;
            if (downloadedInfo == null) {
                result = 7;
            } else {
                long apkSize = partFile.length();
                String expectedPkg = context.getPackageName();
                String actualPkg = downloadedInfo.packageName;
                int currentVerCode = 0;
                try {
                    PackageInfo currentInfo2 = context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                    // Falls back to 0 when the lookup fails, which makes any positive downloaded
                    // code count as newer.
                    currentVerCode = (int) (Build.VERSION.SDK_INT >= 28 ? currentInfo2.getLongVersionCode() : currentInfo2.versionCode);
                } catch (Exception ignored) {}
                long downloadedVerCode = Build.VERSION.SDK_INT >= 28 ? downloadedInfo.getLongVersionCode() : downloadedInfo.versionCode;

                // The digest must be exactly 64 lowercase hex characters; null or anything else
                // gives result 7.
                if (actualHash != null && actualHash.matches("[0-9a-f]{64}")) {
                    if (!UpdateInfo.matchesExpected(expectedSha256, actualHash, expectedSize, apkSize)) {
                        // A mismatch gives 3 only when a positive expected size differs from the
                        // file size; for example, expected 1000 and actual 999 gives 3, while
                        // expected 0 gives 2.
                        result = (expectedSize <= 0 || expectedSize == apkSize) ? 2 : 3;
                    } else if (expectedPkg == null || !expectedPkg.equals(actualPkg)) {
                        result = 4;
                    } else if (downloadedVerCode <= currentVerCode) {
                        result = 5;
                    } else if (currentSigs.isEmpty() || downloadedSigs.isEmpty() || !currentSigs.containsAll(downloadedSigs)) {
                        result = 6;
                    } else {
                        result = 1;
                    }
                } else {
                    result = 7;
                }
            }

            if (result == 1) {
                long verifiedVerCode = Build.VERSION.SDK_INT >= 28 ? downloadedInfo.getLongVersionCode() : downloadedInfo.versionCode;
                // A valid APK is also discarded unless its version equals the recorded code; for
                // example, verified 43 against updateCode 42 falls through to deletion.
                if (verifiedVerCode == updateCode) {
                    File destinationFile = ApkProvider.getUpdateFile(context);
                    // Copying to a .tmp file and renaming it means the destination is never left
                    // half written.
                    File tempFile = new File(destinationFile.getPath() + ".tmp");
                    copyFile(partFile, tempFile);
                    if (destinationFile.exists()) destinationFile.delete();
                    // If the rename fails, the temp file, the part file and the pending state are
                    // all discarded.
                    if (!tempFile.renameTo(destinationFile)) {
                        tempFile.delete();
                        if (partFile.exists()) partFile.delete();
                        clearPendingDownload(context, api);
                        return;
                    }
                    // The stored hash and size are the values actually measured, and the ready
                    // branch of checkUpdateState checks against them later.
                    api.setPref("upd_state", "ready");
                    api.setPref("upd_code", String.valueOf(updateCode));
                    api.setPref("upd_sha", actualHash);
                    api.setPref("upd_size", String.valueOf(destinationFile.length()));
                    long downloadId = 0;
                    try { downloadId = Long.parseLong(api.getPref("upd_dl_id")); } catch (Exception ignored) {}
                    // The download entry is removed here instead of through clearPendingDownload,
                    // which would blank upd_state after it was set to ready.
                    if (downloadId > 0) {
                        try {
                            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            if (dm != null) dm.remove(downloadId);
                        } catch (Exception ignored) {}
                    }
                    api.setPref("upd_dl_id", "");
                    try {
                        // Deletes the part file by its update code; its removal is attempted in
                        // its own try so a failure does not undo the ready state.
                        File leftoverPart = getPartFile(context, updateCode);
                        if (leftoverPart.exists()) leftoverPart.delete();
                    } catch (Exception ignored) {}
                    return;
                }
            }
            // Reached for any result other than 1 or for a version mismatch.
            if (partFile.exists()) partFile.delete();
            clearPendingDownload(context, api);
        } catch (Exception e) {
            if (partFile.exists()) partFile.delete();
            clearPendingDownload(context, api);
        }
    }

    /**
     * Returns 0 when upd_code is missing or unparseable.
     */
    public static long getUpdateCode(BoxitApi api) {
        try { return Long.parseLong(api.getPref("upd_code")); } catch (Exception e) { return 0; }
    }

    /**
     * Resets only upd_state and upd_dl_id; upd_code, upd_sha and upd_size keep their values.
     */
    public static void clearPendingDownload(Context context, BoxitApi api) {
        long downloadId = 0;
        try { downloadId = Long.parseLong(api.getPref("upd_dl_id")); } catch (Exception ignored) {}
        if (downloadId > 0) {
            try {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) dm.remove(downloadId);
            } catch (Exception ignored) {}
        }
        api.setPref("upd_state", "");
        api.setPref("upd_dl_id", "");
    }

    /**
     * Reads the file in 16 KiB chunks so memory stays constant for any size; throws if the file
     * cannot be opened.
     */
    public static String hashFileSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf)) != -1) md.update(buf, 0, len);
        }
        return UpdateInfo.toHex(md.digest());
    }

    /**
     * Same computation as hashFileSha256.
     */
    public static String sha256OfFile(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf)) != -1) md.update(buf, 0, len);
        }
        return UpdateInfo.toHex(md.digest());
    }

    /**
     * A null PackageInfo yields an empty set, which makes verification fail with result 6; signing
     * history is added only when there is a single signer.
     */
    public static HashSet getSignatureHashes(PackageInfo pkgInfo) {
        HashSet hs = new HashSet();
        if (pkgInfo == null) return hs;
        if (Build.VERSION.SDK_INT >= 28 && pkgInfo.signingInfo != null) {
            for (Signature sig : pkgInfo.signingInfo.getApkContentsSigners()) hs.add(signatureSha256(sig));
            if (!pkgInfo.signingInfo.hasMultipleSigners() && pkgInfo.signingInfo.hasPastSigningCertificates()) {
                for (Signature sig : pkgInfo.signingInfo.getSigningCertificateHistory()) hs.add(signatureSha256(sig));
            }
        } else if (pkgInfo.signatures != null) {
            for (Signature sig : pkgInfo.signatures) hs.add(signatureSha256(sig));
        }
        return hs;
    }

    /**
     * Hashes the encoded certificate bytes and returns them as hex.
     */
    public static String signatureSha256(Signature sig) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return UpdateInfo.toHex(md.digest(sig.toByteArray()));
        } catch (Exception e) { return ""; }
    }

    /**
     * Each update code gets its own part file inside an updates folder, and mkdirs creates the
     * folder on first use.
     */
    public static File getPartFile(Context context, long updateCode) {
        File dir = new File(context.getExternalFilesDir(null), "updates");
        dir.mkdirs();
        return new File(dir, "selvalor-" + updateCode + ".apk.part");
    }

    /**
     * The destination is overwritten, and sync forces the data to storage before the rename in
     * verifyDownloadedApk.
     */
    public static void copyFile(File source, File destination) throws IOException {
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            out.getFD().sync();
        }
    }
}
