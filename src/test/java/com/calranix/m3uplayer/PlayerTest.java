/*
 * Drives LiveVideoView through three tunes against a local ProviderServer, with Robolectric's
 * shadow media player standing in for playback. Each listener appends a short tag to the shared
 * events list, and the list is cleared before each tune so that each assertion sees the callbacks
 * of one tune only. Work posted to the engine thread and to the main thread is advanced by run,
 * which must follow every setVideoURI. The first tune reports prepared with a player, the second
 * reports a size around a prepared call without one plus a first frame, and the third reports only
 * an error.
 */
package com.calranix.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Written from the listener lambdas and read by the assertions. It holds strings such as
     * "1280x720", so comparing toString() checks both which callbacks fired and their order.
     */
    final List<String> events = new ArrayList<>();

    LiveVideoView player(HandlerThread engine, Activity activity) {
        // View work goes to the engine thread's looper while the listeners are set on the main
        // thread, and the aspect supplier pins the layout to FIT.
        LiveVideoView view = new LiveVideoView(activity, new Handler(engine.getLooper()), () -> AspectLayout.FIT);
        activity.setContentView(view);
        view.setOnPreparedListener(mp -> events.add("prepared " + (mp != null)));
        view.setFirstFrameListener(() -> events.add("frame"));
        // ArrayList.add returns true here, so the && leaves the listener returning true after
        // recording the tag.
        view.setOnErrorListener((mp, what, extra) -> events.add("error") && true);
        view.setSizeListener((width, height) -> events.add(width + "x" + height));
        return view;
    }

    /**
     * The two loopers are pumped in turn because work that one thread posts to the other runs only
     * in a later round. Each round sleeps 5 ms of real time and advances the main looper by 10 ms,
     * so 100 rounds cover about one second of main-looper time.
     */
    void run(HandlerThread engine) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(5);
            shadowOf(engine.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test public void ijkFailureFallsBackToThePlatformPlayerOnce() throws Exception {
        ProviderServer provider = new ProviderServer(0);
        HandlerThread engine = new HandlerThread("engine");
        engine.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Device device = new Device();
        try {
            // Each data source gets media info with a 60,000 ms duration and zero preparation
            // delay, so the shadow player can prepare the first two tunes.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
            LiveVideoView view = player(engine, activity);
            // Gives the view a surface and reports surfaceCreated to every callback registered on
            // it, so a surface exists before the first tune starts.
            device.surfaces.put(view, new android.view.Surface(new android.graphics.SurfaceTexture(0)));
            for (android.view.SurfaceHolder.Callback callback : Device.fake(view).getCallbacks())
                callback.surfaceCreated(Device.holder(view, device.surfaces.get(view)));
            view.setVideoURI(Uri.parse(provider.base() + "/live/demo/secret/102.m3u8"));
            run(engine);
            assertEquals("[prepared true]", events.toString());
            assertTrue(view.isPlaying());

            events.clear();
            view.setVideoURI(Uri.parse(provider.base() + "/live/demo/secret/101.m3u8"));
            run(engine);
            // On the second tune the size is reported both before and after a prepared callback
            // whose player is null, and the first frame follows them.
            assertEquals("[1280x720, prepared false, 1280x720, frame]", events.toString());

            events.clear();
            // With no media info for any source, the third tune produces exactly one error event
            // and no size, prepared or frame event.
            ShadowMediaPlayer.setMediaInfoProvider(source -> null);
            view.setVideoURI(Uri.parse(provider.base() + "/live/demo/secret/999.ts"));
            run(engine);
            assertEquals("[error]", events.toString());
        } finally {
            // Runs even when an assertion fails, so the engine thread and the provider never
            // outlive the test.
            engine.quitSafely();
            provider.stop();
        }
    }
}
