/*
 * IYZApplication plugin that activates Facebook app-event logging for the host application when
 * that application is created. The terminate, attach and configuration-change hooks do nothing.
 */
package com.DRALATIA.FB;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.DRALATIA.Activity.IYZApplication;
import com.facebook.appevents.AppEventsLogger;

public class FBApplication implements IYZApplication
{
	@Override
	public void onProxyCreate(Application p_targetApplication){
		AppEventsLogger.activateApp(p_targetApplication);
        Log.d("YZTag","FBApplication onProxyCreate");
	}
	@Override
	public void onProxyTerminate(Application p_targetApplication){
	}
	@Override
	public void onProxyAttachBaseContext(Application p_targetApplication){
	}
	@Override
	public void onProxyConfigurationChanged(Application p_targetApplication, Configuration newConfig){
	}	
}
