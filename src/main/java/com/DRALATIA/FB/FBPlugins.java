/*
 * Analytics plugin that turns one generic event call into a Facebook, Firebase or Kochava event.
 * Init must run first, because it creates the Facebook logger and Firebase instance and configures
 * the Kochava tracker that AppendEvent uses. AppendEvent first folds the flat name/value array
 * into a Bundle and an optional numeric sum, then picks the SDK by event type.
 */
package com.DRALATIA.FB;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.DRALATIA.Activity.IYZPlugins;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;

import java.util.Set;

public class FBPlugins implements IYZPlugins
{
	private AppEventsLogger logger = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	public void Init(Activity context) {
		Log.d("YZTag","FB Plugins Init");
		logger = AppEventsLogger.newLogger(context);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		Tracker.Configuration config = new Tracker.Configuration(context).setAppGuid("YOUR_KOCHAVA_APP_GUID");
		Tracker.configure(config);
	
	}
	// EventType 0 Facebook, 2 Firebase, 3 Kochava, 10 Facebook standard event
	@Override
	public void AppendEvent(byte _eventType,String _eventName,String[] _nameValue,String _loginType){
		String infoParam = "";
    	Bundle params = null;
    	// -100 marks "no sum". Only a parsed value above zero is sent to Facebook as the value to
    	// sum.
    	double ValueToSum = -100;
    	if(_nameValue!=null && _nameValue.length > 0){
			
			// Entries are read as alternating key, value pairs. Example:
			// {"ValueToSum","4.99","METHOD","x"} with login type "google" gives a sum of 4.99 and
			// params METHOD=google.
			for(int idx=0;idx<_nameValue.length;idx+=2){
				if(_nameValue[idx].equals("ValueToSum")){
					ValueToSum = Double.parseDouble(_nameValue[idx+1]);
				}else if(_nameValue[idx].equals("referral_from") ||_nameValue[idx].equals("REGISTRATION_METHOD")||_nameValue[idx].equals("RegistrationMethod")||_nameValue[idx].equals("METHOD")){					
					if(params == null)
					{
						params = new Bundle();
					}
					params.putString(_nameValue[idx], _loginType);
					infoParam +=" " +_nameValue[idx] +" "+_loginType;
				}else{
					String value = _nameValue[idx+1];
					if(params == null)
					{
						params = new Bundle();
					}
					params.putString(_nameValue[idx], value);
					infoParam +=" " +_nameValue[idx] +" "+value;
				}
			}
		}
		
    	switch(_eventType){
    	// Type 10 sends only the name mapped through PlatformActionByString as a Facebook event.
    	// Params and sum are dropped, and an unmapped name becomes an empty event name.
    	case 10:
    	{
    		logger.logEvent(PlatformActionByString((byte)0,_eventName));
    	}
    	break;
    	case 0://FB
    	{
    		if(ValueToSum>0 && params!=null){
   				Log.d("YZTag","AppendEvent:"+_eventName + "  "+ValueToSum + " "+infoParam);
   				logger.logEvent(_eventName,ValueToSum,params);
    		}else if(ValueToSum>0){
    			Log.d("YZTag","AppendEvent:"+_eventName + "  "+ValueToSum);
    			logger.logEvent(_eventName,ValueToSum);
    		}else if(params!=null){
				Log.d("YZTag","AppendEvent:"+_eventName + "  "+ValueToSum + " "+infoParam);
    			logger.logEvent(_eventName,params);
    		}else{
				Log.d("YZTag","AppendEvent:"+_eventName);
    			logger.logEvent(_eventName);
    		}
    	}
    	break;
    	case 2:
    	{
    		if(params!=null){
				Log.d("YZTag","mFirebaseAnalytics:"+_eventName+" " +infoParam);
    			mFirebaseAnalytics.logEvent(_eventName, params);
    		}else{
    			// Firebase gets no value to sum, because the sum key is consumed above and never
    			// reaches the Bundle.
    			mFirebaseAnalytics.logEvent(_eventName, null);
    		}
    	}
    	break;
		case 3:
		{
			if(params!=null){
				Log.d("YZTag","Tracker:"+_eventName+" " +infoParam);
				// Every Bundle value is a String from putString, so toString passes it through
				// unchanged as a Kochava custom field.
				Set<String> keyset = params.keySet();
				Tracker.Event event = new Tracker.Event(_eventName);			
				for(String key:keyset){
					
					Object value = params.get(key);
					event.addCustom(key,value.toString());
				}
				Tracker.sendEvent(event);
			}else{
				Tracker.sendEvent(_eventName,"");
			}
		}
		break;
    	}
	}
	/**
	 * Maps the generic names FirstOpen and ActiavateApp to each platform's event name. Any other
	 * name or type returns an empty string.
	 */
	private String PlatformActionByString(byte _type,String _event){
    	String tag = "";
    	switch(_type){
    	case 0://FB
    		{
    			if(_event.equals("FirstOpen")){
    				tag = "App Install";
    			}else if(_event.equals("ActiavateApp")){
    				tag = "fb_mobile_activate_app";
    			}
    		}
    		break;
    	case 2://FIRE
    		{
    			if(_event.equals("FirstOpen")){
    				tag = "first_open";
    			}else if(_event.equals("ActiavateApp")){
    				tag = "session_start";
    			}
    		}
    		break;
    	case 3:
    		{
    			if(_event.equals("FirstOpen")){
    				tag = "First Open";
    			}else if(_event.equals("ActiavateApp")){
    				tag = "Actiavate App";
    			}
    		}
    	}
		Log.d("YZTag","AppendEvent:"+tag);
    	return tag;
    }
}
