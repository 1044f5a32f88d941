// An output stream that keeps its bytes in memory up to a limit and moves them to a temporary
// "swap" file beyond it, so that large data (a long mail) does not fill the heap.
package com.uvc.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SwapFileBackedByteArrayOutputStream extends OutputStream {

    private final int memoryLimit;
    private ByteArrayOutputStream memory;
    private File swapFile;
    private OutputStream swap;
    private long size;

    /** initialSize: first buffer size; memoryLimit: bytes kept in memory before the swap file is used. */
    public SwapFileBackedByteArrayOutputStream(int initialSize, int memoryLimit) {
        this.memory = new ByteArrayOutputStream(Math.max(initialSize, 32));
        this.memoryLimit = memoryLimit;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (swap == null && size + length > memoryLimit) {
            swapFile = File.createTempFile("uvcswap", ".tmp");
            swapFile.deleteOnExit();
            swap = new FileOutputStream(swapFile);
            memory.writeTo(swap);
            memory = null;
        }
        if (swap != null) {
            swap.write(bytes, offset, length);
            swap.flush();
        } else {
            memory.write(bytes, offset, length);
        }
        size += length;
    }

    /** The number of bytes written. */
    public int size() {
        return (int) size;
    }

    /** Whether all bytes are still in memory (no swap file). */
    public boolean isInMemory() {
        return swap == null;
    }

    /** The bytes in memory (valid while isInMemory), size() of them. */
    public byte[] getBuffer() {
        return memory.toByteArray();
    }

    /** The swap file holding the bytes, or null while they are in memory. */
    public File getSwapFile() {
        return swapFile;
    }

    @Override
    public void close() throws IOException {
        if (swap != null) {
            swap.close();
        }
    }
}
