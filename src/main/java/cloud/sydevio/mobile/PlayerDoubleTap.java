/*
 * Detects a double tap from two quick, nearby taps in the same session. Invalid input clears any
 * pending first tap.
 */
package cloud.sydevio.mobile;

final class PlayerDoubleTap {
    private long previousUp = -1;
    private int previousSession;
    private float previousX;
    private float previousY;

    void reset() {
        previousUp = -1;
    }

    boolean tap(int session, long down, long up, float x, float y, long timeout, float distance) {
        if (down < 0 || up < down || up - down > timeout || timeout <= 0 || distance <= 0
            || !Float.isFinite(x) || !Float.isFinite(y)) {
            reset();
            return false;
        }
        // With timeout 300, a first up at 1000 and a next down at 1200 form a pair. After a pair
        // the state resets, so a third tap starts over.
        boolean pair = previousUp >= 0 && previousSession == session && down >= previousUp
            && down - previousUp <= timeout && Math.hypot(x - previousX, y - previousY) <= distance;
        if (pair) reset();
        else {
            previousUp = up;
            previousSession = session;
            previousX = x;
            previousY = y;
        }
        return pair;
    }
}
