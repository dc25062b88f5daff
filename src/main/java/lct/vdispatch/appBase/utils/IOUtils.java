package lct.vdispatch.appBase.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The type IO utils.
 */
public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8 text. The stream is left open.
     */
    public static String toString(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read gives -1 only at the end. A read of 0 bytes just loops again.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        // Decoding once, after all bytes are in, keeps a multi-byte character that was split
        // across two reads whole.
        return output.toString("UTF-8");
    }

    /**
     * Closes the stream, ignoring a null stream and any error.
     */
    public static void closeQuietly(InputStream input) {
        if (input == null) {
            return;
        }
        try {
            input.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
