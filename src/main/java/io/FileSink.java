/*
 * Buffered writer over a RandomAccessFile, so writes, seeks and syncs share one descriptor and
 * file position. seek and sync flush the buffer first.
 */
package io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSink implements Sink {
    public final RandomAccessFile file;
    public final FileDescriptor fileDescriptor;
    public final BufferedOutputStream output;

    public static Sink open(File file) throws IOException {
        return new FileSink(file);
    }



    public FileSink(File file) throws IOException {
        // Mode "rw" creates the file if it is missing and keeps existing contents rather than
        // truncating them.
        RandomAccessFile randomAccessFile = new RandomAccessFile(file,"rw");
        this.file = randomAccessFile;
        this.fileDescriptor = randomAccessFile.getFD();
        this.output = new BufferedOutputStream(new FileOutputStream(randomAccessFile.getFD()));
    }

    @Override
    public void sync() throws IOException {
        // Flushing comes first, since sync only forces bytes already handed to the descriptor.
        this.output.flush();
        this.fileDescriptor.sync();
    }

    @Override
    public void seek(long position) throws IOException {
        // Flush first, so buffered bytes land where they were written.
        this.output.flush();
        this.file.seek(position);
    }

    @Override
    public void close() throws IOException {
        // The buffered stream is closed first, so its remaining bytes are written while the file
        // is still open.
        this.output.close();
        this.file.close();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        this.output.write(buffer, offset, length);
    }
}
