/*
 * Encrypts and stores a session string through the BoxitApi and ApiClient it holds, and also
 * serves as a plain two-list container when partitionOrders builds it with the no-arg constructor.
 * rankOf and rankFor map an order's status strings to a progress rank from 0 to 4.
 */
package app.util;

import app.api.ApiClient;
import app.api.BoxitApi;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;

public final class SessionSaver {

  public final Object api;
  public final Object keys;

  public SessionSaver() {
    api = new ArrayList();
    keys = new ArrayList();
  }

  public SessionSaver(BoxitApi api, ApiClient keys) {
    this.api = api;
    this.keys = keys;
  }

  public boolean saveSession(String session) {
    // Only 43-character strings of letters, digits, '_' and '-' are accepted; anything else
    // returns false without touching storage.
    if (session == null || !session.matches("[A-Za-z0-9_-]{43}")) return false;
    try {
      BoxitApi store = (BoxitApi) api;
      ApiClient keyStore = (ApiClient) keys;
      byte[] plain = session.getBytes(StandardCharsets.UTF_8);
      Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
      aes.init(Cipher.ENCRYPT_MODE, keyStore.getSessionKey(true));
      // The cipher picks the IV at init; it is stored ahead of the ciphertext so a reader can
      // split them again.
      byte[] iv = aes.getIV();
      byte[] encrypted = aes.doFinal(plain);
      byte[] sealed = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, sealed, 0, iv.length);
      System.arraycopy(encrypted, 0, sealed, iv.length, encrypted.length);
      StringBuilder text = new StringBuilder();
      for (byte b : sealed) {
        // Each byte becomes two lowercase hex digits, so the stored text is twice the sealed
        // length.
        text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      }
      return store.setPref("session", text.toString());
    } catch (Exception ignored) {
      // Any failure, including a failed cast when built by the no-arg constructor, returns false.
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  public static SessionSaver partitionOrders(ArrayList ordersRaw) {
    SessionSaver result = new SessionSaver();
    if (ordersRaw == null) return result;
    for (Object o : ordersRaw) {
      // Null entries are skipped; other entries need non-null status strings, since equals is
      // called on them.
      ActiveOrder order = (ActiveOrder) o;
      if (order == null) continue;
      boolean closed = order.trackingStatus.equals("expired")
          || order.orderStatus.equals("expired")
          || order.orderStatus.equals("cancelled")
          || order.orderStatus.equals("delivered");
      // api receives active orders with no closed status; keys receives all others.
      if (order.isActive() && !closed) {
        ((ArrayList) result.api).add(order);
      } else {
        ((ArrayList) result.keys).add(order);
        if (!order.status.equals("delivered")
            && !order.status.equals("expired")
            && !order.trackingStatus.equals("expired")
            && !order.orderStatus.equals("expired")) {
          // ignored
        }
      }
    }
    return result;
  }

  public static int rankOf(ActiveOrder order) {
    if (order == null) return 0;
    // Example: an empty trackingStatus with status "assigned" maps to on_way, rank 2; unknown
    // values rank 0.
    String lifecycle = order.trackingStatus.isEmpty()
        ? order.status.equals("assigned")
            ? "on_way"
            : order.status.equals("pool") ? "searching" : order.status
        : order.trackingStatus;
    switch (lifecycle) {
      case "searching": return 1;
      case "on_way": return 2;
      case "picked_up": return 3;
      case "arrived":
      case "delivered": return 4;
      default: return 0;
    }
  }

  public static int rankFor(ActiveOrder order, String build) {
    // Only build "selvalor4" with a non-empty orderStatus uses this table; unrecognised values fall
    // back to rankOf.
    if (order == null || !"selvalor4".equals(build) || order.orderStatus.isEmpty()) {
      return rankOf(order);
    }
    switch (order.orderStatus) {
      case "waiting": return 1;
      case "preparing": return 2;
      case "delivering":
      case "undelivered":
      case "arrived": return 3;
      case "delivered": return 4;
      default: return rankOf(order);
    }
  }
}
