/*
 * Robolectric shadow of WebView that records every evaluateJavascript call, with its callback, in
 * one static list shared by all shadowed WebViews. A test can then answer any pending script by
 * its content, not only the last one.
 */
package cloud.sydevio.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script a WebView is given, so a test can answer each one in the page's place. */
@Implements(WebView.class)
public class ScriptedWebView extends ShadowWebView {
    static final List<Object[]> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super keeps ShadowWebView's record of the last script and callback, which other
        // tests read.
        super.evaluateJavascript(script, callback);
        scripts.add(new Object[] {script, callback});
    }

    /** Answers the oldest unanswered script that contains part. */
    @SuppressWarnings("unchecked")
    static void answer(String part, String value) {
        for (Object[] entry : scripts) {
            if (((String) entry[0]).contains(part)) {
                // Removing the entry inside the loop is safe only because the method returns at
                // once. Continuing to iterate would throw ConcurrentModificationException.
                scripts.remove(entry);
                if (entry[1] != null) ((ValueCallback<String>) entry[1]).onReceiveValue(value);
                return;
            }
        }
        StringBuilder heads = new StringBuilder();
        // The failure lists the first 90 characters of each pending script on one line, to show
        // what is still waiting.
        for (Object[] entry : scripts) heads.append("\n  ").append(((String) entry[0]).substring(0, Math.min(90, ((String) entry[0]).length())).replace("\n", " "));
        throw new AssertionError("no script with " + part + heads);
    }
}
