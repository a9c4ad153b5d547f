/*
 * Bound service whose binder lets a caller restart the app: the caller binds, then calls
 * startRestart, which relaunches the package's launch activity over a cleared back stack and
 * unbinds the caller's connection. The lifecycle overrides only log and defer to Service.
 */
package com.CalneZo.cm;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class CalneZo extends Service {
    public static final String TAG = "CalneZo";
    private MyBinder mBinder = new MyBinder();
 
    public class MyBinder extends Binder {
         public void startRestart(Activity currentActivity,ServiceConnection connection) {
        	 Log.d("YZTag","startRestart() executed");
             ChangeActivity(currentActivity,connection);    
         }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("YZTag","onCreate");   
    }
 
    @Override
    public IBinder onBind(Intent intent) { 
    	Log.d("YZTag","onBind");   
		return mBinder;
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d("YZTag","onStartCommand");   
        return super.onStartCommand(intent, flags, startId);
    }

    public void ChangeActivity(Activity currentActivity,ServiceConnection connection)
    {
    	Intent mainIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
    	// CLEAR_TOP brings an existing instance of the launch activity forward and finishes the
    	// activities above it, instead of stacking a new copy.
    	mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	Log.d("YZTag","Server  startActivity " + mainIntent);   
    	startActivity(mainIntent);
    	// The unbind runs only after the launch. A null activity just skips the unbind, because
    	// the NullPointerException is swallowed.
    	try{
    		currentActivity.unbindService(connection);
    	}
    	catch(java.lang.NullPointerException e)
    	{}
    	
    }

    
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("YZTag","onDestroy() executed");
	}
}
