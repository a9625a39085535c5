/*
 * Push messaging module. Push messages come from a cloud service that can't be had here, so this
 * is a plain stand-in: SubscribeToTopics, which starter calls with CallSubDelayed, only logs.
 */
package com.zenvoza.CD.Ripper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class firebasemessaging extends Service{
    public static Class<?> getObject() {
        return firebasemessaging.class;
    }

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
public static String  _process_globals() throws Exception{
return "";
}
public static String  _subscribetotopics() throws Exception{
anywheresoftware.b4a.keywords.Common.LogImpl("57012737","SubscribeToTopics: no push service here",0);
return "";
}
}
