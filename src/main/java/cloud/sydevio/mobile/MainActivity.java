package cloud.sydevio.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start: creates the controllers and joins the screen's views to them.
 */
public class MainActivity extends Activity {
    private final EpisodeDirectoryCache directoryCache = new EpisodeDirectoryCache();
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    private View setupPanel, mainContent, setupBackButton;
    private TextView setupStatus, statusText;
    private EditText roomInput, nicknameInput;
    private CheckBox consentCheck;
    private WebView roomWeb, webPlayer;
    private RoomPageController room;
    private NativePlayerController nativePlayer;
    private EpisodePickerController picker;
    private ClientUpdateController updates;
    private FullscreenBackGuard backGuard;
    private boolean roomOpen, foreground, fullscreen;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        setupPanel = findViewById(R.id.setupPanel);
        mainContent = findViewById(R.id.mainContent);
        setupBackButton = findViewById(R.id.setupBackButton);
        setupStatus = findViewById(R.id.setupStatus);
        statusText = findViewById(R.id.statusText);
        roomInput = findViewById(R.id.roomInput);
        nicknameInput = findViewById(R.id.nicknameInput);
        consentCheck = findViewById(R.id.consentCheck);

        FrameLayout roomContainer = findViewById(R.id.roomContainer);
        roomWeb = new WebView(this);
        configure(roomWeb);
        roomContainer.addView(roomWeb, 0, new FrameLayout.LayoutParams(-1, -1));
        room = new RoomPageController(this, roomWeb, roomContainer, BuildConfig.SERVER_ORIGIN,
                () -> {}, () -> {}, this::openExternal);

        webPlayer = new WebView(this);
        configure(webPlayer);
        ((ViewGroup) findViewById(R.id.webContainer)).addView(webPlayer,
                new FrameLayout.LayoutParams(-1, -1));
        PlayerView playerView = new PlayerView(this);
        ((ViewGroup) findViewById(R.id.videoContainer)).addView(playerView, 0,
                new FrameLayout.LayoutParams(-1, -1));
        nativePlayer = new NativePlayerController(this, playerView, statusText::setText,
                () -> {}, (failure, resume) -> {});

        picker = new EpisodePickerController(this, BuildConfig.SERVER_ORIGIN,
                asset("picker/catalog-adapters.js"), asset("catalog-metadata-bridge.js"),
                asset("next-episode.js"), () -> foreground, this::configure, selection -> {},
                statusText::setText, disk, () -> webPlayer, directoryCache);
        updates = new ClientUpdateController(this, BuildConfig.SERVER_ORIGIN,
                nativePlayer::isActive, () -> foreground);
        backGuard = new FullscreenBackGuard(FullscreenBackPlatform.create(this),
                () -> fullscreen = false);

        findViewById(R.id.inviteButton).setOnClickListener(v -> join());
        setupBackButton.setOnClickListener(v -> showMain());
        findViewById(R.id.privacyButton).setOnClickListener(v ->
                openExternal(BuildConfig.SERVER_ORIGIN + "/privacy"));
        findViewById(R.id.termsButton).setOnClickListener(v ->
                openExternal(BuildConfig.SERVER_ORIGIN + "/terms"));
        findViewById(R.id.moreButton).setOnClickListener(this::more);
        showSetup();
    }

    /** The one setup that every WebView of the app shares. */
    private void configure(WebView web) {
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
    }

    /** A bundled asset's text, or "" when it is missing. */
    private String asset(String name) {
        try (InputStream input = getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            return bytes.toString("UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    private void showSetup() {
        mainContent.setVisibility(View.GONE);
        setupPanel.setVisibility(View.VISIBLE);
        setupBackButton.setVisibility(roomOpen ? View.VISIBLE : View.GONE);
    }

    private void showMain() {
        setupPanel.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
    }

    private void join() {
        String id = RoomInvite.parse(roomInput.getText().toString(),
                Uri.parse(BuildConfig.SERVER_ORIGIN).getHost());
        String nickname = nicknameInput.getText().toString().trim();
        if (!consentCheck.isChecked()) {
            setupStatus.setText("请先阅读并勾选同意《隐私政策》和《使用条款》。");
        } else if (id.isEmpty()) {
            setupStatus.setText("房间号或邀请链接无效，请检查后重新输入。");
        } else if (nickname.isEmpty()) {
            setupStatus.setText("请输入昵称，房间里的其他人会看到它。");
        } else {
            setupStatus.setText("");
            roomOpen = true;
            showMain();
            room.open(id, nickname, BuildConfig.LEGAL_NOTICE_VERSION);
            if (!nativePlayer.isActive()) webPlayer.loadUrl(BuildConfig.SERVER_ORIGIN + "/discover");
        }
    }

    private void leaveRoom() {
        roomOpen = false;
        room.close();
        showSetup();
    }

    private void more(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        if (roomOpen) menu.getMenu().add("离开房间").setOnMenuItemClickListener(item -> {
            leaveRoom();
            return true;
        });
        menu.getMenu().add(updates.hasUpdate() ? "发现新版本，立即查看" : "检查更新")
                .setOnMenuItemClickListener(item -> {
                    updates.check(true);
                    return true;
                });
        menu.show();
    }

    private void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "未找到浏览器，请稍后再试", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (mainContent.getVisibility() == View.VISIBLE) showSetup();
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        room.resume();
        nativePlayer.resumeLoading();
        backGuard.update(fullscreen, true);
        updates.check(false);
    }

    @Override
    protected void onPause() {
        foreground = false;
        room.pause();
        nativePlayer.pauseLocally();
        backGuard.update(fullscreen, false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        picker.resize();
    }

    @Override
    protected void onDestroy() {
        room.close();
        nativePlayer.release();
        picker.close();
        updates.close();
        backGuard.close();
        disk.shutdownNow();
        roomWeb.destroy();
        webPlayer.destroy();
        super.onDestroy();
    }
}
