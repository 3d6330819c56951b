package com.selvalor.boxit;

import boxit.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the stand-in backend, then MainActivity under Robolectric with the
 * real BoxitApp against it; prints what the first screen shows and what the app fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        AppDriver d = new AppDriver();
        try {
            d.launch();
            d.waitUntil("config", () -> !d.stub.requests("GET", "/api/boxit/config").isEmpty());
            d.waitUntil("the first screen", () -> !d.screenText().isEmpty());
            System.out.println("Stand-in backend: " + d.stub.origin());
            System.out.println("First screen (" + d.app().currentScreen() + "):\n" + d.screenText());
            System.out.println("Fetched from the stand-in:");
            for (BackendStub.Received r : d.stub.requests()) System.out.println("  " + r.method() + " " + r.path() + " -> " + r.status());
        } finally {
            d.stop();
        }
    }
}
