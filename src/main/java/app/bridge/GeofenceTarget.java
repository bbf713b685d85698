/*
 * Holds, in public final fields set once by the constructor, what selection needs about one
 * candidate stop: tour id and version, stop id, status, two flags, sequence, distance and phase,
 * so a target never changes after it is built.
 */
package app.bridge;

/**
 * One candidate stop on a fix. Phase ranks it for selection, lower first: 0 ready to depart,
 * 1 to 3 planned stops by distance band, 4 arrived and not ready to depart.
 */
public final class GeofenceTarget {
   public final String tourId;
   public final int tourVersion;
   public final String stopId;
   public final String status;
   public final boolean completionRecorded;
   public final boolean clientTracked;
   public final int sequence;
   public final double distanceM;
   public final int phase;

   public GeofenceTarget(String tourId, int tourVersion, String stopId, String status, boolean completionRecorded, boolean clientTracked, int sequence, double distanceM, int phase) {
      this.tourId = tourId;
      this.tourVersion = tourVersion;
      this.stopId = stopId;
      this.status = status;
      this.completionRecorded = completionRecorded;
      this.clientTracked = clientTracked;
      this.sequence = sequence;
      this.distanceM = distanceM;
      this.phase = phase;
   }
}
