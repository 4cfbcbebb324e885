/*
 * Stand-in web service, buddies: friends, invitations, search, requests, buddy details.
 */
package stubs.server;

class FriendsApi {

    static void register(final StubServer server) {
    }
}
