/*
 * Lifecycle callbacks for the plug-in in slot 0. Every method receives the host's own Application
 * object, so the plug-in acts on it and does not own one.
 */
package com.DRALATIA.Activity;

import android.app.Application;
import android.content.res.Configuration;

/**
 * Application hook of a plug-in (slot 0), called by YZApplication.
 */
public interface IYZApplication
{
	void onProxyCreate(Application p_targetApplication);
	void onProxyTerminate(Application p_targetApplication);
	void onProxyAttachBaseContext(Application p_targetApplication);
	void onProxyConfigurationChanged(Application p_targetApplication, Configuration newConfig);
}
