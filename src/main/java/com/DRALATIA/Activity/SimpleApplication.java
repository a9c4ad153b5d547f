/*
 * No-op IYZApplication that YZApplication falls back to when the plugin factory yields nothing for
 * slot 0, so lifecycle forwarding always has a target.
 */
package com.DRALATIA.Activity;

import android.app.Application;
import android.content.res.Configuration;

public class SimpleApplication implements IYZApplication
{
	@Override
	public void onProxyCreate(Application p_targetApplication){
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
