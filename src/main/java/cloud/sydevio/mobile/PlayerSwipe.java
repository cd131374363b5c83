/*
 * Interprets a one-finger drag on the player as a seek, volume or brightness change. begin records
 * the start point and values; move picks a mode once the drag passes the threshold and updates
 * target or value; seekOnRelease yields the seek target and disarms.
 */
package cloud.sydevio.mobile;

final class PlayerSwipe {
    static final int NONE = 0;
    static final int SEEK = 1;
    static final int VOLUME = 2;
    static final int BRIGHTNESS = 3;
    static final int NOT_SEEKABLE = 4;

    int session;
    int mode;
    boolean armed;
    private double x;
    private double y;
    private double width;
    private double height;
    private double threshold;
    double startTime;
    double duration;
    private boolean seekable;
    double startVolume;
    double startBrightness;
    double target;
    double value;

    boolean begin(int session, double x, double y, double width, double height, double threshold,
        double time, double duration, boolean seekable, double volume, double brightness) {
        // Resetting first means a rejected begin leaves the swipe disarmed.
        reset();
        double[] values = {x, y, width, height, threshold, time, duration, volume, brightness};
        for (double item : values) if (!Double.isFinite(item)) return false;
        if (width <= 0 || height <= 0 || x < 0 || x > width || y < 0 || y > height
            || threshold <= 0) return false;
        this.session = session;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.threshold = threshold;
        startTime = Math.max(0, time);
        this.duration = Math.max(0, duration);
        // A duration of zero makes a horizontal drag report NOT_SEEKABLE instead of seeking.
        this.seekable = seekable && duration > 0;
        startVolume = clamp(volume, 0, 1);
        startBrightness = clamp(brightness, 0.05, 1);
        target = startTime;
        armed = true;
        return true;
    }

    /**
     * With width 1000 and duration 3600, dx 250 seeks 0.25 × 120 = 30 s ahead. Dragging up by 0.35
     * of the height raises volume or brightness by 0.5.
     */
    int move(double currentX, double currentY) {
        if (!armed || !Double.isFinite(currentX) || !Double.isFinite(currentY)) return mode;
        double dx = currentX - x;
        double dy = currentY - y;
        if (mode == NONE) {
            // The mode locks on the first clear direction: one axis must exceed the other by 20%.
            // Otherwise the gesture stays NONE and is checked again on the next move.
            if (Math.max(Math.abs(dx), Math.abs(dy)) < threshold) return NONE;
            if (Math.abs(dx) > Math.abs(dy) * 1.2) {
                mode = seekable ? SEEK : NOT_SEEKABLE;
            } else if (Math.abs(dy) > Math.abs(dx) * 1.2) {
                // The side comes from the start x: the left half sets volume and the right half
                // sets brightness.
                mode = this.x < width / 2 ? VOLUME : BRIGHTNESS;
            } else return NONE;
        }
        // A full-width swipe spans min(duration, 120) s.
        if (mode == SEEK) target = clamp(startTime + dx / width * Math.min(duration, 120), 0, duration);
        else if (mode == VOLUME) value = clamp(startVolume - dy / (height * 0.7), 0, 1);
        else if (mode == BRIGHTNESS) value = clamp(startBrightness - dy / (height * 0.7), 0.05, 1);
        return mode;
    }

    double seekOnRelease(int currentSession, boolean released) {
        // Returns NaN unless a seek swipe from the same session ended in a real release; either
        // way the swipe is disarmed.
        double result = armed && mode == SEEK && session == currentSession && released ? target : Double.NaN;
        reset();
        return result;
    }

    void reset() {
        armed = false;
        mode = NONE;
    }

    static double clamp(double input, double low, double high) {
        return Math.max(low, Math.min(high, input));
    }
}
