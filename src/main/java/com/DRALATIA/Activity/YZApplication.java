/*
 * Application listener that, on create, initializes YvLoginInit with the YvImSdkAppId meta value
 * and then forwards create and terminate to an IYZApplication plugin. The attach and
 * configuration-change callbacks are not forwarded.
 */
package com.DRALATIA.Activity;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.u8.sdk.IApplicationListener;
import com.u8.sdk.U8SDK;
import com.fenberix.im.sdk.lib.YvLoginInit;

public class YZApplication implements IApplicationListener
{
	private IYZApplication m_yzApplication = null;
	public YZApplication(){
		
	}
	@Override
	public void onProxyCreate(){
		YvLoginInit.initApplicationOnCreate(U8SDK.getInstance().getApplication(), Utils.getMetaValue(U8SDK.getInstance().getApplication(), "YvImSdkAppId", 1));
		// The plugin must be resolved before forwarding, or m_yzApplication would still be null
		// here.
		InitSimpleApplication();
		m_yzApplication.onProxyCreate(U8SDK.getInstance().getApplication());
		Log.d("YZTag","YZApplication onProxyCreate");
	}
	@Override
	public void onProxyTerminate(){
		InitSimpleApplication();
		m_yzApplication.onProxyTerminate(U8SDK.getInstance().getApplication());
	}
	@Override
	public void onProxyAttachBaseContext(Context base){
		
	}
	@Override
	public void onProxyConfigurationChanged(Configuration newConfig){
		
	}
	private void InitSimpleApplication(){
		// Resolves only once: it loads plugin info, takes plugin 0, and falls back to
		// SimpleApplication so later calls never see null.
		if(m_yzApplication == null){
			PluginFactory.getInstance().loadPluginInfo(U8SDK.getInstance().getApplication());
			m_yzApplication = (IYZApplication) PluginFactory.getInstance().initPlugin(0);
			if(null == m_yzApplication){
				m_yzApplication = new SimpleApplication();
			}
		
		}
	}
}
