/*
 * Immutable event holding a type and a timestamp, built through create.
 */
package integrity;

public abstract class EventRecord {
  public static EventRecord create(int eventType, long eventTimestamp) {
    return new EventRecordImpl(eventType, eventTimestamp);
  }

  public abstract int getEventType();

  public abstract long getEventTimestamp();
}
