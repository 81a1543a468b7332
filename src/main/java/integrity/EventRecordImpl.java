/*
 * Value class behind EventRecord: two records are equal when type and timestamp both match, and
 * the hash and text form come from those two fields.
 */
package integrity;

final class EventRecordImpl extends EventRecord {
  private final int eventType;
  private final long eventTimestamp;

  EventRecordImpl(int eventType, long eventTimestamp) {
    this.eventType = eventType;
    this.eventTimestamp = eventTimestamp;
  }

  @Override
  public final int getEventType() {
    return this.eventType;
  }

  @Override
  public final long getEventTimestamp() {
    return this.eventTimestamp;
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (object instanceof EventRecord) {
      EventRecord eventRecord = (EventRecord) object;
      if (this.eventType == eventRecord.getEventType() && this.eventTimestamp == eventRecord.getEventTimestamp()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    long j = this.eventTimestamp;
    // Mixes the type with 1000003 and folds in both 32-bit halves of the timestamp, so records
    // that are equal by equals share a hash.
    return (((1000003 * (this.eventType ^ 1000003)) ^ ((int) j)) ^ ((int) (j >>> 32)));
  }

  @Override
  public final String toString() {
    int i = this.eventType;
    long j = this.eventTimestamp;
    StringBuilder sb = new StringBuilder("EventRecord{eventType=");
    sb.append(i);
    sb.append(", eventTimestamp=");
    sb.append(j);
    sb.append("}");
    return sb.toString();
  }
}
