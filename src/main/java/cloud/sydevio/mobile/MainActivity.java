/*
 * Runs the app's single screen: a setup panel for joining a room, a room WebView whose page script
 * trades JSON with the app, a web player WebView for the catalogue and source pages, and a native
 * player. Every selection goes through play and open. A media link plays natively at once; any
 * other page loads in the web player, where injected scripts scan for a stream until a deadline,
 * and a found stream is handed to the native player with the headers the page itself sent. While a
 * room is open and the activity is in the foreground, sync runs every 500 ms: it pushes a playback
 * sample into the room page and applies the messages it drains back. pageGeneration rises on every
 * page change, so script callbacks that answer for an older page are dropped.
 */
package cloud.sydevio.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: creates the controllers and joins the screen's views to them.
 */
public class MainActivity extends Activity {
    /**
     * Bound to the main looper, so the sync, scan and hold tasks all run on the UI thread and the
     * plain state fields below need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EpisodeDirectoryCache directoryCache = new EpisodeDirectoryCache();
    /**
     * One worker thread for the picker's disk work, so those jobs run one after another; onDestroy
     * shuts it down.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    /**
     * Filled from shouldInterceptRequest, which WebView calls off the main thread, so every access
     * to it is synchronized on this object.
     */
    private final PlaybackRequestHeaders headers = new PlaybackRequestHeaders();
    private final PlaybackPreparation preparation = new PlaybackPreparation();
    private final NativeHandoff handoff = new NativeHandoff();
    private final PlaybackRecovery.PageRefresh pageRefresh = new PlaybackRecovery.PageRefresh();
    private final PlayerDoubleTap doubleTap = new PlayerDoubleTap();
    private final PlayerSwipe swipe = new PlayerSwipe();
    /**
     * Kept as fields so removeCallbacks can match the same instance that was posted; a new lambda
     * would never match a pending one.
     */
    private final Runnable syncTask = this::sync;
    private final Runnable holdTask = this::beginHold;
    private View setupPanel, mainContent, setupBackButton, finderToolbar, gate, gateOriginal,
            gateChange;
    private TextView setupStatus, statusText, navigationTitle, gateMessage;
    private EditText roomInput, nicknameInput, videoUrlInput;
    private CheckBox consentCheck;
    private ViewGroup webContainer, popupContainer, fullscreenContainer;
    private FrameLayout roomContainer;
    private WebView roomWeb, webPlayer;
    private PlayerView playerView;
    private RoomPageController room;
    private NativePlayerController nativePlayer;
    private EpisodePickerController picker;
    private ClientUpdateController updates;
    private FullscreenBackGuard backGuard;
    /**
     * Script texts read from assets once in onCreate; each is "" when its asset cannot be read.
     */
    private String playerAdapters, playerGuard, playerDiscovery, playerWrapper, playerAgent;
    /**
     * The current selection, or null while a typed link without a program or the catalogue is
     * showing.
     */
    private ProgramPolicy.Selection program;
    /**
     * The highest room program revision applied so far. It is reset to -1 on join, so any revision
     * of 0 or more is taken; a message without a revision reads as -1 and is always ignored.
     */
    private long revision = -1;
    /**
     * Raised by stopPage. Scan and sample callbacks capture it when they start and do nothing if
     * it has moved on by the time they answer.
     */
    private int pageGeneration;
    /**
     * page is the page or media link being played ("" for the catalogue), nativeUrl is the last
     * stream given to the native player and is reused by retry, and diagnostic is the last scan
     * error text.
     */
    private String page = "", nativeUrl = "", diagnostic = "";
    /**
     * scanPending keeps at most one scan script outstanding; refreshing marks a rescan started
     * after a native failure, so the stream it finds resumes at resumeAt instead of 0.
     */
    private boolean nativeFromPage, webPlaying, scanning, scanPending, refreshing;
    private double resumeAt;
    /**
     * The last answer of the web sample script, used on the next sync tick; agentSession is its
     * session field, -1 when there is none.
     */
    private JSONObject webSample;
    private long agentSession = -1;
    /**
     * holding, gesture and touchDown describe only the current touch sequence and are reset on
     * each ACTION_DOWN.
     */
    private boolean roomOpen, syncing, foreground, fullscreen, holding, gesture;
    private long touchDown;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        setupPanel = findViewById(R.id.setupPanel);
        mainContent = findViewById(R.id.mainContent);
        setupBackButton = findViewById(R.id.setupBackButton);
        finderToolbar = findViewById(R.id.finderToolbar);
        setupStatus = findViewById(R.id.setupStatus);
        statusText = findViewById(R.id.statusText);
        navigationTitle = findViewById(R.id.navigationTitle);
        roomInput = findViewById(R.id.roomInput);
        nicknameInput = findViewById(R.id.nicknameInput);
        videoUrlInput = findViewById(R.id.videoUrlInput);
        consentCheck = findViewById(R.id.consentCheck);
        webContainer = findViewById(R.id.webContainer);
        popupContainer = findViewById(R.id.popupContainer);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);
        // Read before any page loads so that scan, sample and command scripts have their text
        // ready.
        playerAdapters = asset("player-adapters.js");
        playerGuard = asset("player-guard.js");
        playerDiscovery = asset("player-discovery.js");
        playerWrapper = asset("player-wrapper.js");
        playerAgent = asset("player-agent.js");

        roomContainer = findViewById(R.id.roomContainer);
        roomWeb = new WebView(this);
        configure(roomWeb);
        // Added at index 0 so the room page sits beneath any other children of roomContainer.
        roomContainer.addView(roomWeb, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The controller calls back into startSync and stopSync as the room page becomes ready or
        // goes away, and into openExternal for links that leave the app.
        room = new RoomPageController(this, roomWeb, roomContainer, BuildConfig.SERVER_ORIGIN,
                this::startSync, this::stopSync, this::openExternal);

        webPlayer = new WebView(this);
        configure(webPlayer);
        webPlayer.setWebViewClient(new PlayerPageClient());
        webPlayer.setWebChromeClient(new PlayerPageChrome());
        webContainer.addView(webPlayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup videoContainer = findViewById(R.id.videoContainer);
        playerView = new PlayerView(this);
        videoContainer.addView(playerView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The next-episode lambda reads picker only when it runs; picker is assigned further down,
        // so this callback must not fire before onCreate finishes.
        nativePlayer = new NativePlayerController(this, playerView, statusText::setText,
                () -> picker.next(program, webPlayer), this::nativeFailed);
        // Hiding the gate and the web container once video shows means a native stream covers
        // whatever page it was found on.
        nativePlayer.setFirstFrameListener(() -> {
            gate.setVisibility(View.GONE);
            webContainer.setVisibility(View.GONE);
        });
        playerView.setOnTouchListener((v, event) -> touch(event));
        // Inflated unattached and then added last, so the gate draws above playerView.
        gate = getLayoutInflater().inflate(R.layout.playback_gate, videoContainer, false);
        videoContainer.addView(gate);
        gate.setVisibility(View.GONE);
        gateMessage = gate.findViewById(R.id.gateMessage);
        gateOriginal = gate.findViewById(R.id.gateOriginal);
        gateChange = gate.findViewById(R.id.gateChange);
        gateOriginal.setOnClickListener(v -> openPage(page, true));
        gateChange.setOnClickListener(v -> picker.show(program));

        // The last supplier returns the web player only while it still shows the current page, so
        // the picker never reads a page that has been navigated away from.
        picker = new EpisodePickerController(this, BuildConfig.SERVER_ORIGIN,
                asset("picker/catalog-adapters.js"), asset("catalog-metadata-bridge.js"),
                asset("next-episode.js"), () -> foreground, this::configure, this::pick,
                this::notice, disk, () -> page.equals(webPlayer.getUrl()) ? webPlayer : null,
                directoryCache);
        // The first supplier reports whether anything is playing, either natively or in the web
        // page.
        updates = new ClientUpdateController(this, BuildConfig.SERVER_ORIGIN,
                () -> nativePlayer.isActive() || webPlaying, () -> foreground);
        backGuard = new FullscreenBackGuard(FullscreenBackPlatform.create(this),
                () -> setFullscreen(false));

        findViewById(R.id.inviteButton).setOnClickListener(v -> join());
        setupBackButton.setOnClickListener(v -> showMain());
        findViewById(R.id.privacyButton).setOnClickListener(v ->
                openExternal(BuildConfig.SERVER_ORIGIN + "/privacy"));
        findViewById(R.id.termsButton).setOnClickListener(v ->
                openExternal(BuildConfig.SERVER_ORIGIN + "/terms"));
        findViewById(R.id.sampleButton).setOnClickListener(v ->
                pick(ProgramPolicy.create("sample", "sintel", "video")));
        findViewById(R.id.entryAdvancedButton).setOnClickListener(v -> {
            showMain();
            // The catalogue loads only when neither a native stream nor a page is already showing.
            if (!nativePlayer.isActive() && page.isEmpty()) catalogue();
            videoUrlInput.requestFocus();
        });
        findViewById(R.id.openVideoButton).setOnClickListener(v -> openTyped());
        findViewById(R.id.moreButton).setOnClickListener(this::more);
        // Steps back through the web player's history, and falls back to the catalogue once there
        // is none.
        findViewById(R.id.previousButton).setOnClickListener(v -> {
            if (webPlayer.canGoBack()) webPlayer.goBack();
            else catalogue();
        });
        findViewById(R.id.pickPageButton).setOnClickListener(v -> picker.show(program));
        findViewById(R.id.fullscreenButton).setOnClickListener(v -> setFullscreen(!fullscreen));
        findViewById(R.id.findAgainButton).setOnClickListener(v -> openPage(page, false));
        findViewById(R.id.finderCatalogButton).setOnClickListener(v -> catalogue());
        // At start roomOpen is false, so the room area is hidden and only the setup panel shows.
        showRoomArea();
        showSetup();
    }

    /** The one setup that every WebView of the app shares. */
    private void configure(WebView web) {
        // JavaScript and DOM storage are both needed, because every page here is driven by
        // evaluateJavascript.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
    }

    /** A bundled asset's text, or "" when it is missing. */
    private String asset(String name) {
        try (InputStream input = getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int count; (count = input.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            return bytes.toString("UTF-8");
        } catch (Exception ignored) {
            // Any failure yields "", so every script built from an asset must tolerate empty text.
            return "";
        }
    }

    /**
     * The message goes both to the status line, where it stays, and to a long toast.
     */
    private void notice(String message) {
        statusText.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showSetup() {
        mainContent.setVisibility(View.GONE);
        setupPanel.setVisibility(View.VISIBLE);
        // The back button appears only while a room is open.
        setupBackButton.setVisibility(roomOpen ? View.VISIBLE : View.GONE);
    }

    private void showMain() {
        setupPanel.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
    }

    // Joining and leaving a room.

    private void join() {
        // parse is given the server's host and returns "" for input it cannot turn into a room id.
        String id = RoomInvite.parse(roomInput.getText().toString(),
                Uri.parse(BuildConfig.SERVER_ORIGIN).getHost());
        String nickname = nicknameInput.getText().toString().trim();
        // The checks run in a fixed order (consent, then room id, then nickname), and only the
        // first failing one is reported.
        if (!consentCheck.isChecked()) {
            setupStatus.setText("请先阅读并勾选同意《隐私政策》和《使用条款》。");
        } else if (id.isEmpty()) {
            setupStatus.setText("房间号或邀请链接无效，请检查后重新输入。");
        } else if (nickname.isEmpty()) {
            setupStatus.setText("请输入昵称，房间里的其他人会看到它。");
        } else {
            setupStatus.setText("");
            roomOpen = true;
            // Reset so the new room's first program is applied even if its revision is lower than
            // one from a room left earlier.
            revision = -1;
            showRoomArea();
            showMain();
            room.open(id, nickname, BuildConfig.LEGAL_NOTICE_VERSION);
            // Joining with nothing on screen opens the catalogue so there is something to pick
            // from.
            if (!nativePlayer.isActive() && page.isEmpty()) catalogue();
        }
    }

    private void leaveRoom() {
        roomOpen = false;
        // Closing the room page ends sync through the stopSync callback the controller was given.
        room.close();
        showRoomArea();
        showSetup();
    }

    /** The room area shows only while a room is open, and not in fullscreen. */
    private void showRoomArea() {
        roomContainer.setVisibility(roomOpen && !fullscreen ? View.VISIBLE : View.GONE);
    }

    private void more(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // Item 1 (leave room) is offered only while a room is open; item 2 is always offered, with
        // a label that depends on whether an update is already known.
        if (roomOpen) menu.getMenu().add(0, 1, 0, "离开房间").setOnMenuItemClickListener(item -> {
            leaveRoom();
            return true;
        });
        menu.getMenu().add(0, 2, 0, updates.hasUpdate() ? "发现新版本，立即查看" : "检查更新")
                .setOnMenuItemClickListener(item -> {
                    // true is passed for a check the user asks for here; onResume passes false.
                    updates.check(true);
                    return true;
                });
        menu.show();
    }

    private void openExternal(String url) {
        try {
            // CATEGORY_BROWSABLE limits the choice to apps that accept links from a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "未找到浏览器，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

    // Room sync.

    private void startSync() {
        syncing = true;
        // The pending task is removed first so repeated calls never run two chains; the chain
        // starts only in the foreground, and onResume restarts it.
        handler.removeCallbacks(syncTask);
        if (foreground) handler.post(syncTask);
    }

    private void stopSync() {
        syncing = false;
        handler.removeCallbacks(syncTask);
    }

    private void sync() {
        // Any failed condition ends the chain without rescheduling; startSync starts it again.
        if (!syncing || !foreground || !room.isReady()) return;
        // Rescheduled before sampling, so a sample that throws skips only this tick and does not
        // stop the chain.
        handler.postDelayed(syncTask, 500);
        JSONObject sample;
        try {
            // The native player takes precedence; the web branch uses the webSample stored by the
            // previous tick, so the room sees web state one tick late.
            if (nativePlayer.isActive()) sample = nativePlayer.sample();
            else if (webPlaying) sample = PlaybackBoundary.sample(webSample, pageGeneration);
            else sample = new JSONObject().put("active", false);
        } catch (Exception exception) {
            return;
        }
        if (webPlaying) {
            // The request for a fresh web sample is tagged with the current generation, and its
            // answer is dropped if the page changed in between.
            int generation = pageGeneration;
            webPlayer.evaluateJavascript(WebPlayerScripts.sample(playerWrapper, playerAgent), raw -> {
                if (generation != pageGeneration) return;
                try {
                    webSample = new JSONObject(raw);
                    agentSession = webSample.optLong("session", -1);
                } catch (Exception ignored) {
                    // An unparseable answer clears webSample, so the next tick samples with null.
                    webSample = null;
                }
            });
        }
        // sample is a JSONObject, and its toString is a valid JavaScript object literal; drain
        // returns the room's pending messages, which evaluateJavascript hands to drained as a JSON
        // string.
        roomWeb.evaluateJavascript("(()=>{const b=window.TogetherWatchMobile;b.receive(" + sample
                + ");return b.drain();})()", this::drained);
    }

    private void drained(String raw) {
        // A room that closed while the script was running is ignored.
        if (!room.isReady()) return;
        JSONArray messages;
        try {
            messages = new JSONArray(raw);
        } catch (Exception ignored) {
            // A result that is not a JSON array, such as "null" when the bridge returns nothing,
            // is dropped.
            return;
        }
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            try {
                // Each message has its own try, so one bad message does not stop those after it.
                receive(message);
            } catch (Exception ignored) {
            }
        }
    }

    private void receive(JSONObject message) throws Exception {
        String kind = message.optString("kind");
        if ("program".equals(kind)) {
            long next = message.optLong("revision", -1);
            JSONObject value = message.optJSONObject("program");
            // Only a strictly larger revision is applied. For example, with revision 3 applied, a
            // second 3 or a late 2 is ignored and 4 is played.
            if (next <= revision || value == null) return;
            ProgramPolicy.Selection selection = ProgramPolicy.create(value.optString("source"),
                    value.optString("item"), value.optString("episode"));
            // The revision is not advanced for a program the policy rejects, so a later valid
            // message with the same revision still applies.
            if (selection == null) return;
            revision = next;
            // play, not pick, so a program that came from the room is not echoed back to it.
            play(selection);
        } else if ("command".equals(kind)) {
            JSONObject command = message.optJSONObject("command");
            if (command == null) return;
            // A command goes to whichever player is active, and is dropped when neither is.
            if (nativePlayer.isActive()) {
                nativePlayer.apply(command);
            } else if (webPlaying) {
                // The command is checked against the current generation and the agent session from
                // the last sample; null means it is dropped.
                JSONObject clean = PlaybackBoundary.command(command, pageGeneration, agentSession);
                if (clean != null) webPlayer.evaluateJavascript(playerWrapper
                        + ";window.__twAndroidPage.apply(" + clean + ")", null);
            }
        } else if ("danmaku".equals(kind)) {
            // Danmaku is checked against the native gesture session and shown only as a native
            // overlay.
            JSONObject clean = DanmakuPacket.clean(message.optJSONObject("payload"),
                    nativePlayer.gestureSession());
            if (clean != null) nativePlayer.overlay(clean);
        }
    }

    private static String programJson(ProgramPolicy.Selection selection) {
        // "null" is returned so the result can be pasted straight into a script as a JavaScript
        // literal.
        if (selection == null) return "null";
        try {
            return new JSONObject().put("source", selection.source).put("item", selection.item)
                    .put("episode", selection.episode).toString();
        } catch (Exception exception) {
            return "null";
        }
    }

    // Playing a program.

    /** A program picked here: it plays, and the room is told. */
    private void pick(ProgramPolicy.Selection selection) {
        // Unlike a program received from the room, one picked here is also sent to the room when
        // its page is ready.
        if (selection == null) return;
        play(selection);
        if (room.isReady()) {
            roomWeb.evaluateJavascript("window.TogetherWatchMobile.program("
                    + programJson(selection) + ")", null);
        }
    }

    private void play(ProgramPolicy.Selection selection) {
        // The program is set before open, because open's scan and native paths both read it.
        program = selection;
        open(selection.page);
    }

    /** A media link plays natively at once; any other page loads in the web player. */
    private void open(String url) {
        // A new program gets a fresh refresh allowance for native failures.
        pageRefresh.reset();
        showMain();
        if (MediaSourcePolicy.isMedia(url)) {
            // page is set directly to the media link and no scan runs; openNative records the
            // stream as not found on a page.
            page = url;
            openNative(url, 0, false);
        } else {
            openPage(url, false);
        }
    }

    private void openTyped() {
        String url = UrlPolicy.normalizeHttpsUrl(videoUrlInput.getText().toString());
        // normalizeHttpsUrl returns "" for anything that is not a valid https link with a host.
        if (url.isEmpty()) {
            statusText.setText("请输入以 https:// 开头的视频或网页链接。");
            return;
        }
        ProgramPolicy.Selection selection = ProgramPolicy.fromPage(url);
        // A link that maps to a known program is picked, so the room follows it.
        if (selection != null) {
            pick(selection);
            return;
        }
        // Otherwise the link plays only on this device, with no program and nothing sent to the
        // room.
        program = null;
        open(url);
    }

    private void catalogue() {
        // Stopping the page first invalidates any scan or sample still pending for it.
        stopPage();
        nativePlayer.release();
        program = null;
        page = "";
        webContainer.setVisibility(View.VISIBLE);
        // page is left empty, so the catalogue is never mistaken for the page being played.
        webPlayer.loadUrl(BuildConfig.SERVER_ORIGIN + "/discover");
        navigationTitle.setText(R.string.video_tab);
        statusText.setText("");
    }

    private void stopPage() {
        // Raising the generation is what makes late callbacks from the old page return early.
        pageGeneration++;
        scanning = false;
        scanPending = false;
        refreshing = false;
        webPlaying = false;
        webSample = null;
        agentSession = -1;
        preparation.stop();
        handoff.clear();
        finderToolbar.setVisibility(View.GONE);
    }

    /** Loads a page in the web player: it scans for its video, or with web set plays there. */
    private void openPage(String url, boolean web) {
        stopPage();
        nativePlayer.release();
        page = url;
        diagnostic = "";
        // Cleared so the header snapshot taken later reflects only requests made by this page.
        synchronized (headers) {
            headers.clear();
        }
        gate.setVisibility(View.GONE);
        webContainer.setVisibility(View.VISIBLE);
        navigationTitle.setText(MediaSourcePolicy.displayName(url));
        webPlayer.loadUrl(url);
        // With web set, the video plays inside the page and no scan starts.
        if (web) {
            webPlaying = true;
            statusText.setText("正在原网页中播放");
            return;
        }
        scanning = true;
        finderToolbar.setVisibility(View.VISIBLE);
        // Starts the preparation clock that decides when scanning gives up.
        preparation.start(SystemClock.elapsedRealtime());
        scan(pageGeneration);
    }

    private void scan(int generation) {
        // Returns when the page changed or scanning stopped, which ends this self-rescheduling
        // loop.
        if (generation != pageGeneration || !scanning) return;
        long now = SystemClock.elapsedRealtime();
        // Past the deadline, the gate shows the last scan error, or the default diagnostic when
        // none came.
        if (!preparation.active(now)) {
            scanning = false;
            showGate(diagnostic.isEmpty() ? WebPlayerScripts.diagnostic("") : diagnostic, false);
            return;
        }
        statusText.setText(getString(R.string.status_preparing, preparation.secondsLeft(now)));
        // Rescheduled before the pending check, so the deadline holds when a page never answers.
        handler.postDelayed(() -> scan(generation), 500);
        // While a scan script is still outstanding, only the deadline check and status update run.
        if (scanPending) return;
        scanPending = true;
        // When a stream is found, scanned passes the generation and the room revision of that
        // moment to commit, and the native hand-off goes ahead only if commit returns true.
        handoff.begin(generation, revision);
        String script = WebPlayerScripts.mediaScan(playerAdapters, playerGuard, playerDiscovery,
                programJson(program));
        webPlayer.evaluateJavascript(script, raw -> {
            // A stale answer leaves scanPending set, but stopPage has already cleared it for the
            // new page.
            if (generation != pageGeneration || !scanning) return;
            scanPending = false;
            scanned(generation, raw);
        });
    }

    private void scanned(int generation, String raw) {
        JSONObject answer;
        try {
            answer = new JSONObject(raw);
        } catch (Exception ignored) {
            // An unparseable answer is ignored; the next scan tick tries again.
            return;
        }
        long now = SystemClock.elapsedRealtime();
        switch (answer.optString("state")) {
            case "confirming":
                // The confirm stage is chosen only when the program needs confirmation; otherwise
                // a confirming page counts as plain scanning.
                preparation.advance(program != null && program.needsConfirmation()
                        ? PlaybackPreparation.CONFIRM : PlaybackPreparation.SCAN, now);
                break;
            case "scanning":
                preparation.advance(PlaybackPreparation.SCAN, now);
                break;
            case "error":
                // The error is stored as well as shown, so the gate can repeat it if the deadline
                // passes.
                diagnostic = WebPlayerScripts.diagnostic(answer.optString("reason"));
                statusText.setText(diagnostic);
                break;
            case "found":
                String url = answer.optString("url");
                // Pages the policy prefers to play in the web page stop scanning even though a
                // stream was found.
                if (MediaSourcePolicy.preferWeb(page)) {
                    endScan();
                    webPlaying = true;
                    statusText.setText("正在原网页中播放");
                } else if (MediaSourcePolicy.playable(url, answer.optBoolean("bound"),
                        answer.optBoolean("manifest")) && handoff.commit(generation, revision)) {
                    endScan();
                    // A rescan after a native failure resumes at the failed position; otherwise
                    // playback starts at 0.
                    double time = refreshing ? resumeAt : 0;
                    refreshing = false;
                    openNative(url, time, true);
                }
                break;
            default:
        }
    }

    private void endScan() {
        scanning = false;
        preparation.stop();
        finderToolbar.setVisibility(View.GONE);
    }

    private void openNative(String url, double time, boolean fromPage) {
        showMain();
        gate.setVisibility(View.GONE);
        nativeUrl = url;
        nativeFromPage = fromPage;
        PlaybackRequestHeaders.Snapshot snapshot;
        synchronized (headers) {
            // The snapshot combines the headers the page sent, the page's origin and the WebView's
            // user agent, so native requests match the page's own.
            snapshot = headers.snapshot(url, MediaSourcePolicy.origin(page),
                    webPlayer.getSettings().getUserAgentString());
        }
        navigationTitle.setText(MediaSourcePolicy.displayName(url));
        String path = Uri.parse(url).getPath();
        nativePlayer.open(url, snapshot, time,
                path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8"));
        // Episode controls show only when the picker supports the current program; a null program
        // is passed through as is.
        nativePlayer.setEpisodeControl(EpisodePickerController.supported(program), true);
    }

    // Native player failure, gestures, fullscreen.

    private void nativeFailed(PlaybackRecovery.Failure failure, double resume) {
        // Kept for both the gate's retry and a page refresh.
        resumeAt = resume;
        // A failure can trigger one page rescan when the pageRefresh policy grants it; open resets
        // that policy for each new program.
        if (program != null && pageRefresh.claim(failure, nativeFromPage, program.source)) {
            openPage(page, false);
            // Set after openPage, because openPage calls stopPage, which clears refreshing.
            refreshing = true;
            return;
        }
        showGate(failure.message(), true);
    }

    private void showGate(String message, boolean nativeRetry) {
        // A native failure hides the finder toolbar; a scan timeout keeps it visible so the page
        // can be rescanned.
        finderToolbar.setVisibility(nativeRetry ? View.GONE : View.VISIBLE);
        statusText.setText("");
        gateMessage.setText(message);
        // The original-page button shows only when there is a web page behind the stream, not for
        // a direct media link.
        boolean pageBacked = !page.isEmpty() && !MediaSourcePolicy.isMedia(page);
        gateOriginal.setVisibility(pageBacked ? View.VISIBLE : View.GONE);
        gateChange.setVisibility(program != null ? View.VISIBLE : View.GONE);
        // The listener is replaced on every call, so retry repeats whichever kind of failure was
        // shown last.
        gate.findViewById(R.id.gateRetry).setOnClickListener(v -> {
            if (nativeRetry) openNative(nativeUrl, resumeAt, nativeFromPage);
            else openPage(page, false);
        });
        gate.setVisibility(View.VISIBLE);
        // Brought to the front so it covers the player view.
        gate.bringToFront();
    }

    private boolean touch(MotionEvent event) {
        // Read once per event and passed to every gesture call, so the player can refuse a gesture
        // that started in a session other than its current one.
        int session = nativePlayer.gestureSession();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = event.getEventTime();
                gesture = false;
                holding = false;
                WindowManager.LayoutParams window = getWindow().getAttributes();
                swipe.begin(session, event.getX(), event.getY(), playerView.getWidth(),
                        playerView.getHeight(), ViewConfiguration.get(this).getScaledTouchSlop(),
                        nativePlayer.gesturePosition(), nativePlayer.gestureDuration(),
                        nativePlayer.gestureSeekable(), nativePlayer.gestureVolume(),
                        window.screenBrightness < 0 ? 0.5 : window.screenBrightness);
                // A hold starts only if the finger stays down past the long-press timeout without
                // a swipe cancelling it.
                handler.postDelayed(holdTask, ViewConfiguration.getLongPressTimeout());
                // Returning false lets PlayerView see the down event as well.
                return false;
            case MotionEvent.ACTION_MOVE:
                int mode = swipe.move(event.getX(), event.getY());
                // Until the movement becomes a swipe, the event is consumed only while a hold is
                // active.
                if (mode == PlayerSwipe.NONE || holding) return holding;
                handler.removeCallbacks(holdTask);
                gesture = true;
                // Seek swipes apply nothing while moving; the target is applied on release.
                if (mode == PlayerSwipe.VOLUME) nativePlayer.gestureVolume(session, swipe.value);
                if (mode == PlayerSwipe.BRIGHTNESS) {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.screenBrightness = (float) swipe.value;
                    getWindow().setAttributes(attributes);
                }
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(holdTask);
                // Releasing a hold ends it and discards any swipe, so it cannot also seek or
                // toggle.
                if (holding) {
                    holding = false;
                    nativePlayer.endHold(true);
                    swipe.reset();
                    return true;
                }
                double target = swipe.seekOnRelease(session, true);
                // NaN means the swipe produced no seek.
                if (!Double.isNaN(target)) nativePlayer.gestureSeek(session, target);
                // Any swipe consumes the release, so it is never counted as a tap.
                if (gesture) return true;
                if (doubleTap.tap(session, touchDown, event.getEventTime(), event.getX(),
                        event.getY(), ViewConfiguration.getDoubleTapTimeout(),
                        ViewConfiguration.get(this).getScaledDoubleTapSlop())) {
                    // Only a tap that doubleTap pairs with the previous one toggles playback; a
                    // single tap returns false so PlayerView handles it.
                    nativePlayer.gestureToggle(session);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(holdTask);
                holding = false;
                nativePlayer.endHold(false);
                // false discards any pending seek; the returned target is not used.
                swipe.seekOnRelease(session, false);
                return false;
            default:
                return false;
        }
    }

    private void beginHold() {
        // holding follows what the player reports, so a hold it refuses leaves touches handled as
        // usual.
        holding = nativePlayer.beginHold();
    }

    private void setFullscreen(boolean requested) {
        // FullscreenRequest decides from the requested and current state whether to call the enter
        // or the exit action.
        FullscreenRequest.apply(requested, fullscreen, () -> fullscreen(true),
                () -> fullscreen(false));
    }

    private void fullscreen(boolean on) {
        // Set before showRoomArea, which reads it to hide the room area.
        fullscreen = on;
        int bars = on ? View.GONE : View.VISIBLE;
        findViewById(R.id.navigationToolbar).setVisibility(bars);
        findViewById(R.id.browserToolbar).setVisibility(bars);
        showRoomArea();
        statusText.setVisibility(bars);
        // The finder toolbar is hidden on entry but not restored on exit.
        if (on) finderToolbar.setVisibility(View.GONE);
        // Immersive sticky keeps the bars hidden, letting them reappear only briefly after a swipe
        // from the screen edge.
        getWindow().getDecorView().setSystemUiVisibility(on ? View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
        backGuard.update(fullscreen, foreground);
    }

    /** The web player: catalogue hand-offs, request headers, popups and page fullscreen. */
    private final class PlayerPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only links that ProgramPolicy treats as hand-offs from the server origin become
            // picks; every other link loads normally.
            ProgramPolicy.Selection selection = ProgramPolicy.handoff(
                    request.getUrl().toString(), BuildConfig.SERVER_ORIGIN);
            if (selection == null) return false;
            pick(selection);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            synchronized (headers) {
                // Runs on a WebView background thread, so it takes the same lock as openPage and
                // openNative.
                headers.observe(request.getUrl().toString(), request.getRequestHeaders());
            }
            // null lets the WebView load the request itself; headers are only observed.
            return null;
        }
    }

    private final class PlayerPageChrome extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) {
            WebView popup = new WebView(MainActivity.this);
            configure(popup);
            // The popup shares this chrome client, so popups it opens and its own close reach
            // these handlers too.
            popup.setWebChromeClient(this);
            popupContainer.addView(popup, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            popupContainer.setVisibility(View.VISIBLE);
            ((WebView.WebViewTransport) result.obj).setWebView(popup);
            result.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            popupContainer.removeView(window);
            // The container hides only once its last popup has closed.
            if (popupContainer.getChildCount() == 0) popupContainer.setVisibility(View.GONE);
            window.destroy();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenContainer.setVisibility(View.VISIBLE);
            // Page fullscreen uses the same app fullscreen state as the button, so back or the
            // button leaves both.
            setFullscreen(true);
        }

        @Override
        public void onHideCustomView() {
            fullscreenContainer.removeAllViews();
            fullscreenContainer.setVisibility(View.GONE);
            setFullscreen(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then goes from the main screen to setup, and only from
        // setup does default handling run.
        if (fullscreen) setFullscreen(false);
        else if (mainContent.getVisibility() == View.VISIBLE) showSetup();
        else super.onBackPressed();
    }

    // Lifecycle.

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        room.resume();
        nativePlayer.resumeLoading();
        backGuard.update(fullscreen, true);
        // Restarts the sync chain that onPause stopped, if a room still wants it.
        if (syncing) startSync();
        updates.check(false);
    }

    @Override
    protected void onPause() {
        // Cleared first, so sync and the pickers' foreground checks see the pause at once.
        foreground = false;
        handler.removeCallbacks(syncTask);
        room.pause();
        nativePlayer.pauseLocally();
        backGuard.update(fullscreen, false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The picker is resized to the new configuration.
        picker.resize();
    }

    @Override
    protected void onDestroy() {
        // Clears every pending sync, scan and hold task before the objects they touch are
        // released.
        handler.removeCallbacksAndMessages(null);
        room.close();
        nativePlayer.release();
        picker.close();
        updates.close();
        backGuard.close();
        // shutdownNow also interrupts disk work still running in the picker's executor.
        disk.shutdownNow();
        roomWeb.destroy();
        webPlayer.destroy();
        super.onDestroy();
    }
}
