/*
 * Stand-in web service, account part: sign-in with a session cookie, session check, terms and
 * conditions (shown, checked and accepted per user), the sign-up page, password reset and the
 * signed-in user's favourite resorts.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import stubs.server.StubServer.Response;

class LoginApi {

    static void register(final StubServer server) {
        server.route("POST", "/api/buddies/sign_in", request -> {
            JSONObject user = server.findUser(request.param("buddy[login]"));
            if (user == null || !user.optString("password").equals(request.param("buddy[password]")))
                return Response.error(401, "Invalid login or password.");
            String cookie = StubServer.SESSION_COOKIE + "=" + server.openSession(user) + "; Path=/";
            if ("1".equals(request.param("buddy[remember_me]")))
                cookie += "; Max-Age=1209600";
            return Response.json(new JSONObject().put("id", user.getInt("id")).put("username", user.getString("username")))
                    .header("Set-Cookie", cookie);
        });
        server.route("GET", "/api/buddies/check", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            return Response.json(new JSONObject().put("id", user.getInt("id")).put("username", user.getString("username")));
        });
        server.route("GET", "/api/buddies/agb/check", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            int version = terms(server).getInt("version");
            if (user.optInt("terms_accepted") < version)
                return Response.error(403, "Please accept the new terms and conditions.");
            return Response.json(new JSONObject().put("version", version));
        });
        server.route("GET", "/api/buddies/agb/accept", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            user.put("terms_accepted", terms(server).getInt("version"));
            return Response.json(new JSONObject().put("version", user.getInt("terms_accepted")));
        });
        server.route("GET", "/api/agb", request -> {
            JSONObject terms = terms(server);
            StringBuilder html = new StringBuilder("<html><body><h2>" + terms.getString("title") + "</h2><p>Version " + terms.getInt("version") + "</p>");
            JSONArray paragraphs = terms.getJSONArray("paragraphs");
            for (int i = 0; i < paragraphs.length(); i++)
                html.append("<p>").append(paragraphs.getString(i)).append("</p>");
            return Response.html(html.append("</body></html>").toString());
        });
        server.route("GET", "/buddies/sign_up", request -> Response.html(signUpPage("")));
        server.route("POST", "/buddies/sign_up", request -> {
            String username = request.param("buddy[username]");
            String email = request.param("buddy[email]");
            String password = request.param("buddy[password]");
            if (username == null || username.isEmpty() || email == null || !email.contains("@") || password == null || password.length() < 6)
                return Response.html(signUpPage("Please enter a username, a valid e-mail address and a password of at least 6 characters."));
            if (server.findUser(username) != null || server.findUser(email) != null)
                return Response.html(signUpPage("This username or e-mail address is already taken."));
            JSONArray users = server.array("users");
            int id = 1;
            for (int i = 0; i < users.length(); i++)
                id = Math.max(id, users.getJSONObject(i).getInt("id") + 1);
            users.put(new JSONObject().put("id", id).put("username", username).put("email", email).put("password", password)
                    .put("terms_accepted", terms(server).getInt("version")).put("firstname", "").put("lastname", ""));
            return Response.html("<html><body><h2>Welcome, " + username + "!</h2><p>Your account has been created; you can now sign in.</p></body></html>");
        });
        server.route("GET", "/api/buddies/password", request -> {
            JSONObject user = server.findUser(request.param("login"));
            if (user == null)
                return Response.error(404, "No account was found for this e-mail address or username.");
            user.put("reset_password_token", UUID.randomUUID().toString());
            return Response.json(new JSONObject().put("email", user.getString("email")));
        });
        server.route("GET", "/api/buddies/favorite_resorts/", request -> favoriteResorts(server, request, true));
        server.route("DELETE", "/api/buddies/favorite_resorts/", request -> favoriteResorts(server, request, false));
    }

    private static JSONObject terms(StubServer server) {
        return (JSONObject) server.data.get("terms");
    }

    private static String signUpPage(String error) {
        return "<html><body><h2>Sign up</h2><p>" + error + "</p><form method=\"post\" action=\"/buddies/sign_up\">"
                + "<p>Username <input name=\"buddy[username]\"/></p><p>E-mail <input name=\"buddy[email]\"/></p>"
                + "<p>Password <input type=\"password\" name=\"buddy[password]\"/></p><p><input type=\"submit\" value=\"Sign up\"/></p>"
                + "</form></body></html>";
    }

    /** Adds (add true) or removes the resorts whose ids follow the path, comma separated, for the signed-in user. */
    private static Response favoriteResorts(StubServer server, StubServer.Request request, boolean add) throws Exception {
        JSONObject user = request.user();
        if (user == null)
            return Response.error(401, "You need to sign in before continuing.");
        JSONArray resorts = server.array("resorts");
        Set<String> known = new HashSet<>();
        for (int i = 0; i < resorts.length(); i++)
            known.add(String.valueOf(resorts.getJSONObject(i).getInt("id")));
        List<String> ids = new ArrayList<>();
        for (String id : request.rest.split(",")) {
            if (!id.isEmpty() && !known.contains(id))
                return Response.error(404, "Unknown resort: " + id);
            if (!id.isEmpty())
                ids.add(id);
        }
        Set<String> favorites = new LinkedHashSet<>();
        JSONArray stored = user.optJSONArray("favorite_resorts");
        for (int i = 0; stored != null && i < stored.length(); i++)
            favorites.add(stored.getString(i));
        if (add)
            favorites.addAll(ids);
        else
            favorites.removeAll(ids);
        JSONArray result = new JSONArray(favorites);
        user.put("favorite_resorts", result);
        return Response.json(new JSONObject().put("favorite_resorts", result));
    }
}
