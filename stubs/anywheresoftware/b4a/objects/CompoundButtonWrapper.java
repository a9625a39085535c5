/* Stand-in for the B4A runtime's CompoundButtonWrapper and its CheckBoxWrapper. */
package anywheresoftware.b4a.objects;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import anywheresoftware.b4a.BA;

public class CompoundButtonWrapper<T extends CompoundButton> extends TextViewWrapper<T> {
    public void setChecked(boolean checked) { getObject().setChecked(checked); }

    public boolean getChecked() { return getObject().isChecked(); }

    /** A CheckBox raising <event>_CheckedChange(checked) whenever its state changes. */
    public static class CheckBoxWrapper extends CompoundButtonWrapper<CheckBox> {
        public void Initialize(final BA ba, String eventName) {
            setObject(new CheckBox(ba.context));
            innerInitialize(ba, eventName, false);
            getObject().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton v, boolean checked) {
                    ba.raiseEvent2(v, false, CheckBoxWrapper.this.eventName + "_checkedchange", false, checked);
                }
            });
        }
    }
}
