/*
 * Stand-in web service, check-ins: locations around me, check in.
 * State: data/checkin_locations.json (the check-in radius and the around-me radius in metres, the
 * locations), data/check_ins.json ({user, location, timestamp}, timestamps in UTC).
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import stubs.server.StubServer.Response;

class CheckInApi {

    static void register(final StubServer server) {
        // Without a position in the BF- headers every location is listed.
        server.route("GET", "/api/ia/locations_around_me", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            double[] position = FriendsApi.position(request);
            JSONArray result = new JSONArray();
            JSONArray locations = settings(server).getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = new JSONObject(locations.getJSONObject(i).toString());
                if (position != null && distance(position, location) > settings(server).getInt("around_me_radius"))
                    continue;
                JSONArray checkIns = checkIns(server, user.getInt("id"), location.getInt("id"));
                location.put("check_ins", checkIns.length());
                if (checkIns.length() > 0)
                    location.put("last_check_in", checkIns.getJSONObject(checkIns.length() - 1).getString("timestamp"));
                result.put(location);
            }
            return Response.json(new JSONObject().put("check_in_radius", settings(server).getInt("check_in_radius")).put("locations", result));
        });

        server.route("GET", "/api/ia/check_in/", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONObject location = null;
            JSONArray locations = settings(server).getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                if (String.valueOf(locations.getJSONObject(i).getInt("id")).equals(request.rest))
                    location = locations.getJSONObject(i);
            }
            if (location == null)
                return Response.error(404, "This location does not exist.");
            double[] position = FriendsApi.position(request);
            if (position == null || distance(position, location) > settings(server).getInt("check_in_radius"))
                return Response.error(422, "You are too far away from " + location.getString("title") + " to check in.");
            SimpleDateFormat format = utc();
            String today = format.format(new Date()).substring(0, 10);
            JSONArray checkIns = checkIns(server, user.getInt("id"), location.getInt("id"));
            if (checkIns.length() > 0 && checkIns.getJSONObject(checkIns.length() - 1).getString("timestamp").startsWith(today))
                return Response.error(422, "You have already checked in at " + location.getString("title") + " today.");
            server.array("check_ins").put(new JSONObject().put("user", user.getInt("id")).put("location", location.getInt("id"))
                    .put("timestamp", format.format(new Date())));
            return Response.json(new JSONObject().put("status", "Checked in at " + location.getString("title") + "."));
        });
    }

    private static JSONObject settings(StubServer server) {
        return (JSONObject) server.data.get("checkin_locations");
    }

    /** The user's check-ins at the location, oldest first. */
    private static JSONArray checkIns(StubServer server, int user, int location) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray checkIns = server.array("check_ins");
        for (int i = 0; i < checkIns.length(); i++) {
            JSONObject checkIn = checkIns.getJSONObject(i);
            if (checkIn.getInt("user") == user && checkIn.getInt("location") == location)
                result.put(checkIn);
        }
        return result;
    }

    private static double distance(double[] position, JSONObject location) throws JSONException {
        JSONObject point = location.getJSONObject("location");
        return FriendsApi.distance(position[0], position[1], point.getDouble("latitude"), point.getDouble("longitude"));
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
