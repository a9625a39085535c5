/* Stand-in for the Reflection library of B4A: calls a static method by name and finds the activity. */
package anywheresoftware.b4a.agraham.reflection;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.object.JavaObject;

import java.lang.reflect.InvocationTargetException;

public class Reflection {
    /** Calls the static method of className whose parameter types are named by types. */
    public Object RunStaticMethod(String className, String method, Object[] args, String[] types) throws Exception {
        Class<?>[] paramTypes = new Class<?>[types == null ? 0 : types.length];
        for (int i = 0; i < paramTypes.length; i++)
            paramTypes[i] = JavaObject.classForName(types[i]);
        try {
            return JavaObject.classForName(className).getMethod(method, paramTypes)
                    .invoke(null, args == null ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The activity of ba's activity BA, or null when no activity is there. */
    public Object GetActivity(BA ba) {
        BA activityBA = ba.sharedProcessBA.activityBA == null ? null : ba.sharedProcessBA.activityBA.get();
        return activityBA == null ? null : activityBA.activity;
    }
}
