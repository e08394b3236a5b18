/*
 * Receives the completions of async Graph requests and relays them to Unity. A successful reply is
 * parsed and stored, with the runner's state as RequestID, in the helper's _AsyncRequestResult
 * before _OnFacebookAsyncRequest_Success is sent. Unity can therefore read the table through
 * GetAsyncRequestResult when that message arrives. Parse failures and each exception callback go
 * to onFacebookError, which sends only _OnFacebookAsyncRequest_Fail, with no RequestID or detail.
 */
package com.dalretec.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;

public class FacebookRequestListener implements AsyncFacebookRunner.RequestListener
{
    private FacebookActivity    _MainActivity   = null;
    
    public FacebookRequestListener(FacebookActivity  MainActivity)
    {
        _MainActivity   = MainActivity;
    }
    
    @Override
    public void onComplete(String response, Object state)
    {
        try
        {
            Hashtable<String, Object> Result    = new Hashtable<String, Object>();
            Result.put("RequestID", state);
            // Util.parseJson throws on an error reply as well as on malformed JSON, so both take
            // the failure path below.
            Result.put("ResultJSON", Util.parseJson(response));
            
            _MainActivity.GetFacebookHelper()._AsyncRequestResult    = Result;
            
            UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookAsyncRequest_Success", null);
        }
        catch (Exception any)
        {
            Log.d("FacebookActivity", any.getMessage());
            onFacebookError(new FacebookError(any.getMessage()), state);
        }
    }
    
    @Override
    public void onIOException(IOException e, Object state)
    {
        onFacebookError(new FacebookError(e.getMessage()), state);
    }
    
    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state)
    {
        onFacebookError(new FacebookError(e.getMessage()), state);
    }
    
    @Override
    public void onMalformedURLException(MalformedURLException e, Object state)
    {
        onFacebookError(new FacebookError(e.getMessage()), state);
    }
    
    @Override
    public void onFacebookError(FacebookError e, Object state)
    {
        UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookAsyncRequest_Fail", null);
    }
}
