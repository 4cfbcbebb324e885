/*
 * Stand-in web service, beacons: details, registration, administration, beacon found.
 */
package stubs.server;

class BeaconsApi {

    static void register(final StubServer server) {
    }
}
