// Stand-in for the STOMP client library ua.naiksoftware.stomp (not served): the factory of
// StompClient.
package ua.naiksoftware.stomp;

public class Stomp {

    /** The WebSocket implementation under the client; JWS is Java-WebSocket. */
    public enum ConnectionProvider {
        JWS
    }

    public static StompClient over(ConnectionProvider provider, String uri) {
        return new StompClient(uri);
    }
}
