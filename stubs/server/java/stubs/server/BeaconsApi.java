/*
 * Stand-in web service, beacons: details, registration, administration, beacon found.
 * Known beacons (details, message, action) come from data/beacons.json; the registered beacons,
 * one entry per uuid/major/minor with its owner, from data/registered_beacons.json.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

class BeaconsApi {

    static void register(final StubServer server) {
        // Details of the scanned beacons: body {"beacons":[{uuid, major, minor}]}; 501 when none is known
        server.route("POST", "/api/beacons/details", request -> {
            if (request.user() == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONArray scanned = new JSONObject(request.bodyText()).getJSONArray("beacons");
            JSONArray found = new JSONArray();
            for (int i = 0; i < scanned.length(); i++) {
                JSONObject beacon = scanned.getJSONObject(i);
                JSONObject known = find(server.array("beacons"), beacon.getString("uuid"), beacon.getString("major"), beacon.getString("minor"));
                if (known == null)
                    continue;
                JSONObject details = new JSONObject().put("uuid", known.getString("uuid"))
                        .put("major", beacon.getString("major")).put("minor", beacon.getString("minor"));
                for (String key : new String[]{"title", "subtitle", "color", "icon", "image_url"}) {
                    if (known.has(key))
                        details.put(key, known.get(key));
                }
                found.put(details);
            }
            if (found.length() == 0)
                return Response.error(501, "No beacon known.");
            return Response.json(new JSONObject().put("beacons", found));
        });
        // A beacon seen by the app: its message and action when it is known, a status otherwise
        server.route("POST", "/api/beacons/found", request -> {
            JSONObject known = find(server.array("beacons"), request.param("uuid"), request.param("major"), request.param("minor"));
            if (known == null || !known.has("message"))
                return Response.json(new JSONObject().put("status", "unknown beacon"));
            JSONObject answer = new JSONObject().put("message", known.getString("message"));
            if (known.has("action"))
                answer.put("action", known.getJSONObject("action"));
            return Response.json(answer);
        });
        server.route("GET", "/api/beacons/registered", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONArray registered = server.array("registered_beacons");
            JSONArray beacons = new JSONArray();
            for (int i = 0; i < registered.length(); i++) {
                if (registered.getJSONObject(i).getInt("user_id") == user.getInt("id"))
                    beacons.put(toJson(registered.getJSONObject(i)));
            }
            return Response.json(new JSONObject().put("beacons", beacons));
        });
        server.route("POST", "/api/beacons/registration", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            if (isEmpty(request.param("uuid")) || isEmpty(request.param("major")) || isEmpty(request.param("minor")) || isEmpty(request.param("name")))
                return Response.error(422, "uuid, major, minor and name are required.");
            if (find(server.array("registered_beacons"), request.param("uuid"), request.param("major"), request.param("minor")) != null)
                return Response.error(422, "This beacon is already registered.");
            JSONObject beacon = new JSONObject().put("user_id", user.getInt("id")).put("uuid", request.param("uuid"))
                    .put("major", request.param("major")).put("minor", request.param("minor"))
                    .put("name", request.param("name")).put("stolen", false);
            if (!isEmpty(request.param("rent_until")))
                beacon.put("rent_until", request.param("rent_until"));
            server.array("registered_beacons").put(beacon);
            return Response.json(new JSONObject().put("beacon", toJson(beacon)));
        });
        server.route("POST", "/api/beacons/rename", request -> {
            JSONObject beacon = ownBeacon(server, request);
            if (beacon == null)
                return request.user() == null ? Response.error(401, "You need to sign in before continuing.") : Response.error(404, "Beacon not found.");
            if (isEmpty(request.param("name")))
                return Response.error(422, "A name is required.");
            beacon.put("name", request.param("name"));
            return Response.json(new JSONObject().put("beacon", toJson(beacon)));
        });
        server.route("POST", "/api/beacons/deregistration", request -> {
            JSONObject beacon = ownBeacon(server, request);
            if (beacon == null)
                return request.user() == null ? Response.error(401, "You need to sign in before continuing.") : Response.error(404, "Beacon not found.");
            JSONArray registered = server.array("registered_beacons");
            for (int i = 0; i < registered.length(); i++) {
                if (registered.get(i) == beacon) {
                    registered.remove(i);
                    break;
                }
            }
            return Response.json(new JSONObject().put("beacon", toJson(beacon)));
        });
        server.route("POST", "/api/beacons/state", request -> {
            JSONObject beacon = ownBeacon(server, request);
            if (beacon == null)
                return request.user() == null ? Response.error(401, "You need to sign in before continuing.") : Response.error(404, "Beacon not found.");
            String state = request.param("state");
            if (!"stolen".equals(state) && !"returned".equals(state))
                return Response.error(422, "The state must be stolen or returned.");
            beacon.put("stolen", "stolen".equals(state));
            return Response.json(new JSONObject().put("beacon", toJson(beacon)));
        });
    }

    /** The entry of the list with this uuid (ignoring case), major and minor, or null. */
    private static JSONObject find(JSONArray beacons, String uuid, String major, String minor) {
        for (int i = 0; uuid != null && i < beacons.length(); i++) {
            JSONObject beacon = beacons.optJSONObject(i);
            if (uuid.equalsIgnoreCase(beacon.optString("uuid")) && beacon.optString("major").equals(major) && beacon.optString("minor").equals(minor))
                return beacon;
        }
        return null;
    }

    /** The signed-in user's registered beacon named by the request, or null. */
    private static JSONObject ownBeacon(StubServer server, Request request) throws JSONException {
        JSONObject user = request.user();
        if (user == null)
            return null;
        JSONObject beacon = find(server.array("registered_beacons"), request.param("uuid"), request.param("major"), request.param("minor"));
        return beacon != null && beacon.getInt("user_id") == user.getInt("id") ? beacon : null;
    }

    /** A registered beacon as the app lists it. */
    private static JSONObject toJson(JSONObject beacon) throws JSONException {
        String subtitle = beacon.optBoolean("stolen") ? "Reported as stolen" : "";
        if (beacon.has("rent_until"))
            subtitle += (subtitle.isEmpty() ? "" : ", ") + "Rented until " + beacon.getString("rent_until").split("T")[0];
        return new JSONObject().put("name", beacon.getString("name")).put("uuid", beacon.getString("uuid"))
                .put("major", beacon.getString("major")).put("minor", beacon.getString("minor"))
                .put("stolen?", beacon.optBoolean("stolen")).put("subtitle", subtitle);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
