/*
 * Coordinates choosing an order for dispatch: applySelection accepts a selection only for the
 * event whose timestamp equals eventTime and stores it in the shared DispatchConfig, and
 * computeMode decides from the flags, pending intent and config whether to return 1 or 3.
 */
package app.util;

import app.api.BoxitApi;
import java.util.ArrayList;

public final class DispatchState {
  public boolean waiting;
  public boolean pendingReply;
  public boolean locked;
  public long eventTime;               // only events carrying this timestamp are applied
  public int  phase;
  public final Object store;
  public Object state;

  /**
   * The no-arg form leaves store and state as lists, so methods that cast them to BoxitApi or
   * DispatchConfig throw ClassCastException; only the BoxitApi constructor supports them.
   */
  public DispatchState() {
    phase = 15;
    store = new ArrayList();
    state = new ArrayList();
  }

  public DispatchState(BoxitApi store) {
    state = new DispatchConfig();
    this.store = store;
  }

  public boolean hasPendingItems() {
    BoxitApi api = (BoxitApi) store;
    // Busy while the store still holds a non-empty intent name or extra.
    return !api.getIntentName().isEmpty() || !api.getIntentExtra().isEmpty();
  }

  public boolean hasActiveBoxit(String id) {
    if (id == null || id.isEmpty()) return false;
    for (Object item : getCandidates()) {
      ActiveOrder o = (ActiveOrder) item;
      if (o.id.equals(id) && o.isActive() && o.cancellable && o.source.equals("boxit")) return true;
    }
    return false;
  }

  public boolean matchesEvent(StatusEvent event) {
    return event.timestamp == eventTime;
  }

  public void applySelection(StatusEvent event, ActiveOrder selected) {
    if (!matchesEvent(event)) return;

    // These clear before saveIntent, so a failed save still releases them while the selection
    // stays unchanged.
    pendingReply = false;
    locked = false;

    if (!((BoxitApi) store).saveIntent("")) {
      waiting = false;
      return;
    }
    ((DispatchConfig) state).selectedOrder = selected != null && selected.isActive() ? selected : null;
    if (selected != null && !selected.isActive()) ((DispatchConfig) state).lastClosedStatus = selected.status;
    waiting = false;
  }

  public ArrayList<ActiveOrder> getCandidates() {
    DispatchConfig config = (DispatchConfig) state;
    // Returns the config's own list, so callers that change it change the config; the fallback
    // list is new on each call.
    if (!config.candidates.isEmpty()) return config.candidates;
    ArrayList list = new ArrayList();
    ActiveOrder selected = config.selectedOrder;
    if (selected != null) list.add(selected);
    return list;
  }

  public boolean isBusy() {
    // pendingReply counts as busy except in phase 1.
    return hasPendingItems() || (pendingReply && phase != 1);
  }

  // Returns 1 only when not busy, waiting and not enabled, and neither cancel rule applies; else 3.
  public int computeMode(String cancel, String amt) {
    int mode = isBusy() || !waiting || ((DispatchConfig) state).setupRequired ? 3 : 1;
    if ((mode == 1 && AppUtils.isSelvalor4Restaurant((DispatchConfig) state)
            && AppUtils.parseDelayMinutes(((DispatchConfig) state).maxPrepMinutes, cancel) == 0)
        || (mode == 1 && amt != null && AppUtils.hasInvalidAmount(amt, (DispatchConfig) state))) {
      return 3;
    }
    return mode;
  }
}
