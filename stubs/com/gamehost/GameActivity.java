/*
 * Stand-in for the game engine's launch activity: the engine is not rebuilt here. A plain Activity
 * that the manifest declares as the launcher and that the example uses as its host.
 */
package com.gamehost;

import android.app.Activity;

public class GameActivity extends Activity {
}
