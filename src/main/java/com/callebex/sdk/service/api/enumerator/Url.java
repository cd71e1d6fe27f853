package com.callebex.sdk.service.api.enumerator;

/**
 * Key server environments. The system property "callebex.api.url" points all of them at another
 * server, e.g. the stand-in key server on this machine.
 */
public enum Url {
    QA("https://api-qa.callebex.com/"),
    SANDBOX("https://api-sandbox.callebex.com/"),
    PRODUCTION("https://api.callebex.com/");

    private final String url;

    Url(String url) {
        this.url = url;
    }

    public String getUrl() {
        return System.getProperty("callebex.api.url", url);
    }
}
