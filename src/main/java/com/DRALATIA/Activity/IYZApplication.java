package com.DRALATIA.Activity;

import android.app.Application;
import android.content.res.Configuration;

/**
 * Application hook of a plug-in (slot 0), called by YZApplication.
 */
public interface IYZApplication
{
	void onProxyCreate(Application p_targetActivity);
	void onProxyTerminate(Application p_targetActivity);
	void onProxyAttachBaseContext(Application p_targetActivity);
	void onProxyConfigurationChanged(Application p_targetActivity, Configuration newConfig);
}
