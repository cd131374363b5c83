/*
 * Runs enter or exit only when the requested fullscreen state differs from the current one, so an
 * unchanged request does nothing.
 */
package cloud.sydevio.mobile;

final class FullscreenRequest {
    private FullscreenRequest() {
    }

    static void apply(boolean requested, boolean current,
            Runnable enter, Runnable exit) {
        if (requested == current) return;
        if (requested) enter.run();
        else exit.run();
    }
}
