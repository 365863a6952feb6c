// Stand-in for the ijk player engine, which decodes nothing: it reads the start of its data source
// over HTTP and reports prepared and the first frame when the source answers 2xx, an error when it
// does not. A video size and a duration come only where the source states them (an HLS
// RESOLUTION=WxH, an X-Content-Duration header). While started its position follows the clock.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * prepareAsync probes the source on its own thread and posts the outcome to the handler's looper,
 * which sets width, height and duration before the prepared listener runs; start, pause and seekTo
 * then track position against startedAt, where -1 means stopped.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private final Handler callbacks = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private OnPreparedListener prepared;
    private OnCompletionListener completion;
    private OnErrorListener error;
    private OnInfoListener info;
    private OnVideoSizeChangedListener size;
    private volatile String source;
    private volatile boolean released;
    private int width, height;
    private long duration, position, startedAt = -1;
    private final Runnable complete = () -> {
        if (released || startedAt < 0) return;
        position = duration;
        startedAt = -1;
        if (completion != null) completion.onCompletion(this);
    };

    /**
     * Options are ignored in this stub, unlike ijkplayer, which passes them to its engine.
     */
    public void setOption(int category, String name, long value) {}

    public void setOption(int category, String name, String value) {}

    /**
     * The surface is ignored here, whereas ijkplayer renders video frames into it.
     */
    public void setSurface(Surface surface) {}

    public void setVolume(float left, float right) {}

    /**
     * Looping is ignored, so completion still fires at the stated duration, whereas ijkplayer
     * restarts playback.
     */
    public void setLooping(boolean looping) {}

    public void setOnPreparedListener(OnPreparedListener listener) { prepared = listener; }

    public void setOnCompletionListener(OnCompletionListener listener) { completion = listener; }

    public void setOnErrorListener(OnErrorListener listener) { error = listener; }

    public void setOnInfoListener(OnInfoListener listener) { info = listener; }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { size = listener; }

    public void setDataSource(String path) { source = path; }

    public void prepareAsync() {
        String path = source;
        new Thread(() -> {
            boolean ok = false;
            int w = 0, h = 0;
            long ms = 0;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try {
                    ok = connection.getResponseCode() / 100 == 2;
                    if (ok) {
                        String stated = connection.getHeaderField("X-Content-Duration");
                        if (stated != null) ms = (long) (Double.parseDouble(stated.trim()) * 1000);
                        byte[] head = new byte[16384];
                        int n = 0, r;
                        try (InputStream in = connection.getInputStream()) {
                            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) n += r;
                        }
                        Matcher m = RESOLUTION.matcher(new String(head, 0, n, StandardCharsets.ISO_8859_1));
                        if (m.find()) { w = Integer.parseInt(m.group(1)); h = Integer.parseInt(m.group(2)); }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                ok = false;
            }
            boolean answered = ok;
            int fw = w, fh = h;
            long fms = ms;
            callbacks.post(() -> {
                if (released) return;
                if (!answered) {
                    if (error != null) error.onError(this, MEDIA_ERROR_UNKNOWN, -1004);
                    return;
                }
                width = fw;
                height = fh;
                duration = fms;
                if (prepared != null) prepared.onPrepared(this);
                if (released) return;
                if (width > 0 && size != null) size.onVideoSizeChanged(this, width, height, 1, 1);
                if (info != null) info.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            });
        }, "ijk-stand-in").start();
    }

    public int getVideoWidth() { return width; }

    public int getVideoHeight() { return height; }

    public long getDuration() { return duration; }

    public long getCurrentPosition() {
        return startedAt < 0 ? position : Math.min(duration > 0 ? duration : Long.MAX_VALUE,
                position + SystemClock.uptimeMillis() - startedAt);
    }

    public void start() {
        if (released || startedAt >= 0) return;
        startedAt = SystemClock.uptimeMillis();
        if (duration > 0) callbacks.postDelayed(complete, Math.max(0, duration - position));
    }

    public void pause() {
        if (startedAt < 0) return;
        position = getCurrentPosition();
        startedAt = -1;
        callbacks.removeCallbacks(complete);
    }

    public void seekTo(long ms) {
        boolean wasPlaying = startedAt >= 0;
        pause();
        position = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
        if (wasPlaying) start();
    }

    public void release() {
        released = true;
        startedAt = -1;
        callbacks.removeCallbacksAndMessages(null);
    }
}
