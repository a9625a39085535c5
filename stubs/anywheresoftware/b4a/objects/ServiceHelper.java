/*
 * Stand-in for the B4A runtime's ServiceHelper. StarterHelper makes an activity wait until the
 * starter service is created: the activity's first step is queued, the service is asked for, and
 * the queue runs once the service's create has run.
 */
package anywheresoftware.b4a.objects;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;

public class ServiceHelper {
    private final Service service;

    public ServiceHelper(Service service) { this.service = service; }

    public static void init() {
    }

    public static class StarterHelper {
        private static boolean starterCreated;
        private static boolean starterRequested;
        private static final ArrayList<Runnable> waitForLayout = new ArrayList<Runnable>();

        /** True when starter is created and the activity may go on; otherwise it waits. */
        public static boolean startFromActivity(BA processBA, Runnable waiting, boolean always) {
            if (starterCreated)
                return true;
            waitForLayout.add(waiting);
            if (!starterRequested) {
                starterRequested = true;
                Context context = BA.applicationContext;
                context.startService(new Intent().setClassName(context, context.getPackageName() + ".starter"));
            }
            return false;
        }

        /** Called at the end of starter's create: whatever waited for it runs now. */
        public static void runWaitForLayouts() {
            starterCreated = true;
            for (Runnable r : waitForLayout)
                BA.handler.post(r);
            waitForLayout.clear();
        }

        public static boolean onStartCommand(BA processBA, Runnable handleStart) {
            if (!starterCreated)
                return false;
            handleStart.run();
            return true;
        }

        public static void addWaitForLayout(Runnable r) { waitForLayout.add(r); }

        public static void removeWaitForLayout() {
        }

        public static void startServiceFromReceiver(Context context, Intent intent, boolean foreground, Class<?> cls) {
            context.startService(intent);
        }

        public static IntentWrapper handleStartIntent(Intent intent, ServiceHelper helper, BA processBA) {
            IntentWrapper iw = new IntentWrapper();
            iw.setObject(intent);
            return iw;
        }
    }
}
