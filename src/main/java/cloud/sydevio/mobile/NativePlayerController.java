/*
 * Runs a Media3 ExoPlayer inside a PlayerView and keeps it in step with incoming state commands.
 * open builds a fresh player per session, with an HTTPS-only data source that adds per-URL
 * headers. The view gets a forwarding player, so user actions become queued events that sample
 * drains along with the current state. apply plays state commands and defers them until the player
 * is ready. Load timeouts and errors go through PlaybackRecovery for delayed retries; when no
 * retry is given, the player is released and the failure listener gets a resume position. Session
 * numbers and player identity checks discard work from replaced players.
 */
package cloud.sydevio.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePlayerController {
    interface StatusListener { void onStatus(String message); }
    interface FailureListener { void onFailure(PlaybackRecovery.Failure failure, double resumeSeconds); }

    private final Context context;
    private final PlayerView view;
    private final StatusListener listener;
    private final FailureListener playbackFailure;
    private final View episodeButton;
    private final DanmakuView danmaku;
    private ExoPlayer player;
    /**
     * Incremented by each open; commands and gesture calls carrying a different session value are
     * ignored.
     */
    private int session;
    /**
     * User control events not yet taken by sample; never more than 16 at a time.
     */
    private JSONArray events = new JSONArray();
    /**
     * Latest state command that arrived before the player was ready. It is replayed on STATE_READY
     * and dropped by any local control event.
     */
    private JSONObject pendingState;
    private String error = "";
    /**
     * Id of the last applied state command. Commands with a smaller id are dropped; an equal id is
     * applied again.
     */
    private long appliedCommand;
    private final PlaybackHold hold = new PlaybackHold();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlaybackRecovery recovery = new PlaybackRecovery();
    private Runnable loadTimeout;
    private Runnable retryTask;
    private boolean suspended;
    /**
     * Failure kept while suspended or while a retry waits, so resumeLoading can replay it.
     */
    private PlaybackRecovery.Failure deferredFailure;
    /**
     * True once the current player has rendered a frame; it gates gestures and the ready flag in
     * sample.
     */
    private boolean firstFrame;
    private Runnable firstFrameListener = () -> {};

    NativePlayerController(Context context, PlayerView view, StatusListener listener,
            Runnable nextListener, FailureListener playbackFailure) {
        this.playbackFailure = playbackFailure;
        this.context = context;
        this.view = view;
        this.listener = listener;
        view.setShowFastForwardButton(false);
        view.setShowRewindButton(false);
        // The layout must contain exo_next. The episode button goes into the same parent, right
        // after it, and the built-in next button is hidden.
        View next = view.findViewById(androidx.media3.ui.R.id.exo_next);
        ViewGroup controls = (ViewGroup) next.getParent();
        view.setShowNextButton(false);
        episodeButton = LayoutInflater.from(context)
                .inflate(R.layout.room_next_episode, controls, false);
        controls.addView(episodeButton, controls.indexOfChild(next) + 1);
        episodeButton.setOnClickListener(ignored -> nextListener.run());
        setEpisodeControl(false, false);
        // The second supplier gives the display aspect ratio, width × pixel ratio / height. It is
        // 0 with no player, in zoom mode, or before the height is known.
        danmaku = new DanmakuView(context, () -> player == null ? 0 : player.getCurrentPosition() / 1000d,
                () -> player == null || view.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        ? 0 : player.getVideoSize().height > 0
                        ? (double) player.getVideoSize().width
                        * player.getVideoSize().pixelWidthHeightRatio
                        / player.getVideoSize().height : 0);
        // Without an overlay frame the danmaku view is created but never attached.
        if (view.getOverlayFrameLayout() != null) {
            view.getOverlayFrameLayout().addView(danmaku,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    void setFirstFrameListener(Runnable listener) {
        firstFrameListener = listener;
    }

    void open(String video, PlaybackRequestHeaders.Snapshot headers,
            double time, boolean hls) {
        // Releasing first drops the old player, its timers and any hold before the session number
        // changes.
        release();
        session++;
        error = "";
        appliedCommand = 0L;
        suspended = false;
        // Each request gets 15 s connect and read timeouts and the snapshot's user agent.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(headers.userAgent)
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(15_000);
        ResolvingDataSource.Factory data = new ResolvingDataSource.Factory(http,
                spec -> {
                    // Each data spec the player opens must be an HTTPS web URL, or loading fails
                    // with an IOException. Headers are chosen per URL from the snapshot.
                    if (!UrlPolicy.isHttpsWebUrl(spec.uri.toString())) {
                        throw new IOException("Unsupported media destination");
                    }
                    return spec.withRequestHeaders(headers.forUrl(spec.uri.toString()));
                });
        player = new ExoPlayer.Builder(context,
                new DefaultRenderersFactory(context).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(data)).build();
        // Captures this player, so callbacks and tasks from a replaced player see current !=
        // player and return.
        ExoPlayer current = player;
        watchLoading(current);
        player.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                // Only the first rendered frame counts. It stops load watching, resets recovery
                // and notifies the first-frame listener.
                if (current != player || firstFrame) return;
                firstFrame = true;
                cancelRecoveryTasks();
                recovery.ready();
                firstFrameListener.run();
                listener.onStatus("内置播放已就绪 · 下方可聊天和通话");
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (current != player) return;
                if (state == Player.STATE_READY) {
                    cancelRecoveryTasks();
                    recovery.ready();
                    error = ""; deferredFailure = null;
                    // A command held back during loading is applied now that the player can seek.
                    if (pendingState != null) apply(pendingState);
                    // Ready without a frame keeps a load timeout armed until a frame renders.
                    if (!firstFrame) watchLoading(current);
                    listener.onStatus(firstFrame
                            ? "内置播放已就绪 · 下方可聊天和通话"
                            : "线路已加载，正在确认视频画面…");
                } else if (state == Player.STATE_BUFFERING) {
                    watchLoading(current);
                    listener.onStatus("视频缓冲中…");
                } else if (state == Player.STATE_ENDED) {
                    cancelRecoveryTasks(); recovery.ready();
                }
            }

            @Override public void onPlayerError(PlaybackException exception) {
                if (current != player) return;
                PlaybackRecovery.Failure failure = describe(exception);
                // describe pulls out the HTTP status, if any; recovery then runs as a handler
                // task.
                handler.post(() -> recover(current, failure));
            }
        });
        // The view gets a forwarding wrapper, so control actions are recorded as events; direct
        // calls on player are not. A seek or speed change ends a hold first, so the hold's restore
        // does not undo it.
        view.setPlayer(new ForwardingPlayer(player) {
            @Override public void play() { super.play(); event("play"); }
            @Override public void pause() { super.pause(); event("pause"); }
            @Override public void setPlayWhenReady(boolean playWhenReady) {
                super.setPlayWhenReady(playWhenReady);
                event(playWhenReady ? "play" : "pause");
            }
            @Override public void seekTo(long positionMs) {
                endHold(false); super.seekTo(positionMs); event("seek");
            }
            @Override public void seekTo(int mediaItemIndex, long positionMs) {
                endHold(false); super.seekTo(mediaItemIndex, positionMs); event("seek");
            }
            @Override public void setPlaybackParameters(PlaybackParameters params) {
                endHold(false); super.setPlaybackParameters(params); event("speed");
            }
            @Override public void setPlaybackSpeed(float speed) {
                endHold(false); super.setPlaybackSpeed(speed); event("speed");
            }
        });
        MediaItem.Builder item = new MediaItem.Builder().setUri(video);
        if (hls) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        player.setMediaItem(item.build());
        // Non-finite or non-positive times start at zero.
        if (Double.isFinite(time) && time > 0) player.seekTo((long) (time * 1_000));
        player.prepare();
        listener.onStatus("正在加载内置播放器…");
    }

    boolean isActive() { return player != null; }
    int gestureSession() { return session; }

    /**
     * Refused unless this session's player has shown a frame, is not suspended and has no error.
     * At STATE_ENDED it seeks to 0 and plays; otherwise it flips playWhenReady. The event is
     * recorded explicitly because the calls go straight to player.
     */
    boolean gestureToggle(int expectedSession) {
        if (player == null || session != expectedSession || !firstFrame
                || suspended || player.getPlayerError() != null) return false;
        endHold(false);
        boolean finished = player.getPlaybackState() == Player.STATE_ENDED;
        boolean play = finished || !player.getPlayWhenReady();
        if (finished) player.seekTo(0L);
        player.setPlayWhenReady(play);
        event(play ? "play" : "pause");
        return true;
    }

    double gesturePosition() { return player == null ? 0 : player.getCurrentPosition() / 1000d; }
    double gestureDuration() {
        // An unknown duration gives 0, which also makes gestureSeekable false.
        if (player == null || player.getDuration() == C.TIME_UNSET) return 0;
        return Math.max(0, player.getDuration() / 1000d);
    }
    boolean gestureSeekable() {
        // Seek gestures need the seek command, a seekable non-live item and a known positive
        // duration.
        return player != null && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                && player.isCurrentMediaItemSeekable() && !player.isCurrentMediaItemLive()
                && gestureDuration() > 0;
    }
    float gestureVolume() { return player == null ? 1f : player.getVolume(); }

    void gestureVolume(int expectedSession, double value) {
        if (player == null || session != expectedSession || !Double.isFinite(value)) return;
        player.setVolume((float) PlayerSwipe.clamp(value, 0, 1));
    }

    void gestureSeek(int expectedSession, double seconds) {
        if (session != expectedSession || !gestureSeekable() || !Double.isFinite(seconds)) return;
        endHold(false);
        player.seekTo((long) (PlayerSwipe.clamp(seconds, 0, gestureDuration()) * 1_000));
        event("seek");
    }

    /**
     * The button can be enabled while hidden; a disabled button is drawn at 35% alpha.
     */
    void setEpisodeControl(boolean available, boolean enabled) {
        episodeButton.setVisibility(available ? View.VISIBLE : View.GONE);
        episodeButton.setEnabled(enabled);
        episodeButton.setAlpha(enabled ? 1f : .35f);
    }

    boolean beginHold() {
        // A hold starts only while playing, with no pending command and no unsent events.
        // PlaybackHold.begin decides whether it starts and the boosted speed, which is set
        // directly on player, so no event is recorded.
        if (player == null || !player.isPlaying() || pendingState != null
                || events.length() > 0) return false;
        if (!hold.begin(player.getCurrentPosition() / 1_000d, player.getPlaybackParameters().speed)) {
            return false;
        }
        player.setPlaybackSpeed((float) hold.boosted);
        return true;
    }

    void endHold(boolean acceleration) {
        // With no active hold or no player this only resets the hold.
        if (!hold.active || player == null) {
            hold.reset();
            return;
        }
        // The restore time and saved speed are read before reset clears them. With acceleration
        // the position is kept and reported as a seek; without it the player seeks back to
        // hold.roomTime of the current position.
        double restore = hold.roomTime(player.getCurrentPosition() / 1_000d);
        double normalSpeed = hold.speed;
        hold.reset();
        player.setPlaybackSpeed((float) normalSpeed);
        if (acceleration) event("seek");
        else player.seekTo((long) (restore * 1_000));
    }

    void overlay(JSONObject message) { danmaku.update(message); }

    /**
     * Cancels timers, resets recovery, ends any hold and drops the pending command and unsent
     * events. The player is paused directly, so no pause event is recorded.
     */
    void pauseLocally() {
        suspended = true;
        cancelRecoveryTasks();
        recovery.ready();
        endHold(false);
        pendingState = null;
        events = new JSONArray();
        if (player != null) player.pause();
    }

    /**
     * Replays a failure kept while suspended, or else the player's own error, or re-arms load
     * watching if the player is still buffering.
     */
    void resumeLoading() {
        suspended = false;
        if (player == null) return;
        if (deferredFailure != null) recover(player, deferredFailure);
        else if (player.getPlayerError() != null) {
            recover(player, describe(player.getPlayerError()));
        } else if (player.getPlaybackState() == Player.STATE_BUFFERING) {
            watchLoading(player);
        }
    }

    private void event(String type) {
        if (player == null) return;
        if (hold.active) endHold(false);
        // A local action supersedes any pending remote command.
        pendingState = null;
        // The queue is emptied at 16 entries before adding, so a 17th event leaves only itself
        // queued.
        if (events.length() >= 16) events = new JSONArray();
        JSONObject event = new JSONObject();
        put(event, "type", type);
        put(event, "time", player.getCurrentPosition() / 1_000d);
        put(event, "speed", player.getPlaybackParameters().speed);
        events.put(event);
    }

    JSONObject sample() {
        JSONObject sample = new JSONObject();
        put(sample, "active", player != null);
        put(sample, "session", session);
        if (player == null) return sample;
        // A hold whose player has stopped is ended first; if playback ended, this counts as
        // acceleration and keeps the position.
        if (hold.active && !player.isPlaying()) {
            endHold(player.getPlaybackState() == Player.STATE_ENDED);
        }
        double dataTime = player.getCurrentPosition() / 1_000d;
        // time is the hold-adjusted position, visualTime the raw one. During a hold, speed reports
        // the saved normal speed rather than the boosted one.
        put(sample, "time", hold.roomTime(dataTime));
        put(sample, "holding", hold.active);
        put(sample, "visualTime", dataTime);
        put(sample, "visualSpeed", player.getPlaybackParameters().speed);
        long durationMs = player.getDuration();
        put(sample, "duration", durationMs == C.TIME_UNSET ? 0 : Math.max(0, durationMs) / 1_000d);
        put(sample, "speed", hold.active ? hold.speed : player.getPlaybackParameters().speed);
        put(sample, "playing", player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED);
        // Ready needs a rendered frame as well as STATE_READY or STATE_ENDED.
        put(sample, "ready", firstFrame && (player.getPlaybackState() == Player.STATE_READY
                || player.getPlaybackState() == Player.STATE_ENDED));
        put(sample, "seeking", pendingState != null);
        put(sample, "appliedCommand", appliedCommand);
        put(sample, "error", error);
        put(sample, "events", events);
        // The events array is handed to the sample and replaced, so each event is returned once.
        events = new JSONArray();
        return sample;
    }

    void apply(JSONObject command) {
        // Volume commands skip the id check and are limited to 0..1. For state commands a missing
        // id reads as 0.
        if (player == null || command.optInt("session", -1) != session) return;
        if ("volume".equals(command.optString("type"))) {
            player.setVolume((float) Math.max(0, Math.min(1, command.optDouble("value", 1))));
            return;
        }
        if (!"state".equals(command.optString("type"))) return;
        long id = command.optLong("id");
        if (id < appliedCommand) return;
        endHold(false);
        // Before ready the command is stored and replayed from onPlaybackStateChanged; a later
        // command replaces it.
        if (player.getPlaybackState() != Player.STATE_READY
                && player.getPlaybackState() != Player.STATE_ENDED) {
            pendingState = command;
            return;
        }
        pendingState = null;
        double speed = command.optDouble("speed", 1);
        double time = command.optDouble("time", 0);
        // Non-finite values or a negative time drop the command without updating appliedCommand.
        if (!Double.isFinite(time) || !Double.isFinite(speed) || time < 0) return;
        boolean playing = command.optBoolean("playing");
        if (playing) {
            // A playing state is advanced by its age, capped at 15 s. A missing issuedAt gives
            // age 0.
            double age = Math.max(0, Math.min(15, (System.currentTimeMillis()
                    - command.optDouble("issuedAt", System.currentTimeMillis())) / 1_000d));
            // Example: time 100, issued 3 s ago, speed 1.5 gives time 104.5. A paused state is not
            // advanced.
            time += age * speed;
        }
        if (command.optBoolean("seek")) {
            long durationMs = player.getDuration();
            long targetMs = (long) (time * 1_000);
            // The seek target is held to the duration when it is known, and to at least 0.
            if (durationMs != C.TIME_UNSET) {
                targetMs = Math.min(targetMs, durationMs);
            }
            player.seekTo(Math.max(0, targetMs));
        }
        // Speed is limited to 0.25..4, so 8 becomes 4. Calls go straight to player, so no events
        // are recorded.
        player.setPlaybackSpeed((float) Math.max(0.25, Math.min(4, speed)));
        player.setPlayWhenReady(playing);
        appliedCommand = id;
    }

    private static PlaybackRecovery.Failure describe(PlaybackException exception) {
        // Checks at most 12 links of the cause chain for an HTTP response-code exception; status 0
        // means none was found.
        Throwable cause = exception;
        for (int depth = 0; cause != null && depth < 12; depth++, cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return new PlaybackRecovery.Failure(exception.errorCode,
                        ((HttpDataSource.InvalidResponseCodeException) cause).responseCode);
            }
        }
        return new PlaybackRecovery.Failure(exception.errorCode, 0);
    }

    private void watchLoading(ExoPlayer expected) {
        // Only one load timeout at a time, and none while suspended, for a replaced player or
        // while a retry waits.
        if (suspended || expected != player || loadTimeout != null || retryTask != null) return;
        long now = SystemClock.elapsedRealtime();
        recovery.loading(now);
        loadTimeout = () -> {
            loadTimeout = null;
            if (expected != player || suspended) return;
            // When it fires, it recovers only if recovery.expired reports true, as a
            // connection-timeout failure with status 0.
            if (recovery.expired(SystemClock.elapsedRealtime())) {
                recover(expected, new PlaybackRecovery.Failure(
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT, 0));
            }
        };
        handler.postDelayed(loadTimeout, recovery.remaining(now));
    }

    private void cancelRecoveryTasks() {
        if (loadTimeout != null) handler.removeCallbacks(loadTimeout);
        if (retryTask != null) handler.removeCallbacks(retryTask);
        loadTimeout = null; retryTask = null;
    }

    private void recover(ExoPlayer expected, PlaybackRecovery.Failure failure) {
        // Ignored for a replaced player or while a retry is already queued.
        if (player != expected || retryTask != null) return;
        cancelRecoveryTasks();
        deferredFailure = failure;
        error = failure.message();
        // While suspended the failure stays in deferredFailure for resumeLoading to replay.
        if (suspended) return;
        endHold(false);
        // A non-negative delay schedules a retry on the same player; a negative one ends playback.
        long delay = recovery.retryDelay(failure);
        if (delay >= 0) {
            listener.onStatus("线路加载中断，正在自动重试… " + error);
            retryTask = () -> {
                retryTask = null;
                if (player != expected || suspended) return;
                deferredFailure = null;
                // stop then prepare reloads the same media item. watchLoading runs after retryTask
                // is nulled, so the new attempt gets its own timeout.
                expected.stop();
                watchLoading(expected);
                expected.prepare();
            };
            handler.postDelayed(retryTask, delay);
            return;
        }
        // The position is read before release, because release nulls and releases the player.
        double resume = Math.max(0, expected.getCurrentPosition() / 1_000d);
        release();
        playbackFailure.onFailure(failure, resume);
    }

    /**
     * Leaves session unchanged; open increments it.
     */
    void release() {
        firstFrame = false;
        cancelRecoveryTasks();
        recovery.reset();
        deferredFailure = null;
        hold.reset();
        danmaku.update(null);
        pendingState = null;
        events = new JSONArray();
        view.setPlayer(null);
        if (player != null) {
            ExoPlayer old = player;
            // The field is nulled before release, so callbacks from the old player fail their
            // identity check.
            player = null;
            old.release();
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        // org.json rejects non-finite doubles with a JSONException, so such a value is left out of
        // the object.
        try { object.put(key, value); } catch (JSONException ignored) {}
    }
}
