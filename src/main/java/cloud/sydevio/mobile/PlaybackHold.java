/*
 * Converts local playback time to room time during a hold. begin records the start and speed only
 * when no hold is active; until reset, the elapsed local time is scaled by speed over boosted, and
 * boosted is at least 2.
 */
package cloud.sydevio.mobile;

final class PlaybackHold {
    boolean active;
    double start;
    double speed = 1;
    double boosted = 2;

    boolean begin(double currentTime, double requestedSpeed) {
        if (active || !Double.isFinite(currentTime) || currentTime < 0
            || !Double.isFinite(requestedSpeed) || requestedSpeed < 0.25 || requestedSpeed > 4) return false;
        active = true;
        start = currentTime;
        speed = requestedSpeed;
        boosted = Math.max(2, requestedSpeed);
        return true;
    }

    /**
     * With start 10, speed 1, boosted 2 and local time 14, this gives 10 + 4 × 1 / 2 = 12. A local
     * time before start counts as zero elapsed.
     */
    double roomTime(double currentTime) {
        // During a hold, room time advances at speed/boosted of local time.
        return active ? start + Math.max(0, currentTime - start) * speed / boosted : currentTime;
    }

    void reset() {
        active = false;
    }
}
