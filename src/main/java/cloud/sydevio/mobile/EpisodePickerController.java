/*
 * Shows a dialog whose WebView loads the bundled picker entry page under origin, then repeatedly
 * runs a probe script there to learn whether the picker for the current selection is ready, still
 * loading or closed. A generation counter ties every posted callback and script reply to one
 * opening. close(), show() and next() each raise it, so stale work stops at live() or an epoch
 * check. An episode tapped in the page, or a following episode confirmed by nextScript, goes to
 * the choose callback. Problems either go to the error callback or replace the loading text
 * through fail(). next() first reads the playing catalogue page directly and opens the dialog in
 * auto-advance mode only when that read gives no usable episode.
 */
package cloud.sydevio.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.json.JSONTokener;

final class EpisodePickerController {
	private final Activity activity;
	/**
	 * Main-thread handler for all polling; close() and fail() remove every pending callback on it
	 * at once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PickerLoadState loadState = new PickerLoadState();
	private final PickerDocumentState documentState = new PickerDocumentState();
	private final String origin;
	private final String adapters;
	private final String bridge;
	private final BooleanSupplier foreground;
	private final Consumer<WebView> configure;
	private final Consumer<ProgramPolicy.Selection> choose;
	private final Consumer<String> error;
	private final Executor disk;
	private final String nextScript;
	private final Supplier<WebView> playingPage;
	private final EpisodeDirectoryCache directoryCache;
	/**
	 * Non-null exactly while a picker is open; isOpen() and live() test it.
	 */
	private Dialog dialog;
	private WebView page;
	private TextView loading;
	private CatalogMetadataController metadata;
	private ProgramPolicy.Selection selection;
	/**
	 * True when next() opened the dialog to find the following episode; a manual pick, failure,
	 * close or final outcome clears it.
	 */
	private boolean autoAdvance;
	/**
	 * Prevents overlapping next-episode reads: next() sets it until its read returns, and
	 * showProbe() sets it once an auto-advance drawer read starts.
	 */
	private boolean checking;
	/**
	 * Set by fail() so later errors keep the first message and live() rejects every callback of
	 * this opening.
	 */
	private boolean failed;
	/**
	 * One-shot flag set by the retry button; the next show() skips the playing page and cached
	 * directories, then clears it.
	 */
	private boolean freshDirectory;
	/**
	 * Epoch counter; each callback captures the value when it starts and drops its work once the
	 * value differs.
	 */
	private int generation;
	/**
	 * Stays empty if its asset cannot be read, which open() reports as a failure.
	 */
	private String probe = "";
	private String playingDirectory = "";

	EpisodePickerController(Activity activity, String origin, String adapters, String bridge,
		String nextScript, BooleanSupplier foreground, Consumer<WebView> configure,
		Consumer<ProgramPolicy.Selection> choose, Consumer<String> error, Executor disk,
		Supplier<WebView> playingPage, EpisodeDirectoryCache directoryCache) {
		this.activity = activity;
		this.origin = origin;
		this.adapters = adapters;
		this.bridge = bridge;
		this.foreground = foreground;
		this.configure = configure;
		this.choose = choose;
		this.error = error;
		this.disk = disk;
		this.nextScript = nextScript;
		this.playingPage = playingPage;
		this.directoryCache = directoryCache;
		// Both scripts are read fully in 4096-byte chunks and decoded as UTF-8; a read error
		// leaves the field as the empty string.
		try (InputStream input = activity.getAssets().open("episode-picker-probe.js")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = input.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
			probe = bytes.toString("UTF-8");
		} catch (IOException ignored) {
		}
		try (InputStream input = activity.getAssets().open("playing-directory.js")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = input.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
			playingDirectory = bytes.toString("UTF-8");
		} catch (IOException ignored) {
		}
	}

	boolean isOpen() {
		return dialog != null;
	}

	/**
	 * For example, after close() raises generation from 3 to 4, replies captured with epoch 3 are
	 * ignored even if a new dialog is open.
	 */
	private boolean live(int epoch) {
		return epoch == generation && dialog != null && page != null && !failed;
	}

	static boolean supported(ProgramPolicy.Selection program) {
		// matches() needs the whole source to equal one listed name, and the selection must also
		// be exact.
		return program != null && program.exact() && program.source.matches("cupfox|yhdmoe|huarw|kanju|pkavi|233dm");
	}

	void show(ProgramPolicy.Selection program) {
		show(program, false);
	}

	/**
	 * Does nothing while a picker is open; advance is true only when next() opens the dialog to
	 * read the following episode automatically.
	 */
	private void show(ProgramPolicy.Selection program, boolean advance) {
		if (isOpen()) return;
		if (program == null || !program.source.matches("cupfox|yhdmoe|huarw|kanju|pkavi|233dm")) {
			error.accept("此链接没有可用剧集目录，可到「更多」换片或使用原网页选集。");
			return;
		}
		autoAdvance = advance;
		checking = false;
		failed = false;
		selection = program;
		// Incrementing before any callback is posted invalidates everything left from an earlier
		// opening.
		int epoch = ++generation;
		loadState.start(SystemClock.elapsedRealtime());
		documentState.start();

		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout shell = new LinearLayout(activity);
		shell.setOrientation(LinearLayout.VERTICAL);
		shell.setBackgroundColor(0xff171b25);

		LinearLayout toolbar = new LinearLayout(activity);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		TextView heading = new TextView(activity);
		heading.setText("选集 / 换源");
		heading.setTextColor(0xffedf3ff);
		heading.setTextSize(16);
		heading.setPadding(dp(16), 0, 0, 0);
		toolbar.addView(heading, new LinearLayout.LayoutParams(0, dp(52), 1));
		heading.setGravity(Gravity.CENTER_VERTICAL);
		Button retry = toolbarButton("重试");
		retry.setContentDescription("重新从原站读取最新集数");
		retry.setOnClickListener(v -> {
			// close() runs first so it bumps the generation and destroys the old page;
			// freshDirectory is set afterwards because close() would not clear it, and the
			// reopened panel then reads the directory from the source.
			close();
			freshDirectory = true;
			show(program, false);
		});
		toolbar.addView(retry);
		Button dismiss = toolbarButton("关闭");
		dismiss.setOnClickListener(v -> close());
		toolbar.addView(dismiss);
		shell.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

		FrameLayout host = new FrameLayout(activity);
		host.setBackgroundColor(0xff171b25);
		shell.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		page = new WebView(activity);
		configure.accept(page);
		page.setBackgroundColor(0xff171b25);
		// Media in the picker needs a user gesture, and every permission request from the page is
		// denied.
		page.getSettings().setMediaPlaybackRequiresUserGesture(true);
		page.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				request.deny();
			}
		});
		host.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		loading = new TextView(activity);
		loading.setText("正在打开选集面板…\n当前影片不会切换");
		loading.setTextColor(0xffdce2ed);
		loading.setTextSize(13);
		loading.setGravity(Gravity.CENTER);
		loading.setPadding(dp(16), dp(10), dp(16), dp(10));
		loading.setBackgroundColor(0xff171b25);
		loading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		// Index 1 places the loading text between the toolbar and the page host.
		shell.addView(loading, 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		// The metadata gate combines live(epoch) with the foreground check, so it turns false once
		// this opening ends or the app leaves the foreground.
		metadata = new CatalogMetadataController(activity, page, host, adapters, bridge, origin,
			() -> live(epoch) && foreground.getAsBoolean(), configure, disk);
		// Only a normal opening, not a retry or auto-advance, may reuse the playing page and the
		// cached directories.
		if (!freshDirectory && !advance) metadata.preferPlayingPage(playingPage, playingDirectory);
		metadata.useDirectories(directoryCache, !freshDirectory && !advance);
		freshDirectory = false;
		page.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Only GET requests that map to a bundled asset are served from assets with
				// no-store caching; a missing asset gets an empty 404 instead of going to the
				// network.
				String asset = PickerAssets.asset(request.getUrl().toString(), origin);
				if (asset != null && "GET".equals(request.getMethod())) {
					try {
						return new WebResourceResponse(PickerAssets.mime(asset), "UTF-8", 200, "OK",
							Collections.singletonMap("Cache-Control", "no-store"),
							activity.getAssets().open(asset));
					} catch (IOException ignored) {
						return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
							Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
					}
				}
				// null lets the WebView load the request itself.
				return null;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Subframe loads continue only over https. Every main-frame navigation is blocked;
				// a user-tapped link on the catalogue page becomes a selection instead.
				if (!request.isForMainFrame()) return !"https".equals(request.getUrl().getScheme());
				if (live(epoch) && request.hasGesture() &&
					CatalogMetadataPolicy.catalogue(view.getUrl(), origin)) {
					ProgramPolicy.Selection next = ProgramPolicy.pickerSelection(
						request.getUrl().toString(), origin, program);
					if (next != null) {
						// A manual pick cancels auto-advance before the selection is handed on.
						autoAdvance = false;
						choose.accept(next);
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				if (!live(epoch)) return;
				// Any main-frame page outside the catalogue ends this opening with an error.
				if (!CatalogMetadataPolicy.catalogue(url, origin)) {
					fail("选集页面跳转异常，已停止加载。可重试或关闭面板。");
					return;
				}
				// Restarting documentState on each new document makes replies captured under the
				// previous token fail accepts().
				documentState.start();
				metadata.navigation();
			}

			@Override public void onPageCommitVisible(WebView view, String url) {
				if (live(epoch) && CatalogMetadataPolicy.catalogue(url, origin)) documentState.commit();
			}
			@Override public void onPageFinished(WebView view, String url) {
				if (!live(epoch) || !CatalogMetadataPolicy.catalogue(url, origin)) return;
				documentState.commit();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
				if (live(epoch) && request.isForMainFrame()) {
					fail("选集页面网络连接失败。请重试；当前影片未切换。");
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
				if (live(epoch) && request.isForMainFrame()) {
					fail("选集服务返回 HTTP " + response.getStatusCode() + "。请稍后重试。");
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler h, SslError e) {
				// The SSL error is cancelled even when this opening is no longer live.
				h.cancel();
				if (live(epoch)) fail("选集页面的安全连接失败。请检查网络或稍后重试。");
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// Clearing page before fail() keeps fail() from calling stopLoading on the dead
				// view. The view is then detached and destroyed whatever the epoch, and returning
				// true marks the crash as handled.
				if (live(epoch)) {
					page = null;
					fail("选集网页组件已中断，请点「重试」重新打开。");
				}
				if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
				if (page == view) page = null;
				view.destroy();
				return true;
			}
		});
		dialog.setContentView(shell);
		dialog.setCanceledOnTouchOutside(true);
		// Back or a touch outside routes through close(), which removes this listener before
		// dismissing, so it does not run twice.
		dialog.setOnDismissListener(d -> close());
		dialog.show();
		resize();
		// Loading starts first; watchLoad then checks loadState every 250 ms while open() polls
		// for a probeable document.
		page.loadUrl(origin + PickerAssets.ENTRY);
		handler.post(() -> watchLoad(epoch));
		handler.post(() -> open(epoch, 0));
	}

	private int dp(int value) {
		// Converts dp to pixels.
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private Button toolbarButton(String title) {
		Button button = new Button(activity);
		button.setText(title);
		button.setTextColor(0xffedf3ff);
		button.setTextSize(14);
		button.setAllCaps(false);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(dp(14), 0, dp(14), 0);
		button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
		return button;
	}

	void resize() {
		if (dialog == null || dialog.getWindow() == null) return;
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setDimAmount(.25f);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		boolean landscape = activity.getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_LANDSCAPE;
		// Landscape gives a full-height side panel at most 380 dp wide on the end edge; portrait
		// gives a bottom sheet 78% tall.
		window.setLayout(landscape ? Math.min(metrics.widthPixels, (int) (380 * metrics.density)) :
			ViewGroup.LayoutParams.MATCH_PARENT,
			landscape ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (metrics.heightPixels * .78));
		window.setGravity(landscape ? Gravity.END : Gravity.BOTTOM);
	}

	private void fail(String message) {
		// Only the first failure is shown. It stops polling, metadata and loading but keeps the
		// dialog open with the message in front, so the user can retry or close.
		if (failed || dialog == null) return;
		failed = true;
		autoAdvance = false;
		checking = false;
		handler.removeCallbacksAndMessages(null);
		if (metadata != null) {
			metadata.close();
			metadata = null;
		}
		if (page != null) page.stopLoading();
		if (loading != null) {
			loading.setText(message);
			loading.setVisibility(View.VISIBLE);
			loading.bringToFront();
		}
	}

	private void watchLoad(int epoch) {
		if (!live(epoch)) return;
		// An empty string from loadState means no problem so far.
		String problem = loadState.failure(SystemClock.elapsedRealtime());
		if (!problem.isEmpty()) {
			fail(problem);
			return;
		}
		handler.postDelayed(() -> watchLoad(epoch), 250);
	}

	private void open(int epoch, int attempt) {
		if (!live(epoch)) return;
		// Polling every 250 ms for 60 attempts allows about 15 seconds for the document to become
		// probeable on the catalogue page.
		if (attempt >= 60) {
			fail("本机选集组件未能就绪（P04）。可重试；不需要更新服务器。\n安卓 " + BuildConfig.VERSION_NAME);
			return;
		}
		if (!documentState.canProbe() || !CatalogMetadataPolicy.catalogue(page.getUrl(), origin)) {
			handler.postDelayed(() -> open(epoch, attempt + 1), 250);
			return;
		}
		if (probe.isEmpty()) {
			fail("选集组件缺失，请重新安装完整 APK。");
			return;
		}
		// Selection fields are JSON-quoted into an object literal, which is passed with the quoted
		// origin to the probe function.
		String program = "{source:" + JSONObject.quote(selection.source) +
			",item:" + JSONObject.quote(selection.item) +
			",episode:" + JSONObject.quote(selection.episode) + "}";
		loadState.request(SystemClock.elapsedRealtime());
		// The token is captured before evaluating, so a reply that arrives after a navigation
		// counts as waiting and is retried.
		int document = documentState.token();
		page.evaluateJavascript(probe.trim() + "(" + program + "," + JSONObject.quote(origin) + ")", raw -> {
			if (!live(epoch)) return;
			if (!documentState.accepts(document)) {
				loadState.reply("waiting", SystemClock.elapsedRealtime());
				handler.postDelayed(() -> open(epoch, attempt + 1), 250);
				return;
			}
			String state = PickerDocumentState.state(raw);
			loadState.reply(state, SystemClock.elapsedRealtime());
			// "closed" ends the picker, "waiting" retries with attempt plus one, a displayable
			// state starts watchClose, and anything else fails with the source name appended.
			if ("closed".equals(state)) {
				close();
			} else if ("waiting".equals(state)) {
				handler.postDelayed(() -> open(epoch, attempt + 1), 250);
			} else if (showProbe(state)) {
				watchClose(epoch);
			} else {
				fail(PickerDocumentState.failure(state) + "\n安卓 " + BuildConfig.VERSION_NAME + " · " + selection.source);
			}
		});
	}

	private boolean showProbe(String state) {
		// ready, notice, loading and verifying count as shown, and only loading keeps the loading
		// text visible. The first ready during auto-advance starts advanceDrawer once, with
		// checking as the guard.
		if (!state.matches("ready|notice|loading|verifying")) return false;
		boolean waiting = state.equals("loading");
		loading.setText("正在读取集数…\n当前影片不会切换；上方可重试或关闭");
		loading.setVisibility(waiting ? View.VISIBLE : View.GONE);
		if (state.equals("ready") && autoAdvance && !checking) {
			checking = true;
			advanceDrawer(generation, 0);
		}
		return true;
	}

	private void readNext(WebView web, ProgramPolicy.Selection program, boolean expand,
		Consumer<String> result) {
		// Reports "missing" without running the script when the page is off the catalogue or
		// nextScript is empty. Otherwise only a reply that parses as a JSON string is passed on,
		// and anything else becomes "missing".
		if (!CatalogMetadataPolicy.catalogue(web.getUrl(), origin) ||
			nextScript.isEmpty()) {
			result.accept("missing");
			return;
		}
		String args = JSONObject.quote(origin) + ",{source:" + JSONObject.quote(program.source) +
			",item:" + JSONObject.quote(program.item) +
			",episode:" + JSONObject.quote(program.episode) + "}";
		web.evaluateJavascript(nextScript.trim() + "(document," + args + "," + expand + ")", raw -> {
			String value = "missing";
			try {
				Object parsed = new JSONTokener(raw).nextValue();
				if (parsed instanceof String) value = (String) parsed;
			} catch (Exception ignored) {
			}
			result.accept(value);
		});
	}

	private ProgramPolicy.Selection validatedNext(String value, ProgramPolicy.Selection program) {
		// A candidate must keep the same source and item and change the episode; for example,
		// episode 5 to 6 of one item passes, while 5 to 5 or a different item gives null.
		ProgramPolicy.Selection next = ProgramPolicy.handoff(value, origin);
		return next != null && next.source.equals(program.source) && next.item.equals(program.item) &&
			!next.episode.equals(program.episode) ? next : null;
	}

	// 先从当前目录读取下一集，读不到再打开选集面板自动推进。
	void next(ProgramPolicy.Selection program, WebView catalogue) {
		if (!supported(program) || checking || isOpen()) return;
		checking = true;
		int epoch = ++generation;
		// expand false reads the playing catalogue without opening its drawer.
		readNext(catalogue, program, false, value -> {
			// A newer generation, for example from opening or closing the picker, discards this
			// reply. In the background, checking is cleared but nothing is chosen.
			if (epoch != generation) return;
			checking = false;
			if (!foreground.getAsBoolean()) return;
			ProgramPolicy.Selection next = validatedNext(value, program);
			if (next != null) choose.accept(next);
			else show(program, true);
		});
	}

	// 展开抽屉读取下一集，确认后才切换；等待中最多重试 180 次。
	private void advanceDrawer(int epoch, int attempt) {
		// 180 attempts at 250 ms allow about 45 seconds for a "waiting" or "more" reply to become
		// an episode.
		if (!live(epoch) || !autoAdvance) return;
		readNext(page, selection, true, value -> {
			if (!live(epoch) || !autoAdvance || !foreground.getAsBoolean()) return;
			ProgramPolicy.Selection next = validatedNext(value, selection);
			if (next != null) {
				close();
				choose.accept(next);
			} else if (("waiting".equals(value) || "more".equals(value)) && attempt < 180) {
				handler.postDelayed(() -> advanceDrawer(epoch, attempt + 1), 250);
			} else {
				autoAdvance = false;
				// Only a definite "end" closes the panel; other outcomes leave it open for a
				// manual pick.
				if ("end".equals(value)) {
					close();
					error.accept("当前线路的目录里没有下一集，继续播放本集。");
				} else {
					error.accept("未能确认下一集，当前影片没有切换。可以在目录里手动选择。");
				}
			}
		});
	}

	private void watchClose(int epoch) {
		// Keeps probing every 300 ms while the picker is shown, so a close inside the page also
		// ends the dialog. If the document is mid-navigation, open() restarts from attempt 0.
		if (!live(epoch)) return;
		if (!documentState.canProbe()) {
			handler.postDelayed(() -> open(epoch, 0), 250);
			return;
		}
		loadState.request(SystemClock.elapsedRealtime());
		int document = documentState.token();
		String program = "{source:" + JSONObject.quote(selection.source) +
			",item:" + JSONObject.quote(selection.item) +
			",episode:" + JSONObject.quote(selection.episode) + "}";
		page.evaluateJavascript(probe.trim() + "(" + program + "," + JSONObject.quote(origin) + ")", raw -> {
			if (!live(epoch)) return;
			if (!documentState.accepts(document)) {
				loadState.reply("waiting", SystemClock.elapsedRealtime());
				handler.postDelayed(() -> open(epoch, 0), 250);
				return;
			}
			String state = PickerDocumentState.state(raw);
			loadState.reply(state, SystemClock.elapsedRealtime());
			// Unlike open(), waiting here has no attempt limit, and the loop runs until close,
			// failure or a new generation.
			if ("closed".equals(state)) close();
			else if (showProbe(state)) handler.postDelayed(() -> watchClose(epoch), 300);
			else if ("waiting".equals(state)) handler.postDelayed(() -> watchClose(epoch), 300);
			else fail(PickerDocumentState.failure(state) + "\n安卓 " + BuildConfig.VERSION_NAME + " · " + selection.source);
		});
	}

	void close() {
		// Works with nothing open as well; the generation bump then also cancels a pending next()
		// read.
		autoAdvance = false;
		checking = false;
		generation++;
		handler.removeCallbacksAndMessages(null);
		if (metadata != null) {
			metadata.close();
			metadata = null;
		}
		// dialog is cleared and the listener removed before dismiss(), so the dismiss callback
		// does not re-enter close().
		Dialog old = dialog;
		dialog = null;
		if (old != null) {
			old.setOnDismissListener(null);
			old.dismiss();
		}
		if (page != null) {
			page.stopLoading();
			page.destroy();
			page = null;
		}
		selection = null;
		loading = null;
	}
}
