/*
 * Decides when the picker panel has failed to load, from probe timestamps and the states the page
 * replies with. Call start for each load, request when a probe is sent, reply with each answer,
 * and poll failure; an empty string means no failure yet. state must not be null.
 */
package cloud.sydevio.mobile;

final class PickerLoadState {
    private long started;
    private long contentStarted;
    private long pendingAt;
    private boolean pending;
    private boolean ready;
    private boolean panelSeen;
    private boolean interactive;

    void start(long now) {
        started = now;
        contentStarted = -1;
        ready = false;
        pending = false;
        panelSeen = false;
        interactive = false;
    }

    void request(long now) {
        if (!pending) {
            pending = true;
            pendingAt = now;
        }
    }

    void reply(String state, long now) {
        pending = false;
        boolean complete = state.equals("ready") || state.equals("notice");
        boolean contentState = state.equals("loading") || state.equals("verifying");
        if (contentState) {
            // The content timer restarts only after a ready state or when unset, so repeated
            // loading replies keep the first start: loading at 1000 and again at 5000 times out at
            // 46000.
            if (ready || contentStarted < 0) contentStarted = now;
            panelSeen = true;
            interactive = state.equals("verifying");
        } else if (complete) {
            panelSeen = true;
        } else if (state.equals("waiting") && panelSeen && (ready || contentStarted < 0)) {
            contentStarted = now;
            interactive = false;
        }
        ready = complete;
    }

    boolean isReady() {
        return ready;
    }

    boolean isPending() {
        return pending;
    }

    String failure(long now) {
        if (pending && now - pendingAt >= 8_000) {
            return "选集页面没有响应。可点上方「重试」，或关闭面板继续观看。";
        }
        if (!panelSeen && now - started >= 20_000) {
            return "选集面板加载超时。可重试；关闭面板不会切换当前影片。";
        }
        // A verifying reply sets interactive, which raises the content limit from 45 s to 185 s.
        long contentTimeout = interactive ? 185_000 : 45_000;
        if (panelSeen && !ready && contentStarted >= 0 && now - contentStarted >= contentTimeout) {
            return "集数仍未读到。请重试或关闭面板继续观看，当前影片未切换。";
        }
        return "";
    }
}
