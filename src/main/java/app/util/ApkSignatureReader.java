/*
 * Reads a token stored in an APK signing block: it finds the zip end-of-central-directory record
 * in the file tail, reads the block that ends just before the central directory, checks its sizes
 * and magic, then walks its id-value pairs for one id. Failed checks and out-of-range indexes give
 * null; only IOException escapes.
 */
package app.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public abstract class ApkSignatureReader {

  public static final byte[] APK_SIG_BLOCK_MAGIC =
      "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

  // Scans backwards for the EOCD signature whose comment length reaches the end of
  // the data and returns its offset, or -1 if none is found. Returns -2 for zip64
  // archives: a zip64 locator right before it, or central directory offset, size
  // or total entry count at their maximum value.
  public static int findEndOfCentralDirectory(byte[] central) {
    // The record is 22 bytes plus at most 65535 comment bytes, so no earlier start can reach the
    // end.
    int min = Math.max(0, central.length - 0xffff - 22);
    for (int offset = central.length - 22; offset >= min; offset--) {
      // Example: in a 100-byte array ending in a record with no comment, offset 78 matches since 0
      // + 78 + 22 = 100.
      if (readUint32(central, offset) == 0x06054b50L
          && ((central[offset + 20] & 0xff)
              | ((central[offset + 21] & 0xff) << 8)) + offset + 22 == central.length) {
        if (offset >= 20 && readUint32(central, offset - 20) == 0x07064b50L) return -2;
        // An all-ones offset, size or entry count means the real values live in zip64 fields.
        if (readUint32(central, offset + 16) == 0xffffffffL) return -2;
        if (readUint32(central, offset + 12) == 0xffffffffL) return -2;
        if ((((central[offset + 10] & 0xff)
            | ((central[offset + 11] & 0xff) << 8))) == 0xffff) return -2;
        return offset;
      }
    }
    return -1;
  }

  public static String readSigningToken(RandomAccessFile apk) throws IOException {
    long length = apk.length();
    if (length < 22) return null;
    byte[] tail = new byte[(int) Math.min(length, 65557)];
    apk.seek(length - tail.length);
    apk.readFully(tail);
    int eocd = findEndOfCentralDirectory(tail);
    if (eocd < 0) return null;
    long centralStart = readUint32(tail, eocd + 16);
    if (centralStart < 32 || centralStart > length) return null;

    byte[] footer = new byte[24];
    // The block's last 24 bytes, an 8-byte size and the 16-byte magic, sit right before the
    // central directory.
    apk.seek(centralStart - 24);
    apk.readFully(footer);
    long blockSize = readUint64(footer, 0);
    // A -1 from readUint64 fails the lower bound; the upper bounds cap the block at 16 MiB and the
    // read below at 32 MiB.
    if (blockSize < 24 || blockSize > (1 << 24)
        || centralStart - blockSize - 8 < 0 || length - centralStart + blockSize + 8 > (2 << 24)) {
      return null;
    }

    long blockStart = centralStart - blockSize - 8;
    // The size excludes its own leading 8-byte field, so blockStart is the block's first byte;
    // reading to file end lets the EOCD be found again inside this buffer.
    byte[] block = new byte[(int) (length - blockStart)];
    apk.seek(blockStart);
    apk.readFully(block);
    if (block.length < 22 || blockStart < 0) return null;
    try {
      int eocdOffset = findEndOfCentralDirectory(block);
      if (eocdOffset < 0) return null;
      long cdStart = readUint32(block, eocdOffset + 16);
      long cdEnd = cdStart + readUint32(block, eocdOffset + 12);
      long relativeCdStart = cdStart - blockStart;
      if (cdEnd != blockStart + eocdOffset || relativeCdStart < 32
          || relativeCdStart > eocdOffset) return null;

      int candidate = (int) relativeCdStart;
      for (int i = 0; i < 16; i++) {
        if (block[candidate - 16 + i] != APK_SIG_BLOCK_MAGIC[i]) return null;
      }
      int footerOffset = candidate - 24;
      long repeatedSize = readUint64(block, footerOffset);
      // The leading size copy at pairsStart must equal the footer copy.
      long pairsStart = relativeCdStart - repeatedSize - 8;
      if (repeatedSize < 24 || repeatedSize > (1 << 24) || pairsStart < 0
          || readUint64(block, (int) pairsStart) != repeatedSize) return null;

      // Each pair is an 8-byte length, then a 4-byte id and its value; the length covers id plus
      // value.
      for (int pairOffset = (int) pairsStart + 8; pairOffset < footerOffset;) {
        if (pairOffset + 12 > footerOffset) return null;
        long pairLength = readUint64(block, pairOffset);
        if (pairLength < 4 || pairOffset + 8 + pairLength > footerOffset) return null;
        int id = (int) readUint32(block, pairOffset + 8);
        // Block id "JRF1" read as a little-endian int.
        if (id == 0x4a524631) {
          String token = new String(block, pairOffset + 12, (int) pairLength - 4,
              StandardCharsets.UTF_8);
          return token.matches("JRF1:[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}:[A-Za-z0-9_-]{22}")
              ? token : null;
        }
        pairOffset += 8 + (int) pairLength;
      }
      return null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  public static long readUint32(byte[] bytes, int offset) {
    return (bytes[offset] & 0xffL)
        | ((bytes[offset + 1] & 0xffL) << 8)
        | ((bytes[offset + 2] & 0xffL) << 16)
        | ((bytes[offset + 3] & 0xffL) << 24);
  }

  public static long readUint64(byte[] bytes, int offset) {
    long low = readUint32(bytes, offset);
    long high = readUint32(bytes, offset + 4);
    // Keeps every valid result below 2^53.
    if (high > 0x1fffffL) return -1;
    return low | (high << 32);
  }
}
