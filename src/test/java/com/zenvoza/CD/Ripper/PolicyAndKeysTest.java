/*
 * Tests main's start-up gate and its hardware keys. This covers the storage permission request,
 * the privacy policy dialog with its stored acceptance, and the menu and back keys.
 * launchAnswering delivers the permission result by hand after App.launch, which grants nothing
 * itself.
 */
package com.zenvoza.CD.Ripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PolicyAndKeysTest {
    /** Launches main and answers both storage permission requests with grant (or denies the first). */
    private static main launchAnswering(boolean grant) throws Exception {
        main m = App.launch();
        // The first permission in main's request must be READ_EXTERNAL_STORAGE; only that one is
        // answered.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow first makes later permission checks agree with the result code
        // passed below.
        if (grant)
            App.grantStorage();
        // Request code 1 with result 0 (granted) or -1 (denied) is delivered directly, as the
        // system would after the user answered.
        m.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {grant ? 0 : -1});
        App.idle(10);
        return m;
    }

    /**
     * Returns the latest dialog only while it is showing, so a dismissed dialog from an earlier
     * step reads as none.
     */
    private static AlertDialog policy() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void grantedPermissionsShowThePolicyOnceAgreed() throws Exception {
        launchAnswering(true);
        AlertDialog d = policy();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Privacy Policy"));
        // Agreeing stores crPrivacyPolicy and creates the app's three folders on external storage.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(10);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(App.app()).getBoolean("crPrivacyPolicy", false));
        for (String folder : new String[] {"CD Ripper", "CD Ripper/MP3", "CD Ripper/WAV"})
            assertTrue(new File(Environment.getExternalStorageDirectory(), folder).isDirectory());

        // The relaunch resets the statics but keeps shared preferences, so the stored flag
        // suppresses the policy dialog.
        App.launch();
        assertNull(policy());
    }

    @Test
    public void disagreeFinishesAndADeniedPermissionShowsNoPolicy() throws Exception {
        // With the permission denied, no policy shows and the activity stays open.
        main m = launchAnswering(false);
        assertNull(policy());
        assertFalse(m.isFinishing());

        m = launchAnswering(true);
        // Disagreeing with the policy finishes the activity.
        policy().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle(10);
        assertTrue(m.isFinishing());
    }

    @Test
    public void backAsksToExitAndMenuTriesAnAd() throws Exception {
        main m = App.start();
        // Menu is consumed (true) and leaves no dialog showing.
        assertTrue(m.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertNull(policy());

        // The answer is queued before the key press because the exit dialog is modal. The negative
        // button is More, which opens a store page instead of closing.
        App.answer(AlertDialog.BUTTON_NEGATIVE); // More
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.idle(10);
        Intent store = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/developer"));
        assertFalse(m.isFinishing());

        // Yes on the same back dialog finishes the activity.
        App.answer(AlertDialog.BUTTON_POSITIVE); // Yes
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.idle(10);
        assertTrue(m.isFinishing());
    }
}
