/*
 * Starts the app under Robolectric and checks that the starter and its ripper's log exist and that
 * the main screen is built with its title, button and scroll view. It then adds a log line to the
 * ripper and checks that label2 shows it after App.idle(100).
 */
package com.zenvoza.CD.Ripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithItsScreenAndTimer() throws Exception {
        main m = App.start();
        assertNotNull(starter.mostCurrent);
        assertNotNull(starter.ripper.logMessages);
        assertEquals("CD Ripper", App.text("label1"));
        assertNotNull(m._button2.getObject());
        // A view's height stays 0 until it is laid out, so a positive height shows the scroll view
        // has been placed on screen.
        assertTrue(m._scrollview1.getObject().getHeight() > 0);
        starter.ripper.addLog("tick");
        App.idle(100);
        assertEquals("Status : tick", App.text("label2"));
    }
}
