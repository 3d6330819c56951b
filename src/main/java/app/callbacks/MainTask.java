/*
 * Runs update checks and pay-on-delivery changes, with three kinds that share fields. Kind 0 runs
 * in the background, fetches version info, builds an UpdateInfo and posts it back as a kind 2
 * MainTask; on failure it posts a BackoffRunnable instead. Kind 2 runs on the main thread: it
 * stores the info on app, may enqueue an APK download through DownloadManager while recording its
 * state in prefs, and reschedules app.updateCheckTask. Kind 1 POSTs the switch state and posts an
 * AppStateTask or an ErrorHandlerTask.
 */
package app.callbacks;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.StatFs;

import com.selvalor.boxit.BoxitApp;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

import app.api.BoxitApi;
import app.util.UpdateInfo;

/**
 * Checks for app updates, applies update info and switches pay-on-delivery.
 */
public final class MainTask implements Runnable {
        /** 0 checks for an update, 1 switches pay-on-delivery, 2 applies the update info. */
        public final int kind;
        public final BoxitApp app;
        /** Endpoint choice (kind 0), switch state (kind 1) or session check (kind 2). */
        public final boolean on;
        /** The auth token (kinds 0 and 1) or the update info (kind 2). */
        public final Object payload;
        public final long sessionId;

        /**
         * Builds the kind 2 task that applies update info on the main thread.
         */
        public MainTask(final BoxitApp app, final boolean on, final long sessionId, final UpdateInfo info) {
            this.kind = 2;
            this.app = app;
            this.on = on;
            this.sessionId = sessionId;
            this.payload = info;
        }

        /**
         * kind must be 0 or 1, because any other value takes the kind 2 branch, which casts
         * payload to UpdateInfo.
         */
        public MainTask(final int kind, final long sessionId, final BoxitApp app,
                          final String token, final boolean on) {
            this.kind = kind;
            this.app = app;
            this.on = on;
            this.payload = token;
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            switch (kind) {
                case 0: {
                    final String token = (String) payload;
                    final Handler main = app.handler;
                    try {
                        // on chooses between the two version endpoints; missing fields fall back
                        // to 0 or empty strings.
                        final JSONObject version = app.deviceApi.request("GET", on ? "/app-version" : "/app/latest", null, token, null);
                        final int latestCode = version.optInt("latest_code", 0);
                        final int minCode = version.optInt("min_code", 0);
                        final String name = version.optString("latest_name", "");
                        final String url = version.optString("url", "");
                        final String sha = version.optString("sha256", "");
                        // An update is offered only when latest_code is above 52, url is
                        // /app/sample-app.apk or /j/ followed by eight characters from A-Z and
                        // 2-9, and sha256 is 64 hex digits. It gets mode 2 if 52 still meets
                        // min_code, and mode 3 otherwise. Without a valid download, 52 below
                        // min_code yields mode 3 with an empty url; anything else yields DEFAULT.
                        // Example: latest 60, min 55, valid url and hash gives mode 3 with the
                        // url.
                        final long size = version.optLong("size", 0L);
                        // 52 is the version code of this build.
                        final UpdateInfo result = latestCode > 52 && url != null && url.matches("/(j/[A-Z2-9]{8}|app)/sample-app\\.apk")
                                && sha != null && sha.matches("[0-9a-f]{64}")
                                ? new UpdateInfo(52 >= minCode ? 2 : 3, latestCode, name == null ? "" : name, url, sha, size)
                                : 52 < minCode ? new UpdateInfo(3, latestCode, name == null ? "" : name, "", "", 0L) : UpdateInfo.DEFAULT;
                        // The result returns as kind 2, so the app state changes happen on the
                        // main thread.
                        main.post(new MainTask(app, on, sessionId, result));
                    } catch (final Exception ex) {
                        // Any failure, including a network or JSON error, passes the retry to
                        // BackoffRunnable with the same on value and session id.
                        main.post(new BackoffRunnable(app, on, sessionId));
                    }
                    return;
                }
                case 1: {
                    final String token = (String) payload;
                    final Handler main = app.handler;
                    try {
                        final JSONObject body = new JSONObject();
                        // The body is {"on": true} or {"on": false}.
                        body.put("on", on);
                        final JSONObject data = app.deviceApi.request("POST", "/pay-delivery", body, token, null);
                        // The reply goes to AppStateTask kind 3, and failures to ErrorHandlerTask
                        // code 9, both tagged with the captured session id.
                        main.post(new AppStateTask(app, sessionId, data, 3));
                    } catch (final Exception ex) {
                        main.post(new ErrorHandlerTask(app, sessionId, ex, 9));
                    }      return;
                }
                default: {
                    final UpdateInfo r = (UpdateInfo) payload;
                    final String apkPath = r.url;
                    final Runnable updateCheckTask = app.updateCheckTask;
                    final Handler main = app.handler;
                    // The session is checked only when on is true; with on false, a result is
                    // applied even after the session changed.
                    if (on && sessionId != app.generation) return;
                    // Resets the retry count and last check time before storing the new info.
                    app.retryCount = 0;
                    app.lastCheckTime = 0L;
                    app.updateInfo = r;
                    final int downloadCode = r.code;
                    // Only a non-empty url with a code above 52 can start a download; mode 3
                    // results built without a valid download have an empty url and skip this
                    // block.
                    if (!apkPath.isEmpty() && downloadCode > 52) {
                        final BoxitApi prefs = app.api;
                        final long apkSize = r.size;
                        // Start a download unless this version is already downloaded or downloading.
                        if (!apkPath.isEmpty() && downloadCode > 52
                                && (!prefs.getPref("upd_state").equals("ready") || ReceiverRegistry.getUpdateCode(prefs) != downloadCode)
                                && !prefs.getPref("upd_state").equals("downloading")) {
                            // free stays 0 if the storage query fails, which then fails the space
                            // check below.
                            long free = 0L;
                            try {
                                File dir = app.getExternalFilesDir(null);
                                if (dir == null) dir = app.getFilesDir();
                                final StatFs stat = new StatFs(dir.getAbsolutePath());
                                free = stat.getAvailableBytes();
                            } catch (final Exception ignored) {
                            }
                            // Falls back to 30 MB when the server sent no size.
                            final long expected = apkSize > 0L ? apkSize : 30L * 1024L * 1024L;
                            // Require the APK size plus a fifth plus 10 MB of free space.
                            if (expected > 0L && free >= 0L && free >= expected + (expected / 5L) + 10L * 1024L * 1024L) {
                                try {
                                    // Only a path comes from the server and it is appended to a
                                    // fixed HTTPS base. Any exception here, from the URL through
                                    // enqueue, skips the download and leaves prefs unchanged.
                                    final URL apkUrl = new URL(System.getProperty("boxit.updates", "https://updates.example").concat(apkPath));
                                    if ("https".equals(apkUrl.getProtocol())) {
                                        // Removes the partial file for the previously recorded
                                        // code before starting a new download; failures to do so
                                        // are ignored.
                                        final long pendingCode = ReceiverRegistry.getUpdateCode(prefs);
                                        try {
                                            final File staleDest = ReceiverRegistry.getPartFile(app, pendingCode);
                                            if (staleDest.exists()) //noinspection ResultOfMethodCallIgnored
                                                staleDest.delete();
                                        } catch (final Exception ignored) {
                                        }
                                        final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
                                        if (dm != null) {
                                            final DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl.toString()));
                                            req.setTitle("تطبيق المكافآت — تحديث التطبيق");
                                            req.setDescription("تنزيل النسخة الجديدة للتحقق ثم التثبيت");
                                            req.setAllowedOverRoaming(false);
                                            // Allows Wi-Fi or mobile data but not roaming, and
                                            // shows progress in a notification.
                                            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                                            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                            req.setMimeType("application/vnd.android.package-archive");
                                            // Each version code has its own destination file; any
                                            // existing file is deleted first so DownloadManager
                                            // writes a fresh one.
                                            final File dest = ReceiverRegistry.getPartFile(app, downloadCode);
                                            if (dest.exists()) //noinspection ResultOfMethodCallIgnored
                                                dest.delete();
                                            req.setDestinationUri(Uri.fromFile(dest));
                                            final long dlId = dm.enqueue(req);
                                            // Written only after enqueue succeeds. The downloading
                                            // state stops later kind 2 runs from enqueuing the
                                            // same update again, through the condition above.
                                            prefs.setPref("upd_state", "downloading");
                                            prefs.setPref("upd_dl_id", String.valueOf(dlId));
                                            prefs.setPref("upd_code", String.valueOf(downloadCode));
                                            prefs.setPref("upd_sha", r.sha256);
                                            prefs.setPref("upd_size", String.valueOf(apkSize));
                                        }
                                    }
                                } catch (final Exception ignored) {
                                }
                            }
                        }
                        if ("downloading".equals(app.api.getPref("upd_state"))) {
                            if (app.updateMessage.isEmpty())
                                app.updateMessage = "";
                        }
                    }
                    // Removing the callback before posting keeps a single pending refresh; the
                    // next one runs 1,800,000 ms (30 minutes) later.
                    main.removeCallbacks(updateCheckTask);
                    main.postDelayed(updateCheckTask, 1800000L);
                    app.notifyListeners();
                    break;
                }
            }
        }
    }
