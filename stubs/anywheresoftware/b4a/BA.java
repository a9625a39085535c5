/*
 * Stand-in for the B4A runtime's BA: one per module (process) or activity or class instance. It
 * finds a module's subs by name, raises events to them (or to a resumable sub waiting for the
 * event), and holds the state the generated code reads. Written from the calls the app makes.
 */
package anywheresoftware.b4a;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class BA {
    public static Context applicationContext;
    public static Handler handler;
    public static final Locale cul = Locale.US;
    public static final ThreadLocal<Object> senderHolder = new ThreadLocal<Object>();

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    public @interface ShortName { String value(); }
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    public @interface Version { float value(); }

    /** A class module that answers subs itself; SubNotFound sends the call on to htSubs. */
    public interface SubDelegator {
        Object SubNotFound = new Object();
        Object callSub(String sub, Object sender, Object[] args) throws Exception;
    }

    /** A sub that waits (Wait For, Sleep): state says where resume continues. */
    public abstract static class ResumableSub {
        public int state;
        public int catchState;
        public abstract void resume(BA ba, Object[] result) throws Exception;
    }

    /** What a process BA shares with the activity BA built on it. */
    public static class SharedProcessBA {
        public WeakReference<BA> activityBA;
        boolean isActivityPaused = true;
        final HashMap<String, ResumableSub> waitFor = new HashMap<String, ResumableSub>();
        final HashMap<Integer, IOnActivityResult> onActivityResult = new HashMap<Integer, IOnActivityResult>();
        Exception lastException;
    }

    public interface IOnActivityResult {
        void ResultArrived(int resultCode, Intent intent);
    }

    public final Context context;
    public final Activity activity;
    public final BALayout vg;
    public final BA processBA;
    public final Object eventsTarget;
    public final String className;
    public final SharedProcessBA sharedProcessBA;
    public HashMap<String, Method> htSubs;
    public Service service;

    /** A module's BA (processBA null) or an activity's BA built on its process BA. */
    public BA(Context context, BALayout vg, BA processBA, String packageName, String className) {
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.vg = vg;
        this.processBA = processBA;
        this.eventsTarget = null;
        this.className = className;
        if (processBA == null) {
            applicationContext = context.getApplicationContext();
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
            sharedProcessBA = new SharedProcessBA();
        } else {
            sharedProcessBA = processBA.sharedProcessBA;
            htSubs = processBA.htSubs;
        }
    }

    /** A class instance's BA: its events go to eventsTarget; pause state is its module's. */
    public BA(BA parentBA, Object eventsTarget, HashMap<String, Method> htSubs, String className) {
        this.context = parentBA.context;
        this.activity = parentBA.activity;
        this.vg = parentBA.vg;
        this.processBA = parentBA.processBA == null ? parentBA : parentBA.processBA;
        this.eventsTarget = eventsTarget;
        this.className = className;
        this.htSubs = htSubs;
        this.sharedProcessBA = new SharedProcessBA();
        this.sharedProcessBA.activityBA = parentBA.sharedProcessBA.activityBA;
    }

    /** Subs are the methods named _name; they are found by their lower-case name without the "_". */
    public void loadHtSubs(Class<?> cls) {
        htSubs = new HashMap<String, Method>();
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().startsWith("_")) {
                m.setAccessible(true);
                htSubs.put(m.getName().substring(1).toLowerCase(cul), m);
            }
        }
    }

    public boolean subExists(String sub) {
        return htSubs != null && htSubs.containsKey(sub.toLowerCase(cul));
    }

    public static boolean isShellModeRuntimeCheck(BA ba) { return false; }

    public void setActivityPaused(boolean paused) { sharedProcessBA.isActivityPaused = paused; }

    public boolean isActivityPaused() {
        return (processBA == null ? this : processBA).sharedProcessBA.isActivityPaused;
    }

    public boolean runHook(String hook, Object target, Object[] args) { return false; }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    /**
     * Calls the sub for event now; a resumable sub waiting for the event takes it instead. Events of
     * a paused activity are dropped unless allowed during pause.
     */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
        if (isActivityPaused() && !allowDuringPause) {
            LogInfo("ignoring event: " + event);
            return null;
        }
        event = event.toLowerCase(cul);
        Object previous = senderHolder.get();
        senderHolder.set(sender);
        try {
            ResumableSub waiting = sharedProcessBA.waitFor.remove(event);
            if (waiting != null) {
                waiting.resume(this, params);
                return null;
            }
            if (eventsTarget instanceof SubDelegator) {
                Object r = ((SubDelegator) eventsTarget).callSub(event, sender, params);
                if (r != SubDelegator.SubNotFound)
                    return r;
            }
            Method m = htSubs == null ? null : htSubs.get(event);
            if (m == null) {
                if (throwErrorIfMissingSub)
                    throw new RuntimeException("Sub " + event + " was not found.");
                return null;
            }
            return m.invoke(eventsTarget, params == null ? new Object[0] : params);
        } catch (InvocationTargetException e) {
            throw asRuntime(e.getCause());
        } catch (Exception e) {
            throw asRuntime(e);
        } finally {
            senderHolder.set(previous);
        }
    }

    private static RuntimeException asRuntime(Throwable t) {
        Log.e("B4A", "Error in sub", t);
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    /** Raises the event later on the main thread. */
    public void raiseEventFromUI(final Object sender, final String event, final Object... params) {
        handler.post(new Runnable() {
            public void run() { raiseEvent2(sender, false, event, false, params); }
        });
    }

    public Object raiseEventFromDifferentThread(final Object sender, Object container, int TaskId, final String event,
                                                final boolean throwErrorIfMissingSub, final Object[] params) {
        handler.post(new Runnable() {
            public void run() { raiseEvent2(sender, true, event, throwErrorIfMissingSub, params); }
        });
        return null;
    }

    /** Wait For: the next raise of event resumes rs instead of calling the sub. */
    public void waitFor(String event, ResumableSub rs) {
        sharedProcessBA.waitFor.put(event.toLowerCase(cul), rs);
    }

    public void startActivityForResult(IOnActivityResult callback, Intent intent) {
        int requestCode = sharedProcessBA.onActivityResult.size() + 1;
        sharedProcessBA.onActivityResult.put(requestCode, callback);
        BA activityBA = sharedProcessBA.activityBA == null ? null : sharedProcessBA.activityBA.get();
        activityBA.activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IOnActivityResult callback = sharedProcessBA.onActivityResult.remove(requestCode);
        if (callback != null)
            callback.ResultArrived(resultCode, intent);
    }

    public void setLastException(Exception e) {
        (processBA == null ? this : processBA).sharedProcessBA.lastException = e;
        if (e != null)
            Log.w("B4A", "caught: " + e);
    }

    public Exception getLastException() {
        return (processBA == null ? this : processBA).sharedProcessBA.lastException;
    }

    public static void LogInfo(String msg) { Log.i("B4A", msg); }

    public static boolean ObjectToBoolean(Object o) {
        return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(String.valueOf(o));
    }

    public static String ObjectToString(Object o) { return String.valueOf(o); }

    public static CharSequence ObjectToCharSequence(Object o) {
        return o instanceof CharSequence ? (CharSequence) o : String.valueOf(o);
    }

    public static char ObjectToChar(Object o) {
        return o instanceof Character ? (Character) o : String.valueOf(o).charAt(0);
    }

    public static String NumberToString(double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** The index of the first value equal to o, or -1. */
    public static int switchObjectToInt(Object o, Object... values) {
        for (int i = 0; i < values.length; i++)
            if (String.valueOf(values[i]).equals(String.valueOf(o)))
                return i;
        return -1;
    }

    /** "[name=value, ...]" of the public fields of a B4A type. */
    public static String TypeToString(Object o, boolean includeClassName) {
        StringBuilder sb = new StringBuilder("[");
        for (java.lang.reflect.Field f : o.getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                continue;
            try {
                sb.append(sb.length() > 1 ? ", " : "").append(f.getName()).append('=').append(f.get(o));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return (includeClassName ? o.getClass().getSimpleName() : "") + sb.append(']');
    }
}
