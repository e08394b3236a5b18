/*
 * Hosts the Unity player and owns at most one FacebookHelper, plus the name of the Unity object
 * that receives all result messages. Authorize builds the helper on first use and starts login.
 * onActivityResult then forwards activity results to that helper, so results arriving before
 * Authorize are handled only by the base class. Set the callback object name before authorizing,
 * because the helper and listener read it each time they send a message.
 */
package com.dalretec.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class FacebookActivity extends UnityPlayerActivity
{
    private FacebookHelper _HelperInstance          = null;
    private String         _CallbackGameObjectName  = null;

    @Override
    protected void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onBackPressed()
    {
        // disable back button.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_HelperInstance != null)
        {
            _HelperInstance.AurthorizeCallback(requestCode, resultCode, data);
        }
    }

    public FacebookHelper   GetFacebookHelper() { return _HelperInstance; }
    public String           GetCallbackGameObjectName() { return _CallbackGameObjectName; }
    public void             SetCallbackGameObjectName(String GameObjectName) { _CallbackGameObjectName = GameObjectName; }

    public void Authorize(String Facebook_APP_ID, String Facebook_APP_Secret, String[] Permissions)
    {
        // Only the first call does anything; later calls are ignored even if they pass a different
        // ID, secret or permission list.
        if (_HelperInstance == null)
        {
            Log.d("FacebookActivity", String.format("Facebook APP ID: %s", Facebook_APP_ID));

            _HelperInstance = new FacebookHelper(this, Facebook_APP_ID, Facebook_APP_Secret, Permissions);
            _HelperInstance.Authorize();
        }
    }
}
