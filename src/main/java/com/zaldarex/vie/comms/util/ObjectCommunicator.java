package com.zaldarex.vie.comms.util;

import java.io.IOException;
import java.net.URL;

/**
 * GETs, POSTs and DELETEs objects, either at a given URL or at the one the communicator was made
 * with.
 *
 * @param <T> the type of object exchanged
 */
public interface ObjectCommunicator<T> {

    T post(URL url, T objectToSend) throws IOException, InvalidObjectException;

    T post(T objectToSend) throws IOException, InvalidObjectException;

    T get(URL url) throws IOException, InvalidObjectException;

    T get() throws IOException, InvalidObjectException;

    void delete(URL url) throws IOException, InvalidObjectException;

    void delete() throws IOException, InvalidObjectException;

    /**
     * @return the URL the communicator was made with, or null when it has none
     */
    String getUrl();
}
