/*
 * Stand-in for B4A's JavaObject: wraps a class (static calls) or an object (instance calls) and
 * reaches its methods, constructors and fields by name through real reflection; it also builds a
 * listener whose calls arrive as a sub. Written from the calls main and starter make.
 */
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

public class JavaObject extends AbsObjectWrapper<Object> {
    private static final Class<?>[] PRIMITIVE_TYPES = {boolean.class, byte.class, char.class, short.class,
            int.class, long.class, float.class, double.class};
    private static final Class<?>[] BOXED_TYPES = {Boolean.class, Byte.class, Character.class, Short.class,
            Integer.class, Long.class, Float.class, Double.class};

    private boolean isStatic;

    @Override
    public void setObject(Object object) {
        super.setObject(object);
        isStatic = false;
    }

    /** Wraps the class itself: RunMethod and GetField then reach its static members. */
    public JavaObject InitializeStatic(String className) throws ClassNotFoundException {
        setObject(classForName(className));
        isStatic = true;
        return this;
    }

    /** Wraps a new instance of className made by the constructor that takes args. */
    public JavaObject InitializeNewInstance(String className, Object[] args) throws Exception {
        Object[] a = args == null ? new Object[0] : args;
        for (Constructor<?> c : classForName(className).getConstructors()) {
            if (fits(c.getParameterTypes(), a)) {
                try {
                    setObject(c.newInstance(a));
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                }
                return this;
            }
        }
        throw new NoSuchMethodException("No constructor of " + className + " takes these arguments.");
    }

    /** Calls the public method name (static on a class, on the object otherwise) that takes args. */
    public Object RunMethod(String name, Object[] args) throws Exception {
        Object target = getObject();
        Class<?> cls = isStatic ? (Class<?>) target : target.getClass();
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && (!isStatic || Modifier.isStatic(m.getModifiers()))
                    && fits(m.getParameterTypes(), a)) {
                try {
                    m.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // a public method of a public type is callable anyway
                }
                try {
                    return m.invoke(isStatic ? null : target, a);
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                }
            }
        }
        throw new NoSuchMethodException("No method " + name + " of " + cls.getName() + " takes these arguments.");
    }

    /** Reads the field name (static on a class, of the object otherwise). */
    public Object GetField(String name) throws Exception {
        Object target = getObject();
        Class<?> cls = isStatic ? (Class<?>) target : target.getClass();
        Field f;
        try {
            f = cls.getField(name);
        } catch (NoSuchFieldException e) {
            f = cls.getDeclaredField(name);
            f.setAccessible(true);
        }
        return f.get(isStatic ? null : target);
    }

    /**
     * A listener implementing interfaceName: each call raises eventName_Event(methodName, args) on
     * the main thread and returns returnValue.
     */
    public Object CreateEventFromUI(final BA ba, String interfaceName, String eventName, final Object returnValue)
            throws ClassNotFoundException {
        final Class<?> iface = classForName(interfaceName);
        final String event = eventName + "_event";
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals"))
                        return proxy == args[0];
                    if (method.getName().equals("hashCode"))
                        return System.identityHashCode(proxy);
                    return iface.getName() + " listener for " + event;
                }
                ba.raiseEventFromUI(proxy, event, method.getName(), args == null ? new Object[0] : args);
                return method.getReturnType() == void.class ? null : returnValue;
            }
        });
    }

    /** The class (or primitive type) of name; "a.B.C" also finds the nested class a.B$C. */
    public static Class<?> classForName(String name) throws ClassNotFoundException {
        for (Class<?> t : PRIMITIVE_TYPES)
            if (t.getName().equals(name))
                return t;
        ClassLoader loader = JavaObject.class.getClassLoader();
        String n = name;
        while (true) {
            try {
                return Class.forName(n, true, loader);
            } catch (ClassNotFoundException e) {
                int dot = n.lastIndexOf('.');
                if (dot < 0)
                    throw new ClassNotFoundException(name);
                n = n.substring(0, dot) + '$' + n.substring(dot + 1);
            }
        }
    }

    /** Whether args can be passed to parameters of these types (boxing and widening included). */
    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length)
            return false;
        for (int i = 0; i < types.length; i++) {
            Object a = args[i];
            if (a == null ? types[i].isPrimitive() : !(types[i].isPrimitive() ? widens(a.getClass(), types[i]) : types[i].isInstance(a)))
                return false;
        }
        return true;
    }

    /** Whether a boxed value of class boxed converts to the primitive type by unboxing and widening. */
    private static boolean widens(Class<?> boxed, Class<?> primitive) {
        int from = -1, to = -1;
        for (int i = 0; i < BOXED_TYPES.length; i++) {
            if (BOXED_TYPES[i] == boxed) from = i;
            if (PRIMITIVE_TYPES[i] == primitive) to = i;
        }
        if (from < 0 || to < 0 || from == to)
            return from >= 0 && from == to;
        // boolean widens to nothing; byte to short and up; char and short to int and up; the rest rightwards
        return from != 0 && (from == 1 ? to >= 3 : from <= 3 ? to >= 4 : to > from);
    }

    private static Exception unwrap(InvocationTargetException e) {
        return e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
}
