/*
 * Plays a stream URI into this view's surface with an IjkMediaPlayer, switching to the platform
 * MediaPlayer when ijk cannot load, reports an error, or does not prepare in time, and using the
 * platform player directly for android.resource URIs. Caller-facing methods record intent in
 * volatile fields, bump the generation counter when the source changes, and post player work to
 * the engine handler. Player callbacks check generation and player identity before acting, and
 * they post listener calls to the main thread with a second generation check. Surface callbacks
 * start an open once both a URI and a valid surface exist. For on-demand content, a 500 ms polling
 * loop caches position and duration so the inherited getters can answer without touching a player.
 */
package com.calranix.m3uplayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

final class LiveVideoView extends VideoView {
    /**
     * Static, so it is shared by every instance: after one LinkageError shows the ijk library
     * cannot load, later opens in the process go straight to the platform player.
     */
    private static volatile boolean ijkUnavailable;

    interface SizeListener {
        void changed(int width, int height);
    }

    interface AspectProvider {
        int mode();
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Handler engine;
    private final AspectProvider aspect;
    /**
     * Incremented on a new URI, on stop, and on a surface loss that releases the player. Posted
     * tasks and callbacks capture it and do nothing once it differs, so work for an earlier source
     * cannot touch the current one.
     */
    private volatile int generation;
    /**
     * Set when the surface is destroyed inside the resize window, so that the next surfaceCreated
     * reattaches or reopens for the same generation instead of treating it as a fresh surface.
     */
    private volatile boolean reattachSurface;
    private volatile Surface surface;
    /**
     * Uptime deadline set by keepSurfaceDuringResize; stopPlayback zeroes it so any later surface
     * destruction releases the player.
     */
    private volatile long keepSurfaceUntil;
    private SizeListener sizeListener;

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private Runnable firstFrameListener, audioUnavailable;
    /**
     * Makes the first-frame listener fire once per player; open and release reset it.
     */
    private boolean rendered;

    private volatile boolean muted;
    private volatile boolean looping;
    private volatile boolean vod;
    private volatile boolean playing;
    /**
     * A durationMs of -1 means unknown, which matches what getDuration returns for live content.
     */
    private volatile int durationMs = -1, positionMs, videoWidth, videoHeight;

    /**
     * Position in ms that the platform player seeks to after it replaces ijk partway through
     * on-demand playback.
     */
    private int resumeAfterFallback;
    private volatile Uri wanted;
    /**
     * Last start or pause intent. Prepared listeners read it to decide whether to start the player
     * or leave it paused.
     */
    private volatile boolean wantsPlay;
    private IjkMediaPlayer ijk;
    private MediaPlayer nativePlayer;
    private boolean prepared, nativeFallback;
    /**
     * positionSampler is a token: each polling loop carries the value it started with, and release
     * or a new prepare bumps it so the older loop stops. activeGeneration is the generation the
     * held player was opened for, or -1 when no player is held.
     */
    private int positionSampler, activeGeneration = -1;
    /**
     * Uptime until which polling must not overwrite positionMs, so a just-requested seek target is
     * not replaced by a pre-seek reading.
     */
    private volatile long seekPendingUntil;

    LiveVideoView(Context context, Handler engine, AspectProvider aspect) {
        super(context);
        this.engine = engine;
        this.aspect = aspect;
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surface = holder.getSurface();
                if (reattachSurface) {
                    reattachSurface = false;
                    int gen = generation;
                    Surface target = surface;
                    // Runs on the engine handler. It bails out if a new source, another surface,
                    // or an invalid surface appeared before it ran.
                    engine.post(() -> {
                        if (gen != generation || surface != target || !target.isValid()) return;
                        // A player that survived for this generation only needs the new surface.
                        // If handing it over throws, the player is released and reopened below.
                        if (activeGeneration == gen && (ijk != null || nativePlayer != null)) {
                            try {
                                if (ijk != null) ijk.setSurface(target);
                                else nativePlayer.setSurface(target);
                                return;
                            } catch (Exception | LinkageError ignored) {
                                release();
                            }
                        }
                        if (wanted != null) open(gen, wanted, target);
                    });
                }
                else enqueueOpen();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Opens only when no surface is recorded yet; otherwise surfaceCreated has already
                // handled this surface.
                if (surface == null) {
                    surface = holder.getSurface();
                    enqueueOpen();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surface = null;
                // Within the resize window the player is kept and only flagged for reattachment,
                // so a brief surface recreation does not restart the stream.
                if (wanted != null && SystemClock.uptimeMillis() < keepSurfaceUntil) {
                    reattachSurface = true;
                    return;
                }
                // Bumping the generation first makes pending callbacks for this player drop their
                // work before the release runs on the engine.
                generation++;
                playing = false;
                engine.post(LiveVideoView.this::release);
            }
        });
    }

    void configureAudio(boolean muted, boolean looping) {
        this.muted = muted;
        this.looping = looping;
    }

    void configureVod(boolean vod) {
        this.vod = vod;
    }

    void setSizeListener(SizeListener listener) {
        sizeListener = listener;
    }

    void keepSurfaceDuringResize() {
        // Opens a 2 second window in which a surface destruction keeps the player instead of
        // releasing it.
        keepSurfaceUntil = SystemClock.uptimeMillis() + 2_000L;
    }

    int streamWidth() {
        return videoWidth;
    }

    int streamHeight() {
        return videoHeight;
    }

    void setAudioUnavailable(Runnable listener) {
        audioUnavailable = listener;
    }

    void setFirstFrameListener(Runnable listener) {
        firstFrameListener = listener;
    }

    private void firstFrame(int gen) {
        if (!rendered) {
            rendered = true;
            ui.post(() -> {
                if (gen == generation && firstFrameListener != null) firstFrameListener.run();
            });
        }
    }

    @Override
    public void setVideoURI(Uri uri) {
        // Resets the cached stream state and bumps the generation so callbacks from the previous
        // source are ignored, then opens if a surface is ready.
        wanted = uri;
        wantsPlay = true;
        playing = false;
        ++generation;
        videoWidth = videoHeight = 0;
        durationMs = -1;
        positionMs = resumeAfterFallback = 0;
        seekPendingUntil = 0;
        enqueueOpen();
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Snapshots the current generation, URI and surface. The posted open validates them again,
     * because they can change before it runs.
     */
    private void enqueueOpen() {
        int gen = generation;
        Uri uri = wanted;
        Surface target = surface;
        if (uri != null && target != null && target.isValid()) {
            engine.post(() -> open(gen, uri, target));
        }
    }

    /**
     * Compares against the live fields, so a stopped view (wanted null), a newer generation, or a
     * swapped or invalid surface fails the check.
     */
    private boolean valid(int gen, Uri uri, Surface target) {
        return gen == generation && wanted != null && surface == target && target.isValid();
    }

    /**
     * True only while the callback's player is still the one held and its generation is current,
     * so late callbacks from a released player are ignored.
     */
    private boolean current(int gen, IjkMediaPlayer target) {
        return gen == generation && ijk == target && wanted != null;
    }

    private boolean current(int gen, MediaPlayer target) {
        return gen == generation && nativePlayer == target && wanted != null;
    }

    private void open(int gen, Uri uri, Surface target) {
        if (!valid(gen, uri, target)) return;
        // surfaceCreated and surfaceChanged can both enqueue an open for the same generation; this
        // skips the second one.
        if (activeGeneration == gen && (ijk != null || nativePlayer != null)) return;
        release();
        nativeFallback = false;
        // Checked again after release, because the source or surface may have changed while the
        // old player was being freed.
        if (!valid(gen, uri, target)) return;
        if (ijkUnavailable || "android.resource".equals(uri.getScheme())) {
            nativeFallback = true;
            openNative(gen, uri, target);
            return;
        }
        try {
            openIjk(gen, uri, target);
        } catch (LinkageError ignored) {
            ijkUnavailable = true;
            fallbackNative(gen, uri, target);
        } catch (Exception ignored) {
            fallbackNative(gen, uri, target);
        }
    }

    private void openIjk(int gen, Uri uri, Surface target) throws Exception {
        IjkMediaPlayer player = new IjkMediaPlayer();
        // ijk and activeGeneration are stored before any option is set. If a later call throws,
        // fallbackNative's release() then frees this partly configured player.
        ijk = player;
        activeGeneration = gen;
        prepared = rendered = false;
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "subtitle", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2");
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        // ffmpeg reads analyzeduration in microseconds, so live streams probe for about 1.5 s
        // before starting.
        if (!vod) player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1_500_000);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", "Mainstream-M3U-Player/1.6.9");
        player.setSurface(target);
        player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        player.setLooping(looping);
        player.setOnVideoSizeChangedListener((mp, width, height, sarNum, sarDen) -> {
            if (current(gen, player)) publishSize(gen, width, height);
        });
        player.setOnPreparedListener(mp -> {
            if (!current(gen, player)) return;
            prepared = true;
            publishSize(gen, player.getVideoWidth(), player.getVideoHeight());
            if (vod) {
                // ijk reports times as long; asInt clamps them into the int range used by the
                // getters.
                durationMs = asInt(player.getDuration());
                positionMs = asInt(player.getCurrentPosition());
                samplePosition(gen, ++positionSampler);
            }
            try {
                player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
                if (wantsPlay) {
                    player.start();
                    playing = true;
                } else {
                    player.pause();
                }
            } catch (Exception ignored) {
                fallbackNative(gen, uri, target);
                return;
            }
            // Passes null because the prepared listener expects a MediaPlayer and ijk has none to
            // give.
            notifyPrepared(gen, null);
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (current(gen, player) && what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) firstFrame(gen);
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Re-checked on the engine handler before falling back, since a newer source may have
            // arrived in between; returning true marks the error as handled.
            if (current(gen, player)) engine.post(() -> {
                if (current(gen, player)) fallbackNative(gen, uri, target);
            });
            return true;
        });
        player.setOnCompletionListener(mp -> {
            if (current(gen, player)) {
                playing = false;
                notifyCompletion(gen, null);
            }
        });
        player.setDataSource(uri.toString());
        // setDataSource may take a while, so a source change or surface loss during it drops this
        // player instead of preparing it.
        if (!valid(gen, uri, target)) {
            release();
            return;
        }
        player.prepareAsync();
        // Switch to the platform player if ijk has not prepared in time.
        engine.postDelayed(() -> {
            if (current(gen, player) && !prepared) fallbackNative(gen, uri, target);
        }, vod ? 9_000 : 3_000);
    }

    private void fallbackNative(int gen, Uri uri, Surface target) {
        // nativeFallback limits each open to one switch, so a timeout and an error arriving for
        // the same player do not both reopen.
        if (!valid(gen, uri, target) || nativeFallback) return;
        nativeFallback = true;
        // Keeps the last sampled position, so on-demand playback resumes near where ijk stopped.
        if (vod) resumeAfterFallback = positionMs;
        release();
        if (valid(gen, uri, target)) openNative(gen, uri, target);
    }

    private void openNative(int gen, Uri uri, Surface target) {
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            // Stored before configuration, so the catch's reportError releases the partly built
            // player.
            nativePlayer = player;
            activeGeneration = gen;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            player.setSurface(target);
            player.setOnVideoSizeChangedListener((mp, width, height) -> {
                if (current(gen, mp)) publishSize(gen, width, height);
            });
            player.setOnPreparedListener(mp -> {
                if (!current(gen, mp)) return;
                prepared = true;
                publishSize(gen, mp.getVideoWidth(), mp.getVideoHeight());
                if (vod) {
                    durationMs = mp.getDuration();
                    positionMs = resumeAfterFallback;
                    // A resume position of 0 means no ijk playback to continue, so no seek is
                    // issued.
                    if (resumeAfterFallback > 0) {
                        try { mp.seekTo(resumeAfterFallback); }
                        catch (Exception ignored) {}
                    }
                    samplePosition(gen, ++positionSampler);
                }
                try {
                    mp.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
                    mp.setLooping(looping);
                    if (wantsPlay) {
                        mp.start();
                        playing = true;
                    }
                } catch (Exception ignored) {
                    // A failure while starting the platform player is reported as an error,
                    // because no further player is left to fall back to.
                    reportError(gen, mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    return;
                }
                notifyPrepared(gen, mp);
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (current(gen, mp) && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) firstFrame(gen);
                // When audio cannot play and the view is not muted, the caller is told on the main
                // thread.
                if (current(gen, mp) && what == MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING
                        && !muted) ui.post(() -> {
                    if (generation == gen && audioUnavailable != null) audioUnavailable.run();
                });
                return false;
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (current(gen, mp)) reportError(gen, mp, what, extra);
                return true;
            });
            player.setOnCompletionListener(mp -> {
                if (current(gen, mp)) {
                    playing = false;
                    notifyCompletion(gen, mp);
                }
            });
            player.setDataSource(getContext(), uri);
            if (!valid(gen, uri, target)) {
                release();
                return;
            }
            player.prepareAsync();
        } catch (Exception ignored) {
            // Any setup failure is reported as MEDIA_ERROR_UNKNOWN; player is null if the
            // constructor itself threw.
            reportError(gen, player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void publishSize(int gen, int width, int height) {
        // Zero or negative sizes are ignored, so a stream without video keeps the last known size.
        if (width < 1 || height < 1) return;
        videoWidth = width;
        videoHeight = height;
        ui.post(() -> {
            if (gen == generation) {
                // Requests layout so onMeasure runs again with the new stream size.
                requestLayout();
                if (sizeListener != null) sizeListener.changed(width, height);
            }
        });
    }

    private void notifyPrepared(int gen, MediaPlayer mp) {
        ui.post(() -> {
            if (gen == generation && preparedListener != null) preparedListener.onPrepared(mp);
        });
    }

    private void notifyCompletion(int gen, MediaPlayer mp) {
        ui.post(() -> {
            if (gen == generation && completionListener != null) completionListener.onCompletion(mp);
        });
    }

    private void reportError(int gen, MediaPlayer mp, int what, int extra) {
        if (gen != generation) return;
        playing = false;
        // Released before notifying, so the error listener sees no player left running.
        release();
        ui.post(() -> {
            if (gen == generation && errorListener != null) errorListener.onError(mp, what, extra);
        });
    }

    private void release() {
        // Bumping the token ends any polling loop, and clearing the fields before releasing makes
        // late callbacks from these players fail current().
        ++positionSampler;
        IjkMediaPlayer player = ijk;
        ijk = null;
        MediaPlayer nativeCopy = nativePlayer;
        nativePlayer = null;
        prepared = rendered = playing = false;
        activeGeneration = -1;
        if (player != null) try { player.release(); }
        catch (Exception | LinkageError ignored) {}
        if (nativeCopy != null) try { nativeCopy.release(); }
        catch (Exception ignored) {}
    }

    @Override
    public void start() {
        // wantsPlay is set at once so a start before prepare is honoured by the prepared listener;
        // the posted part only acts when prepared and not already playing.
        wantsPlay = true;
        int gen = generation;
        engine.post(() -> {
            if (gen != generation || !prepared || playing) return;
            try {
                if (ijk != null) ijk.start();
                else if (nativePlayer != null) nativePlayer.start();
                else return;
                playing = true;
            } catch (Exception ignored) {}
        });
    }

    @Override
    public void pause() {
        // Recording the intent at once makes a pause before prepare leave the player paused when
        // the prepared listener runs.
        wantsPlay = false;
        int gen = generation;
        engine.post(() -> {
            if (gen != generation || !prepared || !playing) return;
            try {
                if (ijk != null) ijk.pause();
                else if (nativePlayer != null) nativePlayer.pause();
                playing = false;
            } catch (Exception ignored) {}
        });
    }

    private static int asInt(long value) {
        // Clamps into 0..Integer.MAX_VALUE; for example -1 becomes 0 and 3,000,000,000 becomes
        // 2,147,483,647.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Reschedules itself every 500 ms and stops once the generation or token changes, the content
     * is not on-demand, or the player is no longer prepared.
     */
    private void samplePosition(int gen, int sampler) {
        if (gen != generation || sampler != positionSampler || !vod || !prepared) return;
        try {
            if (SystemClock.uptimeMillis() >= seekPendingUntil) {
                if (ijk != null) {
                    positionMs = asInt(ijk.getCurrentPosition());
                    durationMs = asInt(ijk.getDuration());
                } else if (nativePlayer != null) {
                    positionMs = nativePlayer.getCurrentPosition();
                    durationMs = nativePlayer.getDuration();
                }
            }
        } catch (Exception ignored) {}
        engine.postDelayed(() -> samplePosition(gen, sampler), 500);
    }

    @Override
    public int getCurrentPosition() {
        // Returns the cached value, so the call is cheap from the main thread.
        return vod ? positionMs : 0;
    }

    @Override
    public int getDuration() {
        return vod ? durationMs : -1;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekTo(int value) {
        if (!vod) return;
        int gen = generation;
        final int target;
        // The target is published at once so the UI shows it immediately; negative values clamp to
        // 0, so seekTo(-300) seeks to 0.
        positionMs = target = Math.max(0, value);
        seekPendingUntil = SystemClock.uptimeMillis() + 1_500L;
        engine.post(() -> {
            if (gen != generation || !prepared) return;
            try {
                // The window is set again when the seek is actually issued, so the 1.5 s count
                // starts from the real seek rather than from the request.
                seekPendingUntil = SystemClock.uptimeMillis() + 1_500L;
                if (ijk != null) ijk.seekTo(target);
                else if (nativePlayer != null) nativePlayer.seekTo(target);
            } catch (Exception ignored) {}
        });
    }

    // VideoView only allows seeking once its own player prepares, which this view never uses.
    @Override
    public boolean canSeekBackward() {
        return vod;
    }

    @Override
    public boolean canSeekForward() {
        return vod;
    }

    @Override
    public void stopPlayback() {
        // Clearing wanted stops surface callbacks from reopening, and zeroing keepSurfaceUntil
        // makes a later surface destruction release instead of keep.
        wanted = null;
        keepSurfaceUntil = 0;
        reattachSurface = wantsPlay = playing = false;
        ++generation;
        videoWidth = videoHeight = 0;
        durationMs = -1;
        positionMs = 0;
        engine.post(this::release);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops playback before the view is detached, so no player outlives the window.
        stopPlayback();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int maxWidth = MeasureSpec.getSize(widthSpec);
        int maxHeight = MeasureSpec.getSize(heightSpec);
        // If the spec gives no size, the measurement from super stands; otherwise the view takes
        // the size that AspectLayout.size computes from the stream size and the current aspect
        // mode.
        if (maxWidth <= 0 || maxHeight <= 0) return;
        int[] size = AspectLayout.size(maxWidth, maxHeight, videoWidth, videoHeight, aspect.mode());
        setMeasuredDimension(size[0], size[1]);
    }

}
