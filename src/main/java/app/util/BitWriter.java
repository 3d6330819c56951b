/*
 * Bit cursor over a buffer that writeBits treats as a byte array, setting bits most significant
 * first at bitPos.
 */
package app.util;

import java.io.Serializable;

/** Writes packed bits into a fixed-size buffer. */
public final class BitWriter {

    public final Serializable buffer;
    public int bitPos;

    public BitWriter(int bitPos, String bytes) {
        this.bitPos = bitPos;
        this.buffer = bytes;
    }

    public void writeBits(int value, int bitCount) {
        // Only 1 bits are ORed in, so the buffer must start zeroed. For example, writeBits(5, 3)
        // from position 0 sets 0xA0 in byte 0 and leaves bitPos at 3.
        for (int bitIndex = bitCount - 1; bitIndex >= 0; bitIndex--) {
            if ((value >>> bitIndex & 1) != 0) {
                byte[] bytes = (byte[]) buffer;
                bytes[bitPos >>> 3] = (byte) (bytes[bitPos >>> 3] | (byte) (0x80 >>> (bitPos & 7)));
            }

            bitPos++;
        }
    }

    public BitWriter(boolean[][] bitsets) {
        buffer = bitsets;
        bitPos = bitsets.length;
    }

    public BitWriter(int bitCount) {
        // bitCount is rounded up to whole bytes, so 12 gives two bytes; bitPos starts at 0.
        buffer = new byte[(bitCount + 7) / 8];
    }
}
