/*
 * Background and posted steps picked by kind; first, second and third are cast to what each kind
 * expects. Kind 0 sends one restaurant dispatch event (state poll, courier order or cancel) and
 * posts the reply to a StateUpdater; kind 1 is its failure, run on the main thread. Kind 2 is the
 * widget job's two-minute timeout. Kinds 5 and 6 end a location request and deliver a cached fix.
 * Kind 7 downloads one map tile and kind 8 applies its outcome on the main thread. Not to be
 * confused with app.device.BackgroundTask.
 */
package app.callbacks;

import android.app.job.JobParameters;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.SelvalorWidget;
import com.selvalor.boxit.WidgetRefreshJob;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import app.api.ApiException;
import app.api.BoxitApi;
import app.ui.LocationSampleListener;
import app.ui.LocationUpdateListener;
import app.ui.MapTask;
import app.ui.MapTileView;
import app.util.DispatchState;
import app.util.StatusEvent;
import app.util.TimedLocation;

public final class BackgroundTask implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind 0: (BoxitApp, StatusEvent, token); 1: (BoxitApp, StatusEvent, Exception); 5: (boolean[]
     * done flag, listeners, LocationManager); 6: (boolean[] done flag, LocationSampleListener,
     * TimedLocation); 7: (MapTileView, tile url, tile key); 8: (MapTileView, tile key, Bitmap or
     * null).
     */
    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** The widget job's timeout (kind 2), posted 120 s after the job starts. */
    public BackgroundTask(WidgetRefreshJob job, BoxitApp app, JobParameters params) {
        this(job, app, params, 2);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BoxitApp app = (BoxitApp) first;
                StatusEvent event = (StatusEvent) second;
                String token = (String) third;
                try {
                    BoxitApi client = app.deviceApi;
                    if (event.code == 1) {
                        JSONObject state = client.request("GET", "/state", null, token, null);
                        app.handler.post(new StateUpdater(app, event, BoxitApi.parseRestaurantState(state), state, null));
                        return;
                    }
                    JSONObject reply;
                    if (event.code == 4) {
                        // type holds the order id for a cancel.
                        reply = client.request("POST", "/orders/" + event.type + "/cancel", new JSONObject(), token, null);
                    } else {
                        // type is the intent id, which doubles as the idempotency key; actor, detail
                        // and message are the note, prep minutes and fare, each left out when empty.
                        JSONObject body = new JSONObject();
                        if (!event.actor.isEmpty()) body.put("note", event.actor);
                        if (!event.detail.isEmpty()) body.put("prep_minutes", Integer.parseInt(event.detail));
                        if (!event.message.isEmpty()) body.put("order_fare", Long.parseLong(event.message));
                        reply = client.request("POST", "/orders", body, token, event.type);
                    }
                    app.handler.post(new StateUpdater(app, event, null, reply, BoxitApi.parseActiveOrder(reply.optJSONObject("order"))));
                } catch (Exception error) {
                    app.handler.post(new BackgroundTask(app, event, error, 1));
                }
                return;
            }
            case 1: {
                BoxitApp app = (BoxitApp) first;
                DispatchState ds = app.dispatch;
                // Only the event still in flight is released; after clearSession it no longer
                // matches and the failure is dropped. The error then takes the state poll's path.
                if (!ds.matchesEvent((StatusEvent) second)) return;
                ds.pendingReply = false;
                // A courier request or cancel the server refuses for good (ApiException.isFatal:
                // order_not_found, state_changed, active_order, ...) is dropped, so it is not sent
                // again with every poll and the next state shows the order as it is.
                if (((StatusEvent) second).code != 1 && third instanceof ApiException && ((ApiException) third).isFatal()) {
                    ((BoxitApi) ds.store).saveIntent("");
                }
                new ErrorHandlerTask(app, app.generation, (Exception) third, 5).run();
                return;
            }
            case 2: {
                WidgetRefreshJob job = (WidgetRefreshJob) first;
                BoxitApp app = (BoxitApp) second;
                JobParameters params = (JobParameters) third;
                // Detaches the sync callback so a late reply does not finish the job again.
                app.backgroundWatch = null;
                if (job.jobParams == params) {
                    job.jobParams = null;
                    job.jobFinished(params, false);
                    SelvalorWidget.recordPulse(app, false);
                }
                return;
            }
            case 5: {
                boolean[] done = (boolean[]) first;
                LocationManager manager = (LocationManager) third;
                // Set first, so listeners and the cached-fix task stop reporting.
                done[0] = true;
                for (Object listener : (ArrayList) second) {
                    try {
                        manager.removeUpdates((LocationUpdateListener) listener);
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
            }
            case 6: {
                if (!((boolean[]) first)[0]) ((LocationSampleListener) second).onUpdated((TimedLocation) third);
                return;
            }
            case 7: {
                MapTileView view = (MapTileView) first;
                String key = (String) third;
                Bitmap tile = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL((String) second);
                    if ("https".equals(url.getProtocol())) {
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(15000);
                        conn.setInstanceFollowRedirects(false);
                        // Tile servers (OpenStreetMap's policy) require an identifying User-Agent.
                        conn.setRequestProperty("User-Agent", "Boxit/1.4.10 (Android)");
                        if (conn.getResponseCode() == 200) {
                            try (InputStream in = conn.getInputStream()) {
                                tile = BitmapFactory.decodeStream(in);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Any failure leaves tile null and is retried later.
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (tile != null) {
                    synchronized (MapTileView.tileCache) {
                        if (MapTileView.tileCache.size() > 64) MapTileView.tileCache.clear();
                        MapTileView.tileCache.put(key, tile);
                    }
                }
                view.handler.post(new BackgroundTask(view, key, tile, 8));
                return;
            }
            default: {
                MapTileView view = (MapTileView) first;
                String key = (String) second;
                view.pending.remove(key);
                if (third == null) {
                    // A failed tile is skipped until MapTask clears it again 30 s later.
                    view.failedTiles.add(key);
                    view.handler.postDelayed(new MapTask(view, key, 1), 30000L);
                }
                view.invalidate();
                return;
            }
        }
    }
}
