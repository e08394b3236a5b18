/*
 * Logs a user in through the Facebook SDK dialog, keeps a user token and an optional app token,
 * and issues Graph requests for a Unity game. Authorize seeds the SDK with a token saved in the
 * activity's private preferences, then ReAuthorize shows the login dialog on the UI thread. On
 * success, a worker thread stores the tokens, loads the profile into _UserProfile and sends a
 * success message to the callback object. Every request first passes through _SwitchAccessToken,
 * which rewrites the token on the single shared Facebook instance according to the path.
 * Synchronous helpers return JSON directly, while async posts report through
 * FacebookRequestListener into _AsyncRequestResult.
 */
package com.dalretec.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper
{
    private String              _AppID                  = null;
    private String              _AppSecret              = null;
    private String[]            _Permissions            = null;
    /**
     * Set only after a successful login, from UserInfo("me"). It stays null before that or if the
     * profile request failed; Me then returns null and PostScore sends nothing.
     */
    private JSONObject          _UserProfile            = null;
    
    /**
     * Copied from the SDK after login. Each non-score request puts it back on the SDK instance.
     */
    private String              _UserAccessToken        = null;
    /**
     * Fetched with the app secret. It stays null when no secret was given or the fetch failed,
     * which blocks score posts.
     */
    private String              _AppAccessToken         = null;
    
    private FacebookActivity    _MainActivity           = null;
    private Facebook            _FacebookInstance       = null;
    private AsyncFacebookRunner _FacebookAsyncRunner    = null;
    
    private FacebookRequestListener _FacebookRequestListener    = null;
    /**
     * Holds the last async result under the keys RequestID and ResultJSON. Each completion
     * replaces the previous table, whether or not it was read.
     */
    protected Hashtable<String, Object> _AsyncRequestResult     = null;
    
    public FacebookHelper(FacebookActivity  MainActivity,
                          String            AppID,
                          String            AppSecret,
                          String[]          Permissions )
    {
        _AppID      = AppID;
        _AppSecret  = AppSecret;
        
        Log.d("FacebookActivity", String.format("%s", _AppID));
        
        _Permissions        = Permissions;
        // A null list becomes an empty array, so the SDK's authorize always receives an array.
        if (_Permissions == null)
        {
            _Permissions    = new String[0];
        }
        _MainActivity       = MainActivity;
        
        _FacebookInstance           = new Facebook(_AppID);
        _FacebookAsyncRunner        = new AsyncFacebookRunner(_FacebookInstance);
        _FacebookRequestListener    = new FacebookRequestListener(_MainActivity);
    }
    
    public void Authorize()
    {
        // if we have a stored access-token/expire-date then use them.
        SharedPreferences Preferences = _MainActivity.getPreferences(Context.MODE_PRIVATE);
        String FacebookAccessToken = Preferences.getString("FacebookAccessToken", null);
        if (FacebookAccessToken != null)
        {
            _FacebookInstance.setAccessToken(FacebookAccessToken);
        }
        long FacebookAccessTokenExpires = Preferences.getLong("FacebookAccessTokenExpires", 0);
        // Zero means no expiry was saved, so the SDK keeps its own value.
        if (FacebookAccessTokenExpires != 0)
        {
            _FacebookInstance.setAccessExpires(FacebookAccessTokenExpires);
        }

        // The saved token only seeds the SDK; the login dialog is still shown every time.
        ReAuthorize();
    }

    /**
     * The SDK dialog is a UI object, so the login is posted to the UI thread. This returns before
     * login ends, and the outcome reaches Unity later as a message.
     */
    public void ReAuthorize()
    {
        _MainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                _ReAuthorizeImpl();
            }
        });
    }

    /**
     * Returns at once. Parameters may be null, and the outcome is sent to the callback object as
     * _OnFacebookDialogResult_Success, Fail or Cancel.
     */
    public void Dialog(String Action, Bundle Parameters)
    {
        _Dialog(Action, Parameters);
    }

    public void AurthorizeCallback(int RequestCode, int ResultCode, Intent Data)
    {
        _FacebookInstance.authorizeCallback(RequestCode, ResultCode, Data);
    }

    /**
     * Runs a blocking request on the calling thread and keeps each key of the first data object
     * whose value is 1. For example, {"email":1,"user_likes":0} gives {email}. Any failure, such
     * as a null response, an empty data array or a non-integer value, returns null rather than an
     * empty set.
     */
    public  HashSet<String> GetPermissions()
    {
        HashSet<String> ResultList = new HashSet<String>();
        try
        {
            JSONObject Result = _Request("/me/permissions", new Bundle(), "GET").getJSONArray("data").getJSONObject(0);
            Iterator<String> Iter = Result.keys();
            while(Iter.hasNext())
            {
                String Key = Iter.next();
                if (Result.getInt(Key) == 1)
                {
                    ResultList.add(Key);
                }
            }
        }
        catch (Exception any)
        {
            ResultList = null;
        }
        
        return ResultList;
    }

    public JSONObject Me()
    {
        return _UserProfile;
    }

    /**
     * Blocking. Returns null when the request fails or no user token is available.
     */
    public JSONObject UserInfo(String UserID)
    {
        JSONObject ReturnJSONObject = null;
        try
        {
            ReturnJSONObject = _Request(String.format("/%s", UserID), new Bundle(), "GET");
        }
        catch (Exception any)
        {
        }

        return ReturnJSONObject;
    }

    /**
     * Counts the rows of an FQL query for friends who also use the app. It returns 0 on any
     * failure, so 0 cannot tell "no friends" apart from an error.
     */
    public int AppFriendsCount()
    {
        int ReturnFriendsCount = 0;
        Bundle Parameters = new Bundle();
        Parameters.putString("q", "SELECT uid FROM user WHERE is_app_user=1 AND uid in (SELECT uid2 FROM friend WHERE uid1=me())");
        
        try
        {
            JSONArray FriendList = _Request("fql", Parameters, "GET").getJSONArray("data");
            ReturnFriendsCount = FriendList.length();
        }
        catch (Exception any)
        {
            
        }
        
        return ReturnFriendsCount;
    }

    /**
     * RequestID travels as the runner's state and comes back in the result table, so the caller
     * can match replies to posts.
     */
    public void PostArticle(int RequestID, Bundle Parameters)
    {
        Log.d("FacebookActivity", "POST ARTICLE");
        _AsyncRequest("/me/feed", Parameters, RequestID, "POST");
    }

    public void PostPicture(int RequestID, byte[] PictureData, String Message)
    {
        Bundle Parameters = new Bundle();
        Parameters.putByteArray("source", PictureData);
        Parameters.putString("message", Message);
        Parameters.putInt("no_story", 1);
        _AsyncRequest("/me/photos", Parameters, RequestID, "POST");
    }

    /**
     * The path contains "scores", so the request goes out with the app token. Without that token,
     * or before the profile has loaded (the getString throw is swallowed), nothing is sent and no
     * message reaches Unity.
     */
    public void PostScore(int RequestID, int Score)
    {
        Bundle Parameters = new Bundle();
        Parameters.putString("score", String.valueOf(Score));

        try
        {
            _AsyncRequest(String.format("/%s/scores", _UserProfile.getString("id")), Parameters, RequestID, "POST");
        }
        catch (Exception any)
        {
        }
    }

    public Object GetAsyncRequestResult()
    {
        return _AsyncRequestResult;
    }

    public void Test()
    {
        Bundle Parameters = new Bundle();
        Parameters.putString("client_id", "YOUR_FACEBOOK_APP_ID");
        Parameters.putString("client_secret", "YOUR_FACEBOOK_APP_SECRET");
        Parameters.putString("grant_type", "client_credentials");

        _Request("/oauth/access_token", Parameters, "GET");
    }

    public void TestArg(FacebookActivity Parameter)
    {
    }

    /**
     * Runs on the login worker thread. It saves the token and expiry so the next Authorize can
     * reuse them. _UserAccessToken must be set first, because _Request applies it for this
     * non-score path and sends nothing when it is empty.
     */
    private void _StoreAccessToken()
    {
        // save user access token as backup.
        _UserAccessToken = _FacebookInstance.getAccessToken();
        _MainActivity.getPreferences(Context.MODE_PRIVATE).edit()
            .putString("FacebookAccessToken", _UserAccessToken)
            .putLong("FacebookAccessTokenExpires", _FacebookInstance.getAccessExpires())
            .commit();

        // retrieve application access token
        if (_AppSecret != null)
        {
            Bundle Parameters = new Bundle();
            Parameters.putString("client_id", _AppID);
            Parameters.putString("client_secret", _AppSecret);
            Parameters.putString("grant_type", "client_credentials");
            
            try
            {
                // _Request turns the "key=value" reply into {"access_token":"..."}. If that key is
                // absent, get throws and the app token stays null.
                _AppAccessToken = _Request("/oauth/access_token", Parameters, "GET").get("access_token").toString();
            }
            catch (Exception any)
            {
            }
        }
    }

    // score requests use the application token, everything else the user token.
    private boolean  _SwitchAccessToken(String GraphPath)
    {
        // Matches "scores" anywhere in the path, for example "/123/scores".
        if (GraphPath.indexOf("scores") != -1)
        {
            _FacebookInstance.setAccessToken(_AppAccessToken);
        }
        else
        {
            _FacebookInstance.setAccessToken(_UserAccessToken);
        }

        // Returns false when the chosen token is null or empty, and callers then skip the request
        // entirely.
        String AccessToken = _FacebookInstance.getAccessToken();
        return (AccessToken != null && !AccessToken.isEmpty());
    }

    /**
     * Must run on the UI thread. FORCE_DIALOG_AUTH is passed so login goes through the SDK's
     * dialog. Only success does further work; errors and cancel just notify Unity.
     */
    private void _ReAuthorizeImpl()
    {
        _FacebookInstance.authorize(_MainActivity,
            _Permissions,
            Facebook.FORCE_DIALOG_AUTH,
            new Facebook.DialogListener(){
                @Override
                public void onComplete(Bundle values)
                {
                    Log.d("FacebookActivity", values == null ? "null" : values.keySet().toString());
                    // these requests block: run them off the UI thread.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            _StoreAccessToken();
                            Log.d("FacebookActivity", String.format("User: [%s]\nApp: [%s]", _UserAccessToken != null, _AppAccessToken != null));
                            _UserProfile    = UserInfo("me");
                            // Sent even if the app token or profile fetch failed, so Me may still
                            // return null after this message.
                            UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookResult_Success", null);
                        }
                    }).start();
                }
    
                @Override
                public void onFacebookError(FacebookError error)
                {
                    Log.d("FacebookActivity", String.format("FacebookError: [%s]", error.getMessage()));
                    UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookResult_Fail", null);
                }
    
                @Override
                public void onError(DialogError e)
                {
                    Log.d("FacebookActivity", String.format("FacebookDialogError: [%s]", e.getMessage()));
                    UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookResult_Fail", null);
                }
    
                @Override
                public void onCancel() {
                    UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookResult_Cancel", null);
                }
            });
    }

    private void  _Dialog(final String Action, Bundle Parameters)
    {
        // Null becomes an empty Bundle. The value is final so the Runnable can capture it.
        final Bundle FinalParameters = (Parameters == null ? new Bundle() : Parameters);
        _MainActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                _DialogParameterImpl(Action, FinalParameters);
            }
        });
    }

    private void _DialogParameterImpl(String Action, Bundle Parameters)
    {
        _FacebookInstance.dialog(_MainActivity, Action, Parameters, new Facebook.DialogListener(){
            @Override
            public void onComplete(Bundle values)
            {
                UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookDialogResult_Success", null);
            }

            @Override
            public void onFacebookError(FacebookError error)
            {
                Log.d("FacebookActivity", String.format("FacebookError: [%s]", error.getMessage()));
                UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookDialogResult_Fail", null);
            }

            @Override
            public void onError(DialogError e)
            {
                Log.d("FacebookActivity", String.format("FacebookDialogError: [%s]", e.getMessage()));
                UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookDialogResult_Fail", null);
            }

            @Override
            public void onCancel()
            {
                UnityPlayer.UnitySendMessage(_MainActivity.GetCallbackGameObjectName(), "_OnFacebookDialogResult_Cancel", null);
            }
        });
    }

    /**
     * Synchronous Graph call on the caller's thread. It returns null when no token fits the path,
     * or when the request or the JSON parsing throws.
     */
    private JSONObject _Request(String GraphPath, Bundle Parameters, String Method)
    {
        JSONObject ReturnJSONObject = null;

        if (_SwitchAccessToken(GraphPath))
        {
            try
            {
                String Result = _FacebookInstance.request(GraphPath, Parameters, Method);
                // oauth responses come as "key=value", wrap them into a JSON object.
                if (GraphPath.indexOf("oauth") != -1)
                {
                    // Spaces are removed, then the text is split on "=". For example,
                    // "access_token=abc" becomes {"access_token":"abc"}. Parts after a second "="
                    // are dropped, and a reply with no "=" throws and yields null.
                    String[] DataList = Result.replaceAll(" ", "").split("=");
                    Result = String.format("{\"%s\":\"%s\"}", DataList[0], DataList[1]);
                }
                else
                {
                    Log.d("FacebookJSON", Result);
                }
                ReturnJSONObject = new JSONObject(Result);
            }
            catch (Exception e)
            {
                Log.d("FacebookActivity", e.getMessage());
            }
        }

        return ReturnJSONObject;
    }

    /**
     * Returns before the request finishes, and the shared listener reports the outcome to Unity.
     * With no usable token, nothing is sent and no message follows.
     */
    private void _AsyncRequest(String GraphPath, Bundle Parameters, int RequestID, String Method)
    {
        if (_SwitchAccessToken(GraphPath))
        {
            _FacebookAsyncRunner.request(GraphPath, Parameters, Method, _FacebookRequestListener, RequestID);
        }
    }
}
