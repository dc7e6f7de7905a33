package com.cynonex.common.net;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Builds a frame into a fixed buffer; integers are written big-endian.
 */
public class PackageWriter {

    private final ByteBuffer mBuf;

    public PackageWriter(int capacity) {
        mBuf = ByteBuffer.allocate(capacity);
    }

    /** The string's bytes (ASCII), no terminator. */
    public void putString(String s) {
        mBuf.put(s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putInt(int n) {
        mBuf.putInt(n);
    }

    public void putByte(byte[] bytes) {
        mBuf.put(bytes);
    }

    public int getLength() {
        return mBuf.position();
    }

    public byte[] getBuf() {
        return mBuf.array();
    }
}
