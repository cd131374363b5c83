/*
 * Runs a countdown through the ordered phases LOAD, CONFIRM and SCAN. Each forward advance grants
 * a fresh window, 20 s for CONFIRM and 24 s otherwise, never past 60 s from start.
 */
package cloud.sydevio.mobile;

final class PlaybackPreparation {
    static final int LOAD = 0;
    static final int CONFIRM = 1;
    static final int SCAN = 2;

    private int phase;
    private long deadline;
    private long limit;

    void start(long now) {
        phase = LOAD;
        deadline = now + 24_000;
        limit = now + 60_000;
    }

    boolean active(long now) {
        return now < deadline;
    }

    int secondsLeft(long now) {
        // Rounds up, so 1500 ms left shows as 2.
        return (int) ((Math.max(0, deadline - now) + 999) / 1000);
    }

    void advance(int next, long now) {
        if (!active(now) || next <= phase) return;
        phase = next;
        deadline = Math.min(limit, now + (next == CONFIRM ? 20_000 : 24_000));
    }

    void stop() {
        deadline = 0;
    }
}
