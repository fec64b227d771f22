package com.zaldarex.vie.comms.util;

import java.net.HttpURLConnection;

/**
 * Reports a response that holds no valid object, such as one whose status is 400 or above.
 */
public class InvalidObjectException extends Exception {

    private final HttpURLConnection connection;
    private final int responseCode;

    public InvalidObjectException(HttpURLConnection connection, int responseCode) {
        super(String.format("response code %d from %s", responseCode, connection.getURL()));
        this.connection = connection;
        this.responseCode = responseCode;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
