/*
 * Stand-in for the B4A Threading library's Threading object: runs a module's sub on a new
 * thread and reports its end as <prefix>_ended(success, error) on the main thread.
 * Written from the calls starter makes.
 */
package anywheresoftware.b4a.agraham.threading;

import android.util.Log;

import anywheresoftware.b4a.BA;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Threading {
    private BA ba;
    private String eventPrefix;

    public void Initialise(BA ba, String eventPrefix) {
        this.ba = ba;
        this.eventPrefix = eventPrefix.toLowerCase(BA.cul);
    }

    /**
     * Runs sub subName of owner (a module's Class for static subs, else a class instance) on a new
     * daemon thread with args (null: none). False if there is no such sub.
     */
    public boolean Start(final Object owner, String subName, Object[] args) {
        final Object[] params = args == null ? new Object[0] : args;
        final Object target = owner instanceof Class ? null : owner;
        Class<?> cls = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        String name = "_" + subName.toLowerCase(BA.cul);
        Method sub = null;
        for (Method m : cls.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == params.length)
                sub = m;
        if (sub == null)
            return false;
        sub.setAccessible(true);
        final Method method = sub;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean success = true;
                String error = "";
                try {
                    method.invoke(target, params);
                } catch (Throwable t) {
                    Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                    Log.e("B4A", "Error in thread sub " + method.getName(), cause);
                    success = false;
                    error = String.valueOf(cause);
                }
                ba.raiseEventFromDifferentThread(Threading.this, null, 0, eventPrefix + "_ended", false,
                        new Object[] { success, error });
            }
        }, "Threading " + subName);
        thread.setDaemon(true);
        thread.start();
        return true;
    }
}
