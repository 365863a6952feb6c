// Stand-in for the device (screen, remote, surfaces, platform media player): drives MainActivity
// under Robolectric. It creates the surface of each SurfaceView when it is shown, answers the
// platform MediaPlayer through ShadowMediaPlayer (a stream plays when its URL answers 2xx, for the
// duration it states), and reads actions, one a line, printing the screen after each:
// screen, type HINT TEXT, click TEXT, long TEXT, back, wait MS, restart, quit.
package com.calranix.m3uplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.InputType;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Device {
    ActivityController<MainActivity> app;
    final Map<SurfaceView, Surface> surfaces = new IdentityHashMap<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ProviderServer provider = new ProviderServer(Integer.getInteger("provider.port", 8080));
        System.out.println(provider.describe());
        start();
        System.out.println(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                act(line);
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
            System.out.println(screen());
        }
        app.pause().stop().destroy();
        provider.stop();
    }

    /** Registers the KeyStore and media stand-ins, then launches MainActivity. */
    void start() throws Exception {
        if (app == null) {
            AndroidKeyStoreStandIn.install();
            ShadowMediaPlayer.setMediaInfoProvider(Device::media);
        }
        app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    MainActivity activity() { return app.get(); }

    static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String uri = (String) field.get(source);
            // The duration is not read from the media as on a device. It comes from the
            // X-Content-Duration header in seconds, so 2.5 gives 2500 ms. It is Integer.MAX_VALUE
            // ms when that header is absent, and any android.resource URI lasts 2000 ms.
            int duration = Integer.MAX_VALUE;
            if (!uri.startsWith("android.resource:")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                try {
                    if (connection.getResponseCode() / 100 != 2) return null;
                    String stated = connection.getHeaderField("X-Content-Duration");
                    if (stated != null) duration = (int) (Double.parseDouble(stated) * 1000);
                } finally {
                    connection.disconnect();
                }
            } else duration = 2000;
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
            info.scheduleInfoAtOffset(0, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        } catch (Exception e) {
            // No answer: setDataSource throws and the player reports an error.
            return null;
        }
    }

    void act(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "screen": break;
            case "type": type(rest); break;
            case "click": click(rest, false); break;
            case "long": click(rest, true); break;
            // Back calls onBackPressed directly, so unlike a real back key nothing passes through
            // dispatchKeyEvent or onKeyDown first.
            case "back": activity().onBackPressed(); break;
            case "wait": waitFor(Long.parseLong(rest.trim())); break;
            case "restart":
                app.pause().stop().destroy();
                surfaces.clear();
                start();
                break;
            default: throw new IllegalArgumentException("unknown action: " + parts[0]);
        }
        settle();
    }

    /** Device time passes; the main looper runs and background work finishes. */
    void waitFor(long ms) throws Exception {
        settle();
        for (long left = ms; left > 0; left -= 100) {
            // Time advances in steps of at most 100 ms, with a settle after each, so wait 250
            // idles the main looper for 100, 100 and then 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 100)));
            settle();
        }
    }

    void settle() throws Exception {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity activity = activity();
            if (activity.engineThread.isAlive()) shadowOf(activity.engineThread.getLooper()).idle();
            surfaces();
            boolean busy = activity.worker.getActiveCount() > 0 || !activity.worker.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) busy |= thread.getName().equals("ijk-stand-in");
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 5 : 2);
        }
    }

    /** Creates the surface of each shown SurfaceView, and destroys it when the view goes. */
    void surfaces() {
        List<SurfaceView> shown = new ArrayList<>();
        for (View view : views(activity().getWindow().getDecorView()))
            if (view instanceof SurfaceView && view.isShown()) shown.add((SurfaceView) view);
        for (SurfaceView view : new ArrayList<>(surfaces.keySet())) {
            if (shown.contains(view)) continue;
            SurfaceHolder holder = holder(view, surfaces.remove(view));
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake(view).getCallbacks())) callback.surfaceDestroyed(holder);
        }
        for (SurfaceView view : shown) {
            if (surfaces.containsKey(view)) continue;
            Surface surface = new Surface(new SurfaceTexture(0));
            surfaces.put(view, surface);
            SurfaceHolder holder = holder(view, surface);
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake(view).getCallbacks())) {
                callback.surfaceCreated(holder);
                // Every callback gets RGBA_8888 and the view's current size, whatever setFormat or
                // setFixedSize asked for, since the holder below ignores both; on a device a fixed
                // size would be reported instead.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
    }

    static ShadowSurfaceView.FakeSurfaceHolder fake(SurfaceView view) {
        return ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
    }

    /** The view's holder, giving the surface that the device made. */
    static SurfaceHolder holder(SurfaceView view, Surface surface) {
        SurfaceHolder fake = fake(view);
        return new SurfaceHolder() {
            @Override public void addCallback(Callback callback) { fake.addCallback(callback); }
            @Override public void removeCallback(Callback callback) { fake.removeCallback(callback); }
            @Override public boolean isCreating() { return false; }
            @Override public void setType(int type) {}
            @Override public void setFixedSize(int width, int height) {}
            @Override public void setSizeFromLayout() {}
            @Override public void setFormat(int format) {}
            @Override public void setKeepScreenOn(boolean screenOn) {}
            // No canvas is ever given, even for a created surface, where a real holder would lock
            // one for drawing.
            @Override public Canvas lockCanvas() { return null; }
            @Override public Canvas lockCanvas(Rect dirty) { return null; }
            @Override public void unlockCanvasAndPost(Canvas canvas) {}
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
            @Override public Surface getSurface() { return surface; }
        };
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity().getWindow().getDecorView());
        if (activity().controller != null && activity().controller.isShowing()) roots.add(activity().controller);
        return roots;
    }

    void type(String rest) {
        for (View root : roots()) for (View view : views(root))
            if (view instanceof EditText && view.isShown()) {
                String hint = String.valueOf(((EditText) view).getHint());
                if (rest.equals(hint) || rest.startsWith(hint + " ")) {
                    ((EditText) view).setText(rest.substring(Math.min(rest.length(), hint.length() + 1)));
                    return;
                }
            }
        throw new IllegalArgumentException("no field: " + rest);
    }

    void click(String text, boolean longPress) {
        if (!longPress) for (View root : roots()) for (View view : views(root)) {
            if (!view.isShown() || !(text.equals(label(view)))) continue;
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null)
                if (target.isClickable() && target.isEnabled()) {
                    // A click goes through performClick to the first clickable, enabled view from
                    // the label upward, with no touch events, so touch listeners never see it.
                    target.performClick();
                    return;
                }
        }
        for (View root : roots()) for (View view : views(root)) {
            if (!(view instanceof AdapterView) || !view.isShown()) continue;
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // A fresh view is built for every item, so items that a device would show only
                // after scrolling can still be clicked here.
                View item = adapter.getView(i, null, list);
                if (!item(item).contains(text)) continue;
                // A long press calls the listener itself, so it throws when none is set and opens
                // no context menu, unlike the platform's long click.
                if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, item, i, adapter.getItemId(i));
                else list.performItemClick(item, i, adapter.getItemId(i));
                return;
            }
        }
        throw new IllegalArgumentException("nothing shows: " + text);
    }

    static String label(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup && !(root instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** The texts of a list or grid item, and a mark where it shows a picture. */
    static String item(View item) {
        StringBuilder out = new StringBuilder();
        for (View view : views(item)) {
            String part = view instanceof TextView ? ((TextView) view).getText().toString()
                    : view instanceof ImageView && shows((ImageView) view) ? "[picture]" : "";
            if (!part.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(part);
        }
        return out.toString();
    }

    static boolean shows(ImageView view) {
        Drawable picture = view.getDrawable();
        return picture != null && picture.getIntrinsicWidth() > 0;
    }

    /** The visible views' texts in order, the items of each visible list or grid, and the players. */
    String screen() {
        StringBuilder out = new StringBuilder("---- screen\n");
        for (View root : roots()) print(root, out);
        return out.append("----").toString();
    }

    void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof LiveVideoView) {
            LiveVideoView video = (LiveVideoView) view;
            try {
                Field wanted = LiveVideoView.class.getDeclaredField("wanted");
                wanted.setAccessible(true);
                Object uri = wanted.get(video);
                out.append("▶ ").append(uri == null ? "(stopped)" : uri).append(video.isPlaying() ? " playing" : "")
                        .append(video.getDuration() > 0 ? " " + video.getCurrentPosition() / 1000 + "s/" + video.getDuration() / 1000 + "s" : "")
                        .append(" view ").append(video.getMeasuredWidth()).append('x').append(video.getMeasuredHeight()).append('\n');
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                out.append("  ").append(i + 1).append(". ").append(item(adapter.getView(i, null, (ViewGroup) view))).append('\n');
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            boolean masked = (field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            String value = field.getText().toString();
            out.append('[').append(field.getHint()).append(": ").append(masked ? value.replaceAll(".", "•") : value).append("]\n");
        } else if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(((CompoundButton) view).getText()).append('\n');
        } else if (view instanceof Button) {
            out.append('(').append(((Button) view).getText()).append(")\n");
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append(view.isClickable() ? "(" : "[").append(view.getContentDescription()).append(shows((ImageView) view) ? " ▣" : "").append(view.isClickable() ? ")\n" : "]\n");
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
    }
}
