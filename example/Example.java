// The library's one short example, run on target/classes as a caller uses it (see README):
// POSTs each text to <url>/<n>, GETs each back, DELETEs the first and GETs it again.

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.zaldarex.vie.comms.util.InvalidObjectException;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl;
import com.zaldarex.vie.comms.util.ObjectCommunicatorImpl.SecurityToken;
import com.zaldarex.vie.comms.util.SerialisationHelper;
import com.zaldarex.vie.comms.version.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Example.java's first code line is an unnumbered import, so it gets no overview.
 */
public class Example {

    /**
     * Logs through the facade, which passes messages to the java.util.logging logger named after
     * this class, so the JUL configuration decides whether the error below is shown.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Example.class);

    /** The caller's part: objects are UTF-8 text. */
    static class TextHelper implements SerialisationHelper<String> {
        @Override
        public void writeObject(OutputStream os, String text) throws IOException {
            // The whole request body is the UTF-8 bytes of the text, with no length or delimiter,
            // so the reader must take everything to the end of the stream.
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String readObject(InputStream is) throws IOException {
            // Reads to the end of the response body, so one response yields exactly one text. An
            // empty body gives "".
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws Exception {
        // This constructor takes no base URL, so every call below passes its URL explicitly.
        ObjectCommunicatorImpl<String> objects =
                new ObjectCommunicatorImpl<>(new TextHelper(), new SecurityToken("example-session"));
        System.out.println("version " + Version.CURRENT_VERSION);

        for (int n = 1; n < args.length; n++) {
            System.out.println("POST " + n + ": " + objects.post(new URL(args[0] + "/" + n), args[n]));
        }
        // The GETs run only after every POST, in the same order.
        for (int n = 1; n < args.length; n++) {
            System.out.println("GET " + n + ": " + objects.get(new URL(args[0] + "/" + n)));
        }

        URL first = new URL(args[0] + "/1");
        // The delete sits outside the try, so an InvalidObjectException here ends main instead of
        // being printed.
        objects.delete(first);
        // The GET is expected to fail now. A reply of 400 or above arrives as
        // InvalidObjectException and its code is printed. If the GET succeeds, nothing is printed.
        try {
            objects.get(first);
        } catch (InvalidObjectException e) {
            // Logged at SEVERE with the exception attached. The %d is filled by String.format
            // inside the facade.
            LOGGER.log(Level.ERROR, e, "GET after DELETE failed with response code %d", e.getResponseCode());
            System.out.println("GET 1 after DELETE: " + e.getResponseCode());
        }
    }
}
