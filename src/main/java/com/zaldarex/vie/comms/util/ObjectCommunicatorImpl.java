package com.zaldarex.vie.comms.util;

import com.zaldarex.vie.comms.version.ProtocolVersion;
import com.zaldarex.vie.comms.version.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a convenient way to GET, POST and DELETE objects.
 *
 * @param <T> the type of object exchanged
 */
public class ObjectCommunicatorImpl<T> implements ObjectCommunicator<T> {

    private final URL url;
    private final SerialisationHelper<T> serialiser;

    /**
     * Token holder sent in the Authorization header; a null token or a null securityToken field
     * means no header from it.
     */
    public static class SecurityToken {
    	/**
    	 * Passing NONE is the same as passing null: no header is added for that token.
    	 */
    	public static final SecurityToken NONE = null;
        public String securityToken;

        public SecurityToken(String tok) {
            securityToken = tok;
        }
    }

    /**
     * Computed once at class load from the default locale, e.g. "en-GB", or just "en" when the
     * locale has no country.
     */
    private static final String ACCEPT_LANGUAGE = buildAcceptLanguage();
    private final SecurityToken securityToken;
    private SecurityToken basicAuthToken;

    /**
     * Without a URL, only the overloads that take a URL argument can be used.
     */
    public ObjectCommunicatorImpl(SerialisationHelper<T> helper, SecurityToken tok) {
        this.url = null;
        this.serialiser = helper;
        this.securityToken = tok;
    }
    
    public ObjectCommunicatorImpl(SerialisationHelper<T> helper, SecurityToken tok, SecurityToken basicAuthToken) {
        this(helper, tok);
        this.basicAuthToken = basicAuthToken;
    }

    public ObjectCommunicatorImpl(String url, SerialisationHelper<T> helper, SecurityToken tok) throws MalformedURLException {
        this.url = new URL(url);
        this.serialiser = helper;
        this.securityToken = tok;
    }
    
    public ObjectCommunicatorImpl(String url, SerialisationHelper<T> helper, SecurityToken tok, SecurityToken basicAuthToken) throws MalformedURLException {
        this(url, helper, tok);
        this.basicAuthToken = basicAuthToken;
    }

    private static String buildAcceptLanguage() {
        final Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        final String country = locale.getCountry();
        if (country.length() > 0) {
            language += "-" + country;
        }
        return language;
    }

    /**
     * Posts the object to the specified URL.
     *
     * @param url          the URL to post to
     * @param objectToSend the object to send
     * @return the response object
     * @throws IOException            for communication failures
     * @throws InvalidObjectException where the response contains an invalid object
     */
    @Override
	public T post(URL url, T objectToSend)
            throws IOException, InvalidObjectException {
        HttpURLConnection connection = null;
        try {
            // Proxy.NO_PROXY makes every request go direct, whatever the JVM proxy settings are.
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("POST");
            addStandardHeaders(connection);
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            final OutputStream os = connection.getOutputStream();
            serialiser.writeObject(os, objectToSend);

            // The body must be fully written and closed before the response is read in dispatch.
            os.flush();
            os.close();

            return dispatch(connection, serialiser);
        } catch (UnknownHostException e) {
            throw new IOException(String.format("unknown host: %s", url.getHost()));
        } catch (ConnectException e) {
            // getPort() gives -1 when the URL has no explicit port, so the message reads
            // "host:-1".
            throw new ConnectException(String.format("connection refused to %s:%s", url.getHost(), url.getPort()));
        }
    }

    /**
     * Posts the object to the supplied URL.
     *
     * @param objectToSend the object to send
     * @return the response object
     * @throws IOException            for communication failures
     * @throws InvalidObjectException where the response contains an invalid object
     */
    @Override
	public T post(T objectToSend)
            throws IOException, InvalidObjectException {
        return post(url, objectToSend);
    }

    /**
     * Gets from the specified URL.
     *
     * @param url the URL to get from
     * @return the response object
     * @throws IOException            for communication failures
     * @throws InvalidObjectException where the response contains an invalid object
     */
    @Override
	public T get(URL url)
            throws IOException, InvalidObjectException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("GET");
        addStandardHeaders(connection);
        connection.setUseCaches(false);

        return dispatch(connection, serialiser);
    }

    /**
     * Gets from the supplied URL.
     *
     * @return the response object
     * @throws IOException            for communication failures
     * @throws InvalidObjectException where the response contains an invalid object
     */
    @Override
	public T get()
            throws IOException, InvalidObjectException {
        return get(url);
    }

    /**
     * Deletes to the specified URL.
     *
     * @param url the URL to delete to
     * @throws IOException            for communication failures
     * @throws InvalidObjectException for communication failures
     */
    @Override
	public void delete(URL url)
            throws IOException, InvalidObjectException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("DELETE");
        addStandardHeaders(connection);
        connection.setUseCaches(false);

        dispatch(connection);
    }

    /**
     * Deletes to the supplied URL
     *
     * @throws IOException            for communication failures
     * @throws InvalidObjectException for communication failures
     */
    @Override
	public void delete()
            throws IOException, InvalidObjectException {
        delete(url);
    }

    @Override
	public String getUrl() {
        if (url == null) {
            return null;
        }
        return url.toString();
    }

    /**
     * Called before the body is opened, because request headers cannot be set after the connection
     * is connected.
     */
    private void addStandardHeaders(HttpURLConnection connection) {
        connection.setRequestProperty(Version.CLIENT_VERSION_HEADER_NAME, Version.CURRENT_VERSION);
        connection.setRequestProperty("X-ProtocolVersion", ProtocolVersion.CURRENT_VERSION.toString());
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        connection.setRequestProperty("Accept", "text/plain; charset=utf-8");
        connection.setRequestProperty("Accept-Language", ACCEPT_LANGUAGE);

        if (securityToken != null && securityToken.securityToken != null) {
        	connection.setRequestProperty("Authorization", "X-Jazz-Session " + securityToken.securityToken);
    	}
        // setRequestProperty replaces an earlier value, so when both tokens are set, the basic
        // auth token wins over the session token.
        if (basicAuthToken != null && basicAuthToken.securityToken != null) {
        	connection.setRequestProperty("Authorization", basicAuthToken.securityToken);
    	}
    }

    /**
     * Reads and drains the response but ignores its body.
     */
    private static void dispatch(HttpURLConnection connection)
            throws InvalidObjectException, IOException {
    	dispatch(connection, null);
    }

    /**
     * Any status of 400 or above becomes an InvalidObjectException carrying the connection and its
     * code. A null serialiser returns null once the body has been drained.
     */
    private static <T> T dispatch(HttpURLConnection connection, SerialisationHelper<T> serialiser)
            throws InvalidObjectException, IOException {
        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            // getInputStream fails for error responses; report the response code instead
            throw new InvalidObjectException(connection, connection.getResponseCode());
        }

        try {
            if (connection.getResponseCode() >= 400) {
                throw new InvalidObjectException(connection, connection.getResponseCode());
            }
            // The stream is still drained and closed in the finally block, even on this early
            // return.
            if (serialiser == null) {
            	return null;
            }
            return serialiser.readObject(is);
        } finally {
            release(is);
        }
    }

    /**
     * Reads the stream to its end, then closes it, so HttpURLConnection can reuse the underlying
     * connection. Read and close errors are logged at INFO and not rethrown.
     */
    private static void release(InputStream is) {
        if (is != null) {
            try {
                // must be fully consumed to enable proper cleanup
                if (is.read() != -1) {
                    // The buffer is only allocated when the single-byte probe shows there is more
                    // to read.
                    byte[] b = new byte[4096];
                    while (is.read(b) != -1) ;
                }
            } catch (IOException e) {
                Logger.getLogger(ObjectCommunicatorImpl.class.getName()).log(Level.INFO, null, e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.getLogger(ObjectCommunicatorImpl.class.getName()).log(Level.INFO, null, e);
                }
            }
        }
    }
}
