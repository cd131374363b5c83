/*
 * Tracks one room-page load attempt as a state machine, BOOTSTRAP to ROOM to READY, with FAILED
 * and CLOSED as terminal phases, plus a deadline and two counters. Callers keep the epoch from
 * begin and the document current when they send a script; accepts compares both, so anything tied
 * to an older attempt or page load is dropped. It reads no clock itself: each time-dependent
 * method takes the current time from its caller.
 */
package cloud.sydevio.mobile;

final class RoomPageLoad {
    enum Phase { CLOSED, BOOTSTRAP, ROOM, READY, FAILED }
    private static final long INITIALIZATION_TIMEOUT_MILLIS = 15_000L;
    private static final long NAVIGATION_TIMEOUT_MILLIS = 20_000L;

    private Phase phase = Phase.CLOSED;
    // epoch changes per open/close; document changes whenever earlier script results must be ignored.
    private int epoch;
    private int document;
    private long deadline;
    private String bootstrap = "";
    private String target = "";

    /**
     * Restarts from BOOTSTRAP with a 15 s deadline and a new epoch, whatever the previous phase
     * was.
     */
    int begin(String bootstrapUrl, String targetUrl, long nowMillis) {
        bootstrap = bootstrapUrl; target = targetUrl;
        phase = Phase.BOOTSTRAP; document++;
        deadline = nowMillis + INITIALIZATION_TIMEOUT_MILLIS;
        return ++epoch;
    }

    void close() {
        epoch++; document++; phase = Phase.CLOSED;
    }

    int epoch() { return epoch; }
    int document() { return document; }
    Phase phase() { return phase; }

    boolean current(int candidate) {
        return epoch == candidate && phase != Phase.CLOSED && phase != Phase.FAILED;
    }

    boolean accepts(int candidate, int candidateDocument) {
        return current(candidate) && document == candidateDocument;
    }

    /**
     * Only one URL counts at a time: the placeholder during BOOTSTRAP, the room URL in every other
     * phase.
     */
    boolean expected(String url) {
        return (phase == Phase.BOOTSTRAP ? bootstrap : target).equals(url);
    }

    boolean started(String url, long nowMillis) {
        if (phase == Phase.CLOSED || phase == Phase.FAILED) return false;
        if (!expected(url)) { fail(); return false; }
        document++;
        // A reload after READY drops back to ROOM with a 20 s deadline; in BOOTSTRAP or ROOM only
        // document changes.
        if (phase == Phase.READY) {
            phase = Phase.ROOM;
            deadline = nowMillis + NAVIGATION_TIMEOUT_MILLIS;
        }
        return true;
    }

    boolean initialized(int candidate, int candidateDocument, long nowMillis) {
        if (!accepts(candidate, candidateDocument) || phase != Phase.BOOTSTRAP) return false;
        phase = Phase.ROOM; document++;
        deadline = nowMillis + NAVIGATION_TIMEOUT_MILLIS;
        return true;
    }

    boolean ready(int candidate, int candidateDocument) {
        if (!accepts(candidate, candidateDocument) || phase != Phase.ROOM) return false;
        phase = Phase.READY; return true;
    }

    /**
     * Fails the attempt itself when the deadline is reached, for example begin at 1000 ms gives a
     * deadline of 16000, and timedOut(16000) returns true.
     */
    boolean timedOut(long nowMillis) {
        if ((phase != Phase.BOOTSTRAP && phase != Phase.ROOM) || nowMillis < deadline) return false;
        fail(); return true;
    }

    void resume(long nowMillis) {
        if (phase == Phase.BOOTSTRAP || phase == Phase.ROOM) {
            document++;
            deadline = nowMillis + NAVIGATION_TIMEOUT_MILLIS;
        }
    }

    void fail() {
        if (phase == Phase.CLOSED) return;
        phase = Phase.FAILED; document++;
    }
}
