/*
 * An Android service that holds the process-wide state and drives ripping and MP3 encoding. On
 * creation it builds the shared BA once, initializes main's process globals and raises
 * service_create. That event initializes analytics and the ripper, then starts a worker thread on
 * _doprocess_main. A start launches a resumable loop that calls ripper.processState every 10 ms
 * and turns a startPending request into encodePending, which the worker thread picks up to encode
 * sourceFolder/sourceName into targetFolder/targetName. The Unity Ads helpers set rewardGranted
 * when a rewarded video completes, or when none is ready.
 */
package com.zenvoza.CD.Ripper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.admobwrapper.ConsentManager;
import anywheresoftware.b4a.agraham.threading.Threading;
import anywheresoftware.b4a.objects.FirebaseAnalyticsWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4j.object.JavaObject;

import com.samsung.sample.lame4android.LameActivity;

public class starter extends  Service{
    /**
     * Created once per process in onCreate and reused by later service instances and by every
     * static sub here.
     */
    public static BA processBA;
    /**
     * Set on each onCreate; _doprocess_main reaches main's _ripstate through it.
     */
    static starter mostCurrent;
    private ServiceHelper _service;

    public static Class<?> getObject() {
        return starter.class;
    }

    /**
     * Forwards any broadcast to the service, attaching the received intent under
     * b4a_internal_intent when it is not null.
     */
    public static class starter_BR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BA.LogInfo("** Receiver (starter) OnReceive **");
            android.content.Intent in = new android.content.Intent(context, starter.class);
            if (intent != null)
                in.putExtra("b4a_internal_intent", intent);
            ServiceHelper.StarterHelper.startServiceFromReceiver(context, in, true, BA.class);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // The null check runs process setup only once, even if the service is created again; later
        // creations only get a fresh ServiceHelper.
        if (processBA == null) {
            processBA = new BA(this, null, null, "com.zenvoza.CD.Ripper", "com.zenvoza.CD.Ripper.starter");
            if (BA.isShellModeRuntimeCheck(processBA)) {
                processBA.raiseEvent2(null, true, "SHELL", false);
            }
            try {
                // Reflectively calls initializeProcessGlobals on the package's main class; any
                // failure is rethrown unchecked, so the service cannot finish creating without it.
                Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;


        if (BA.isShellModeRuntimeCheck(processBA)) {
            processBA.raiseEvent2(null, true, "CREATE", true, "com.zenvoza.CD.Ripper.starter", processBA, _service, anywheresoftware.b4a.keywords.Common.Density);
        }
        processBA.setActivityPaused(false);
        BA.LogInfo("*** Service (starter) Create ***");
        processBA.raiseEvent(null, "service_create");
        processBA.runHook("oncreate", this, null);
        ServiceHelper.StarterHelper.runWaitForLayouts();    }
    @Override
    public void onStart(Intent intent, int startId) {
        onStartCommand(intent, 0, 0);
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // When StarterHelper.onStartCommand returns false, a runnable is queued that unpauses,
        // raises service_create again, handles the start and then removes its wait entry.
        if (!ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
            public void run() {
                handleStart(intent);
            }}))
            ServiceHelper.StarterHelper.addWaitForLayout(new Runnable() {
                public void run() {
                    processBA.setActivityPaused(false);
                    BA.LogInfo("** Service (starter) Create **");
                    processBA.raiseEvent(null, "service_create");
                    handleStart(intent);
                    ServiceHelper.StarterHelper.removeWaitForLayout();
                }
            });
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
        // The service is not restarted by the system after being killed.
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
        processBA.raiseEvent(null, "service_taskremoved");

    }
    private void handleStart(Intent intent) {
        BA.LogInfo("** Service (starter) Start **");
        // service_start gets an IntentWrapper only if its sub declares parameters; _service_start
        // declares one, so it receives the wrapped intent.
        java.lang.reflect.Method startEvent = processBA.htSubs.get("service_start");
        if (startEvent != null) {
            if (startEvent.getParameterTypes().length > 0) {
                anywheresoftware.b4a.objects.IntentWrapper iw = ServiceHelper.StarterHelper.handleStartIntent(intent, _service, processBA);
                processBA.raiseEvent(null, "service_start", iw);
            }
            else {
                processBA.raiseEvent(null, "service_start");
            }
        }
    }
    
    @Override
	public void onDestroy() {
        super.onDestroy();
        // Only logs; service_destroy is not raised from here, so onDestroy alone does not stop the
        // worker loop.
        BA.LogInfo("** Service (starter) Destroy (ignored)**");
    }

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}public static FirebaseAnalyticsWrapper analytics = null;
public static ConsentManager consentManager = null;
/**
 * Polled through processState by the start loop and asked to eject in _service_destroy.
 */
public static cdda ripper = null;
/**
 * Set outside this class and consumed by the start loop, which moves the request into
 * encodePending.
 */
public static boolean startPending = false;
public static LameActivity encoder = null;
/**
 * Defaults to 128 in _process_globals and is passed as the bitrate to initEncoder.
 */
public static int bitrate = 0;
public static boolean encodingDialogShown = false;
/**
 * Volatile because the worker thread reads it while the start loop sets it and the worker clears
 * it.
 */
public static volatile boolean encodePending = false;
public static String sourceFolder = "";
public static String sourceName = "";
public static String targetFolder = "";
public static String targetName = "";
public static Threading threading = null;
/**
 * Volatile so the worker loop sees the false written by _service_destroy and exits.
 */
public static volatile boolean serviceRunning = false;
public static JavaObject unityAds = null;
public static JavaObject unityListener = null;
public static JavaObject unityHelper = null;
public static JavaObject unityConfig = null;
public static boolean rewardGranted = false;
public anywheresoftware.b4a.keywords.Common __c = null;
public com.zenvoza.CD.Ripper.main _main = null;
public com.zenvoza.CD.Ripper.firebasemessaging _firebasemessaging = null;
public com.zenvoza.CD.Ripper.usbmoniter _usbmoniter = null;
/**
 * Returns true for every error without inspecting it or the dialog title.
 */
public static boolean  _application_error(anywheresoftware.b4a.objects.B4AException _e,String _dlgtitle) throws Exception{
return true;
}
// Worker thread loop: encodes each pending file with LAME while the service runs.
public static String  _doprocess_main() throws Exception{
// Runs on the Threading thread started in _service_create and exits only after serviceRunning
// becomes false.
while (serviceRunning) {
if (encodePending==anywheresoftware.b4a.keywords.Common.True) { 
anywheresoftware.b4a.keywords.Common.LogImpl("56356996","lame start",0);
// Uses 2 channels and 44100 Hz rather than the LameActivity constants; each file gets its own
// init, encode and destroy sequence.
starter.encoder.initEncoder(2,44100,starter.bitrate,LameActivity.MODE,LameActivity.QUALITY);
starter.encoder.encodeFile2(anywheresoftware.b4a.keywords.Common.File.Combine(starter.sourceFolder,starter.sourceName),anywheresoftware.b4a.keywords.Common.File.Combine(starter.targetFolder,starter.targetName));
starter.encoder.destroyEncoder();
anywheresoftware.b4a.keywords.Common.LogImpl("56357000","lame end",0);
// Moves main's _ripstate from 14 to 15 only when it is still 14, so a state changed meanwhile is
// left as it is.
if (starter.mostCurrent._main._ripstate==14) { 
starter.mostCurrent._main._ripstate = 15;
 };
// Cleared only after encoding ends, so a new request set during encoding is not seen until this
// one finishes.
encodePending = anywheresoftware.b4a.keywords.Common.False;
 };
 };
return "";
}
/**
 * The listener proxy routes every IUnityAdsListener callback to _uadreward_event with the event
 * name and arguments.
 */
public static String  _initunityads(Object _a) throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("56750209","InitUnityAD",0);
starter.unityAds.InitializeStatic("com.unity3d.ads.UnityAds");
starter.unityListener.setObject(starter.unityAds.CreateEventFromUI(processBA,"com.unity3d.ads.IUnityAdsListener","UADreward",anywheresoftware.b4a.keywords.Common.False));
starter.unityAds.RunMethod("initialize",new Object[]{_a,"YOUR_UNITY_GAME_ID",starter.unityListener.getObject(),anywheresoftware.b4a.keywords.Common.False});
return "";
}
/**
 * Raised for the Threading object initialized with the "Process" prefix; it only logs the error
 * text.
 */
public static String  _process_ended(boolean _success,String _error) throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("56422529","Process:"+_error,0);
return "";
}
/**
 * Resets every shared field; serviceRunning starts true so the worker loop can run once started.
 */
public static String  _process_globals() throws Exception{
analytics = new anywheresoftware.b4a.objects.FirebaseAnalyticsWrapper();
consentManager = new anywheresoftware.b4a.admobwrapper.ConsentManager();
ripper = new com.zenvoza.CD.Ripper.cdda();
startPending = anywheresoftware.b4a.keywords.Common.False;
encoder = new com.samsung.sample.lame4android.LameActivity();
bitrate = 128;
encodingDialogShown = anywheresoftware.b4a.keywords.Common.False;
encodePending = anywheresoftware.b4a.keywords.Common.False;
sourceFolder = "";
sourceName = "";
targetFolder = "";
targetName = "";
threading = new anywheresoftware.b4a.agraham.threading.Threading();
serviceRunning = anywheresoftware.b4a.keywords.Common.True;
unityAds = new anywheresoftware.b4j.object.JavaObject();
unityListener = new anywheresoftware.b4j.object.JavaObject();
unityHelper = new anywheresoftware.b4j.object.JavaObject();
unityConfig = new anywheresoftware.b4j.object.JavaObject();
rewardGranted = anywheresoftware.b4a.keywords.Common.False;
return "";
}
public static String  _service_create() throws Exception{
analytics.Initialize();
anywheresoftware.b4a.keywords.Common.CallSubDelayed(processBA,starter.mostCurrent._firebasemessaging.getObject(),"SubscribeToTopics");
// The ripper is initialized and both flags cleared before the worker thread starts, so it never
// sees a stale encode request.
starter.ripper._initialize(processBA);
encodePending = anywheresoftware.b4a.keywords.Common.False;
encodingDialogShown = anywheresoftware.b4a.keywords.Common.False;
threading.Initialise(processBA,"Process");
// Starts _doprocess_main by name on the background thread with no arguments.
threading.Start(getObject(),"DoProcess_main",(Object[]) anywheresoftware.b4a.keywords.Common.Null);
return "";
}
public static String  _service_destroy() throws Exception{
ripper.requestEject();
serviceRunning = anywheresoftware.b4a.keywords.Common.False;
return "";
}
/**
 * The resumable sub gets a null parent; its parent.x accesses are to static fields, so Java
 * resolves them without dereferencing parent.
 */
public static void  _service_start(anywheresoftware.b4a.objects.IntentWrapper _startingintent) throws Exception{
ResumableSub_Service_Start rsub = new ResumableSub_Service_Start(null,_startingintent);
rsub.resume(processBA, null);
}
// Polls the ripper every 10 ms and hands a pending start over to the encoder thread.
public static class ResumableSub_Service_Start extends BA.ResumableSub {
public ResumableSub_Service_Start(com.zenvoza.CD.Ripper.starter parent,anywheresoftware.b4a.objects.IntentWrapper _startingintent) {
this.parent = parent;
this._startingintent = _startingintent;
}
com.zenvoza.CD.Ripper.starter parent;
anywheresoftware.b4a.objects.IntentWrapper _startingintent;
/**
 * Set true in state 0 and never cleared in the shown code, so the polling loop keeps going.
 */
boolean _flag = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    // Each break leaves the switch and re-enters the while with the new state; only case 7 and
    // case -1 return.
    while (true) {
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
_flag = anywheresoftware.b4a.keywords.Common.True;
if (true) break;

case 1:
this.state = 8;
// Acts as an if: with _flag true it jumps to state 3, otherwise state 8 ends the sub.
while (_flag) {
this.state = 3;
if (true) break;
}
if (true) break;

case 3:
this.state = 4;
parent.ripper.processState();
if (true) break;

case 4:
this.state = 7;
// Example: with startPending true, state 4 goes to 6, which sets encodePending and clears
// startPending, then 7; otherwise 4 goes straight to 7.
if (parent.startPending) { 
this.state = 6;
;}
if (true) break;

case 6:
this.state = 7;
parent.encodePending = anywheresoftware.b4a.keywords.Common.True;
parent.startPending = anywheresoftware.b4a.keywords.Common.False;
 if (true) break;

case 7:
this.state = 1;
// Sleep schedules a later resume after 10 ms; state is then set to 9 before returning, so the
// resume enters case 9 and loops back to state 1.
anywheresoftware.b4a.keywords.Common.Sleep(processBA,this,10);
this.state = 9;
return;
case 9:
this.state = 1;
 if (true) break;

case 8:
// State -1 makes the next pass return, ending the sub.
this.state = -1;
if (true) break;

            }
        }
    }
}
/**
 * Does nothing for a removed task.
 */
public static String  _service_taskremoved() throws Exception{
return "";
}
public static String  _showunityads(Object _a) throws Exception{
// If no rewarded video is ready the reward is granted without showing one; any exception is stored
// as the last exception and logged, leaving rewardGranted unchanged.
try { boolean _bok = BA.ObjectToBoolean(starter.unityAds.RunMethod("isReady",new Object[]{"rewardedVideo"}));
if (_bok==anywheresoftware.b4a.keywords.Common.True) { 
anywheresoftware.b4a.keywords.Common.LogImpl("56881283","ShowUnityAD",0);
starter.unityAds.RunMethod("show",new Object[]{_a,"rewardedVideo"});
 }else {
anywheresoftware.b4a.keywords.Common.LogImpl("56881286","NoUnityAD",0);
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("limitation of batch ripping is removed!"),anywheresoftware.b4a.keywords.Common.True);
rewardGranted = anywheresoftware.b4a.keywords.Common.True;
 };
 } 
       catch (Exception e6) {
			processBA.setLastException(e6);
anywheresoftware.b4a.keywords.Common.LogImpl("56881291","No GP",0);
 };
return "";
}
/**
 * Handles every listener callback and returns null to each; only onUnityAdsFinish for
 * rewardedVideo with state COMPLETED grants the reward, and other states leave it unchanged.
 */
public static Object  _uadreward_event(String _name,Object[] _params) throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("56815745",_name,0);
if (_name.equals("onUnityAdsReady")) { 
anywheresoftware.b4a.keywords.Common.LogImpl("56815747",BA.ObjectToString(_params[0]),0);
 };
if (_name.equals("onUnityAdsFinish")) { 
String _placementid = BA.ObjectToString(_params[0]);
String _finishstate = BA.ObjectToString(_params[1]);
anywheresoftware.b4a.keywords.Common.LogImpl("56815753",_placementid+" "+_finishstate,0);
if (_placementid.equals("rewardedVideo")) { 
if (_finishstate.equals("COMPLETED")) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("limitation of batch ripping is removed!"),anywheresoftware.b4a.keywords.Common.True);
rewardGranted = anywheresoftware.b4a.keywords.Common.True;
 };
 };
 };
return null;
}
}
