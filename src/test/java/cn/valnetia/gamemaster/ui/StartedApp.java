/*
 * Starts the app for the UI tests with Robolectric's choreographer paused and sending frames every
 * 16 ms, and builds intents against the application context.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import cn.valnetia.gamemaster.AppDriver;

/** Test set-up: the app started as a user starts it (consent given, VPN service bound, main screen in front). */
final class StartedApp {
    private StartedApp() {
    }

    static AppDriver start() throws Exception {
        // The host's frames come at a frame's interval, as a display's do: a smooth scroll or an endless animator
        // then runs over time instead of spinning at one instant inside an activity's start.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The frame settings come before the start, so the first activity already draws at that
        // pace.
        return AppDriver.startApp();
    }

    static Intent intentFor(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }
}
