/*
 * Stand-in web service, account part: sign-in with a session cookie, session check.
 */
package stubs.server;

import org.json.JSONObject;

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
    }
}
