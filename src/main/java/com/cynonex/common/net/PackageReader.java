package com.cynonex.common.net;

import java.nio.ByteBuffer;

/**
 * Reads a frame header written by PackageWriter; integers are big-endian.
 */
public class PackageReader {

    private final ByteBuffer mBuf;

    public PackageReader(byte[] buf, int len) {
        mBuf = ByteBuffer.wrap(buf, 0, len);
    }

    public void getBytes(byte[] dst, int off, int len) {
        mBuf.get(dst, off, len);
    }

    public int getInt() {
        return mBuf.getInt();
    }
}
