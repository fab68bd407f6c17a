package app.stream;

import java.io.IOException;

/**
 * Reads bytes from a source. Multi-byte values are little-endian.
 */
public abstract class ByteReader {

    public abstract int read(byte[] buffer) throws IOException;

    public abstract void seek(int pos) throws IOException;

    /**
     * Returns 0..255. The end of the source throws EOFException, undeclared.
     */
    public abstract int readByte();

    public abstract void close();

    /**
     * Low byte first: the bytes 50 4B give 0x4b50.
     */
    public int readUnsignedShort() {
        return readByte() | readByte() << 8;
    }

    public long readLong() {
        long low = readUnsignedShort() | (long) readUnsignedShort() << 16;
        long high = readUnsignedShort() | (long) readUnsignedShort() << 16;
        return low | high << 32;
    }
}
