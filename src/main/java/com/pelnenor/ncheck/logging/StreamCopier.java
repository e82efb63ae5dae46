/*
 * Copies every byte from one stream to another in 1024-byte chunks until the end of the stream.
 * Neither stream is flushed or closed.
 */
package com.pelnenor.ncheck.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamCopier {
    private static final String TAG = "e";

    private StreamCopier() {

    }

    public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
