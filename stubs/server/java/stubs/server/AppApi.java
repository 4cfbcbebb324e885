/*
 * Stand-in web service, app start: start ping, statistics upload, tracker overview. The app
 * configuration itself is the content file content/start/app.json.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import stubs.server.StubServer.Response;

class AppApi {

    static void register(final StubServer server) {
        server.data.put("app_starts", new JSONObject());
        server.data.put("statistics", new JSONArray());

        // Counts the starts of each installation (BF-uuid header); no sign-in needed
        server.route("GET", "/api/app/start", request -> {
            String uuid = String.valueOf(request.header("BF-uuid"));
            JSONObject starts = (JSONObject) server.data.get("app_starts");
            starts.put(uuid, starts.optInt(uuid) + 1);
            return Response.json(new JSONObject().put("uuid", uuid).put("starts", starts.getInt(uuid)));
        });
        // One session as ActivityStatistics sends it: appId, uuid, sessionId, timestamp, optional clicks
        server.route("POST", "/api/statistics", request -> {
            JSONObject session = statisticsSession(request.bodyText());
            if (session == null)
                return Response.error(400, "Not a statistics session.");
            server.array("statistics").put(session);
            return Response.json(new JSONObject().put("sessionId", session.getString("sessionId")));
        });
    }

    /** The session of the body, or null when it is not the JSON the app sends. */
    private static JSONObject statisticsSession(String body) {
        try {
            Object value = new JSONTokener(body).nextValue();
            if (!(value instanceof JSONObject))
                return null;
            JSONObject session = (JSONObject) value;
            session.getInt("appId");
            session.getString("sessionId");
            session.getString("timestamp");
            JSONArray clicks = session.optJSONArray("clicks");
            for (int i = 0; clicks != null && i < clicks.length(); i++) {
                clicks.getJSONObject(i).getString("type");
                clicks.getJSONObject(i).getString("timestamp");
            }
            return session;
        } catch (JSONException e) {
            return null;
        }
    }
}
