/*
 * Maps slot numbers to class names read from manifest meta-data, then creates a slot's class by
 * reflection on request. loadPluginInfo must run before initPlugin, because while the map is empty
 * every slot returns null. The map lives in the single process-wide instance.
 */
package com.DRALATIA.Activity;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the plug-in for each slot. The class names per slot come from the manifest's meta-data
 * YZPlugin0, YZPlugin1, ... (0: IYZApplication, 1: IYZPlugins).
 */
public class PluginFactory
{
	private static final PluginFactory instance = new PluginFactory();
	private final Map<Integer, String> pluginClasses = new HashMap<Integer, String>();

	public static PluginFactory getInstance(){
		return instance;
	}

	public void loadPluginInfo(Application application){
		// Clearing first makes a reload replace earlier entries instead of merging with them.
		pluginClasses.clear();
		// Slots must be numbered without gaps because the scan stops at the first missing key. For
		// example, YZPlugin0 and YZPlugin2 without YZPlugin1 load only slot 0.
		for(int slot = 0; ; slot++){
			String name = Utils.getMetaValue(application, "YZPlugin" + slot, 1);
			if(name == null){
				break;
			}
			pluginClasses.put(slot, name);
		}
	}

	/** The plug-in object for the slot, or null when none is configured or it cannot be created. */
	public Object initPlugin(int slot){
		String name = pluginClasses.get(slot);
		if(name == null){
			return null;
		}
		try {
			// The class needs a public no-argument constructor. A fresh instance is made on every
			// call and none is cached.
			return Class.forName(name).newInstance();
		} catch (Exception e) {
			Log.e("YZTag","initPlugin " + slot + " failed: " + e);
			return null;
		}
	}
}
