/*
 * Stand-in for the B4A runtime's ActivityWrapper: the activity's root panel. LoadLayout inflates
 * a layout resource, binds each view whose android:tag names a field _<tag> of the activity,
 * raises <tag>_click, and runs the layout's designer script to place the views.
 */
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.ObjectWrapper;
import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

public class ActivityWrapper extends ViewWrapper<BALayout> {
    public ActivityWrapper(BA ba, String name) {
        reinitializeForShell(ba, name);
    }

    public void reinitializeForShell(BA ba, String name) {
        setObject(ba.vg);
        innerInitialize(ba, name, true);
    }

    /**
     * Inflates the Android layout resource named by the lowercased file name; B4A's LoadLayout
     * reads the designer's .bal file from the assets instead.
     */
    public void LoadLayout(String layoutFile, BA ba) throws Exception {
        Context context = ba.context;
        String name = layoutFile.toLowerCase(BA.cul);
        int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
        LayoutInflater.from(context).inflate(id, getObject(), true);
        LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views = new LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor>();
        bind(getObject(), ba, views);
        Class.forName(context.getPackageName() + ".designerscripts.LS_" + name)
                .getMethod("LS_general", LinkedHashMap.class, int.class, int.class, float.class)
                .invoke(null, views, getObject().getWidth(), getObject().getHeight(), BALayout.getDeviceScale());
    }

    @SuppressWarnings("unchecked")
    private static void bind(ViewGroup parent, BA ba, LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views) throws Exception {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            // Binds each view by its string android:tag; B4A binds views by their designer name
            // and leaves the view's Tag free for the program's own use.
            if (view.getTag() instanceof String && !views.containsKey(view.getTag())) {
                String tag = ((String) view.getTag()).toLowerCase(BA.cul);
                ConcreteViewWrapper vw = new ConcreteViewWrapper();
                vw.setObject(view);
                vw.innerInitialize(ba, tag, true);
                views.put(tag, new LayoutBuilder.ViewWrapperAndAnchor(vw));
                Field field = null;
                try {
                    field = ba.activity.getClass().getField("_" + tag);
                } catch (NoSuchFieldException e) {
                    // a view the code never names
                }
                if (field != null && ObjectWrapper.class.isAssignableFrom(field.getType())) {
                    ObjectWrapper<Object> wrapper = (ObjectWrapper<Object>) field.getType().getDeclaredConstructor().newInstance();
                    wrapper.setObject(view);
                    field.set(ba.activity, wrapper);
                }
            }
            if (view instanceof BALayout)
                bind((ViewGroup) view, ba, views);
        }
    }

    public void Finish() { ba.activity.finish(); }
}
