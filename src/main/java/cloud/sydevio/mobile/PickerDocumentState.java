/*
 * Tracks picker page navigations so that replies from an earlier page can be told apart, and turns
 * the state the page reports into user-facing failure text. start bumps the navigation counter and
 * uncommits; commit allows probing.
 */
package cloud.sydevio.mobile;

import org.json.JSONTokener;

final class PickerDocumentState {
    private int navigation;
    private boolean committed;

    void start() {
        navigation++;
        committed = false;
    }

    void commit() {
        committed = true;
    }

    boolean canProbe() {
        return committed;
    }

    int token() {
        return navigation;
    }

    /**
     * A token taken before a later start no longer matches, and no token matches until commit.
     */
    boolean accepts(int token) {
        return committed && token == navigation;
    }

    static String state(String raw) {
        try {
            Object value = new JSONTokener(raw).nextValue();
            return value instanceof String ? (String) value : "waiting";
        } catch (Exception ignored) {
            return "waiting";
        }
    }

    static String failure(String state) {
        if ("untrusted".equals(state)) {
            return "选集页面地址异常（P01）。请关闭后重试；未切换当前影片。";
        }
        if ("unsupported".equals(state)) {
            return "当前影片的选集入口不匹配（P02）。请重新从搜索结果进入这部影片。";
        }
        // "error-TypeError" yields P03-TypeError, since substring(6) drops "error-"; a null or
        // other state gives plain P03.
        String code = state != null && state.matches("error-(TypeError|ReferenceError|SyntaxError)")
            ? "P03-" + state.substring(6) : "P03";
        return "选集页面脚本未能运行（" + code + "）。请将此提示截图反馈；可关闭面板继续观看。";
    }
}
