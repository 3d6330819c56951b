/*
 * Drives the app through an AppDriver against the stubbed backend under Robolectric. It checks two
 * starting points: the entry screen once the config request has reached the stub, and the main
 * screen after signing in with the restaurant phone.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boxit.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppDriver d;

    @Before public void setUp() { d = new AppDriver(); }
    @After public void tearDown() { d.stop(); }

    @Test
    public void startsOnTheEntryScreenWithConfigFromTheBackend() {
        d.launch();
        // Reads the screen only after at least one config request has reached the stub.
        d.waitUntil("config", () -> !d.stub.requests("GET", "/api/boxit/config").isEmpty());
        System.out.println(d.screenText());
        assertEquals("entry", d.app().currentScreen());
    }

    @Test
    public void signsIn() {
        d.signIn(BackendStub.RESTAURANT_PHONE);
        // The sign-in is complete once the swipe_order string resource shows.
        d.waitForText(d.activity.getString(R.string.swipe_order));
        System.out.println(d.app().currentScreen() + "\n" + d.screenText());
        assertEquals("main", d.app().currentScreen());
    }
}
