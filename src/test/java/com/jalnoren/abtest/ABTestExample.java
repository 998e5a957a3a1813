/*
 * Runs the library end to end against the local AbTestServer: loads the home_page test's values,
 * prints two of them, records two buy marks for the shown colour, reports them and waits until the
 * server counts them.
 */
package com.jalnoren.abtest;

import android.content.Context;

import abtestserver.AbTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, against the A/B test server stand-in:
 * mvn -q test -Dtest=ABTestExample
 */
@RunWith(RobolectricTestRunner.class)
public class ABTestExample {

    @Test
    public void run() throws Exception {
        AbTestServer server = HostApp.startServer();
        Context appContext = RuntimeEnvironment.getApplication();
        ABTest ab = ABTest.getInstance();

        ab.init(appContext, "home_page");
        // A null default keeps getValue null until the config arrives, so this polls for up to 10
        // seconds while idling the main looper.
        HostApp.await(() -> ab.getValue("btn_color", null) != null, 10000);
        String color = ab.getValue("btn_color", "default");
        System.out.println("btn_color = " + color);
        System.out.println("title = " + ab.getValue("title", "default"));

        ab.markTarget("btn_color", color, "buy");
        ab.markTarget("btn_color", color, "buy");
        ab.reportTarget("btn_color", color, "buy");
        HostApp.await(() -> server.total("btn_color", "buy") > 0, 10000);
        System.out.println("the server recorded buy: " + server.total("btn_color", "buy"));
        server.stop();
    }
}
