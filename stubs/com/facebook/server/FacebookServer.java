// Stand-in for Facebook's servers (the Graph API, the login and dialog pages) on 127.0.0.1, for the start and the tests.
package com.facebook.server;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookServer extends NanoHTTPD
{
    public final List<Map<String, String>> Posts    = new ArrayList<Map<String, String>>();

    private static final Pattern            _PartName       = Pattern.compile("name=\"([^\"]*)\"");

    private final String                    _AppID;
    private final String                    _AppSecret;
    private final Map<String, JSONObject>   _Users          = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String>       _TokenUsers     = new HashMap<String, String>();    // token -> user id, "" for the app
    private final Map<String, String>       _TokenScopes    = new HashMap<String, String>();

    public FacebookServer(String AppID, String AppSecret) throws IOException
    {
        super("127.0.0.1", 0);
        _AppID      = AppID;
        _AppSecret  = AppSecret;
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String BaseURL() { return "http://127.0.0.1:" + getListeningPort() + "/"; }

    public synchronized void AddUser(String ID, String Name, boolean UsesApp, String... Friends) throws Exception
    {
        _Users.put(ID, new JSONObject().put("id", ID).put("name", Name).put("uses_app", UsesApp).put("friends", new JSONArray(Friends)));
    }

    @Override
    public synchronized Response serve(IHTTPSession Session)
    {
        try
        {
            String Path = Session.getUri().replaceAll("^/+", "").replaceFirst("^v2\\.2/", "");
            Map<String, String> Parameters = new HashMap<String, String>(Session.getParms());
            if (Session.getMethod() == Method.POST)
            {
                Parameters.putAll(_ReadMultipart(Session));
            }
            String UserID = _TokenUsers.get(Parameters.get("access_token"));

            if (Path.equals("dialog/oauth"))
            {
                if (!_AppID.equals(Parameters.get("client_id")))
                {
                    return _Redirect("fbconnect://success?error=invalid_client&error_description=" + URLEncoder.encode("Unknown app " + Parameters.get("client_id"), "UTF-8"));
                }
                // Facebook's login dialog asks the person to sign in and approve the app; this
                // stub instead signs in at once as the first user added and grants whatever scope
                // was asked.
                String Token = _NewToken(_Users.keySet().iterator().next(), Parameters.get("scope"));
                return _Redirect("fbconnect://success#access_token=" + Token + "&expires_in=5184000");
            }
            if (Path.equals("oauth/access_token"))
            {
                if (!"client_credentials".equals(Parameters.get("grant_type")) || !_AppID.equals(Parameters.get("client_id")) || !_AppSecret.equals(Parameters.get("client_secret")))
                {
                    return _Error("Invalid client_id or client_secret");
                }
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "access_token=" + _NewToken("", null));
            }
            if (UserID == null)
            {
                return _Error("Invalid OAuth access token");
            }
            if (Path.equals("dialog/feed"))
            {
                return _Redirect("fbconnect://success?post_id=" + _Keep(Path, UserID, Parameters));
            }

            if (Path.equals("fql") && Parameters.get("q").matches(".*is_app_user=1.*uid1=me\\(\\).*"))
            {
                JSONArray Data = new JSONArray();
                JSONArray Friends = _Users.get(UserID).getJSONArray("friends");
                for (int i = 0; i < Friends.length(); i++)
                {
                    JSONObject Friend = _Users.get(Friends.getString(i));
                    if (Friend != null && Friend.getBoolean("uses_app"))
                    {
                        Data.put(new JSONObject().put("uid", Friend.getString("id")));
                    }
                }
                return _JSON(new JSONObject().put("data", Data));
            }
            String[] Parts = Path.split("/");
            String   ID    = Parts[0].equals("me") ? UserID : Parts[0];
            JSONObject User = _Users.get(ID);
            if (User == null)
            {
                return _Error("Unknown user " + Parts[0]);
            }
            if (Parts.length == 1)
            {
                return _JSON(new JSONObject().put("id", ID).put("name", User.getString("name")));
            }
            if (Path.equals("me/permissions"))
            {
                JSONObject Granted = new JSONObject();
                for (String Permission : _TokenScopes.get(Parameters.get("access_token")).split(","))
                {
                    if (!Permission.isEmpty())
                    {
                        Granted.put(Permission, 1);
                    }
                }
                return _JSON(new JSONObject().put("data", new JSONArray().put(Granted)));
            }
            if (Session.getMethod() == Method.POST && Parts[1].matches("feed|photos|scores"))
            {
                String PostID = _Keep(Path, ID, Parameters);
                return _JSON(Parts[1].equals("scores") ? new JSONObject().put("success", true) : new JSONObject().put("id", PostID));
            }
            return _Error("Unknown path " + Path);
        }
        catch (Exception e)
        {
            return _Error(String.valueOf(e));
        }
    }

    private String _NewToken(String UserID, String Scope)
    {
        String Token = UUID.randomUUID().toString().replace("-", "");
        _TokenUsers.put(Token, UserID);
        _TokenScopes.put(Token, Scope == null ? "" : Scope);
        return Token;
    }

    private String _Keep(String Path, String UserID, Map<String, String> Parameters)
    {
        Map<String, String> Post = new HashMap<String, String>(Parameters);
        Post.put("path", Path);
        Post.put("id", UserID + "_" + (Posts.size() + 1));
        Posts.add(Post);
        return Post.get("id");
    }

    // the SDK's multipart bodies have no closing delimiter: read them by their length and split them on the boundary.
    private Map<String, String> _ReadMultipart(IHTTPSession Session) throws IOException
    {
        Map<String, String> Parameters = new HashMap<String, String>();
        String Type = Session.getHeaders().get("content-type");
        if (Type == null || !Type.contains("boundary="))
        {
            return Parameters;
        }
        byte[] Body = new byte[Integer.parseInt(Session.getHeaders().get("content-length"))];
        new DataInputStream(Session.getInputStream()).readFully(Body);
        String Boundary = "--" + Type.substring(Type.indexOf("boundary=") + 9);
        for (String Part : new String(Body, StandardCharsets.ISO_8859_1).split(Pattern.quote(Boundary)))
        {
            int HeaderEnd = Part.indexOf("\r\n\r\n");
            Matcher Name = _PartName.matcher(HeaderEnd < 0 ? "" : Part.substring(0, HeaderEnd));
            if (Name.find())
            {
                Parameters.put(Name.group(1), Part.substring(HeaderEnd + 4, Part.length() - 2));
            }
        }
        return Parameters;
    }

    private Response _Redirect(String Location)
    {
        Response Answer = newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "");
        Answer.addHeader("Location", Location);
        return Answer;
    }

    private Response _JSON(JSONObject Body)
    {
        return newFixedLengthResponse(Response.Status.OK, "application/json", Body.toString());
    }

    private Response _Error(String Message)
    {
        // This stub sends every error with code 190 and type OAuthException, even for an unknown
        // path or user, while Facebook uses 190 only for access-token errors.
        String Body = "{\"error\":{\"message\":" + JSONObject.quote(Message) + ",\"type\":\"OAuthException\",\"code\":190}}";
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", Body);
    }
}
