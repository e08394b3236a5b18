/*
 * Robolectric tests drive FacebookActivity and its FacebookHelper the way the Unity game does,
 * against a local FacebookServer. They check both the lines sent through UnityPlayer and what the
 * server recorded. Each test gets a fresh server and activity from the helpers in
 * UnityHostExample. Sign-in runs Authorize and then Login, which works the login page and waits
 * for a result line. Asynchronous results are awaited by polling UnityPlayer.Messages, so a test
 * clears or consumes old lines before it waits for another of the same kind.
 */
package com.dalretec.facebook;

import static com.dalretec.facebook.UnityHostExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.facebook.server.FacebookServer;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest
{
    private FacebookServer      _Server;
    private FacebookActivity    _Activity;

    @Before
    public void Start() throws Exception
    {
        // StartServer also clears UnityPlayer.Messages, so lines left by an earlier test cannot
        // satisfy this test's waits.
        _Server     = StartServer();
        _Activity   = StartActivity();
    }

    @After
    public void Stop()
    {
        // Each test starts its own server on a free port, so each one is stopped here.
        _Server.stop();
    }

    private FacebookHelper _SignIn(String AppID) throws Exception
    {
        // The server signs every login in as its first user, 1001, and keeps the requested scope,
        // which PermissionsAreThoseGranted expects back as the only permission.
        _Activity.Authorize(AppID, APP_SECRET, new String[] { "publish_actions" });
        Login(_Activity, _Server);
        return _Activity.GetFacebookHelper();
    }

    private static void _AssertSent(String Method) throws Exception
    {
        // Await gives up after about ten seconds without failing, so in that case this assert is
        // what fails the test, and it prints every line received.
        Await(Method);
        assertTrue(UnityPlayer.Messages.toString(), UnityPlayer.Messages.contains(CALLBACK_OBJECT + "." + Method + "(null)"));
    }

    // the post's result as the game reads it, checked against what the server kept.
    private Map<String, String> _AwaitPost(FacebookHelper Helper, int RequestID, String Path) throws Exception
    {
        // AwaitAsyncResult removes the success line, so a later post in the same test waits for
        // its own; Posts.get(0) holds only while this is the first post kept in the test.
        Hashtable<?, ?> Result = (Hashtable<?, ?>) AwaitAsyncResult(Helper);
        Map<String, String> Post = _Server.Posts.get(0);
        assertEquals(RequestID, Result.get("RequestID"));
        assertEquals(Path, Post.get("path"));
        // Scores answer {"success":true}, while feed and photo posts answer the id the server gave
        // them, for example 1001_1 for the first post kept for user 1001.
        assertEquals(Path.endsWith("scores") ? "{\"success\":true}" : "{\"id\":\"" + Post.get("id") + "\"}", Result.get("ResultJSON").toString());
        return Post;
    }

    @Test
    public void BackButtonKeepsTheActivity()
    {
        _Activity.onBackPressed();
        assertFalse(_Activity.isFinishing());
    }

    @Test
    public void SignInKeepsTheProfile() throws Exception
    {
        FacebookHelper Helper = _SignIn(APP_ID);
        _AssertSent("_OnFacebookResult_Success");
        assertEquals("Ada Player", Helper.Me().getString("name"));
    }

    @Test
    public void SignInWithAnUnknownAppFails() throws Exception
    {
        // App id 999 is not the server's, so the login page redirects with error=invalid_client
        // and no profile is loaded.
        assertNull(_SignIn("999").Me());
        _AssertSent("_OnFacebookResult_Fail");
    }

    @Test
    public void ClosedLoginPageCancels() throws Exception
    {
        _Activity.Authorize(APP_ID, APP_SECRET, null);
        // A null server makes AnswerPage dismiss the login dialog, which the activity reports as a
        // cancel.
        Login(_Activity, null);
        _AssertSent("_OnFacebookResult_Cancel");
    }

    @Test
    public void StoredSignInNeedsNoLoginPage() throws Exception
    {
        _SignIn(APP_ID);
        // The clear leaves only the second activity's result for the wait below to find.
        UnityPlayer.Messages.clear();
        FacebookActivity Second = StartActivity();
        Second.Authorize(APP_ID, APP_SECRET, null);
        ShadowLooper.idleMainLooper();
        // No activity started for result shows that the second Authorize reused the sign-in kept
        // by the first, rather than opening the login page.
        assertNull(shadowOf(Second).getNextStartedActivityForResult());
        _AssertSent("_OnFacebookResult_Success");
        assertEquals("1001", Second.GetFacebookHelper().Me().getString("id"));
    }

    @Test
    public void FeedDialogSucceeds() throws Exception
    {
        _SignIn(APP_ID).Dialog("feed", null);
        AnswerPage(_Server);
        _AssertSent("_OnFacebookDialogResult_Success");
        assertEquals("dialog/feed", _Server.Posts.get(0).get("path"));
    }

    @Test
    public void NothingAnswersBeforeSignIn() throws Exception
    {
        _Activity.Authorize(APP_ID, APP_SECRET, null);
        FacebookHelper Helper = _Activity.GetFacebookHelper();
        assertNull(Helper.Me());
        assertNull(Helper.UserInfo("1002"));
        assertNull(Helper.GetPermissions());
        assertEquals(0, Helper.AppFriendsCount());
    }

    @Test
    public void UserInfoIsNullForAnUnknownUser() throws Exception
    {
        FacebookHelper Helper = _SignIn(APP_ID);
        assertEquals("Bea Friend", Helper.UserInfo("1002").getString("name"));
        // 9999 is not a server user, so the server answers an error and UserInfo gives null.
        assertNull(Helper.UserInfo("9999"));
    }

    @Test
    public void PermissionsAreThoseGranted() throws Exception
    {
        assertEquals(Collections.singleton("publish_actions"), _SignIn(APP_ID).GetPermissions());
    }

    @Test
    public void AppFriendsCountsOnlyFriendsWhoUseTheApp() throws Exception
    {
        // User 1001 has friends 1002, 1003 and 1004; 1003 does not use the app, so the count is 2.
        assertEquals(2, _SignIn(APP_ID).AppFriendsCount());
    }

    @Test
    public void PostArticle() throws Exception
    {
        FacebookHelper Helper = _SignIn(APP_ID);
        Bundle Article = new Bundle();
        Article.putString("message", "Level 3 cleared!");
        Helper.PostArticle(7, Article);
        assertEquals("Level 3 cleared!", _AwaitPost(Helper, 7, "me/feed").get("message"));
        // With the server stopped, the second post cannot connect, and the helper reports the
        // failure to the game.
        _Server.stop();
        Helper.PostArticle(8, Article);
        _AssertSent("_OnFacebookAsyncRequest_Fail");
    }

    @Test
    public void PostPictureSendsTheBytes() throws Exception
    {
        FacebookHelper Helper = _SignIn(APP_ID);
        byte[] Picture = { (byte) 0x89, 'P', 'N', 'G', 0, '\r', '\n', (byte) 0xFF };
        Helper.PostPicture(8, Picture, "My high score");
        // The server reads the multipart body as ISO-8859-1, one char per byte, so encoding the
        // kept text with the same charset must give back the exact bytes.
        assertArrayEquals(Picture, _AwaitPost(Helper, 8, "me/photos").get("source").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void PostScoreGoesToTheUser() throws Exception
    {
        FacebookHelper Helper = _SignIn(APP_ID);
        Helper.PostScore(9, 4200);
        // The kept path 1001/scores shows the score went to the signed-in user's id rather than to
        // me.
        assertEquals("4200", _AwaitPost(Helper, 9, "1001/scores").get("score"));
    }
}
