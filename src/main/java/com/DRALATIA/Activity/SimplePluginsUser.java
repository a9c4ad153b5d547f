/*
 * Default IYZPlugins that only writes a log line on Init and AppendEvent and discards every event
 * argument.
 */
package com.DRALATIA.Activity;

import android.app.Activity;
import android.util.Log;

public class SimplePluginsUser implements IYZPlugins
{
	@Override
	public void Init(Activity context) {
		Log.d("YZTag","default Plgins Init");
	}
	@Override
	public void AppendEvent(byte PlatType,String _eventName,String[] _nameValue,String _loginType){
		Log.d("YZTag","default Plgins AppendEvent");
	}
}
