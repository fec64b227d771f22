package com.zaldarex.vie.comms.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns objects into request bodies and response bodies back into objects. The caller supplies
 * the implementation.
 *
 * @param <T> the type of object exchanged
 */
public interface SerialisationHelper<T> {

    void writeObject(OutputStream os, T object) throws IOException, InvalidObjectException;

    T readObject(InputStream is) throws IOException, InvalidObjectException;
}
