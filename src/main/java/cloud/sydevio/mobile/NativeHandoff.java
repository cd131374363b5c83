/*
 * Holds one pending page and revision pair. commit clears it only when both match the active pair,
 * so a handoff completes once; -1 marks none, and no negative page ever matches.
 */
package cloud.sydevio.mobile;

final class NativeHandoff {
    private int page = -1;
    private long revision = -1L;

    void begin(int activePage, long activeRevision) {
        page = activePage;
        revision = activeRevision;
    }

    boolean matches(int activePage, long activeRevision) {
        return page >= 0 && page == activePage && revision == activeRevision;
    }

    boolean commit(int activePage, long activeRevision) {
        if (!matches(activePage, activeRevision)) return false;
        clear();
        return true;
    }

    void clear() {
        page = -1;
        revision = -1L;
    }
}
