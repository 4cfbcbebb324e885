/*
 * Stand-in web service, buddies: friends, invitations, search, requests, buddy details.
 * State: data/friendships.json ({user, friend}, one entry per friendship), data/invitations.json
 * ({from, to, token, message}), data/buddies.json (profiles with location and last update, the
 * search limit, the around-me radius in metres).
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import stubs.server.StubServer.Request;
import stubs.server.StubServer.Response;

class FriendsApi {

    static void register(final StubServer server) {
        server.route("GET", "/api/buddies/friends_list", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONArray friends = new JSONArray();
            for (int i = 0; i < server.array("users").length(); i++) {
                JSONObject other = server.array("users").getJSONObject(i);
                if (!areFriends(server, user.getInt("id"), other.getInt("id")))
                    continue;
                JSONObject profile = profile(server, other.getInt("id"));
                JSONObject friend = names(other).put("id", other.getInt("id"))
                        .put("image_url", profile.opt("image_url"))
                        .put("location", profile.opt("location"))
                        .put("last_location_update", profile.opt("last_location_update"))
                        .put("type", "trophyBuddyDetail");
                friends.put(friend);
            }
            return Response.json(new JSONObject().put("friends", friends)
                    .put("friend_requests", invitationsTo(server, user.getInt("id")).length()));
        });

        server.route("GET", "/api/buddies/quit_friendship/", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONObject friend = server.findUser(Integer.parseInt(request.rest));
            JSONArray friendships = server.array("friendships");
            for (int i = 0; friend != null && i < friendships.length(); i++) {
                if (isPair(friendships.getJSONObject(i), user.getInt("id"), friend.getInt("id"))) {
                    friendships.remove(i);
                    return Response.json(new JSONObject().put("status", "You are no longer friends with " + friend.getString("username") + "."));
                }
            }
            return Response.error(422, "This user is not your friend.");
        });

        server.route("GET", "/api/buddies/friendship_invitations", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONArray invitations = new JSONArray();
            JSONArray incoming = invitationsTo(server, user.getInt("id"));
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject invitation = incoming.getJSONObject(i);
                JSONObject from = server.findUser(invitation.getInt("from"));
                invitations.put(names(from).put("token", invitation.getString("token"))
                        .put("message", invitation.opt("message"))
                        .put("image_url", profile(server, from.getInt("id")).opt("image_url")));
            }
            return Response.json(new JSONObject().put("invitations", invitations).put("around_me", aroundMe(server, request, user)));
        });

        server.route("GET", "/api/buddies/search", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            String text = String.valueOf(request.param("q")).toLowerCase();
            int limit = buddies(server).getInt("search_limit");
            JSONArray results = new JSONArray();
            boolean more = false;
            for (int i = 0; i < server.array("users").length(); i++) {
                JSONObject other = server.array("users").getJSONObject(i);
                if (other.getInt("id") == user.getInt("id"))
                    continue;
                String name = (other.getString("username") + " " + other.optString("firstname") + " " + other.optString("lastname")).toLowerCase();
                if (!name.contains(text))
                    continue;
                if (results.length() == limit) {
                    more = true;
                    break;
                }
                results.put(names(other).put("image_url", profile(server, other.getInt("id")).opt("image_url")));
            }
            return Response.json(new JSONObject().put("results", results).put("more_results_available", more));
        });

        server.route("GET", "/api/buddies/request_friendship_email", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONObject other = server.findUser(request.param("email"));
            if (other == null || !other.optString("email").equalsIgnoreCase(request.param("email")))
                return Response.error(422, "No member uses this e-mail address.");
            return requestFriendship(server, user, other, null);
        });

        server.route("GET", "/api/buddies/request_friendship", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONObject other = server.findUser(request.param("username"));
            if (other == null || !other.getString("username").equalsIgnoreCase(request.param("username")))
                return Response.error(422, "There is no member with this username.");
            return requestFriendship(server, user, other, request.param("message"));
        });

        server.route("GET", "/api/buddies/confirm_friendrequest/", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONObject invitation = takeInvitation(server, user, request.rest);
            if (invitation == null)
                return Response.error(422, "This friend request does not exist.");
            server.array("friendships").put(new JSONObject().put("user", invitation.getInt("from")).put("friend", user.getInt("id")));
            return Response.json(new JSONObject().put("status", "You are now friends with " + server.findUser(invitation.getInt("from")).getString("username") + "."));
        });

        server.route("GET", "/api/buddies/decline_friendrequest/", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONObject invitation = takeInvitation(server, user, request.rest);
            if (invitation == null)
                return Response.error(422, "This friend request does not exist.");
            return Response.json(new JSONObject().put("status", "The friend request of " + server.findUser(invitation.getInt("from")).getString("username") + " was declined."));
        });

        server.route("GET", "/api/buddies/detail/", request -> {
            JSONObject user = request.user();
            if (user == null)
                return Response.error(401, "You need to sign in before continuing.");
            JSONObject other = server.findUser(request.rest);
            if (other == null || !other.getString("username").equalsIgnoreCase(request.rest))
                return Response.error(404, "There is no member with this username.");
            int id = other.getInt("id");
            JSONObject profile = profile(server, id);
            JSONObject buddy = new JSONObject().put("firstname", other.opt("firstname")).put("lastname", other.opt("lastname"))
                    .put("avatar_url", profile.opt("image_url")).put("activity", profile.opt("activity"))
                    .put("motto", profile.opt("motto")).put("personalinfo", profile.opt("personalinfo"));
            if (areFriends(server, user.getInt("id"), id)) {
                // Location, diary and phone are for friends only.
                buddy.put("type", "friend").put("buddy_id", id).put("location", profile.opt("location"))
                        .put("phonenumber", profile.opt("phonenumber"));
            } else {
                JSONObject invitation = invitation(server, id, user.getInt("id"));
                if (invitation != null)
                    buddy.put("type", "friendrequester").put("friendrequest_token", invitation.getString("token"));
                else
                    buddy.put("type", "stranger");
            }
            return Response.json(new JSONObject().put("buddy", buddy));
        });
    }

    /** Whether the two users are friends (a friendship is kept once, in either direction). */
    static boolean areFriends(StubServer server, int user, int other) throws JSONException {
        JSONArray friendships = server.array("friendships");
        for (int i = 0; i < friendships.length(); i++) {
            if (isPair(friendships.getJSONObject(i), user, other))
                return true;
        }
        return false;
    }

    private static boolean isPair(JSONObject friendship, int user, int other) throws JSONException {
        return friendship.getInt("user") == user && friendship.getInt("friend") == other
                || friendship.getInt("user") == other && friendship.getInt("friend") == user;
    }

    private static JSONObject buddies(StubServer server) {
        return (JSONObject) server.data.get("buddies");
    }

    /** The profile of a user (empty when none is seeded). */
    private static JSONObject profile(StubServer server, int id) throws JSONException {
        JSONArray profiles = buddies(server).getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).getInt("user") == id)
                return profiles.getJSONObject(i);
        }
        return new JSONObject();
    }

    private static JSONObject names(JSONObject user) throws JSONException {
        return new JSONObject().put("username", user.getString("username"))
                .put("firstname", user.opt("firstname")).put("lastname", user.opt("lastname"));
    }

    private static JSONArray invitationsTo(StubServer server, int id) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray invitations = server.array("invitations");
        for (int i = 0; i < invitations.length(); i++) {
            if (invitations.getJSONObject(i).getInt("to") == id)
                result.put(invitations.getJSONObject(i));
        }
        return result;
    }

    private static JSONObject invitation(StubServer server, int from, int to) throws JSONException {
        JSONArray invitations = invitationsTo(server, to);
        for (int i = 0; i < invitations.length(); i++) {
            if (invitations.getJSONObject(i).getInt("from") == from)
                return invitations.getJSONObject(i);
        }
        return null;
    }

    /** Removes and returns the user's invitation with the token, or null. */
    private static JSONObject takeInvitation(StubServer server, JSONObject user, String token) throws JSONException {
        JSONArray invitations = server.array("invitations");
        for (int i = 0; i < invitations.length(); i++) {
            JSONObject invitation = invitations.getJSONObject(i);
            if (invitation.getInt("to") == user.getInt("id") && invitation.getString("token").equals(token))
                return (JSONObject) invitations.remove(i);
        }
        return null;
    }

    private static Response requestFriendship(StubServer server, JSONObject user, JSONObject other, String message) throws JSONException {
        int id = user.getInt("id"), otherId = other.getInt("id");
        if (id == otherId)
            return Response.error(422, "You cannot send a friend request to yourself.");
        if (areFriends(server, id, otherId))
            return Response.error(422, "You are already friends with " + other.getString("username") + ".");
        if (invitation(server, id, otherId) != null || invitation(server, otherId, id) != null)
            return Response.error(422, "There is already a friend request between you and " + other.getString("username") + ".");
        server.array("invitations").put(new JSONObject().put("from", id).put("to", otherId)
                .put("token", UUID.randomUUID().toString()).put("message", message));
        return Response.json(new JSONObject().put("status", "Your friend request to " + other.getString("username") + " was sent."));
    }

    /**
     * Members who are neither the user nor friends, within the around-me radius of the position in
     * the BF- headers, else of the user's own last location.
     */
    private static JSONArray aroundMe(StubServer server, Request request, JSONObject user) throws JSONException {
        JSONArray result = new JSONArray();
        double[] position = position(request);
        if (position == null) {
            JSONObject location = profile(server, user.getInt("id")).optJSONObject("location");
            if (location == null)
                return result;
            position = new double[]{location.getDouble("latitude"), location.getDouble("longitude")};
        }
        for (int i = 0; i < server.array("users").length(); i++) {
            JSONObject other = server.array("users").getJSONObject(i);
            int id = other.getInt("id");
            JSONObject location = profile(server, id).optJSONObject("location");
            if (id == user.getInt("id") || areFriends(server, user.getInt("id"), id) || location == null)
                continue;
            if (distance(position[0], position[1], location.getDouble("latitude"), location.getDouble("longitude")) <= buddies(server).getInt("around_me_radius"))
                result.put(names(other).put("image_url", profile(server, id).opt("image_url")));
        }
        return result;
    }

    /** The position the app sends in the BF-latitude/BF-longitude headers, or null. */
    static double[] position(Request request) {
        if (request.header("BF-latitude") == null || request.header("BF-longitude") == null)
            return null;
        return new double[]{Double.parseDouble(request.header("BF-latitude")), Double.parseDouble(request.header("BF-longitude"))};
    }

    /** Great-circle distance in metres. */
    static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
