package com.jalnoren.abtest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import abtestserver.AbTestServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The host app's part in the tests and the example
 */
class HostApp {

    /**
     * Starts the A/B test server stand-in and points the library's requests at it
     */
    static AbTestServer startServer() throws IOException {
        AbTestServer server = new AbTestServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        return server;
    }

    /**
     * Idles the main looper, where Volley answers, until done or millis have passed
     */
    static boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
