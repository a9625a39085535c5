package com.zenvoza.CD.Ripper;

/**
 * Code module of the USB monitor. It holds no process globals of its own; main's
 * initializeProcessGlobals still runs them with every module's.
 */
public class usbmoniter {
public static String  _process_globals() throws Exception{
return "";
}
}
