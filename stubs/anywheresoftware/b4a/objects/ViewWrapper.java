/*
 * Stand-in for the B4A runtime's ViewWrapper: the base of the view wrappers. It raises
 * <event>_click for a view whose module has that sub, and places the view through its
 * LayoutParams.
 */
package anywheresoftware.b4a.objects;

import android.view.View;
import android.view.ViewGroup;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

public abstract class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
    public static int lastId;
    protected BA ba;
    protected String eventName;

    /** Binds the wrapper's events: eventName_click goes to the module when it has that sub. */
    public void innerInitialize(final BA ba, String eventName, boolean keepOldObject) {
        // keepOldObject is ignored here, and only a click listener is bound. B4A's views can also
        // raise a _longclick event.
        this.ba = ba;
        this.eventName = eventName.toLowerCase(BA.cul);
        if (ba.subExists(this.eventName + "_click")) {
            getObject().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ba.raiseEvent2(v, false, ViewWrapper.this.eventName + "_click", false);
                }
            });
        }
    }

    private ViewGroup.LayoutParams params() {
        ViewGroup.LayoutParams lp = getObject().getLayoutParams();
        if (lp == null) {
            lp = new BALayout.LayoutParams(0, 0, -2, -2);
            getObject().setLayoutParams(lp);
        }
        return lp;
    }

    private void relayout() { getObject().setLayoutParams(getObject().getLayoutParams()); }

    public void setLeft(int left) {
        if (params() instanceof BALayout.LayoutParams) ((BALayout.LayoutParams) params()).left = left;
        relayout();
    }

    public void setTop(int top) {
        if (params() instanceof BALayout.LayoutParams) ((BALayout.LayoutParams) params()).top = top;
        relayout();
    }

    public int getTop() {
        return params() instanceof BALayout.LayoutParams ? ((BALayout.LayoutParams) params()).top : getObject().getTop();
    }

    public void setWidth(int width) { params().width = width; relayout(); }

    public void setHeight(int height) { params().height = height; relayout(); }

    public int getHeight() { return params().height >= 0 ? params().height : getObject().getHeight(); }

    public void setTag(Object tag) { getObject().setTag(tag); }

    public Object getTag() { return getObject().getTag(); }

    public void setVisible(boolean visible) { getObject().setVisibility(visible ? View.VISIBLE : View.GONE); }

    public void setColor(int color) { getObject().setBackgroundColor(color); }
}
