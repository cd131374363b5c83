/*
 * Assembles player-page script text from fragments supplied by callers, and maps diagnostic reason
 * codes to user-facing messages.
 */
package cloud.sydevio.mobile;

final class WebPlayerScripts {
    private WebPlayerScripts() {}

    static String mediaScan(
            String adapters,
            String guard,
            String discovery,
            String program
    ) {
        // discovery becomes the body of a function that returns it, so read decides when it runs;
        // the newlines stop a trailing line comment in discovery from swallowing the closing
        // brackets.
        return adapters + ";" + guard + ";window.__twEpisodeMediaGuard.read("
                + program + ",function(){return (\n" + discovery + "\n);})";
    }

    static String sample(String wrapper, String agent) {
        // Local window and document shadow the globals with those of target, so agent code written
        // against window runs against whatever target sample passes in.
        return wrapper + ";window.__twAndroidPage.sample(function(target){"
                + "const window=target,document=target.document;\n" + agent + "\n})";
    }

    static String diagnostic(String reason) {
        switch (reason) {
            case "cross_origin_frame":
                return "尚未接入同步：存在无法访问的跨域子页面。可试「播放方式」；当前不保证该播放器兼容。";
            case "adapter_error":
                return "播放器适配未成功，尚未接入同步。请刷新重试；若仍失败，请反馈此页面。";
            case "no_video":
                return "尚未找到视频播放器，未接入同步。请在原站点播放并等待视频出现。";
            // Any unrecognised reason gets the generic not-ready message.
            default:
                return "播放器尚未就绪，未接入同步。";
        }
    }
}
