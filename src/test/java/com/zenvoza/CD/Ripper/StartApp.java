// The start example: Android's part only. Launches the app (storage granted, privacy policy accepted), reads the
// disc -Ddisc=<folder of *.wav> from a stand-in USB CD drive when given, prints the screen's texts and saves a
// screenshot to -Dscreenshot=<png> (default target/screenshot.png).
// Run: mvn -B -o test -Dtest=StartApp -Ddisc=/tmp/disc -Dscreenshot=/tmp/shot.png
package com.zenvoza.CD.Ripper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// Real rendering for the screenshot, on a phone-sized screen: Robolectric's default 320x470 dp makes a row
// (5% of the height) 23 dp, too low for a Play button's padding, so its text would be clipped.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        App.start();
        String disc = System.getProperty("disc");
        if (disc != null && !disc.isEmpty()) {
            File[] wavs = new File(disc).listFiles((d, name) -> name.toLowerCase().endsWith(".wav"));
            if (wavs == null)
                throw new IllegalArgumentException("disc: no folder " + disc);
            Arrays.sort(wavs);
            UsbHost.attach(wavs);
            App.click("button1");
            App.idle(100);
            UsbHost.grant();
            App.runUntil(() -> App.rows().size() == wavs.length, 5000);
        }
        App.idle(200);
        System.out.println("label1: " + App.text("label1"));
        System.out.println("label2: " + App.text("label2"));
        for (CheckBox row : App.rows())
            System.out.println("row:   " + row.getText());
        View decor = main.mostCurrent.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
