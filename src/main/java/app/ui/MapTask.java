/*
 * Runs one of two background jobs for a MapTileView, chosen by mode. Mode 0 fetches a small JSON
 * config over HTTPS. If its tile URL passes AppUtils.isValidTileUrl, it stores that URL and a
 * trimmed attribution in MapTileView's static fields, then posts a UiTask to the view's
 * main-thread handler. Any other mode treats baseUrl as a tile key, removes it from failedTiles
 * and repaints, so the next draw may request that tile again.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.callbacks.UiTask;
import app.util.AppUtils;

public final class MapTask implements Runnable {
    public final int mode;
    public final MapTileView map;
    /**
     * The server root in mode 0; a tile key in every other mode.
     */
    public final String baseUrl;

    public MapTask(MapTileView mapTileView, String str, int i) {
        this.mode = i;
        this.map = mapTileView;
        this.baseUrl = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MapTileView mapTileView = this.map;
                String str = this.baseUrl;
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(str + "/api/map-config");
                    // A non-HTTPS base ends the task before any connection is made, and no UI
                    // refresh is posted.
                    if (!"https".equals(url.getProtocol())) {
                        return;
                    }
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);
                    // Redirects are not followed, so a 3xx reply fails the 200 check below and
                    // ends the task without a refresh.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    if (httpURLConnection.getResponseCode() != 200) {
                        return;
                    }
                    try (InputStream inputStream = httpURLConnection.getInputStream();
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                        // Reads in 2048-byte chunks. After four full reads the buffer holds
                        // exactly 8192 bytes, so any further byte ends the task.
                        byte[] bArr = new byte[2048];
                        while (true) {
                            int read = inputStream.read(bArr);
                            if (read == -1) {
                                break;
                            }
                            // Oversized responses are dropped without refreshing the map
                            if (byteArrayOutputStream.size() + read > 8192) {
                                return;
                            }
                            byteArrayOutputStream.write(bArr, 0, read);
                        }
                        JSONObject jSONObject = new JSONObject(byteArrayOutputStream.toString("UTF-8"));
                        String optString = jSONObject.optString("tileUrl", "");
                        if (AppUtils.isValidTileUrl(optString)) {
                            // tileUrl is replaced only when valid. Attribution changes with it and
                            // is cut to 80 characters, so a rejected URL leaves both old values in
                            // place.
                            MapTileView.tileUrl = optString;
                            String optString2 = jSONObject.optString("attribution", "");
                            MapTileView.attribution = optString2.length() > 80 ? optString2.substring(0, 80) : optString2;
                        }
                    }
                } catch (Exception unused) {
                    // Failures fall through to the refresh below
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                // Reached after success, a rejected URL or any exception, but never after the
                // early returns above.
                mapTileView.handler.post(new UiTask(mapTileView, 4));
                return;
            }
            default:
                MapTileView mapTileView2 = this.map;
                String str2 = this.baseUrl;
                // Repaints only if the key was really present, so clearing an unknown key costs no
                // redraw.
                if (mapTileView2.failedTiles.remove(str2)) {
                    mapTileView2.invalidate();
                    return;
                }
                return;
        }
    }
}
