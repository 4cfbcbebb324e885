/*
 * Stand-in web service, app start: configuration, start ping, statistics.
 */
package stubs.server;

class AppApi {

    static void register(final StubServer server) {
    }
}
