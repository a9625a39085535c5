/*
 * Tests the two ways the app opens a file. button5 fires an audio chooser, and its answer becomes
 * either a view intent or a toast. clsexplorer in file mode lists, filters, sorts and navigates a
 * temporary folder. Each test begins with App.start, so storage is granted and the policy accepted
 * before any click.
 */
package com.zenvoza.CD.Ripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import anywheresoftware.b4a.BA;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void chooserAnswers(int resultCode, Intent data) {
        App.click("button5");
        Intent chooser = shadowOf(main.mostCurrent).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("audio/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        shadowOf(main.mostCurrent).receiveResult(chooser, resultCode, data);
        App.idle(10);
    }

    @Test
    public void aChosenFileOpensInAViewIntent() throws Exception {
        App.start();
        // The URI is only compared for equality; nothing behind it is read.
        Uri uri = Uri.parse("content://media/external/audio/media/7");
        chooserAnswers(Activity.RESULT_OK, new Intent().setData(uri));
        Intent view = shadowOf(main.mostCurrent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("audio/*", view.getType());
    }

    @Test
    public void aCancelledChooserSaysNoFileSelected() throws Exception {
        App.start();
        // A cancelled chooser carries no data Intent, so this is the null case main must handle.
        chooserAnswers(Activity.RESULT_CANCELED, null);
        assertEquals("No file selected.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the adapter's items in order, so the test sees exactly what _listentries produced,
     * including the "/" that marks folders.
     */
    private static List<String> entries(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++)
            names.add((String) lv.getItemAtPosition(i));
        return names;
    }

    @Test
    public void theBrowserInFileModeListsFoldersAndAudioFiles() throws Exception {
        App.start();
        File dir = tmp.newFolder("music");
        // The names exercise each filter branch: an upper-case extension that must still match, a
        // non-matching .txt, a hidden file dropped because showhidden is false, and a path whose
        // mkdirs creates the subfolder sub.
        for (String name : new String[] {"b.wav", "a.MP3", "c.txt", ".hidden.mp3", "sub/d.mp3"}) {
            new File(dir, name).getParentFile().mkdirs();
            new File(dir, name).createNewFile();
        }
        clsexplorer e = new clsexplorer();
        e._initialize(main.mostCurrent.activityBA, main.mostCurrent._activity, dir.getPath(), ".mp3,.wav", false, false, "OK");
        // _initialize always leaves _filemode false, so it must be set afterwards or no files
        // would be listed.
        e._filemode = true;
        List<List<String>> seen = new ArrayList<>();
        // _show blocks inside msgbox until the dialog closes, so the clicks are posted to the
        // handler beforehand and run while the dialog is showing.
        BA.handler.post(() -> {
            ListView lv = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
            seen.add(entries(lv));
            lv.performItemClick(null, 1, 1); // sub/
            seen.add(entries(lv));
            lv.performItemClick(null, 0, 0); // ..
            // Back in music the list is again .., sub/, a.MP3, b.wav, so index 3 is the file;
            // choosing it dismisses the dialog and lets _show return.
            lv.performItemClick(null, 3, 3); // b.wav
        });
        e._show(true);
        // Folders come before files and each group is sorted in String order, so a.MP3 precedes
        // b.wav; c.txt and .hidden.mp3 are absent.
        assertEquals(List.of("..", "sub/", "a.MP3", "b.wav"), seen.get(0));
        assertEquals(List.of("..", "d.mp3"), seen.get(1));
        assertFalse(e._selection.Canceled);
        // ChosenPath is the folder the file was picked in, which is dir again after the ".." step.
        assertEquals(dir.getPath(), e._selection.ChosenPath);
        assertEquals("b.wav", e._selection.ChosenFile);
    }
}
