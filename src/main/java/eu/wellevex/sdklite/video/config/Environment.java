/*
 * Holds the REST address, a WebSocket address derived from it at construction, and an
 * authorization token. Each constructor turns an http or https scheme into ws or wss and throws
 * RuntimeException for any other scheme, so an instance only exists with both addresses set; the
 * fields are final and nothing recomputes them.
 */
package eu.wellevex.sdklite.video.config;

import java.io.Serializable;
import java.net.URL;

import lombok.Data;

@Data
public final class Environment implements Serializable{

    private final String restURL;
    private final String wsURL;
    private final String authorizationToken;

    private static final String HTTP_PREFIX = "http";
    private static final String HTTPS_PREFIX = "https";
    private static final String WS_PREFIX = "ws";
    private static final String WSS_PREFIX = "wss";

    /**
     * @param restURL URL of the REST service. See also getWebSocketURL()
     * @param authorizationToken Token to access the service
     *
     * @deprecated Use the constructor with URL param instead
     */
    @Deprecated
    public Environment(String restURL, String authorizationToken) {
        this.restURL = restURL;
        this.wsURL = this.checkAndGetWsUrl(restURL);
        this.authorizationToken = authorizationToken;
    }

    /**
     * Constructor using URL instead of String
     */
    public Environment(URL url, String authorizationToken) {
        this.restURL = url.toString();
        this.wsURL = this.checkAndGetWsUrl(url);
        this.authorizationToken = authorizationToken;
    }

    public String getRestURL() {
        return restURL;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public String getWebSocketURL() {
        return wsURL;
    }

    private String checkAndGetWsUrl(String checkedUrl) {
        if (checkedUrl.startsWith(HTTP_PREFIX)) {
            return checkedUrl.replaceFirst(HTTP_PREFIX, WS_PREFIX);
        } else if (checkedUrl.startsWith(HTTPS_PREFIX)) {
            return checkedUrl.replaceFirst(HTTPS_PREFIX, WSS_PREFIX);
        } else {
            throw new RuntimeException("The URL " + checkedUrl + " does not start with http/https");
        }

    }

    private String checkAndGetWsUrl(URL url) {
        switch (url.getProtocol()) {
            case HTTP_PREFIX:
                return url.toString().replaceFirst(HTTP_PREFIX, WS_PREFIX);
            case HTTPS_PREFIX:
                return url.toString().replaceFirst(HTTPS_PREFIX, WSS_PREFIX);
            default:
                throw new RuntimeException("The URL " + url + " does not start with http/https");
        }
    }

}
