/*
 * Stand-in web service, tracks: submitting, ski diary, track details, tracker overview.
 *
 * Stored tracks: server.data "tracks" (seeded from data/tracks.json), an array of plain JSON
 * objects, one per submitted ski day, with the fields
 *   id (int), buddy_id (int: the id of the user who submitted it),
 *   startdate (String "yyyy-MM-ddTHH:mm:ss.SSSZ", as sent), season (String "2024/25": a season
 *   runs from October to September), type (String, one of data/track_types.json, or null),
 *   resort_id (int) and resort_name (String): the resort of data/resorts.json nearest the first
 *   point, within 20 km, else null,
 *   distance, distance_up, distance_down (double, km), altitude_up, altitude_down,
 *   highest_point (int, m), speed_avg, speed_max (double, km/h), duration (int, s),
 *   track (String: points "lon,lat,0[,seconds]" separated by spaces), points (int: their count),
 *   images (int: the photos received with it).
 * Track types: data/track_types.json, {type, title}.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

class TracksApi {

    /** The fields a submitted track must have (as track[name]): numbers, then the start and the points. */
    private static final String[] DOUBLE_FIELDS = {"distance", "distance_up", "distance_down", "speed_avg", "speed_max"};
    private static final String[] INT_FIELDS = {"altitude_up", "altitude_down", "highest_point", "duration"};
    private static final String[] TEXT_FIELDS = {"startdate", "track"};

    static void register(final StubServer server) {
        server.route("GET", "/api/tracks/available_types", request -> {
            if (request.user() == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONArray types = new JSONArray();
            for (int i = 0; i < server.array("track_types").length(); i++) {
                JSONObject type = server.array("track_types").getJSONObject(i);
                types.put(new JSONObject().put("type", type.getString("type")).put("title", type.getString("title")));
            }
            return Response.json(new JSONObject().put("available_track_types", types));
        });

        server.route("POST", "/api/tracks/submit", request -> submitTrack(server, request));
        registerDiary(server);
    }

    /** Stores the posted track for the signed-in user; 422 names the first missing or bad field. */
    private static Response submitTrack(StubServer server, Request request) throws JSONException {
        JSONObject user = request.user();
        if (user == null)
            return Response.error(401, "You need to sign in before continuing.");

        for (String[] fields : new String[][]{DOUBLE_FIELDS, INT_FIELDS, TEXT_FIELDS}) {
            for (String field : fields) {
                if (field(request, field) == null)
                    return Response.error(422, "track[" + field + "] is missing");
            }
        }

        JSONObject track = new JSONObject();
        for (String field : DOUBLE_FIELDS) {
            if (number(request, field) == null)
                return Response.error(422, "track[" + field + "] is not a number");
            track.put(field, number(request, field).doubleValue());
        }
        for (String field : INT_FIELDS) {
            if (number(request, field) == null)
                return Response.error(422, "track[" + field + "] is not a number");
            track.put(field, (int) Math.round(number(request, field)));
        }

        String startdate = field(request, "startdate");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(startdate));
        } catch (ParseException e) {
            return Response.error(422, "track[startdate] is not a date: " + startdate);
        }
        track.put("startdate", startdate).put("season", season(calendar));

        String points = field(request, "track");
        String[] splitted = points.trim().split(" ");
        double[] first = null;
        try {
            for (String point : splitted) {
                String[] values = point.split(",");
                double longitude = Double.parseDouble(values[0]);
                double latitude = Double.parseDouble(values[1]);
                if (first == null)
                    first = new double[]{latitude, longitude};
            }
        } catch (RuntimeException e) {
            return Response.error(422, "track[track] is not a list of points");
        }
        track.put("track", points).put("points", splitted.length);

        String type = request.param("track[type]");
        if (type != null && findType(server, type) == null)
            return Response.error(422, "track[type] is not a track type: " + type);
        track.put("type", type == null ? JSONObject.NULL : type);

        JSONObject resort = nearestResort(server, first[0], first[1]);
        track.put("resort_id", resort == null ? JSONObject.NULL : resort.get("id"));
        track.put("resort_name", resort == null ? JSONObject.NULL : resort.get("name"));

        List<byte[]> images = request.files.get("track[trackimages_attributes][][image]");
        track.put("images", images == null ? 0 : images.size());

        JSONArray tracks = server.array("tracks");
        int id = 1;
        for (int i = 0; i < tracks.length(); i++)
            id = Math.max(id, tracks.getJSONObject(i).getInt("id") + 1);
        track.put("id", id).put("buddy_id", user.getInt("id"));
        tracks.put(track);
        return Response.json(new JSONObject().put("id", id));
    }

    /** The value of track[name], or null. */
    private static String field(Request request, String name) {
        return request.param("track[" + name + "]");
    }

    private static Double number(Request request, String name) {
        try {
            return Double.valueOf(field(request, name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject findType(StubServer server, String type) throws JSONException {
        for (int i = 0; i < server.array("track_types").length(); i++) {
            if (server.array("track_types").getJSONObject(i).getString("type").equals(type))
                return server.array("track_types").getJSONObject(i);
        }
        return null;
    }

    /** The resort with a position nearest the point, if it lies within 20 km. */
    private static JSONObject nearestResort(StubServer server, double latitude, double longitude) throws JSONException {
        JSONObject nearest = null;
        double nearestKm = 20;
        JSONArray resorts = server.array("resorts");
        for (int i = 0; i < resorts.length(); i++) {
            JSONObject resort = resorts.getJSONObject(i);
            double km = FriendsApi.distance(latitude, longitude, resort.getDouble("latitude"), resort.getDouble("longitude")) / 1000;
            if (km <= nearestKm) {
                nearest = resort;
                nearestKm = km;
            }
        }
        return nearest;
    }

    /*
     * Ski diary (SkiDays, SkiDaysDetail), read from the stored tracks above: the own diary, the
     * v3 list by season (and buddy_id) with its summary, a friend's diary with totals, the details
     * of a track (the owner's or a friend's) and deleting an own track. The stand-in processes a
     * track's geometry when it is submitted, so geometry_processed is always true. No lift count is
     * stored, so none is sent.
     */
    private static final String[][] TYPE_ICONS = {{"ski", "icon_skiing.png"}, {"snowboard", "icon_snowboarding.png"},
            {"touring", "icon_ski_touring.png"}, {"hiking", "icon_hiking.png"}};

    private static void registerDiary(final StubServer server) {
        server.route("GET", "/api/tracks/skidiary", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            return Response.json(diaryEntries(diaryTracks(server, user.getInt("id"), "all")));
        });

        server.route("GET", "/api/tracks/list_v3", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            int buddyId = request.param("buddy_id") == null ? user.getInt("id") : Integer.parseInt(request.param("buddy_id"));
            if (buddyId != user.getInt("id") && !FriendsApi.areFriends(server, user.getInt("id"), buddyId))
                return Response.error(403, "This user is not your friend.");
            String season = request.param("selected_season") == null ? "current" : request.param("selected_season");
            JSONArray seasons = new JSONArray().put("current").put("all");
            List<String> past = new ArrayList<>();
            for (JSONObject track : diaryTracks(server, buddyId, "all")) {
                String key = track.getString("season");
                if (!past.contains(key) && !key.equals(currentSeason())) {
                    past.add(key);
                    seasons.put(key);
                }
            }
            List<JSONObject> tracks = diaryTracks(server, buddyId, season);
            return Response.json(new JSONObject().put("available_seasons", seasons).put("selected_season", season)
                    .put("summary", diarySummary(server, buddyId, tracks)).put("tracks", diaryEntries(tracks)));
        });

        server.route("GET", "/api/tracks/friend/", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            int friendId = Integer.parseInt(request.rest);
            if (!FriendsApi.areFriends(server, user.getInt("id"), friendId))
                return Response.error(403, "This user is not your friend.");
            List<JSONObject> tracks = diaryTracks(server, friendId, "all");
            JSONObject summary = diarySummary(server, friendId, tracks);
            return Response.json(new JSONObject().put("username", summary.getString("username")).put("total", summary)
                    .put("summary", summary).put("tracks", diaryEntries(tracks)));
        });

        server.route("GET", "/api/tracks/details/", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            int index = trackIndex(server, request.rest);
            if (index == -1)
                return Response.error(404, "Track not found.");
            JSONObject track = server.array("tracks").getJSONObject(index);
            if (track.getInt("buddy_id") != user.getInt("id") && !FriendsApi.areFriends(server, user.getInt("id"), track.getInt("buddy_id")))
                return Response.error(403, "This track is neither yours nor a friend's.");
            JSONObject details = new JSONObject(track.toString());
            details.remove("track");
            return Response.json(details.put("track_id", track.getInt("id")).put("geometry_processed", true).put("has_photos", track.getInt("images") > 0));
        });

        server.route("DELETE", "/api/tracks/delete/", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            int index = trackIndex(server, request.rest);
            if (index == -1)
                return Response.error(404, "Track not found.");
            if (server.array("tracks").getJSONObject(index).getInt("buddy_id") != user.getInt("id"))
                return Response.error(403, "This track is not yours.");
            server.array("tracks").remove(index);
            return Response.json(new JSONObject().put("id", Integer.parseInt(request.rest)));
        });
    }

    /** The season a track started at this time gets ("2024/25": a season runs from October to September). */
    static String season(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR) - (calendar.get(Calendar.MONTH) < Calendar.OCTOBER ? 1 : 0);
        return year + "/" + String.format("%02d", (year + 1) % 100);
    }

    /** The season a track started now would get. */
    private static String currentSeason() {
        return season(Calendar.getInstance());
    }

    /** The user's stored tracks of the season ("all", "current" or a key such as "2024/25"), newest first. */
    private static List<JSONObject> diaryTracks(StubServer server, int userId, String season) throws JSONException {
        String key = season.equals("current") ? currentSeason() : season;
        List<JSONObject> list = new ArrayList<>();
        JSONArray tracks = server.array("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            if (track.getInt("buddy_id") == userId && (season.equals("all") || key.equals(track.optString("season"))))
                list.add(track);
        }
        list.sort((track1, track2) -> track2.optString("startdate").compareTo(track1.optString("startdate")));
        return list;
    }

    /** The list rows: the standalone fields and the library's values with the icons to show. */
    private static JSONArray diaryEntries(List<JSONObject> tracks) throws JSONException {
        JSONArray entries = new JSONArray();
        for (JSONObject track : tracks) {
            JSONObject entry = new JSONObject().put("track_id", track.getInt("id"))
                    .put("resort_name", track.opt("resort_name")).put("startdate", track.getString("startdate"))
                    .put("distance_down", track.getDouble("distance_down")).put("altitude_down", track.getInt("altitude_down"))
                    .put("speed_max", track.getDouble("speed_max")).put("geometry_processed", true).put("has_photos", track.getInt("images") > 0)
                    .put("values", new JSONArray()
                            .put(new JSONObject().put("icon", "distance_down_icon.png").put("value", track.getDouble("distance_down")).put("unit", "km"))
                            .put(new JSONObject().put("icon", "altitude_drop_icon.png").put("value", track.getInt("altitude_down")).put("unit", "m"))
                            .put(new JSONObject().put("icon", "speed_max_icon.png").put("value", track.getDouble("speed_max")).put("unit", "kmh")));
            for (String[] typeIcon : TYPE_ICONS) {
                if (typeIcon[0].equals(track.opt("type")))
                    entry.put("track_type_icon", typeIcon[1]);
            }
            entries.put(entry);
        }
        return entries;
    }

    /** The totals of the tracks: days, resorts, distances and altitudes. */
    private static JSONObject diarySummary(StubServer server, int userId, List<JSONObject> tracks) throws JSONException {
        Set<String> days = new HashSet<>();
        Set<Object> resorts = new HashSet<>();
        double distanceDown = 0;
        double distanceTotal = 0;
        int altitudeDown = 0;
        int altitudeUp = 0;
        for (JSONObject track : tracks) {
            days.add(track.getString("startdate").substring(0, 10));
            if (!track.isNull("resort_id"))
                resorts.add(track.get("resort_id"));
            distanceDown += track.getDouble("distance_down");
            distanceTotal += track.getDouble("distance");
            altitudeDown += track.getInt("altitude_down");
            altitudeUp += track.getInt("altitude_up");
        }
        return new JSONObject().put("username", server.findUser(userId).getString("username"))
                .put("skidays", days.size()).put("days", days.size()).put("resorts", resorts.size())
                .put("distance_down", distanceDown).put("distance_total", distanceTotal)
                .put("altitude_down", altitudeDown).put("altitude_up", altitudeUp);
    }

    /** The index in the stored tracks of the track with this id, -1 when there is none. */
    private static int trackIndex(StubServer server, String id) throws JSONException {
        JSONArray tracks = server.array("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            if (String.valueOf(tracks.getJSONObject(i).getInt("id")).equals(id))
                return i;
        }
        return -1;
    }
}
