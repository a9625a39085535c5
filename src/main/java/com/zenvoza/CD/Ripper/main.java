/*
 * Runs the one screen of a CD ripping app on the B4A runtime. The Android lifecycle and key
 * callbacks at the top pass each event to processBA, which raises the lowercase subs below, such
 * as activity_create, activity_resume, activity_pause and activity_keypress. A 100 ms timer raises
 * tr_tick, which calls runripstep to advance the static _ripstate machine. runripstep polls the
 * ripper held by starter and refreshes the track rows, the highlight, the button colors and the
 * encoding dialog. The buttons only set _ripstate, the folders and the track flags, and the tick
 * does the work. Interstitial and rewarded ads share the _adpending and _exitpending flags and
 * gate batch ripping and the exit dialog.
 */
package com.zenvoza.CD.Ripper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.admobwrapper.AdViewWrapper;
import anywheresoftware.b4a.agraham.reflection.Reflection;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.constants.TypefaceWrapper;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.CompoundButtonWrapper;
import anywheresoftware.b4a.objects.ConcreteViewWrapper;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.RuntimePermissions;
import anywheresoftware.b4a.objects.ScrollViewWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.drawable.CanvasWrapper;
import anywheresoftware.b4a.objects.preferenceactivity;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4j.object.JavaObject;

import com.stevel05.audiotrack.AudioTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Only one instance is live at a time: mostCurrent points at it between onResume and onPause.
 * processBA and the static fields outlive instances, so rip state, folders and the timer carry
 * over when the activity is re-created.
 */
public class main extends Activity implements B4AActivity{
	public static main mostCurrent;
	/**
	 * Set by WaitForLayout once the layout has a nonzero width, and reset in every onCreate so
	 * each new instance waits for its own layout.
	 */
	static boolean afterFirstLayout;
	/**
	 * True until the first activity_create of the process has been raised. activity_create
	 * receives it as its first-time flag, which gates the one-time audio and folder setup.
	 */
	static boolean isFirst = true;
    /**
     * Makes initializeProcessGlobals run the process_globals of all four modules once per process,
     * not once per activity instance.
     */
    private static boolean processGlobalsRun = false;
	BALayout layout;
	public static BA processBA;
    BA activityBA;
    ActivityWrapper _activity;
    java.util.ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = false;
    public static WeakReference<Activity> previousOne;
    /**
     * Looked up on the first key event and then cached for this instance; null means it has not
     * been checked yet.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;
    /**
     * Initialized once per process in activity_create with prefix tr and 100 ms, so each tick
     * calls tr_tick. It is enabled again on every resume.
     */
    public static Timer _refreshtimer = null;
public static AudioTracker _audiotrack = null;
/**
 * 1-based track being ripped or previewed. The rip loops set it to 0 and raise it by one before
 * each use.
 */
public static int _currenttrack = 0;
/**
 * Track the highlight panel was last moved to. It starts at 255 and is set to 0 after a rebuild,
 * so the next tick repositions the panel.
 */
public static int _highlightedtrack = 0;
/**
 * Selects the runripstep case: 0 before the first USB connect, 255 idle, 1 to 4 WAV ripping, 11 to
 * 16 MP3 ripping, and 20 and 21 preview playback.
 */
public static int _ripstate = 0;
public static boolean _alltracksselected = false;
/**
 * While true, showinterstitial will not show even a loaded ad. It starts true, and every
 * showinterstitial call clears it, so the first resume of a process never shows an interstitial.
 */
public static boolean _adpending = false;
/**
 * Set when back was pressed while an interstitial opened. The next activity_resume, after the ad
 * closes, shows the exit dialog instead of another ad.
 */
public static boolean _exitpending = false;
public static Phone.ContentChooser _cc = null;
public static RuntimePermissions _runtimepermissions = null;
/**
 * The three folders get their defaults under the external root on the first create. After that
 * they hold whatever the folder explorer last returned.
 */
public static String _mp3folder = "";
public static String _wavfolder = "";
public static String _chosenfolder = "";
	
	/**
	 * Creates the process BA only once per process. A later onCreate, for example after rotation,
	 * instead finishes the old instance that onPause left in previousOne.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mostCurrent = this;
		if (processBA == null) {
			processBA = new BA(getApplicationContext(), null, null, "com.zenvoza.CD.Ripper", "com.zenvoza.CD.Ripper.main");
			
processBA.loadHtSubs(this.getClass());
        // The display density is stored once per process so BALayout can scale layout units for
        // this device.
        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
        BALayout.setDeviceScale(deviceScale);
            
		}
		else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (main).");
				p.finish();
			}
		}
        // Events stay paused until afterFirstLayout has raised activity_create and
        // activity_resume.
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
        if (!includeTitle) {
        	// requestFeature has to run before setContentView, which follows a few lines below.
        	this.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        }
// Cleared so no activity BA from an earlier instance is used before afterFirstLayout stores the
// new one.
processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
        WaitForLayout wl = new WaitForLayout();
        // wl is handed to the starter helper. The first layout poll is posted here, 5 ms later,
        // only when the helper returns true.
        if (anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startFromActivity(processBA, wl, false))
		    BA.handler.postDelayed(wl, 5);

	}
	/**
	 * A poll that fires after a newer instance became mostCurrent does nothing for this stale one.
	 */
	private void afterFirstLayout() {
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "com.zenvoza.CD.Ripper", "com.zenvoza.CD.Ripper.main");
        
        processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
        // View ids restart at 0 for each new activity layout.
        anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        
        
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "com.zenvoza.CD.Ripper.main", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
        }
        // The order matters. Process globals run once per process, then this instance's view
        // wrappers are created through the globals event, and only then is activity_create raised,
        // which uses those wrappers.
        initializeProcessGlobals();		
        initializeGlobals();
        
        BA.LogInfo("** Activity (main) Create, isFirst = " + isFirst + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// onPause sets mostCurrent to null. If the activity paused while activity_create ran, the
		// resume event is skipped here, and onResume's ResumeMessage raises it later.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // invalidateOptionsMenu is reached by reflection on API 11 and up, so items added through
        // addMenuItem during activity_create appear in the menu.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
        }
	}
	/**
	 * Items are collected before the menu exists, and onCreateOptionsMenu turns each one into a
	 * real menu entry.
	 */
	public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	}
	/**
	 * Builds the options menu from menuItems unless a hook takes over. It returns false, so no
	 * menu shows, when no item was ever added.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
        try {
            // The action bar home button is enabled only when activity_actionbarhomeclick exists.
            // Reflection is used because ActionBar needs API 11, and failures are only printed.
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
            return true;
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			android.view.MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
				try {
                    if (bmi.addToBar) {
				        // The value 1 is SHOW_AS_ACTION_IF_ROOM, so the item goes into the action
				        // bar when there is space.
				        android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, 1);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
			// Event names are lowercased with the runtime locale, so an item with event name Save
			// raises save_click.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
        
		return true;
	}	
 @Override
 public boolean onOptionsItemSelected(android.view.MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
        processBA.raiseEvent(null, "activity_actionbarhomeclick");
        return true;
    }
    else
        return super.onOptionsItemSelected(item); 
}
@Override
 public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // The hook's answer is ignored; returning true always lets the menu show.
    processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
    return true; 
} 
 protected void onStart() {
    super.onStart();
    processBA.runHook("onstart", this, null);
}
 protected void onStop() {
    super.onStop();
    processBA.runHook("onstop", this, null);
}
 public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // Raised only when the sub exists, with the new focus state as its argument.
       if (processBA.subExists("activity_windowfocuschanged"))
           processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
   }
	private class B4AMenuItemsClickListener implements android.view.MenuItem.OnMenuItemClickListener {
		private final String eventName;
		public B4AMenuItemsClickListener(String eventName) {
			this.eventName = eventName;
		}
		public boolean onMenuItemClick(android.view.MenuItem item) {
			// The item title is passed as the sender of the click event.
			processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
			return true;
		}
	}
    /**
     * Returns main.class. CallSubDelayed and getprocessba use it to reach this class's subs and
     * static fields.
     */
    public static Class<?> getObject() {
		return main.class;
	}
    /**
     * Runs the onkeydown hook first. The key then reaches activity_keypress only if that sub
     * exists, and otherwise the default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
            return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			// On API 18 and up, back is handled on a later handler turn and reported as consumed
			// at once. The delayed run may still finish the activity.
			if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK &&
					android.os.Build.VERSION.SDK_INT >= 18) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				// Other keys run the sub now, and a key the sub does not consume falls through to
				// default handling.
				boolean res = new HandleKeyDelayed().runDirectly(keyCode);
				if (res)
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    private class HandleKeyDelayed implements Runnable {
		int kc;
		public void run() {
			runDirectly(kc);
		}
		public boolean runDirectly(int keyCode) {
			// The sub returns whether it consumed the key; a null result counts as consumed.
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res == true) {
                return true;
            }
            else if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK) {
				// Back that the sub did not consume closes the activity, the same as the default
				// back action.
				finish();
				return true;
			}
            return false;
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
            return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			// The same rule as keypress: a null or true result from activity_keyup consumes the
			// key.
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
                return true;
            }
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
		// Stored so later getIntent calls return the newest intent.
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
	}
    @Override 
	public void onPause() {
		super.onPause();
        // _activity is null until afterFirstLayout, so a pause during the first layout raises no
        // event.
        if (_activity == null)
            return;
		if (this != mostCurrent)
			return;
		anywheresoftware.b4a.Msgbox.dismiss(true);
        BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        // activity_pause is raised while mostCurrent is still set, with UserClosed taken from
        // isFinishing.
        if (mostCurrent != null)
            processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        processBA.setActivityPaused(true);
        // Cleared after the event, so isAnyActivityVisible reports false from here until the next
        // onResume.
        mostCurrent = null;

        // Kept only when the activity is not finishing, so the next onCreate can finish it.
        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		previousOne = null;
        processBA.runHook("ondestroy", this, null);
	}
    @Override 
	public void onResume() {
        super.onResume();
        // mostCurrent is set before the message is posted, because ResumeMessage compares against
        // it.
        mostCurrent = this;
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	// activityBA is null during the first creation, when afterFirstLayout raises the
        	// resume event instead.
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		public void run() {
			// A pause or a newer instance before this message runs makes it obsolete, so it
			// returns without raising.
			if (main.mostCurrent == null || main.mostCurrent != activity.get())
				return;
			processBA.setActivityPaused(false);
	        BA.LogInfo("** Activity (main) Resume **");
		    if (main.mostCurrent != null)
		        processBA.raiseEvent(main.mostCurrent._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    android.content.Intent data) {
        // The result goes to processBA for the waiting callers, and the hook receives only the two
        // codes.
        processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}
	private static void initializeGlobals() {
		// Raises the globals sub, which creates this instance's view and ad wrappers.
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // Raises one activity_permissionresult per permission, each with its name and a granted
        // flag. activity_create's WaitFor reads them as result[0] and result[1].
        for (int i = 0;i < permissions.length;i++) {
            Object[] o = new Object[] {permissions[i], grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED};
            processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
        }
            
    }
    public static boolean isAnyActivityVisible() {
        // True from onResume until onPause of the current instance.
        return mostCurrent != null | false;
    }
    /**
     * Polls every 5 ms until the layout has a nonzero width. It then pins the measured size into
     * the layout params and calls afterFirstLayout once.
     */
    static class WaitForLayout implements Runnable {
		public void run() {
			if (afterFirstLayout)
				return;
			if (mostCurrent == null)
				return;
            if (mostCurrent.layout.getWidth() == 0) {
                BA.handler.postDelayed(this, 5);
                return;
            }
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}

public Common __c = null;
public LabelWrapper _label1 = null;
public LabelWrapper _label2 = null;
public ScrollViewWrapper _scrollview1 = null;
public PanelWrapper _highlightpanel = null;
public JavaObject _lifecyclelistener = null;
public JavaObject _mobileads = null;
public JavaObject _interstitialad = null;
public JavaObject _adrequestbuilder = null;
public JavaObject _adrequest = null;
public ButtonWrapper _button2 = null;
public ButtonWrapper _button3 = null;
/**
 * Used by both rip buttons to pick an output folder, and by button5 on older Android to pick an
 * audio file.
 */
public clsexplorer _folderexplorer = null;
/**
 * Initialized with event prefix ad, so its events reach ad_rewarded, ad_adopened and the other ad_
 * subs.
 */
public AdViewWrapper.RewardedVideoAdWrapper _rewardedad = null;
public firebasemessaging _firebasemessaging = null;
/**
 * Holds the ripper and the flags that outlast this activity: encodePending, targetName,
 * rewardGranted, bitrate and the encoder's source and target.
 */
public starter _starter = null;
public usbmoniter _usbmoniter = null;

/**
 * Starts the resumable create sequence. It returns at the first WaitFor and continues each time a
 * permission result arrives.
 */
public static void  _activity_create(boolean _firsttime) throws Exception{
new ResumableSub_Activity_Create(null,_firsttime).resume(processBA, null);
}
/**
 * Each case is one step. state names the next step, and catchState names the step an exception
 * jumps to, where 0 means rethrow.
 */
public static class ResumableSub_Activity_Create extends BA.ResumableSub {
public ResumableSub_Activity_Create(main parent,boolean _firsttime) {
this.parent = parent;
this._firsttime = _firsttime;
}
main parent;
boolean _firsttime;
String _permission = "";
boolean _result = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
            while (true) {
                switch (state) {
                    case -1:
                        break;
                    case 0:
                        state = 1;
                        continue;
                    // Only the lookup in step 3 runs with catchState 5, so a failure there logs
                    // and carries on to the layout in step 6.
                    case 1:
                        state = 6;
                        catchState = 5;
                        state = 3;
                        continue;
                    case 3:
                        state = 6;
                        catchState = 5;
                        // Loads the analytics class by name; if it is absent, the exception lands
                        // in step 5.
                        mostCurrent._lifecyclelistener.InitializeStatic("com.umeng.analytics.MobclickAgent");
                        continue;
                    case 5:
                        state = 6;
                        catchState = 0;
                        Common.LogImpl("5393222","No UM",0);
                        continue;
                    case 6:
                        state = 7;
                        catchState = 0;
                        // The layout is loaded before the timer is set up, so the views that
                        // tr_tick updates exist by the first tick.
                        mostCurrent._activity.LoadLayout("main",mostCurrent.activityBA);
                        _initads();
                        continue;
                    case 7:
                        state = 12;
                        // The timer is static, so a re-created activity reuses the already
                        // initialized one and only the first create of the process initializes it.
                        if (Common.Not(_refreshtimer.IsInitialized())) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 12;
                        _refreshtimer.Initialize(processBA,"tr",100);
                        continue;
                    case 12:
                        state = 13;
                        continue;
                    case 13:
                        state = 18;
                        // The audio track is prepared only on the first create of the process.
                        if (_firsttime) {
                            state = 15;
                        }
                        continue;
                    case 15:
                        state = 18;
                        _init_samplerate();
                        continue;
                    case 18:
                        state = 19;
                        continue;
                    case 19:
                        state = 22;
                        if (_firsttime) {
                            state = 21;
                        }
                        continue;
                    case 21:
                        state = 22;
                        // The default folders are set only on the first create. Later creates keep
                        // the static values, including any folder the user chose.
                        _chosenfolder = Common.File.getDirRootExternal()+"/CD Ripper";
                        Common.File.MakeDir(Common.File.getDirRootExternal(),"/CD Ripper");
                        _mp3folder = Common.File.getDirRootExternal()+"/CD Ripper/MP3";
                        Common.File.MakeDir(Common.File.getDirRootExternal(),"/CD Ripper/MP3");
                        _wavfolder = Common.File.getDirRootExternal()+"/CD Ripper/WAV";
                        Common.File.MakeDir(Common.File.getDirRootExternal(),"/CD Ripper/WAV");
                        continue;
                    case 22:
                        state = 23;
                        // WaitFor returns control. When the result event arrives, resume runs at
                        // step 31, which copies the name and grant flag and moves on to step 23.
                        _runtimepermissions.CheckAndRequest(processBA,"android.permission.READ_EXTERNAL_STORAGE");
                        Common.WaitFor("activity_permissionresult", processBA, this, null);
                        state = 31;
                        break;
                    case 23:
                        state = 26;
                        if (Common.Not(_result)) {
                            state = 25;
                        }
                        continue;
                    case 25:
                        state = 26;
                        Common.LogImpl("5393243","PERMISSION_READ_EXTERNAL_STORAGE negada",0);
                        break;
                    case 26:
                        state = 27;
                        // Same pattern for the write permission: the result arrives at step 32,
                        // which moves on to step 27.
                        _runtimepermissions.CheckAndRequest(processBA,"android.permission.WRITE_EXTERNAL_STORAGE");
                        Common.WaitFor("activity_permissionresult", processBA, this, null);
                        state = 32;
                        break;
                    case 27:
                        state = 30;
                        if (Common.Not(_result)) {
                            state = 29;
                        }
                        continue;
                    case 29:
                        state = 30;
                        Common.LogImpl("5393250","PERMISSION_WRITE_EXTERNAL_STORAGE negada",0);
                        break;
                    case 30:
                        state = -1;
                        // The privacy policy runs last, and state -1 ends this sequence.
                        _showprivacypolicy();
                        continue;
                    case 31:
                        state = 23;
                        _permission = (String) result[0];
                        _result = (Boolean) result[1];
                        continue;
                    case 32:
                        state = 27;
                        _permission = (String) result[0];
                        _result = (Boolean) result[1];
                        continue;
                    default:
                        continue;
                }
                return;
            }
        }
        catch (Exception e0) {
            // With catchState 0 the exception reaches the caller. Otherwise it is recorded for
            // LastException and the loop resumes at the catch step.
            if (catchState == 0)
                throw e0;
            else {
                state = catchState;
                processBA.setLastException(e0);
            }
        }
    }
}
}
public static void  _activity_permissionresult(String _permission,boolean _result) throws Exception{
}
/**
 * Returns true for menu and back so the base activity does not act on them, and false for every
 * other key.
 */
public static boolean  _activity_keypress(int _keycode) throws Exception{
boolean _consume = false;
_consume = Common.True;
if (_keycode==Common.KeyCodes.KEYCODE_MENU) { 
try { 
// Reports the press to the analytics listener by reflection; any failure is only logged.
mostCurrent._lifecyclelistener.RunMethod("onEvent",new Object[]{_getcontext().getObject(),"menu_click"});
 } 
       catch (Exception e7) {
			processBA.setLastException(e7);
Common.LogImpl("5720901",Common.LastException(mostCurrent.activityBA).getMessage(),0);
 };
// A ready interstitial is shown on menu; if none is loaded, one is requested.
_showinterstitial();
 }else if(_keycode==Common.KeyCodes.KEYCODE_BACK) { 
try { 
mostCurrent._lifecyclelistener.RunMethod("onEvent",new Object[]{_getcontext().getObject(),"back_click"});
 } 
       catch (Exception e9) {
			processBA.setLastException(e9);
Common.LogImpl("5720910",Common.LastException(mostCurrent.activityBA).getMessage(),0);
 };
// the exit dialog waits until a shown interstitial is closed
if (_showinterstitial()) { 
// activity_resume runs when the ad closes, sees exitpending and shows the exit dialog then.
_exitpending = Common.True;
 }else {
// CallSubDelayed runs showExit after this key event has returned, not inside it.
Common.CallSubDelayed(processBA,main.getObject(),"showExit");
 };
 }else {
_consume = Common.False;
 };
if (true) return _consume;
return false;
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
// The audio track and the keep-alive lock are released while away, and activity_resume restarts
// both.
if (_audiotrack.IsInitialized) { 
_audiotrack.Stop();
 };
Phone.PhoneWakeState.ReleaseKeepAlive();
try { 
mostCurrent._lifecyclelistener.RunMethod("onPause",new Object[]{_getcontext().getObject()});
 } 
       catch (Exception e5) {
			processBA.setLastException(e5);};
// A running preview is stopped too, so nothing plays after the activity is paused.
if (mostCurrent._starter.ripper.isPlaybackActive()) { 
mostCurrent._starter.ripper.stopPlayback();
 };
return "";
}
/**
 * Runs on every resume, including the return from an ad, the chooser or a picker. It resumes
 * playback, requests a table refresh through tocReady, and either shows the delayed exit
 * dialog or tries an interstitial.
 */
public static String  _activity_resume() throws Exception{
// A rewarded ad is requested on every resume. showrewardedad shows it when ready, or requests it
// again.
mostCurrent._rewardedad.LoadAd("YOUR_REWARDED_AD_UNIT_ID");
try { 
mostCurrent._lifecyclelistener.RunMethod("onResume",new Object[]{_getcontext().getObject()});
 } 
       catch (Exception e5) {
			processBA.setLastException(e5);};
// The timer resumes ticking, which refreshes the whole screen from ripper state.
_refreshtimer.setEnabled(Common.True);
if (_audiotrack.IsInitialized) { 
_audiotrack.Play();
 };
// Passing True keeps the screen bright while the activity is visible.
Phone.PhoneWakeState.KeepAlive(processBA,Common.True);
// tr_tick only acts when encodePending changes. If encodingDialogShown already matches it, the
// dialog would not come back without this call.
if (mostCurrent._starter.encodePending && Common.Not(mostCurrent._starter.targetName.equals(""))) { 
Common.ProgressDialogShow2(mostCurrent.activityBA,BA.ObjectToCharSequence("Encoding "+mostCurrent._starter.targetName),Common.False);
 };
// This makes the next tick rebuild the track rows, so they are rebuilt on every resume.
mostCurrent._starter.ripper.tocReady = Common.True;
// Each resume either runs the delayed exit dialog or tries an interstitial, never both.
if (_exitpending) { 
_exitpending = Common.False;
Common.CallSubDelayed(processBA,main.getObject(),"showExit");
 }else {
_showinterstitial();
 };
return "";
}
public static String  _ad_adclosed() throws Exception{
Common.LogImpl("52555905","Closed",0);
return "";
}
public static String  _ad_adopened() throws Exception{
Common.LogImpl("52621441","Opened",0);
return "";
}
public static String  _ad_failedtoreceivead(String _errorcode) throws Exception{
Common.LogImpl("52490369","Failed: "+_errorcode,0);
return "";
}
public static String  _ad_receivead() throws Exception{
Common.LogImpl("52359297","Ad received. Now wait for the right moment to show the ad.",0);
return "";
}
/**
 * rewardGranted lets the next rip button press skip the batch limit. The rip loops clear it again
 * when they finish or are stopped.
 */
public static String  _ad_rewarded(Object _reward) throws Exception{
Common.ToastMessageShow(BA.ObjectToCharSequence("You are rewarded!"),Common.True);
mostCurrent._starter.rewardGranted = Common.True;
return "";
}
/**
 * Play buttons work only in idle state 255 or while previewing (21). Presses during ripping, or in
 * state 0 before the first USB connect, are ignored.
 */
public static String  _bt_click() throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b.setObject((android.widget.Button)(Common.Sender(mostCurrent.activityBA)));
if (_ripstate==21) { 
// pressing the track being previewed stops the preview, another track switches to it
if (_currenttrack==Common.Bit.ParseInt(BA.ObjectToString(_b.getTag()),10)) { 
mostCurrent._starter.ripper.stopPlayback();
_ripstate = 255;
 }else {
// State 20 makes the next tick call playTrack for the newly chosen track.
_currenttrack = Common.Bit.ParseInt(BA.ObjectToString(_b.getTag()),10);
_ripstate = 20;
 };
 }else if(_ripstate==255) { 
_currenttrack = Common.Bit.ParseInt(BA.ObjectToString(_b.getTag()),10);
_ripstate = 20;
 };
return "";
}
/**
 * Clears the rows and goes idle before connecting. tr_tick rebuilds the rows once ripper.tocReady
 * is set.
 */
public static String  _button1_click() throws Exception{
_cleartracklist();
_ripstate = 255;
mostCurrent._starter.ripper.connectUsb();
return "";
}
/**
 * Works as a toggle. While WAV ripping it stops and goes idle; otherwise, with a disc table
 * loaded, it checks the batch limit, asks for a folder, clears the folder's WAV files and starts
 * state 1.
 */
public static String  _button2_click() throws Exception{
List _sublist = null;
int _response = 0;
int _count2 = 0;
String _strfilename = "";
if (_isrippingwav()) { 
mostCurrent._starter.rewardGranted = Common.False;
// rewardGranted is cleared on stop, so the next batch rip asks for a new video.
_ripstate = 255;
mostCurrent._starter.ripper.requestRipStop();
 }else if(mostCurrent._starter.ripper.toc.totaltrk>0) { 
// ripping more than one track needs a watched rewarded video
if (_countenabledtracks()>1 && Common.Not(mostCurrent._starter.rewardGranted)) { 
// Example: three checked tracks without a reward show this prompt, while one checked track skips
// it.
Common.LogImpl("51638408","Count:"+BA.NumberToString(_countenabledtracks()),0);
_response = Common.Msgbox2(BA.ObjectToCharSequence("There is a limitation of batch ripping , You can watch a video advertisement to remove it!"),BA.ObjectToCharSequence("Rip WAV"),"Yes","","No,Thanks",(android.graphics.Bitmap)(Common.Null),mostCurrent.activityBA);
if (_response==Common.DialogResponse.POSITIVE) { 
_showrewardedad();};
// Returns whether or not the video was shown. Ripping starts only on a later press, once the
// reward has set rewardGranted.
if (true) return "";
 };
// Browsing starts at the last WAV folder.
mostCurrent._folderexplorer._initialize(mostCurrent.activityBA,mostCurrent._activity,_wavfolder,"",Common.False,Common.True,"OK");
mostCurrent._folderexplorer._show(Common.False);
if (Common.Not(mostCurrent._folderexplorer._selection.Canceled)) { 
// An empty chosen path only resets the WAV folder to its default, and ripping does not start.
if (mostCurrent._folderexplorer._selection.ChosenPath.equals("")) { 
_wavfolder = Common.File.getDirRootExternal()+"/CD Ripper/WAV";
 }else {
_wavfolder = mostCurrent._folderexplorer._selection.ChosenPath;
_chosenfolder = _wavfolder;
Common.Msgbox(BA.ObjectToCharSequence("Clear folder and save file(s) to: "+Common.CRLF+mostCurrent._folderexplorer._selection.ChosenPath),BA.ObjectToCharSequence("Rip WAV"),mostCurrent.activityBA);
_sublist = new List();
// outputDirectory is set before the write test, so it changes even when the test fails.
mostCurrent._starter.ripper.outputDirectory = mostCurrent._folderexplorer._selection.ChosenPath;
try { 
// a test file checks that the folder is writable
Common.File.WriteString(mostCurrent._folderexplorer._selection.ChosenPath,"CDRipper.tmp","test");
Common.File.Delete(mostCurrent._folderexplorer._selection.ChosenPath,"CDRipper.tmp");
_sublist = Common.File.ListFiles(mostCurrent._folderexplorer._selection.ChosenPath);
if (_sublist.IsInitialized()) { 
{
final int step28 = 1;
final int limit28 = (int) (_sublist.getSize()-1);
_count2 = 0 ;
for (;_count2 <= limit28 ;_count2 = _count2 + step28 ) {
_strfilename = BA.ObjectToString(_sublist.Get(_count2));
// Subfolders and files of other types stay. The test is contains, not an ending, so a name such as
// a.wav.txt is removed too.
if (Common.Not(Common.File.IsDirectory(mostCurrent._folderexplorer._selection.ChosenPath,_strfilename)) && _strfilename.contains(".wav")) { 
Common.File.Delete(mostCurrent._folderexplorer._selection.ChosenPath,_strfilename);};
 }
};
 };
// State 1 is reached only after the test and clean-up succeed. On any error the toast shows and
// the state stays as it was.
_ripstate = 1;
 } 
       catch (Exception e41) {
			processBA.setLastException(e41);
Common.ToastMessageShow(BA.ObjectToCharSequence("Write folder error!"),Common.True);
 };
 };
 };
 };
return "";
}
/**
 * The same flow as button2 for MP3: it toggles against MP3 ripping, cleans files containing .mp3
 * and starts state 11.
 */
public static String  _button3_click() throws Exception{
List _sublist = null;
int _response = 0;
int _count2 = 0;
String _strfilename = "";
if (_isrippingmp3()) { 
mostCurrent._starter.rewardGranted = Common.False;
_ripstate = 255;
mostCurrent._starter.ripper.requestRipStop();
 }else if(mostCurrent._starter.ripper.toc.totaltrk>0) { 
// ripping more than one track needs a watched rewarded video
if (_countenabledtracks()>1 && Common.Not(mostCurrent._starter.rewardGranted)) { 
Common.LogImpl("51572872","Count:"+BA.NumberToString(_countenabledtracks()),0);
_response = Common.Msgbox2(BA.ObjectToCharSequence("There is a limitation of batch ripping , You can watch a video advertisement to remove it!"),BA.ObjectToCharSequence("Rip MP3"),"Yes","","No,Thanks",(android.graphics.Bitmap)(Common.Null),mostCurrent.activityBA);
if (_response==Common.DialogResponse.POSITIVE) { 
_showrewardedad();};
if (true) return "";
 };
mostCurrent._folderexplorer._initialize(mostCurrent.activityBA,mostCurrent._activity,_mp3folder,"",Common.False,Common.True,"OK");
mostCurrent._folderexplorer._show(Common.False);
if (Common.Not(mostCurrent._folderexplorer._selection.Canceled)) { 
if (mostCurrent._folderexplorer._selection.ChosenPath.equals("")) { 
_mp3folder = Common.File.getDirRootExternal()+"/CD Ripper/MP3";
 }else {
_mp3folder = mostCurrent._folderexplorer._selection.ChosenPath;
_chosenfolder = _mp3folder;
Common.Msgbox(BA.ObjectToCharSequence("Clear folder and save file(s) to: "+Common.CRLF+mostCurrent._folderexplorer._selection.ChosenPath),BA.ObjectToCharSequence("Rip MP3"),mostCurrent.activityBA);
_sublist = new List();
mostCurrent._starter.ripper.outputDirectory = mostCurrent._folderexplorer._selection.ChosenPath;
try { 
// a test file checks that the folder is writable
Common.File.WriteString(mostCurrent._folderexplorer._selection.ChosenPath,"CDRipper.tmp","test");
Common.File.Delete(mostCurrent._folderexplorer._selection.ChosenPath,"CDRipper.tmp");
_sublist = Common.File.ListFiles(mostCurrent._folderexplorer._selection.ChosenPath);
if (_sublist.IsInitialized()) { 
{
final int step28 = 1;
final int limit28 = (int) (_sublist.getSize()-1);
_count2 = 0 ;
for (;_count2 <= limit28 ;_count2 = _count2 + step28 ) {
_strfilename = BA.ObjectToString(_sublist.Get(_count2));
if (Common.Not(Common.File.IsDirectory(mostCurrent._folderexplorer._selection.ChosenPath,_strfilename)) && _strfilename.contains(".mp3")) { 
Common.File.Delete(mostCurrent._folderexplorer._selection.ChosenPath,_strfilename);};
 }
};
 };
// State 11 starts the MP3 loop on the next tick.
_ripstate = 11;
 } 
       catch (Exception e41) {
			processBA.setLastException(e41);
Common.ToastMessageShow(BA.ObjectToCharSequence("Write folder error!"),Common.True);
 };
 };
 };
 };
return "";
}
/**
 * Lets the user pick one of four MP3 bitrates, and logs the bitrate in effect afterwards.
 */
public static String  _button4_click() throws Exception{
List _list1 = null;
int _resp = 0;
_list1 = new List();
_list1.Initialize();
_list1.Add("128kbps");
_list1.Add("160kbps");
_list1.Add("256kbps");
_list1.Add("320kbps");
_resp = 0;
// Example: bitrate 256 preselects index 2. A bitrate outside the four choices preselects -1, so no
// item is marked.
_resp = Common.InputList(_list1,BA.ObjectToCharSequence("Which bitrate to encode?"),(mostCurrent._starter.bitrate==128)?0:(mostCurrent._starter.bitrate==160)?1:(mostCurrent._starter.bitrate==256)?2:(mostCurrent._starter.bitrate==320)?3:-1,mostCurrent.activityBA);
if (_resp!=Common.DialogResponse.CANCEL) { 
// Cancel skips this switch and leaves the bitrate unchanged. Indexes 0 to 3 map to the four listed
// rates.
switch (BA.switchObjectToInt(_resp,0,1,2,3)) {
case 0: {
mostCurrent._starter.bitrate = 128;
 break; }
case 1: {
mostCurrent._starter.bitrate = 160;
 break; }
case 2: {
mostCurrent._starter.bitrate = 256;
 break; }
case 3: {
mostCurrent._starter.bitrate = 320;
 break; }
default: {
 break; }
}
;
 };
Common.LogImpl("51441825","Bitrate:"+BA.NumberToString(mostCurrent._starter.bitrate),0);
return "";
}
/**
 * Above API 23 the system content chooser picks any audio file. On older versions the folder
 * explorer, in file mode, picks an mp3 or wav. Either way the choice opens in a VIEW intent for
 * audio.
 */
public static String  _button5_click() throws Exception{
IntentWrapper _i = null;
String _path = "";
if (Phone.getSdkVersion()>23) { 
// hold the interstitial until the chooser returns
_adpending = Common.True;
_cc.Initialize("CC");
_cc.Show(processBA,"audio/*","Choose audio file");
 }else {
mostCurrent._folderexplorer._initialize(mostCurrent.activityBA,mostCurrent._activity,_chosenfolder,".mp3,.wav",Common.True,Common.False,"OK");
mostCurrent._folderexplorer._filemode = Common.True;
mostCurrent._folderexplorer._show(Common.True);
if (Common.Not(mostCurrent._folderexplorer._selection.Canceled) && !mostCurrent._folderexplorer._selection.ChosenFile.equals("")) { 
Common.LogImpl("51376267","Selection:"+Common.CRLF+"Folder="+mostCurrent._folderexplorer._selection.ChosenPath+Common.CRLF+"File(s)="+mostCurrent._folderexplorer._selection.ChosenFile,0);
_chosenfolder = mostCurrent._folderexplorer._selection.ChosenPath;
_path = "file://"+Common.File.Combine(mostCurrent._folderexplorer._selection.ChosenPath,mostCurrent._folderexplorer._selection.ChosenFile);
Common.LogImpl("51376270","Path:"+_path,0);
_i = new IntentWrapper();
_i.Initialize("android.intent.action.VIEW",_path);
_i.AddCategory("android.intent.category.DEFAULT");
_i.SetType("audio/*");
Common.StartActivity(processBA,_i.getObject());
 };
 };
return "";
}
/**
 * Toggles every checkbox row, and only while tracks are loaded. alltracksselected starts true, so
 * the first press unchecks all rows.
 */
public static String  _button6_click() throws Exception{
ConcreteViewWrapper _pv = null;
CompoundButtonWrapper.CheckBoxWrapper _cb = null;
int _count3 = 0;
_pv = new ConcreteViewWrapper();
_cb = new CompoundButtonWrapper.CheckBoxWrapper();
_count3 = 0;
if (mostCurrent._starter.ripper.toc.totaltrk>0) { 
if (_alltracksselected) { 
_alltracksselected = Common.False;
{
final int step6 = 1;
final int limit6 = (int) (mostCurrent._scrollview1.getPanel().getNumberOfViews()-1);
_count3 = 0 ;
for (;_count3 <= limit6 ;_count3 = _count3 + step6 ) {
_pv.setObject(mostCurrent._scrollview1.getPanel().GetView(_count3).getObject());
if (_pv.getObjectOrNull() instanceof android.widget.CheckBox) { 
_cb.setObject((android.widget.CheckBox)(_pv.getObject()));};
_cb.setChecked(Common.False);
 }
};
 }else {
_alltracksselected = Common.True;
{
final int step11 = 1;
final int limit11 = (int) (mostCurrent._scrollview1.getPanel().getNumberOfViews()-1);
_count3 = 0 ;
for (;_count3 <= limit11 ;_count3 = _count3 + step11 ) {
_pv.setObject(mostCurrent._scrollview1.getPanel().GetView(_count3).getObject());
if (_pv.getObjectOrNull() instanceof android.widget.CheckBox) { 
_cb.setObject((android.widget.CheckBox)(_pv.getObject()));};
_cb.setChecked(Common.True);
 }
};
 };
 };
return "";
}
public static String  _cb_checkedchange(boolean _checked) throws Exception{
CompoundButtonWrapper.CheckBoxWrapper _cb1 = null;
_cb1 = new CompoundButtonWrapper.CheckBoxWrapper();
_cb1.setObject((android.widget.CheckBox)(Common.Sender(mostCurrent.activityBA)));
// the tag holds the 1-based track number
if (_cb1.getTag()!= null) { 
// Example: tag 3 updates toctrks[2]. A checkbox without a tag is ignored.
mostCurrent._starter.ripper.toc.toctrks[Common.Bit.ParseInt(BA.ObjectToString(_cb1.getTag()),10)-1].enable = _checked;};
return "";
}
public static String  _cc_result(boolean _success,String _dir,String _filename) throws Exception{
IntentWrapper _i = null;
String _path = "";
if (_success) { 
_path = _filename;
Common.LogImpl("5327682","Path:"+_path,0);
_i = new IntentWrapper();
_i.Initialize("android.intent.action.VIEW",_path);
_i.AddCategory("android.intent.category.DEFAULT");
_i.SetType("audio/*");
Common.StartActivity(processBA,_i.getObject());
 }else {
Common.ToastMessageShow(BA.ObjectToCharSequence("No file selected."),Common.True);
 };
return "";
}
/**
 * The highlight panel is removed along with the rows; buildtracklist adds it again.
 */
public static String  _cleartracklist() throws Exception{
mostCurrent._scrollview1.getPanel().RemoveAllViews();
return "";
}
/**
 * Counts enabled entries among the first totaltrk. With totaltrk 0 the loop does not run, and the
 * result is 0.
 */
public static int  _countenabledtracks() throws Exception{
int _enabledcount = 0;
int _index = 0;
_enabledcount = 0;
{
final int step2 = 1;
final int limit2 = (int) (mostCurrent._starter.ripper.toc.totaltrk-1);
_index = 0 ;
for (;_index <= limit2 ;_index = _index + step2 ) {
if (mostCurrent._starter.ripper.toc.toctrks[_index].enable) { 
_enabledcount = _enabledcount+1;
 };
 }
};
if (true) return _enabledcount;
return 0;
}
/**
 * Calls android.net.Uri.parse by reflection and returns the Uri as a plain Object.
 */
public static Object  _parseuri(String _localuri) throws Exception{
Reflection _r = null;
_r = new Reflection();
return _r.RunStaticMethod("android.net.Uri","parse",new Object[]{_localuri},new String[]{"java.lang.String"});
}
/**
 * Calls scanfile once for each entry that is not a directory. A list that is not initialized scans
 * nothing.
 */
public static String  _scanfolder(String _mydir) throws Exception{
List _sublist = null;
int _y = 0;
_sublist = new List();
_sublist = Common.File.ListFiles(_mydir);
if (_sublist.IsInitialized()) { 
{
final int step5 = 1;
final int limit5 = (int) (_sublist.getSize()-1);
_y = 0 ;
for (;_y <= limit5 ;_y = _y + step5 ) {
if (Common.Not(Common.File.IsDirectory(_mydir,BA.ObjectToString(_sublist.Get(_y))))) { 
_scanfile(_mydir,BA.ObjectToString(_sublist.Get(_y)));};
 }
};
 };
return "";
}
/**
 * Asks the media store to index one file, so it shows up in other apps.
 */
public static String  _scanfile(String _mydir,String _myfilename) throws Exception{
IntentWrapper _mediascan = null;
String[] _paths = null;
JavaObject _applicationcontext = null;
JavaObject _scan = null;
// older versions rescan with a broadcast, newer ones through MediaScannerConnection
if (Phone.getSdkVersion()<19) { 
_mediascan = new IntentWrapper();
// Older versions get a MEDIA_MOUNTED broadcast that carries the file URI.
_mediascan.Initialize("android.intent.action.MEDIA_MOUNTED","file://"+Common.File.Combine(_mydir,_myfilename));
Phone.SendBroadcastIntent(_mediascan.getObject());
 }else {
_applicationcontext = new JavaObject();
// The application context is read from BA's static applicationContext field.
_applicationcontext.setObject(_applicationcontext.InitializeStatic("anywheresoftware.b4a.BA").GetField("applicationContext"));
_paths = new String[1];
_paths[0] = Common.File.Combine(_mydir,_myfilename);
_scan = new JavaObject();
_scan.InitializeStatic("android.media.MediaScannerConnection");
// One path is passed with null MIME types and no callback, so the type is inferred from the file
// and completion is not reported.
_scan.RunMethod("scanFile",new Object[]{_applicationcontext.getObject(),_paths,Common.Null,Common.Null});
 };
return "";
}
public static Object  _getactivity() throws Exception{
Reflection _rf = null;
_rf = new Reflection();
return _rf.GetActivity(processBA);
}
/**
 * Reads the context field of the processBA object that getprocessba returns.
 */
public static JavaObject  _getcontext() throws Exception{
return (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _getprocessba().GetField("context"));
}
public static JavaObject  _getprocessba() throws Exception{
JavaObject _jo = null;
_jo = new JavaObject();
// Class.toString() starts with "class "
_jo.InitializeStatic(BA.ObjectToString(getObject()).substring("class ".length()));
// Example: the class string class com.zenvoza.CD.Ripper.main becomes com.zenvoza.CD.Ripper.main,
// and that class's static processBA is read.
return (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _jo.GetField("processBA"));
}
/**
 * Creates fresh wrappers for each activity instance. It runs through the globals event before
 * activity_create, so the wrappers exist before the layout loads and the ads are set up.
 */
public static String  _globals() throws Exception{
mostCurrent._label1 = new LabelWrapper();
mostCurrent._label2 = new LabelWrapper();
mostCurrent._scrollview1 = new ScrollViewWrapper();
mostCurrent._highlightpanel = new PanelWrapper();
mostCurrent._lifecyclelistener = new JavaObject();
mostCurrent._mobileads = new JavaObject();
mostCurrent._interstitialad = new JavaObject();
mostCurrent._adrequestbuilder = new JavaObject();
mostCurrent._adrequest = new JavaObject();
mostCurrent._button2 = new ButtonWrapper();
mostCurrent._button3 = new ButtonWrapper();
mostCurrent._folderexplorer = new clsexplorer();
mostCurrent._rewardedad = new AdViewWrapper.RewardedVideoAdWrapper();
return "";
}
/**
 * Prepares a stream-mode PCM track at 44100 Hz, 16-bit stereo, with the smallest buffer the
 * platform allows for that format, and starts it. Only the first create of the process calls it.
 */
public static String  _init_samplerate() throws Exception{
int _bufsize = 0;
_bufsize = 0;
_bufsize = AudioTracker.GetMinBuffersize(44100,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
Common.LogImpl("52097166","ATB "+BA.NumberToString(_bufsize),0);
Common.LogImpl("52097169","BS "+BA.NumberToString(_bufsize),0);
try { 
// release a previously initialized track
if (_audiotrack.GetState()==AudioTrack.STATE_INITIALIZED) {
_audiotrack.Release();
 };
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);
Common.LogImpl("52097174","AT no init",0);
 };
// Stream mode with STREAM_MUSIC routes the track like music playback.
_audiotrack.Initialize(processBA,AudioManager.STREAM_MUSIC,44100,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT,_bufsize,AudioTrack.MODE_STREAM);
// Uninitialized after Initialize means it failed; this is only logged, and Play is still called.
if (_audiotrack.GetState()==AudioTrack.STATE_UNINITIALIZED) {
Common.LogImpl("52097180","Failed to initialize AudioTrack",0);
 };
_audiotrack.Play();
return "";
}
/**
 * Sets up ads by reflection. It initializes the mobile ads SDK with the context, creates an
 * interstitial bound to the current activity, sets its unit id and loads a first request.
 */
public static String  _initads() throws Exception{
mostCurrent._mobileads.InitializeStatic("com.google.android.gms.ads.MobileAds");
mostCurrent._mobileads.RunMethod("initialize",new Object[]{_getcontext().getObject(),"YOUR_ADMOB_APP_ID"});
mostCurrent._interstitialad.InitializeNewInstance("com.google.android.gms.ads.InterstitialAd",new Object[]{_getactivity()});
mostCurrent._interstitialad.RunMethod("setAdUnitId",new Object[]{"YOUR_INTERSTITIAL_AD_UNIT_ID"});
mostCurrent._adrequestbuilder.InitializeNewInstance("com.google.android.gms.ads.AdRequest.Builder",(Object[])(Common.Null));
// The built request is kept in _adrequest, and showinterstitial reuses it for every later reload.
mostCurrent._adrequest.setObject(mostCurrent._adrequestbuilder.RunMethod("build",(Object[])(Common.Null)));
mostCurrent._interstitialad.RunMethod("loadAd",new Object[]{mostCurrent._adrequest.getObject()});
// The rewarded wrapper gets event prefix ad, and resume and showrewardedad load its ads.
mostCurrent._rewardedad.Initialize(mostCurrent.activityBA,"ad");
return "";
}
/**
 * True only for states 20 and 21, the preview start and playing states.
 */
public static boolean  _ispreviewing() throws Exception{
if (_ripstate>=20 && _ripstate<=21) { 
if (true) return Common.True;};
if (true) return Common.False;
return false;
}
/**
 * True for states 11 to 16, so state 14, which runripstep has no case for, also counts as ripping
 * MP3.
 */
public static boolean  _isrippingmp3() throws Exception{
if (_ripstate>=11 && _ripstate<=16) { 
if (true) return Common.True;};
if (true) return Common.False;
return false;
}
/**
 * True for states 1 to 4; tr_tick colors button2 red while this holds.
 */
public static boolean  _isrippingwav() throws Exception{
if (_ripstate>=1 && _ripstate<=4) { 
if (true) return Common.True;};
if (true) return Common.False;
return false;
}
public static void  _msgbox_result(int _result) throws Exception{
}
/**
 * Yes finishes the activity, and More, the negative button, opens a developer page in the browser.
 */
public static String  _showexit() throws Exception{
int _response = 0;
_response = Common.Msgbox2(BA.ObjectToCharSequence("Exit the CD Ripper?"),BA.ObjectToCharSequence("Exit"),"Yes","","More",(android.graphics.Bitmap)(Common.Null),mostCurrent.activityBA);
if (_response==Common.DialogResponse.POSITIVE) { 
mostCurrent._activity.Finish();
 }else if(_response==Common.DialogResponse.NEGATIVE) { 
Common.StartActivity(processBA,Phone.PhoneIntents.OpenBrowser("https://play.google.com/store/apps/developer?id=example-developer"));
 };
return "";
}
/**
 * Starts the resumable privacy policy check, which waits on the dialog result without blocking.
 */
public static void  _showprivacypolicy() throws Exception{
new ResumableSub_PrivacyPolicy(null).resume(processBA, null);
}
public static class ResumableSub_PrivacyPolicy extends BA.ResumableSub {
public ResumableSub_PrivacyPolicy(main parent) {
this.parent = parent;
}
main parent;
preferenceactivity.PreferenceManager _prefmgr = null;
String _strpp = "";
int _result = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
                break;
            case 0:
                state = 1;
                _prefmgr = new preferenceactivity.PreferenceManager();
                continue;
            case 1:
                state = 4;
                // A stored acceptance skips the dialog. Step 3 sets state 4 but breaks and
                // returns, so step 4 never runs.
                if (_prefmgr.GetBoolean("crPrivacyPolicy")) {
                    state = 3;
                }
                continue;
            case 3:
                // already accepted
                state = 4;
                break;
            case 4:
                state = 5;
                Common.LogImpl("5458757","PP",0);
                _strpp = "";
                _strpp = Common.File.ReadString(Common.File.getDirAssets(),"pp.txt");
                // The policy text comes from pp.txt in the assets. The last argument makes the
                // dialog not cancelable, so the user must press Agree or Disagree.
                Common.Msgbox2Async(BA.ObjectToCharSequence(_strpp),BA.ObjectToCharSequence("Privacy Policy"),"Agree","","Disagree",(CanvasWrapper.BitmapWrapper) AbsObjectWrapper.ConvertToWrapper(new CanvasWrapper.BitmapWrapper(), (Bitmap)(Common.Null)),processBA,Common.False);
                // When msgbox_result is raised, resume continues at step 11, which copies the
                // button code and moves on to step 5.
                Common.WaitFor("msgbox_result", processBA, this, null);
                state = 11;
                break;
            case 5:
                state = 10;
                if (_result==Common.DialogResponse.POSITIVE) {
                    state = 7;
                    continue;
                }
                state = 9;
                continue;
            case 7:
                state = 10;
                // Acceptance is stored, so later creates skip the dialog.
                _prefmgr.SetBoolean("crPrivacyPolicy",Common.True);
                continue;
            case 9:
                state = 10;
                // Disagree closes the activity, and the dialog appears again on the next start.
                mostCurrent._activity.Finish();
                continue;
            case 10:
                state = -1;
                continue;
            case 11:
                state = 5;
                _result = (Integer) result[0];
                continue;
            default:
                continue;
        }
        return;
    }
}
}
/**
 * Runs each module's process_globals once per process in a fixed order: main, firebasemessaging,
 * starter, usbmoniter. Any checked exception is rethrown as a RuntimeException.
 */
public static void  initializeProcessGlobals() {
 
      if (main.processGlobalsRun == false) {
	      main.processGlobalsRun = true;
		  try {
		 		_process_globals();
firebasemessaging._process_globals();
starter._process_globals();
usbmoniter._process_globals();
		  } catch (Exception e) {
			throw new RuntimeException(e);
		  }
      }
}
public static String  _process_globals() throws Exception{
_refreshtimer = new Timer();
_audiotrack = new AudioTracker();
// Defaults: track 1, no highlight match, state 0 until the first connect, all tracks selected, and
// ads held until the first showinterstitial.
_currenttrack = 1;
_highlightedtrack = 255;
_ripstate = 0;
_alltracksselected = Common.True;
_adpending = Common.True;
_exitpending = Common.False;
_cc = new Phone.ContentChooser();
_runtimepermissions = new RuntimePermissions();
_mp3folder = "";
_wavfolder = "";
_chosenfolder = "";
return "";
}
/**
 * Returns true only when an interstitial was actually shown. Callers use that to postpone the exit
 * dialog.
 */
public static boolean  _showinterstitial() throws Exception{
boolean _res = false;
_res = Common.False;
try { 
// A loaded ad is shown only when no other screen is pending. When none is loaded, a new request is
// started instead.
if (BA.ObjectToBoolean(mostCurrent._interstitialad.RunMethod("isLoaded",(java.lang.Object[])(Common.Null)))) { 
Common.LogImpl("52228228","ShowAD",0);
if (Common.Not(_adpending)) { 
mostCurrent._interstitialad.RunMethod("show",(java.lang.Object[])(Common.Null));
_res = Common.True;
 };
 }else {
Common.LogImpl("52228234","LoadAD",0);
mostCurrent._interstitialad.RunMethod("loadAd",new Object[]{mostCurrent._adrequest.getObject()});
 };
 } 
       catch (Exception e16) {
			processBA.setLastException(e16);
Common.LogImpl("52228238","No GP",0);
 };
// Cleared on every path, including after an exception, so only the single call after a hold is
// skipped.
_adpending = Common.False;
if (true) return _res;
return false;
}
/**
 * Rebuilds the scroll panel from the disc table, with one checkbox and one play button per row.
 * The highlight panel is added last.
 */
public static String  _buildtracklist() throws Exception{
CompoundButtonWrapper.CheckBoxWrapper _cb1 = null;
int _count2 = 0;
long _tms = 0L;
ButtonWrapper _b = null;
// Nothing is built until the table exists.
if (mostCurrent._starter.ripper.toc.IsInitialized==Common.False) { 
if (true) return "";};
mostCurrent._scrollview1.getPanel().RemoveAllViews();
// Example: with 12 tracks, the panel is 60 percent of the screen height, since each row is 5
// percent.
mostCurrent._scrollview1.getPanel().setHeight(mostCurrent._starter.ripper.toc.totaltrk*Common.PerYToCurrent(5,mostCurrent.activityBA));
// one checkbox and one play button per track
{
final int step2 = 1;
final int limit2 = (int) (mostCurrent._starter.ripper.toc.totaltrk-1);
_count2 = 0 ;
for (;_count2 <= limit2 ;_count2 = _count2 + step2 ) {
_cb1 = new CompoundButtonWrapper.CheckBoxWrapper();
_cb1.Initialize(mostCurrent.activityBA,"cb");
_cb1.setChecked(mostCurrent._starter.ripper.toc.toctrks[_count2].enable);
_cb1.setTextColor(Common.Colors.Black);
// the length is in CD frames (75 per second), converted to milliseconds
_tms = (long) (mostCurrent._starter.ripper.toc.toctrks[_count2].Len/(double)75*1000);
DateTime.SetTimeZone(0);
DateTime.setTimeFormat("HH:mm:ss");
// Example: Len 13500 frames gives 180000 ms, shown as Time 0:3:0. The zone is set to UTC so
// GetHour counts from 0, and the numbers are not zero-padded.
_cb1.setText(BA.ObjectToCharSequence("  Track  "+BA.NumberToString(mostCurrent._starter.ripper.toc.toctrks[_count2].trknum)+"   -   Time  "+BA.NumberToString(DateTime.GetHour(_tms))+":"+BA.NumberToString(DateTime.GetMinute(_tms))+":"+BA.NumberToString(DateTime.GetSecond(_tms))));
_cb1.setTag(_count2+1);
mostCurrent._scrollview1.getPanel().AddView(_cb1.getObject(),Common.PerXToCurrent(2,mostCurrent.activityBA),_count2*Common.PerYToCurrent(5,mostCurrent.activityBA),Common.PerXToCurrent(80,mostCurrent.activityBA),Common.PerYToCurrent(5,mostCurrent.activityBA));
_b = new ButtonWrapper();
_b.Initialize(mostCurrent.activityBA,"bt");
_b.setTextColor(Common.Colors.Gray);
_b.setColor(Common.Colors.Transparent);
_b.setTypeface(TypefaceWrapper.getFONTAWESOME());
// The character code selects an icon glyph from the icon typeface set just above.
_b.setText(BA.ObjectToCharSequence(""+BA.ObjectToString(((char)(61515)))+" Play"));
_b.setTextSize(14);
_b.setTag(_count2+1);
mostCurrent._scrollview1.getPanel().AddView(_b.getObject(),Common.PerXToCurrent(80,mostCurrent.activityBA),_count2*Common.PerYToCurrent(5,mostCurrent.activityBA),Common.PerXToCurrent(20,mostCurrent.activityBA),Common.PerYToCurrent(5,mostCurrent.activityBA));
 }
};
mostCurrent._highlightpanel.Initialize(mostCurrent.activityBA,"pn");
mostCurrent._highlightpanel.setColor(Common.Colors.ARGB(128,0,255,255));
// Added after all rows, so the half-transparent panel draws over the first row until tr_tick moves
// it.
mostCurrent._scrollview1.getPanel().AddView(mostCurrent._highlightpanel.getObject(),0,0,Common.PerXToCurrent(80,mostCurrent.activityBA),Common.PerYToCurrent(5,mostCurrent.activityBA));
return "";
}
public static String  _showrewardedad() throws Exception{
if (mostCurrent._rewardedad.getReady()) { 
Common.LogImpl("52293762","ShowRewardAD",0);
// adpending makes the resume that follows the rewarded video skip the interstitial.
_adpending = Common.True;
mostCurrent._rewardedad.Show();
 }else {
mostCurrent._rewardedad.LoadAd("YOUR_REWARDED_AD_UNIT_ID");
Common.LogImpl("52293767","No RewardAD",0);
 };
return "";
}
/**
 * Runs every 100 ms. It advances the rip state, shows queued status messages, rebuilds rows when
 * asked, moves the highlight, syncs the encoding dialog and recolors the buttons.
 */
public static String  _tr_tick() throws Exception{
_runripstep();
// Every queued message is shown and then removed, so only the last one stays on label2 after the
// tick.
if (mostCurrent._starter.ripper.logMessages.getSize()>0) { 
while (mostCurrent._starter.ripper.logMessages.getSize()>0) {
mostCurrent._label2.setText(BA.ObjectToCharSequence("Status : "+BA.ObjectToString(mostCurrent._starter.ripper.logMessages.Get(0))));
mostCurrent._starter.ripper.logMessages.RemoveAt(0);
 }
;
 };
if (mostCurrent._starter.ripper.tocReady) { 
mostCurrent._starter.ripper.tocReady = Common.False;
// force the highlight to be redrawn
_highlightedtrack = 0;
_buildtracklist();
 };
if (mostCurrent._highlightpanel.IsInitialized()) { 
if (mostCurrent._starter.ripper.toc.IsInitialized) { 
// A track outside 1 to totaltrk, for example 0 while ripping starts, leaves the highlight where it was.
if (_currenttrack>=1 && _currenttrack<=mostCurrent._starter.ripper.toc.totaltrk && _currenttrack!=_highlightedtrack) { 
// Example: track 3 puts the panel's top at two rows, 10 percent of the screen height.
_highlightedtrack = _currenttrack;
mostCurrent._highlightpanel.setTop((_currenttrack-1)*Common.PerYToCurrent(5,mostCurrent.activityBA));
mostCurrent._highlightpanel.setVisible(Common.True);
 };
 }else {
// Without a disc table, the highlight is hidden.
mostCurrent._highlightpanel.setVisible(Common.False);
 };
 };
// encodingDialogShown stores the last value of encodePending that was shown. The dialog is only shown
// or hidden when that value changes, not on every tick.
if (mostCurrent._starter.encodePending != mostCurrent._starter.encodingDialogShown) { 
if (mostCurrent._starter.encodePending) { 
Common.ProgressDialogShow2(mostCurrent.activityBA,BA.ObjectToCharSequence("Encoding "+mostCurrent._starter.targetName),Common.False);
 }else {
Common.ProgressDialogHide();
 };
mostCurrent._starter.encodingDialogShown = mostCurrent._starter.encodePending;
 };
// Each rip button turns red while its own rip runs, and is white otherwise.
if (_isrippingwav()) { 
mostCurrent._button2.setTextColor(Common.Colors.Red);
 }else {
mostCurrent._button2.setTextColor(Common.Colors.White);
 };
if (_isrippingmp3()) { 
mostCurrent._button3.setTextColor(Common.Colors.Red);
 }else {
mostCurrent._button3.setTextColor(Common.Colors.White);
 };
if (_ispreviewing()) { 
_updateplaybuttons(_currenttrack);
 }else {
// Passing 0 turns every play button gray, since their tags start at 1.
_updateplaybuttons(0);
 };
return "";
}
/**
 * Makes the play button whose tag equals the given track red and all others gray.
 */
public static String  _updateplaybuttons(int _tracknumbertobeupdated) throws Exception{
ConcreteViewWrapper _cv = null;
ButtonWrapper _b = null;
int _count3 = 0;
_cv = new ConcreteViewWrapper();
_b = new ButtonWrapper();
{
final int step3 = 1;
final int limit3 = (int) (mostCurrent._scrollview1.getPanel().getNumberOfViews()-1);
_count3 = 0 ;
for (;_count3 <= limit3 ;_count3 = _count3 + step3 ) {
_cv.setObject(mostCurrent._scrollview1.getPanel().GetView(_count3).getObject());
// On Android, CheckBox extends Button, so checkboxes are excluded here. The highlight panel is not
// a button and is skipped.
if (_cv.getObjectOrNull() instanceof android.widget.Button && !(_cv.getObjectOrNull() instanceof android.widget.CheckBox)) { 
_b.setObject((android.widget.Button)(_cv.getObject()));
if (_tracknumbertobeupdated==Common.Bit.ParseInt(BA.ObjectToString(_b.getTag()),10)) { 
_b.setTextColor(Common.Colors.Red);
 }else {
_b.setTextColor(Common.Colors.Gray);
 };
 };
 }
};
return "";
}
/**
 * Takes one step per call. Steps that start work move on at once; wait steps keep their state
 * until ripper.state reads 255.
 */
public static String  _runripstep() throws Exception{
switch (_ripstate) {
// WAV ripping: 1 start, 2 rip track, 3 wait for result, 4 next track
case 1: {
// Example with tracks 1 and 3 enabled out of 3: 4 goes to track 1, then 2, 3 and 4. Track 2 is
// disabled and stays 4, track 3 goes to 2, and track 4 exceeds 3 and ends at 255.
_currenttrack = 0;
_ripstate = 4;
 break; }
case 2: {
mostCurrent._starter.ripper.ripTrackWav(_currenttrack);
_ripstate = 3;
 break; }
case 3: {
// The ripper reports completion by setting its state to 255. Any other value keeps this state and
// polls again on the next tick.
if (mostCurrent._starter.ripper.state==255) { 
_ripstate = 4;
 };
 break; }
case 4: {
// Each pass runs scanfile with whatever file name the ripper last reported.
_scanfile(mostCurrent._starter.ripper.outputDirectory,mostCurrent._starter.ripper.fileName);
_currenttrack = _currenttrack+1;
// A disabled track leaves the state at 4, so the next tick moves past it; one track is checked per
// tick.
if (_currenttrack<=mostCurrent._starter.ripper.toc.totaltrk) { 
if (mostCurrent._starter.ripper.toc.toctrks[_currenttrack-1].enable) { 
_ripstate = 2;
 };
 }else {
mostCurrent._starter.rewardGranted = Common.False;
_ripstate = 255;
 };
 break; }
// MP3 ripping: 11 start, 12 rip track, 13 hand it to the encoder, 15 clean up, 16 next track
case 11: {
_currenttrack = 0;
_ripstate = 16;
 break; }
case 12: {
// Rips the track to a WAV first. Step 13 hands that file to the encoder.
mostCurrent._starter.ripper.ripTrackWavForMp3(_currenttrack);
_ripstate = 13;
 break; }
case 13: {
if (mostCurrent._starter.ripper.state==255) { 
mostCurrent._starter.sourceFolder = mostCurrent._starter.ripper.outputDirectory;
mostCurrent._starter.sourceName = mostCurrent._starter.ripper.fileName;
mostCurrent._starter.targetFolder = mostCurrent._starter.ripper.outputDirectory;
// Example: a track label L gives the target name L.mp3 in the same folder as the WAV.
mostCurrent._starter.targetName = mostCurrent._starter.ripper.trackLabel+".mp3";
// State 14 has no case here, so runripstep leaves it unchanged.
mostCurrent._starter.startPending = Common.True;
_ripstate = 14;
 };
 break; }
case 15: {
// After encoding, the mp3 is scanned and the intermediate WAV is deleted if it is still there.
_scanfile(mostCurrent._starter.ripper.outputDirectory,mostCurrent._starter.ripper.trackLabel+".mp3");
if (Common.File.Exists(mostCurrent._starter.ripper.outputDirectory,mostCurrent._starter.ripper.fileName)) { 
Common.File.Delete(mostCurrent._starter.ripper.outputDirectory,mostCurrent._starter.ripper.fileName);
 };
_ripstate = 16;
 break; }
case 16: {
_currenttrack = _currenttrack+1;
if (_currenttrack<=mostCurrent._starter.ripper.toc.totaltrk) { 
if (mostCurrent._starter.ripper.toc.toctrks[_currenttrack-1].enable) { 
_ripstate = 12;
 };
 }else {
mostCurrent._starter.rewardGranted = Common.False;
_ripstate = 255;
 };
 break; }
// preview: 20 start, 21 playing
case 20: {
// Starts the preview, and step 21 waits for the ripper to report the end.
mostCurrent._starter.ripper.playTrack(_currenttrack);
_ripstate = 21;
 break; }
case 21: {
// When playback ends, the state returns to idle, and the next tick grays all play buttons.
if (mostCurrent._starter.ripper.state==255) { 
_ripstate = 255;};
 break; }
default: {
 break; }
}
;
return "";
}
}
