/*
 * Stand-in web service, tracks: submitting, ski diary, track details, tracker overview.
 */
package stubs.server;

class TracksApi {

    static void register(final StubServer server) {
    }
}
