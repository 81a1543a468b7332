/*
 * Turns event records into Bundles under the keys event_type and event_timestamp, and appends new
 * events stamped with the current time in milliseconds.
 */
package integrity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class EventBundles {

  /**
   * Bundles keep the input order; an empty list gives an empty list.
   */
  public static final List<Bundle> toBundles(List<EventRecord> events) {
    List<Bundle> bundles = new ArrayList<>();
    for (EventRecord event : events) {
      Bundle bundle = new Bundle();
      bundle.putInt("event_type", event.getEventType());
      bundle.putLong("event_timestamp", event.getEventTimestamp());
      bundles.add(bundle);
    }
    return bundles;
  }

  public static final void addEvent(int eventType, List<EventRecord> events) {
    events.add(EventRecord.create(eventType, System.currentTimeMillis()));
  }
}
