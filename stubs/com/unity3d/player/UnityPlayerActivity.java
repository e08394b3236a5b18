// Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity, as Unity is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's class runs the game.
 */
public class UnityPlayerActivity extends Activity
{
}
