package com.welnolin.idcheckio.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilitaires minimaux de copie de flux pour le SDK IDcheck.io
 */
public class IOUtils {

    // read toByteArray
    public static byte[] toByteArray(InputStream input) throws IOException {
        // Holds the whole stream in memory. An empty stream gives a zero-length array. The count
        // returned by copy is ignored.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    // copy from InputStream to OutputStream
    //-----------------------------------------------------------------------

    /**
     * The default buffer size used for copying.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Represents the end-of-file (or stream).
     */
    public static final int EOF = -1;

    /**
     * Copy bytes from an <code>InputStream</code> to an
     * <code>OutputStream</code>.
     * <p>
     * Large streams (over 2GB) will return a bytes copied value of
     * <code>-1</code> after the copy has completed since the correct
     * number of bytes cannot be returned as an int. For large streams
     * use the <code>copyLarge(InputStream, OutputStream)</code> method.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @return the number of bytes copied, or -1 if > Integer.MAX_VALUE
     *
     * @throws IOException["if an I/O error occurs"]
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        // The count is kept as a long because a cast above Integer.MAX_VALUE (2147483647) would
        // wrap to a negative number. In that case -1 is returned, but the copy has already
        // finished.
        long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;

    }

    /**
     * Copy bytes from an <code>InputStream</code> to an
     * <code>OutputStream</code> using a specified buffer size.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @return the number of bytes copied
     *
     * @throws IOException["if an I/O error occurs"]
     */
    public static long copy(InputStream input, OutputStream output, int bufferSize)
            throws IOException {
        // Allocates a new buffer on every call. A negative bufferSize throws
        // NegativeArraySizeException.
        return copyLarge(input, output, new byte[bufferSize]);
    }

    /**
     * Copy bytes from a large (over 2GB) <code>InputStream</code> to an
     * <code>OutputStream</code>.
     * <p>
     * This method buffers the input internally with a default-sized buffer,
     * so there is no need to use a <code>BufferedInputStream</code>.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @return the number of bytes copied
     *
     * @throws IOException["if an I/O error occurs"]
     */
    public static long copyLarge(InputStream input, OutputStream output)
            throws IOException {
        // Uses a 4096-byte buffer.
        return copy(input, output, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Copy bytes from a large (over 2GB) <code>InputStream</code> to an
     * <code>OutputStream</code>.
     * <p>
     * This method uses the provided buffer, so there is no need to use a
     * <code>BufferedInputStream</code>.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @param buffer the buffer to use for the copy
     * @return the number of bytes copied
     *
     * @throws IOException["if an I/O error occurs"]
     */
    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer)
            throws IOException {
        // A long count lets totals above 2GB add up without overflow.
        long count = 0;
        int n;
        // read may fill only part of the buffer, so only the first n bytes are written. The loop
        // ends only at EOF. Neither stream is closed here; the caller owns both.
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
