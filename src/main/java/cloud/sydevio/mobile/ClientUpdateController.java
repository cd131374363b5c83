/*
 * Checks the server for a newer Android client on one background thread and shows the outcome on
 * the UI thread. `check` fetches a small JSON document and passes it to ClientUpdatePolicy.parse,
 * then posts the result back to `notifyResult`. That method shows a toast for manual checks or a
 * dialog that opens the download page. The busy, prompt and closed flags are only touched on the
 * UI thread and keep checks and dialogs from overlapping. `close` aborts the work, and the
 * controller is not usable after it.
 */
package cloud.sydevio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class ClientUpdateController {
    private final Activity activity;
    private final String origin;
    private final BooleanSupplier watching;
    private final BooleanSupplier foreground;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Versions already offered in a dialog, so later automatic checks in this controller's
     * lifetime skip them.
     */
    private final Set<String> notifiedVersions = new HashSet<>();
    /**
     * Volatile because the worker writes it while close on the UI thread reads it to abort a
     * blocked request.
     */
    private volatile HttpURLConnection connection;
    private AlertDialog dialog;
    private ClientUpdatePolicy.Result result;
    private long checkedAt;
    private boolean busy;
    private boolean prompt;
    private boolean closed;

    ClientUpdateController(Activity activity, String origin, BooleanSupplier watching, BooleanSupplier foreground) {
        this.activity = activity;
        this.origin = origin;
        this.watching = watching;
        this.foreground = foreground;
    }

    boolean hasUpdate() { return result != null && "available".equals(result.state); }

    void check(boolean manual) {
        // Ignored while a fetch is running or a dialog is showing.
        if (closed || busy || prompt) return;
        // An automatic call within six hours (21,600,000 ms) reuses the cached result. Since
        // checkedAt starts at 0, the first call always fetches.
        if (!manual && System.currentTimeMillis() - checkedAt < 6L * 3600L * 1000L) {
            notifyResult(false);
            return;
        }
        busy = true;
        // The time is stamped before fetching, so a failed fetch also starts the six-hour window.
        checkedAt = System.currentTimeMillis();
        if (manual) Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
        executor.execute(() -> {
            ClientUpdatePolicy.Result found;
            try {
                HttpURLConnection request = (HttpURLConnection) new URL(origin + "/api/client-updates/android").openConnection();
                connection = request;
                // Redirects are not followed, so a 3xx fails the 200 check and ends up offline.
                request.setInstanceFollowRedirects(false);
                request.setConnectTimeout(7000);
                request.setReadTimeout(7000);
                request.setUseCaches(false);
                request.setRequestProperty("Accept", "application/json");
                request.setRequestProperty("User-Agent", "TogetherWatchAndroid/" + BuildConfig.VERSION_NAME);
                if (request.getResponseCode() != 200) throw new IllegalStateException("unavailable");
                try (InputStream input = request.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    // A 10 s deadline for the whole body sits on top of the 7 s per-read timeout.
                    // Bodies over 32768 bytes are aborted, matching the limit in parse.
                    long deadline = System.currentTimeMillis() + 10000;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 32768 || System.currentTimeMillis() > deadline) throw new IllegalStateException("size/timeout");
                        output.write(buffer, 0, read);
                    }
                    found = ClientUpdatePolicy.parse(new String(output.toByteArray(), StandardCharsets.UTF_8),
                            BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
                }
            } catch (Exception exception) {
                // A non-200 reply, oversize body, timeout, bad JSON or a disconnect from close all
                // become the offline state.
                found = new ClientUpdatePolicy.Result("offline", "", "");
            } finally {
                HttpURLConnection old = connection;
                connection = null;
                if (old != null) old.disconnect();
            }
            ClientUpdatePolicy.Result ready = found;
            activity.runOnUiThread(() -> {
                // Busy is cleared even after close, but the result is then dropped.
                busy = false;
                if (closed) return;
                result = ready;
                notifyResult(manual);
            });
        });
    }

    private void notifyResult(boolean manual) {
        // Nothing is shown when hidden, closing or already prompting; the cached result stays for
        // a later automatic call.
        if (closed || prompt || !foreground.getAsBoolean() || activity.isFinishing() || activity.isDestroyed()) return;
        if (!ClientUpdatePolicy.mayNotify(result, manual, watching.getAsBoolean(), notifiedVersions)) return;
        if (!hasUpdate()) {
            // Here only a manual check arrives without an update, because mayNotify passes
            // automatic results only when available. Any state other than current or unpublished
            // gets the retry message.
            if (manual) Toast.makeText(activity,
                    "current".equals(result.state) ? "当前已是最新版本 · " + BuildConfig.VERSION_NAME
                            : "unpublished".equals(result.state) ? "服务器尚未发布安装包，可以继续使用当前版本"
                            : "暂时无法检查更新，可以继续观看，稍后重试", Toast.LENGTH_LONG).show();
            return;
        }
        // Prompt stays set until the dismiss listener clears it, which blocks check while the
        // dialog is up.
        prompt = true;
        notifiedVersions.add(result.version);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("发现新版 " + result.version + "，是否更新？")
                .setMessage(result.notes + "\n\n点击「立即更新」打开官方下载页，下载后按系统提示覆盖安装，不要先卸载。稍后再说：本次不再提醒，下次启动时重新检查。不会自动安装或退出房间。")
                .setPositiveButton("立即更新", (item, button) -> {
                    try {
                        // Only opens the origin's download page in a browser; nothing is installed
                        // here.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(origin + "/downloads"))
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (Exception exception) {
                        Toast.makeText(activity, "未找到浏览器，请稍后再试", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("稍后再说", (item, button) -> {})
                .create();
        dialog.setOnDismissListener(item -> {
            prompt = false;
            dialog = null;
        });
        dialog.show();
    }

    void close() {
        // Setting closed stops the pending UI callback from storing or showing anything.
        // shutdownNow interrupts the worker.
        closed = true;
        if (dialog != null) dialog.dismiss();
        HttpURLConnection old = connection;
        if (old != null) old.disconnect();
        executor.shutdownNow();
    }
}
