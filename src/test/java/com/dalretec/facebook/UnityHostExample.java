/*
 * Shared setup for the tests, and a runnable walk-through of the plugin. It builds a local
 * FacebookServer with four users, points the SDK's Graph base address at it, and builds a
 * FacebookActivity that sends its results to CALLBACK_OBJECT. Login and AnswerPage act for the
 * person at the web pages: they read the address the page loaded, ask the server for it, and pass
 * back the redirect it answers to the page's WebViewClient. Await and AwaitAsyncResult poll
 * UnityPlayer.Messages until the expected line appears.
 */
package com.dalretec.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.android.Facebook;
import com.facebook.server.FacebookServer;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// The start: does what the Unity game does, against the stand-in for Facebook's servers, and prints what comes back.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * The server accepts only this app id and secret; any other id gets invalid_client at login.
     */
    public static final String APP_ID           = "100200300";
    public static final String APP_SECRET       = "unity-game-secret";
    public static final String CALLBACK_OBJECT  = "FacebookCallbacks";

    public static FacebookServer StartServer() throws Exception
    {
        FacebookServer Server = new FacebookServer(APP_ID, APP_SECRET);
        // 1001 is added first, so the server signs every login in as 1001; 1003 does not use the
        // app, which leaves 1001 with two app friends.
        Server.AddUser("1001", "Ada Player", true, "1002", "1003", "1004");
        Server.AddUser("1002", "Bea Friend", true, "1001");
        Server.AddUser("1003", "Cal Friend", false, "1001");
        Server.AddUser("1004", "Dan Friend", true, "1001");
        // GRAPH_BASE_URL is a static field of the SDK's Facebook class, set by reflection so that
        // the plugin's Graph requests go to this server.
        Field GraphBaseURL = Facebook.class.getDeclaredField("GRAPH_BASE_URL");
        GraphBaseURL.setAccessible(true);
        GraphBaseURL.set(null, Server.BaseURL());
        // Granting INTERNET means code that checks for that permission finds it granted under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        UnityPlayer.Messages.clear();
        return Server;
    }

    public static FacebookActivity StartActivity()
    {
        // setup() takes the activity through create, start and resume, so it is ready for
        // Authorize.
        FacebookActivity Activity = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        // The callback name becomes the first part of each line, as in
        // FacebookCallbacks._OnFacebookResult_Success(null).
        Activity.SetCallbackGameObjectName(CALLBACK_OBJECT);
        return Activity;
    }

    // runs the SDK's login page that Authorize opened, and hands its result back to the activity.
    public static void Login(FacebookActivity Activity, FacebookServer Server) throws Exception
    {
        // Authorize must have been called first: the login page is the activity it started for
        // result, and that intent is replayed into a LoginActivity.
        IntentForResult Started = shadowOf(Activity).getNextStartedActivityForResult();
        ActivityController<LoginActivity> Login = Robolectric.buildActivity(LoginActivity.class, Started.intent);
        // buildActivity does not start the login for result, so the caller's package is set by
        // hand.
        shadowOf(Login.get()).setCallingPackage(Activity.getPackageName());
        Login.setup();
        AnswerPage(Server);
        // The login's result code and intent go to the plugin activity's onActivityResult, and
        // then the main looper runs the work that call posted.
        shadowOf(Activity).receiveResult(Started.intent, shadowOf(Login.get()).getResultCode(), shadowOf(Login.get()).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The bare prefix matches a success, failure or cancel line, so the wait ends on any of
        // them.
        Await("_OnFacebookResult_");
    }

    // sign-in and the posts answer on their own threads.
    public static void Await(String Method) throws Exception
    {
        // Polls every 50 ms for at most 200 rounds, about ten seconds, then returns without
        // failing; callers check the line themselves.
        for (int i = 0; i < 200 && !UnityPlayer.Messages.toString().contains(Method); i++)
        {
            Thread.sleep(50);
        }
    }

    // the open Facebook web page asks the stand-in for its address and follows the redirect it answers;
    // with no server, the user closes the page.
    public static void AnswerPage(FacebookServer Server) throws Exception
    {
        // Idling first lets the dialog the plugin posted show before it is fetched.
        ShadowLooper.idleMainLooper();
        Dialog Page = ShadowDialog.getLatestDialog();
        if (Server == null)
        {
            Page.dismiss();
        }
        else
        {
            // webView is a private field of the SDK's WebDialog; the latest dialog must be a
            // WebDialog, or the read throws.
            Field WebViewField = WebDialog.class.getDeclaredField("webView");
            WebViewField.setAccessible(true);
            WebView Web = (WebView) WebViewField.get(Page);
            String Address = shadowOf(Web).getLastLoadedUrl().replaceFirst("https://m.facebook.com/", Server.BaseURL());
            HttpURLConnection Connection = (HttpURLConnection) new URL(Address).openConnection();
            Connection.setInstanceFollowRedirects(false);
            // Handing the Location to shouldOverrideUrlLoading is how the dialog reads its result,
            // as it would when a real page redirects.
            shadowOf(Web).getWebViewClient().shouldOverrideUrlLoading(Web, Connection.getHeaderField("Location"));
        }
        // The second idle runs what the dialog posted as it closed.
        ShadowLooper.idleMainLooper();
    }

    // takes the post's message, so that the next post waits for its own.
    public static Object AwaitAsyncResult(FacebookHelper Helper) throws Exception
    {
        Await("_OnFacebookAsyncRequest_Success");
        // Only the success line is removed; a failure line stays for callers to check.
        UnityPlayer.Messages.remove(CALLBACK_OBJECT + "._OnFacebookAsyncRequest_Success(null)");
        return Helper.GetAsyncRequestResult();
    }

    @Test
    public void Run() throws Exception
    {
        // Android log output goes to the console alongside the printed results.
        ShadowLog.stream = System.out;
        FacebookServer   Server   = StartServer();
        FacebookActivity Activity = StartActivity();
        Activity.onBackPressed();
        System.out.println("After onBackPressed(), finishing: " + Activity.isFinishing());

        Activity.Authorize(APP_ID, APP_SECRET, new String[] { "publish_actions" });
        Login(Activity, Server);
        FacebookHelper Helper = Activity.GetFacebookHelper();

        System.out.println("Me(): " + Helper.Me());
        System.out.println("UserInfo(\"1002\"): " + Helper.UserInfo("1002"));
        System.out.println("UserInfo(\"9999\"): " + Helper.UserInfo("9999"));
        System.out.println("GetPermissions(): " + Helper.GetPermissions());
        System.out.println("AppFriendsCount(): " + Helper.AppFriendsCount());

        Bundle Article = new Bundle();
        Article.putString("message", "Level 3 cleared!");
        Helper.PostArticle(1, Article);
        System.out.println("PostArticle: " + AwaitAsyncResult(Helper));
        Helper.PostPicture(2, new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF }, "My high score");
        System.out.println("PostPicture: " + AwaitAsyncResult(Helper));
        Helper.PostScore(3, 4200);
        System.out.println("PostScore: " + AwaitAsyncResult(Helper));
        Bundle Feed = new Bundle();
        Feed.putString("name", "New high score");
        Helper.Dialog("feed", Feed);
        // The feed dialog is answered like the login page, and the server keeps it as a post with
        // the path dialog/feed.
        AnswerPage(Server);

        UnityPlayer.Messages.clear();
        FacebookActivity Restarted = StartActivity();
        // The fresh activity finds the stored sign-in, so no Login step is run, and the wait below
        // accepts any result.
        Restarted.Authorize(APP_ID, APP_SECRET, null);
        ShadowLooper.idleMainLooper();
        Await("_OnFacebookResult_");
        System.out.println("Second activity, from the stored sign-in: login page opened: " + (shadowOf(Restarted).getNextStartedActivityForResult() != null) + ", Me(): " + Restarted.GetFacebookHelper().Me());
        for (Map<String, String> Post : Server.Posts)
        {
            // Photo sources are raw bytes held as text, so only their length is printed.
            Post.computeIfPresent("source", (Key, Bytes) -> Bytes.length() + " bytes");
            System.out.println("Kept by the server: " + Post);
        }
        Server.stop();
    }
}
