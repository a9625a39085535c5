// Android's part for the tests and the start example: a fresh process, main launched, the
// starter service it asks for created and started, the main looper run, dialogs answered.
package com.zenvoza.CD.Ripper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ServiceHelper;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public final class App {
    public static ActivityController<main> controller;

    /** A new process: the modules' statics as a fresh class load has them. */
    static void newProcess() throws Exception {
        if (BA.handler != null)
            BA.handler.removeCallbacksAndMessages(null);
        starter.serviceRunning = false;
        for (int i = 0; i < 200 && workerAlive(); i++)
            Thread.sleep(10);
        for (Class<?> c : new Class<?>[] {main.class, starter.class, ServiceHelper.StarterHelper.class, BA.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType().isPrimitive() ? f.get(null) instanceof Boolean ? (Object) false : (Object) (byte) 0 : null);
                }
        main.isFirst = true;
    }

    private static boolean workerAlive() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st)
                if (e.getMethodName().equals("_doprocess_main"))
                    return true;
        return false;
    }

    /** Starts the app with storage granted and the privacy policy already accepted. */
    public static main start() throws Exception {
        grantStorage();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("crPrivacyPolicy", true).commit();
        return launch();
    }

    /** Launches main in a new process and runs until its Activity_Create has run. */
    public static main launch() throws Exception {
        newProcess();
        controller = Robolectric.buildActivity(main.class).setup();
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(starter.class, service).create().startCommand(0, 1);
        idle(50);
        return controller.get();
    }

    /** Starts the app with a drive holding these tracks and reads the CD (button1). */
    public static void readDisc(java.io.File... wavs) throws Exception {
        UsbHost.attach(wavs);
        start();
        click("button1");
        idle(100);
        UsbHost.grant();
        runUntil(() -> rows().size() == wavs.length, 3000);
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the app until done() holds, giving the encoder thread real time too. */
    public static void runUntil(java.util.function.BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 10) {
            idle(10);
            Thread.sleep(1);
        }
    }

    private static final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Clicks button which (AlertDialog.BUTTON_*) of the next dialog that shows. */
    public static void answer(int which) {
        answer(d -> d.getButton(which).performClick());
    }

    /** Picks item index of the next list dialog that shows. */
    public static void choose(int index) {
        answer(d -> d.getListView().performItemClick(null, index, index));
    }

    private static void answer(java.util.function.Consumer<AlertDialog> action) {
        BA.handler.post(new Runnable() {
            public void run() {
                AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing() && answered.add(d))
                    action.accept(d);
                else
                    BA.handler.post(this);
            }
        });
    }

    public static String text(Object tag) {
        return ((TextView) main.mostCurrent.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    public static void click(String tag) {
        main.mostCurrent.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /** The track rows: the checkboxes of the list. */
    public static List<CheckBox> rows() {
        List<CheckBox> rows = new ArrayList<>();
        android.view.ViewGroup panel = main.mostCurrent._scrollview1.getPanel().getObject();
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i) instanceof CheckBox)
                rows.add((CheckBox) panel.getChildAt(i));
        return rows;
    }

    /** The Play button of track n. */
    public static Button play(int n) {
        android.view.ViewGroup panel = main.mostCurrent._scrollview1.getPanel().getObject();
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i) instanceof Button && !(panel.getChildAt(i) instanceof CheckBox)
                    && Integer.valueOf(n).equals(panel.getChildAt(i).getTag()))
                return (Button) panel.getChildAt(i);
        return null;
    }
}
