/*
 * Contract for the slot 1 plug-in. Each event's extra data arrives in the _nameValue string array.
 */
package com.DRALATIA.Activity;

import android.app.Activity;

/**
 * Analytics plug-in that the game engine calls: Init once, then AppendEvent per game event.
 */
public interface IYZPlugins
{
	void Init(Activity context);
	void AppendEvent(byte PlatType,String _eventName,String[] _nameValue,String _loginType);
}
