/*
 * Tracks a playback load timeout and decides whether, and after what delay, a failed load is
 * retried. loading arms a 30 s deadline, ready clears it, and retryDelay grants up to two delayed
 * retries for transient failures. PageRefresh allows one page refresh per reset for a stale
 * address, and Failure classifies errors and builds their message.
 */
package cloud.sydevio.mobile;

import androidx.media3.common.PlaybackException;

final class PlaybackRecovery {
    static final long LOAD_TIMEOUT_MS = 30_000;
    private long deadline;
    private int retries;

    void loading(long now) {
        // Only the first loading call arms the deadline, so repeated calls do not extend it.
        if (deadline == 0) deadline = now + LOAD_TIMEOUT_MS;
    }

    void ready() {
        deadline = 0;
    }

    boolean expired(long now) {
        return deadline > 0 && now >= deadline;
    }

    long remaining(long now) {
        return Math.max(0, deadline - now);
    }

    /**
     * Always disarms the deadline. Returns -1 for no retry, otherwise 1000 ms for the first retry
     * and 2500 ms for the second, until reset clears the count.
     */
    long retryDelay(Failure failure) {
        deadline = 0;
        if (!failure.transientFailure() || retries >= 2) return -1;
        retries++;
        return retries == 1 ? 1_000 : 2_500;
    }

    void reset() {
        retries = 0;
        deadline = 0;
    }

    static final class PageRefresh {
        private boolean used;

        void reset() {
            used = false;
        }

        boolean claim(Failure failure, boolean currentPage, String source) {
            // Can be claimed at most once between resets, and only for the current page from the
            // "kanju" source with a 403, 404 or 410 status.
            if (used || !currentPage || !"kanju".equals(source) || !failure.staleAddress()) return false;
            used = true;
            return true;
        }
    }

    static final class Failure {
        final int code;
        final int http;

        Failure(int code, int http) {
            this.code = code;
            this.http = http;
        }

        boolean transientFailure() {
            // A positive HTTP status decides this alone; the network error codes are checked only
            // when http is zero or less.
            if (http > 0) return http == 408 || (http >= 500 && http <= 599);
            return code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                    || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        }

        boolean staleAddress() {
            return http == 403 || http == 404 || http == 410;
        }

        String message() {
            // HTTP statuses are tested before error codes, so http 403 gets the access message
            // whatever the code is. The suffix is "（HTTP 503 · 错误码 c）", or just the code part when
            // http is zero.
            String cause;
            if (http == 401) cause = "线路要求登录，请手动打开原网页检查";
            else if (http == 403) cause = "线路拒绝访问，可能已过期或需要原站验证";
            else if (http == 404 || http == 410) cause = "这条视频地址已失效或不存在";
            else if (http == 429) cause = "原站请求过于频繁，请稍后再试";
            else if (http >= 500) cause = "视频线路服务器暂时不可用";
            else if (code >= 4000 && code < 6000) cause = "手机无法解码这条线路的音视频格式，请换源";
            else if (code >= 6000 && code < 7000) cause = "这条视频需要原站授权播放";
            else if (code == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED) cause = "线路使用了不安全的 HTTP 地址，未放行";
            else if (code == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE || (code >= 3000 && code < 4000)) cause = "线路返回的内容不是可读取的视频，或格式不兼容";
            else if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) cause = "视频加载超时，请检查网络或换源";
            else cause = "视频线路加载失败，请重新识别或换源";
            return cause + "（" + (http > 0 ? "HTTP " + http + " · " : "") + "错误码 " + code + "）";
        }
    }
}
