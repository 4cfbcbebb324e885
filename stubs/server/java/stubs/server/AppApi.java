/*
 * Stand-in web service, app start: start ping, statistics upload, tracker overview. The app
 * configuration itself is the content file content/start/app.json. The overview reads the tracks
 * that TracksApi stores (server.data "tracks", format at the top of TracksApi).
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
        // The signed-in user's three seasons (the current one, the newest earlier one with tracks,
        // all time), the last ski day or else a message, and the bottom item
        server.route("GET", "/api/tracks/overview_v3", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            List<JSONObject> tracks = new ArrayList<>();
            TreeSet<String> seasonKeys = new TreeSet<>(Collections.reverseOrder());
            seasonKeys.add(seasonKey(0));
            JSONArray stored = server.array("tracks");
            for (int i = 0; i < stored.length(); i++) {
                JSONObject track = stored.getJSONObject(i);
                if (track.getInt("buddy_id") == user.getInt("id")) {
                    tracks.add(track);
                    seasonKeys.add(track.getString("season"));
                }
            }
            tracks.sort((track1, track2) -> track2.optString("startdate").compareTo(track1.optString("startdate")));
            // without tracks of an earlier season, the one before the current
            if (seasonKeys.size() == 1)
                seasonKeys.add(seasonKey(-1));

            JSONArray seasons = new JSONArray();
            for (String key : seasonKeys) {
                if (seasons.length() == 2)
                    break;
                seasons.put(season(key, tracks, key));
            }
            seasons.put(season("All time", tracks, null));

            JSONObject overview = new JSONObject().put("seasons", seasons).put("username", user.getString("username"))
                    .put("avatar_url", profileImage(server, user.getInt("id")));
            if (tracks.isEmpty()) {
                overview.put("message", new JSONObject().put("text", "No ski day yet: record your first one!")
                        .put("text_color", "#FFFFFF").put("background_color", "#1E4A7A").put("type", "trophyTracking"));
            } else {
                JSONObject last = tracks.get(0);
                overview.put("last_skiday", new JSONObject().put("date", last.getString("startdate").substring(0, 10))
                        .put("altitude_down", last.getInt("altitude_down")).put("distance_down", last.getDouble("distance_down"))
                        .put("lifts", last.optInt("lifts")).put("speed_max", last.getDouble("speed_max"))
                        .put("resort_name", last.opt("resort_name")).put("type", "trophyDays").put("url", ""));
            }
            overview.put("item_bottom", new JSONObject().put("icon", "ski.png").put("icon_color", "#27AE60")
                    .put("text", "The tracker app: all your ski days").put("launch_url", "com.fenbevio.tracker.Main")
                    .put("store_url", "market://details?id=com.fenbevio.tracker"));
            return Response.json(overview);
        });
    }

    /** The season a ski day today belongs to, as TracksApi keys the tracks; -1 for the one before. */
    private static String seasonKey(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, offset);
        return TracksApi.season(calendar);
    }

    /** The totals of the tracks of one season (key as in the tracks, null for all). */
    private static JSONObject season(String title, List<JSONObject> tracks, String key) throws JSONException {
        Set<String> days = new HashSet<>();
        Set<Object> resorts = new HashSet<>();
        int altitudeDown = 0;
        double distanceDown = 0;
        int lifts = 0;
        double speedMax = 0;
        for (JSONObject track : tracks) {
            if (key != null && !key.equals(track.getString("season")))
                continue;
            days.add(track.getString("startdate").substring(0, 10));
            if (!track.isNull("resort_id"))
                resorts.add(track.get("resort_id"));
            altitudeDown += track.getInt("altitude_down");
            distanceDown += track.getDouble("distance_down");
            lifts += track.optInt("lifts");
            speedMax = Math.max(speedMax, track.getDouble("speed_max"));
        }
        return new JSONObject().put("title", title).put("skidays", days.size()).put("resorts", resorts.size())
                .put("altitude_down", altitudeDown).put("distance_down", distanceDown).put("lifts", lifts).put("max_speed", speedMax);
    }

    /** The user's picture as the buddies' profiles give it, relative to the server's root. */
    private static Object profileImage(StubServer server, int userId) throws JSONException {
        JSONArray profiles = ((JSONObject) server.data.get("buddies")).getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).getInt("user") == userId)
                return profiles.getJSONObject(i).opt("image_url");
        }
        return JSONObject.NULL;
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
