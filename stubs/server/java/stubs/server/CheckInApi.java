/*
 * Stand-in web service, check-ins: locations around me, check in.
 */
package stubs.server;

class CheckInApi {

    static void register(final StubServer server) {
    }
}
