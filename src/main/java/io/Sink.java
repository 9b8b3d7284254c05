package io;

import java.io.IOException;

/**
 * Positioned byte output; seek sets where later writes land.
 */
public interface Sink {
    void close() throws IOException;

    void seek(long position) throws IOException,IllegalAccessException;

    /** Flushes buffered output and forces it to the underlying device. */
    void sync() throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;
}
