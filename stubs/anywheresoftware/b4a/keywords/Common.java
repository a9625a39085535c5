/*
 * Stand-in for the B4A runtime's Common: the language's keywords (dialogs, logging, Wait For,
 * Sleep, CallSubDelayed, StartActivity, percent sizes) as the generated code calls them.
 */
package anywheresoftware.b4a.keywords;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.streams.File;

public class Common {
    public static final boolean True = true;
    public static final boolean False = false;
    public static final Object Null = null;
    public static final String CRLF = "\n";
    /**
     * Fixed at 1 in this stub, whereas B4A sets Density from the device's display scale.
     */
    public static float Density = 1;
    public static final File File = new File();
    public static final Bit Bit = new Bit();
    public static final anywheresoftware.b4a.keywords.constants.Colors Colors = new anywheresoftware.b4a.keywords.constants.Colors();
    public static final anywheresoftware.b4a.keywords.constants.KeyCodes KeyCodes = new anywheresoftware.b4a.keywords.constants.KeyCodes();
    public static final anywheresoftware.b4a.keywords.constants.DialogResponse DialogResponse = new anywheresoftware.b4a.keywords.constants.DialogResponse();
    private static ProgressDialog progressDialog;

    public static boolean Not(boolean value) { return !value; }

    public static int Asc(char c) { return c; }

    public static void LogImpl(String id, String message, int color) { Log.i("B4A", message); }

    public static Object Sender(BA ba) { return BA.senderHolder.get(); }

    public static B4AException LastException(BA ba) {
        B4AException e = new B4AException();
        e.setObject(ba.getLastException());
        return e;
    }

    public static int PerXToCurrent(float percent, BA ba) { return (int) (percent / 100 * ba.vg.getWidth()); }

    public static int PerYToCurrent(float percent, BA ba) { return (int) (percent / 100 * ba.vg.getHeight()); }

    public static void ToastMessageShow(CharSequence message, boolean longDuration) {
        Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * senderFilter is ignored in this stub, so a raise of the event from any sender resumes rs,
     * whereas B4A's Wait For with a sender resumes only on that sender's event.
     */
    public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object senderFilter) { ba.waitFor(event, rs); }

    public static void Sleep(final BA ba, final BA.ResumableSub rs, int milliseconds) {
        BA.handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    rs.resume(ba, null);
                } catch (Exception e) {
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
            }
        }, milliseconds);
    }

    /** Calls the module's sub once the current event is done. */
    public static void CallSubDelayed(BA ba, final Object component, final String sub) {
        // This stub only calls a public static no-argument method of component on a later
        // main-thread turn, whereas B4A's CallSubDelayed also starts the target module when it is
        // not running.
        BA.handler.post(new Runnable() {
            public void run() {
                try {
                    ((Class<?>) component).getMethod("_" + sub.toLowerCase(BA.cul)).invoke(null);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public static void StartActivity(BA ba, Object intent) {
        BA activityBA = ba.sharedProcessBA.activityBA == null ? null : ba.sharedProcessBA.activityBA.get();
        Context context = activityBA != null ? activityBA.activity : ba.context;
        Intent i = (Intent) intent;
        if (activityBA == null)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private static Context dialogContext(BA ba) { return ba.activity != null ? ba.activity : ba.sharedProcessBA.activityBA.get().activity; }

    public static void Msgbox(CharSequence message, CharSequence title, BA ba) {
        Msgbox2(message, title, "OK", "", "", null, ba);
    }

    /** A modal dialog: returns the DialogResponse of the button pressed (CANCEL when dismissed). */
    public static int Msgbox2(CharSequence message, CharSequence title, String positive, String cancel, String negative, Bitmap icon, BA ba) {
        // The icon argument is ignored in this stub, whereas B4A's Msgbox2 shows it in the dialog.
        final int[] result = {DialogResponse.CANCEL};
        Msgbox.msgbox(buildDialog(message, title, positive, cancel, negative, dialogContext(ba), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) { result[0] = which; }
        }), true);
        return result[0];
    }

    /** Shows the dialog and returns at once; the answer is raised as Msgbox_Result(result). */
    public static Object Msgbox2Async(CharSequence message, CharSequence title, String positive, String cancel, String negative,
                                      CanvasWrapper.BitmapWrapper icon, final BA ba, boolean cancelable) {
        // As in Msgbox2, the icon is ignored in this stub.
        AlertDialog dialog = buildDialog(message, title, positive, cancel, negative, dialogContext(ba), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) { ba.raiseEvent2(d, true, "msgbox_result", false, which); }
        });
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    private static AlertDialog buildDialog(CharSequence message, CharSequence title, String positive, String cancel, String negative,
                                           Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context).setMessage(message).setTitle(title);
        if (positive.length() > 0) b.setPositiveButton(positive, listener);
        if (cancel.length() > 0) b.setNeutralButton(cancel, listener);
        if (negative.length() > 0) b.setNegativeButton(negative, listener);
        return b.create();
    }

    /** A modal list: returns the chosen index, or DialogResponse.CANCEL. */
    public static int InputList(List items, CharSequence title, int checkedItem, BA ba) {
        final int[] result = {DialogResponse.CANCEL};
        CharSequence[] texts = new CharSequence[items.getSize()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = String.valueOf(items.Get(i));
        Msgbox.msgbox(new AlertDialog.Builder(dialogContext(ba)).setTitle(title).setSingleChoiceItems(texts, checkedItem,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        result[0] = which;
                        d.dismiss();
                    }
                }).create(), true);
        return result[0];
    }

    @SuppressWarnings("deprecation")
    public static void ProgressDialogShow2(BA ba, CharSequence text, boolean cancelable) {
        ProgressDialogHide();
        progressDialog = new ProgressDialog(dialogContext(ba));
        progressDialog.setMessage(text);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static void ProgressDialogHide() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }
}
