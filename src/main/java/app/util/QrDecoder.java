/*
 * Decodes QR codes from a boolean pixel grid. Finder candidates are confirmed by scanCrossSection
 * and isFinderPattern through addFinderCandidate, which merges repeated hits into running
 * averages. Given three finder centres, sampleQrGrid builds a perspective map with
 * computeQuadTransform, samples one pixel per module and passes the matrix to decodeMatrix.
 * decodeMatrix reads the format info, unmasks and de-interleaves the codewords, and corrects each
 * block by Reed–Solomon using the exp/log tables filled in the static initialiser. It then parses
 * the data segments with readBits.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * QR Code Model 2 decoding helpers in pure Java: finder-candidate clustering,
 * perspective sampling of the module grid, Reed–Solomon error correction
 * (GF(256)) and data-segment parsing.
 */
public abstract class QrDecoder  {

    /**
     * Samples a {@code size}×{@code size} module grid through a perspective
     * transform built from the three finder centres (TL, TR, BL) and decodes it,
     * retrying with the transposed matrix. When {@code usedAlignSeed} is set and
     * {@code seedVer >= 2}, an alignment-pattern estimate near the bottom-right
     * corner serves as the fourth point; otherwise the fourth corner is completed
     * as a parallelogram. Returns null if no read succeeds.
     */
    public static String sampleQrGrid(BoolGrid grid, Candidate[] f,
                                         int size, int seedVer, boolean usedAlignSeed) {
        // f must hold the finder centres in TL, TR, BL order; they also become the first, second
        // and fourth corners of the sampling quad below.
        Candidate tl = f[0], tr = f[1], bl = f[2];
        double[] alignEst = null;
        if (usedAlignSeed && seedVer >= 2) {
            // Finder centres sit 3.5 modules in from their edges, so TL and TR are size-7 modules
            // apart; dividing gives the image offset of one module step along the top edge (dx,
            // dy) and, below, along the left edge (dx2, dy2). For size 25 the divisor is 18.
            double dx = (tr.weightX - tl.weightX) / (size - 7);
            double dy = (tr.weightY - tl.weightY) / (size - 7);
            double dx2 = (bl.weightX - tl.weightX) / (size - 7);
            double dy2 = (bl.weightY - tl.weightY) / (size - 7);
            // Projected alignment-pattern centre at module (size-10, size-10).
            double aXRaw = (dx + dx2) * (size - 10) + tl.weightX;
            double aYRaw = (dy + dy2) * (size - 10) + tl.weightY;
            // Module size is the length of one top-edge step, floored at one pixel; the search
            // radius is five modules and the stride a third of a module, so a 9 px module gives
            // rad 45 and step 3.
            double moduleSize = Math.max(1.0, Math.hypot(dx, dy));
            int rad = (int) Math.ceil(5.0 * moduleSize);
            ArrayList<double[]> matches = new ArrayList<double[]>();
            int step = Math.max(1, (int) (moduleSize / 3.0));
            // Track the candidate nearest the projected alignment centre.
            double minFD = Double.MAX_VALUE;
            double[] bestP = null;
            for (int cy = (int) aYRaw - rad; cy <= aYRaw + rad; cy += step) {
                for (int cx = (int) aXRaw - rad; cx <= aXRaw + rad; cx += step) {
                    // Only dark pixels can be the centre of the 5×5 alignment pattern.
                    if (!grid.isSet(cx, cy)) continue;
                    // Dark centre: require the ring at distance 1 light and the
                    // ring at distance 2 dark (ring-2 knight positions skipped).
                    boolean ok = true;
                    for (int adX = -2; adX <= 2 && ok; adX++) {
                        for (int adY = -2; adY <= 2 && ok; adY++) {
                            int ring = Math.max(Math.abs(adX), Math.abs(adY));
                            if (ring == 0) continue;
                            if (ring == 2 && adX != 0 && adY != 0 && Math.abs(adX) != Math.abs(adY)) continue;
                            // Neighbours are stepped in module units along the two finder axes, so
                            // the test follows the grid's rotation and skew rather than the image
                            // axes.
                            int sx = (int) Math.round(cx + adX * dx + adY * dx2);
                            int sy = (int) Math.round(cy + adX * dy + adY * dy2);
                            // Ring 1 must be light and ring 2 dark; a single mismatch rejects this
                            // pixel.
                            boolean exp = (ring == 2);
                            if (grid.isSet(sx, sy) != exp) ok = false;
                        }
                    }
                    if (ok) {
                        matches.add(new double[]{cx, cy});
                        double fd = Math.hypot(cx - aXRaw, cy - aYRaw);
                        // bestP is the match closest to the projection; being within reach of
                        // itself, it guarantees inCount is at least one in the centroid below.
                        if (fd < minFD) { minFD = fd; bestP = new double[]{cx, cy}; }
                    }
                }
            }
            if (!matches.isEmpty()) {
                // Centroid the candidates within one module of the closest one.
                final double reach = moduleSize;
                double sx = 0, sy = 0;
                int inCount = 0;
                for (double[] match : matches) {
                    if (Math.hypot(match[0] - bestP[0], match[1] - bestP[1]) > reach) continue;
                    sx += match[0]; sy += match[1]; inCount++;
                }
                // Adding 0.5 moves from the pixel's top-left corner to its centre.
                alignEst = new double[]{sx / inCount + 0.5, sy / inCount + 0.5};
            }
        }

        // Source corners in module space and their image-space counterparts.
        double[] srcQ;
        double[] dstQ;
        if (alignEst != null) {
            // With an alignment estimate the fourth module-space point is the alignment centre at
            // size-6.5 (3.5 + size-10), letting the perspective map correct keystone distortion.
            double far = size - 6.5;
            srcQ = new double[]{3.5, 3.5, size - 3.5, 3.5, far, far, 3.5, size - 3.5};
            dstQ = new double[]{tl.weightX, tl.weightY, tr.weightX, tr.weightY,
                    alignEst[0], alignEst[1],
                    bl.weightX, bl.weightY};
        } else {
            // Without it, the fourth image corner is TR + BL − TL, a parallelogram, so
            // computeQuadTransform takes its affine branch for both quads.
            double far = size - 3.5;
            srcQ = new double[]{3.5, 3.5, far, 3.5, far, far, 3.5, far};
            dstQ = new double[]{tl.weightX, tl.weightY, tr.weightX, tr.weightY,
                    tr.weightX + bl.weightX - tl.weightX,
                    tr.weightY + bl.weightY - tl.weightY,
                    bl.weightX, bl.weightY};
        }
        // fwd maps the unit square onto the module-space quad; all matrices here are row-vector
        // form, a point [u v 1] times the matrix giving homogeneous coordinates.
        double[] fwd = computeQuadTransform(
            srcQ[0], srcQ[1], srcQ[2], srcQ[3], srcQ[4], srcQ[5], srcQ[6], srcQ[7]);
        // Invert the square-to-source map by its adjugate.
        double a = fwd[0], b = fwd[1], c = fwd[2];
        double d = fwd[3], e = fwd[4], f2 = fwd[5];
        double g = fwd[6], h = fwd[7], k = fwd[8];
        // The adjugate is the inverse scaled by the determinant; that scale cancels in the
        // perspective divide, so the determinant is never computed.
        double[] adj = {
            e * k - f2 * h,  c * h - b * k,  b * f2 - c * e,
            f2 * g - d * k,  a * k - c * g,  c * d - a * f2,
            d * h - e * g,   b * g - a * h,  a * e - b * d
        };
        // inv maps the unit square onto the image-space quad.
        double[] inv = computeQuadTransform(dstQ[0], dstQ[1], dstQ[2], dstQ[3],
                                              dstQ[4], dstQ[5], dstQ[6], dstQ[7]);
        // Combined module-space → image-space mapping.
        double[] m = new double[9];
        // In row-vector form adj·inv applies adj first: module point → unit square → image pixel.
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
            double sum = 0; for (int p = 0; p < 3; p++) sum += adj[i * 3 + p] * inv[p * 3 + j];
            m[i * 3 + j] = sum;
        }
        int oob = 0;
        boolean[][] m0 = new boolean[size][size];
        for (int ry = 0; ry < size; ry++) {
            for (int rx = 0; rx < size; rx++) {
                // Probe each module at its centre; module (0,0) is sampled at (0.5, 0.5), three
                // modules up-left of the TL finder centre in module space.
                double cx = rx + 0.5, cy = ry + 0.5;
                double det = m[2] * cx + m[5] * cy + m[8];
                double sx = (m[0] * cx + m[3] * cy + m[6]) / det;
                double sy = (m[1] * cx + m[4] * cy + m[7]) / det;
                // The negated test also catches NaN and infinity from a zero or tiny denominator,
                // counting them as off-image.
                if (!(Math.abs(sx) < 1e6 && Math.abs(sy) < 1e6)) {
                    oob++;
                    continue;
                }
                int qx = (int) Math.floor(sx);
                int qy = (int) Math.floor(sy);
                // Off-image modules stay light (false) but are counted.
                if (!grid.inBounds(qx, qy)) { oob++; continue; }
                m0[ry][rx] = grid.isSet(qx, qy);
            }
        }
        // Up to size misses are tolerated, about one row's worth; a 25-module grid may lose 25
        // samples before giving up.
        if (oob <= size && m0 != null) {
            for (boolean[] row : m0) if (row == null || row.length != m0.length) return null;
            String r = decodeMatrix(m0);
            if (r != null) return r;
            // Retry with the transposed (mirrored) matrix.
            int n = m0.length;
            boolean[][] transposed = new boolean[n][n];
            for (int ry = 0; ry < n; ry++) {
                for (int rx = 0; rx < n; rx++) {
                    transposed[ry][rx] = m0[rx][ry];
                }
            }
            return decodeMatrix(transposed);
        }
        return null;
    }

    /**
     * Decode a QR bit matrix via the pure-Java engine: version detection,
     * data-block deinterleaving, Reed–Solomon error correction (GF(256)),
     * bit-stream parsing, UTF-8 decoding. Returns null on failure.
     */
    public static String decodeMatrix(boolean[][] m) {
        // Side length fixes the version: 21 → 1, 25 → 2, and so on up to QR_MAX_VERSION; any other
        // size returns null before the tables are indexed.
        int n = m.length;
        if (n < 21 || (n - 17) % 4 != 0) return null;
        int ver = (n - 17) / 4;
        if (ver > QR_MAX_VERSION) return null;

        // Format info — try both candidate locations.
        int bits1 = 0;
        // bits1 is the copy beside the TL finder: column 8 downwards then row 8 leftwards,
        // skipping row 6 and column 6; bit i of the int is format bit i.
        for (int i = 0; i <= 5; i++) if (m[i][8]) bits1 |= (1 << i);
        if (m[7][8]) bits1 |= (1 << 6);
        if (m[8][8]) bits1 |= (1 << 7);
        if (m[8][7]) bits1 |= (1 << 8);
        for (int i = 9; i < 15; i++) {
            if (m[8][14 - i]) bits1 |= (1 << i);
        }

        int bits2 = 0;
        // bits2 is the split copy: row 8 under the TR finder for bits 0–7, column 8 beside the BL
        // finder for bits 8–14.
        for (int i = 0; i < 8; i++) {
            if (m[8][n - 1 - i]) bits2 |= (1 << i);
        }
        for (int i = 8; i < 15; i++) {
            if (m[n - 15 + i][8]) bits2 |= (1 << i);
        }

        int bestFormat = -1;
        int bestDist = 99;
        // Every one of the 32 format values gets its 10-bit check remainder and the fixed XOR
        // mask; the value nearest either read in Hamming distance wins, ties keeping the lower
        // value.
        for (int i = 0; i < 32; i++) {
            int rem = i;
            for (int j = 0; j < 10; j++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
            int code = (i << 10) | rem;
            code ^= 0x5412;
            int distance = Math.min(Integer.bitCount(code ^ bits1), Integer.bitCount(code ^ bits2));
            if (distance < bestDist) {
                bestDist = distance;
                bestFormat = i;
            }
        }
        int[] fi;
        // More than 3 differing bits from every valid code means the format cannot be trusted.
        if (bestDist > 3) {
            fi = null;
        } else {
            // The top two of the five bits are the level code, turned into a table index by
            // eccLevelCodes; the low three select the mask.
            fi = new int[] { eccLevelCodes[bestFormat >>> 3], (bestFormat & 7) };
        }
        if (fi == null) return null;
        int levelIdx = fi[0], mask = fi[1];

        // Generate function pattern matrix.
        boolean[][] unmasked = new boolean[n][n];
        boolean[][] isFunction = new boolean[n][n];
        // Only isFunction is used afterwards; unmasked is not read again in this method.
        AppUtils.drawFunctionPatterns(ver, unmasked, isFunction);

        // Read data bits in the QR zigzag order, skipping function modules.
        int dataBytes = AppUtils.qrTotalCodewords(ver) / 8;
        int totalBits = dataBytes * 8;
        byte[] rawData = new byte[dataBytes];
        int bi = 0;
        // Columns are read in pairs from right to left; x 6 jumps to 5 so no pair straddles the
        // vertical timing column.
        for (int x = n - 1; x >= 1; x -= 2) {
            if (x == 6) x = 5;
            for (int y = 0; y < n; y++) {
                for (int dx = 0; dx < 2; dx++) {
                    int px = x - dx;
                    // Direction alternates per pair: the pair at x = n-1 runs bottom-up, the next
                    // top-down, and so on; within a row the right module comes first.
                    int py = ((x + 1) & 2) == 0 ? n - 1 - y : y;
                    if (isFunction[py][px]) continue;
                    // Modules beyond totalBits are remainder bits and are ignored.
                    if (bi >= totalBits) continue;
                    boolean val = m[py][px];
                    // Unmask before storing; bits are packed MSB first into rawData.
                    if (AppUtils.maskMatches(mask, px, py)) val = !val;
                    if (val) rawData[bi >>> 3] |= (byte) (0x80 >>> (bi & 7));
                    bi++;
                }
            }
        }

        // Deinterleave blocks + Reed–Solomon error correction.
        int numBlocks = blockCounts[levelIdx][ver];
        int eccPerBlock = QrDecoder.eccPerBlock[levelIdx][ver];
        // Blocks differ by at most one byte: the first shortBlocks get shortDataLen bytes, the
        // rest one more. E.g. 134 bytes in 4 blocks with 18 EC bytes each: 134 % 4 = 2, so
        // shortBlocks = 2, shortDataLen = 33 and data lengths are 15, 15, 16, 16.
        int shortBlocks = numBlocks - totalBits / 8 % numBlocks;
        int shortDataLen = totalBits / 8 / numBlocks;
        int[] dataLens = new int[numBlocks];
        int maxDataLen = 0;
        int totalDataBytes = 0;
        for (int b = 0; b < numBlocks; b++) {
            dataLens[b] = shortDataLen - eccPerBlock + (b < shortBlocks ? 0 : 1);
            maxDataLen = Math.max(maxDataLen, dataLens[b]);
            totalDataBytes += dataLens[b];
        }

        byte[][] blocks = new byte[numBlocks][];
        for (int b = 0; b < numBlocks; b++) {
            blocks[b] = new byte[dataLens[b] + eccPerBlock];
        }
        int idx = 0;
        // Data bytes are interleaved column by column; short blocks drop out on the final column,
        // which only the long blocks fill.
        for (int i = 0; i < maxDataLen; i++) {
            for (int b = 0; b < numBlocks; b++) {
                if (i < dataLens[b]) {
                    blocks[b][i] = rawData[idx++];
                }
            }
        }
        // EC bytes follow; all blocks share one EC length, so no length test is needed here.
        for (int i = 0; i < eccPerBlock; i++) {
            for (int b = 0; b < numBlocks; b++) {
                blocks[b][dataLens[b] + i] = rawData[idx++];
            }
        }

        // Reed–Solomon error correction (GF(256), poly 0x11D).
        int dOut = 0;
        boolean rsOk = true;
        byte[] data = new byte[totalDataBytes];
        for (int b = 0; b < numBlocks; b++) {
            byte[] blk = blocks[b];
            // A block must fit one 255-symbol RS codeword for the position arithmetic in the Chien
            // search.
            if (blk == null || eccPerBlock < 0 || eccPerBlock > blk.length
                    || blk.length > 255) {
                rsOk = false; break;
            }
            int bn = blk.length;
            int[] syn = new int[eccPerBlock];
            boolean allZero = true;
            // Syndrome i is the block evaluated at alpha^i by Horner's rule, blk[0] being the
            // highest-degree coefficient; all zero means the block is already valid.
            for (int i = 0; i < eccPerBlock; i++) {
                int alpha = expTable[i];
                int y = 0;
                for (byte b2 : blk) y = gfMultiply(y, alpha) ^ (b2 & 0xFF);
                syn[i] = y;
                if (y != 0) allZero = false;
            }
            if (allZero) {
                System.arraycopy(blocks[b], 0, data, dOut, dataLens[b]);
                dOut += dataLens[b];
                continue;
            }

            // Berlekamp–Massey: error-locator polynomial.
            int[] lambda = new int[eccPerBlock + 1];
            int[] oldL = new int[eccPerBlock + 1];
            lambda[0] = 1; oldL[0] = 1;
            // bCoef is the last nonzero discrepancy, lHold the locator length L and k the shift
            // since L last changed; oldL keeps the locator from that change.
            int bCoef = 1, lHold = 0, k = 1;
            for (int i = 0; i < eccPerBlock; i++) {
                // d is the discrepancy between syndrome i and what the current locator predicts
                // from earlier syndromes.
                int d = syn[i];
                for (int j = 1; j <= lHold; j++) d ^= gfMultiply(lambda[j], syn[i - j]);
                if (d != 0) {
                    int scale = gfDivide(d, bCoef);
                    int[] saved = lambda.clone();
                    for (int j = 0; j + k <= eccPerBlock; j++) lambda[j + k] ^= gfMultiply(scale, oldL[j]);
                    // L grows only when 2L ≤ i; the pre-update locator then becomes the reference
                    // and the shift restarts at 1.
                    if (2 * lHold <= i) {
                        lHold = i + 1 - lHold;
                        oldL = saved;
                        bCoef = d;
                        k = 1;
                    } else {
                        k++;
                    }
                } else {
                    k++;
                }
            }
            // More than ecc/2 errors are beyond correction; 18 EC bytes allow at most 9.
            if (2 * lHold > eccPerBlock) { rsOk = false; break; }
            int[] sigma = Arrays.copyOf(lambda, lHold + 1);
            int[] omega = new int[eccPerBlock];
            // omega is the error evaluator S(x)·sigma(x) truncated to degree ecc-1.
            for (int i = 0; i < eccPerBlock; i++) {
                int y = 0;
                for (int j = 0; j <= Math.min(i, lHold); j++) {
                    y ^= gfMultiply(sigma[j], syn[i - j]);
                }
                omega[i] = y;
            }
            // In GF(2^8) the formal derivative keeps only odd-degree terms: sigma's coefficient i
            // moves to degree i-1 and even ones vanish.
            int[] sigmaPrime = new int[Math.max(1, lHold)];
            for (int i = 1; i <= lHold; i += 2) sigmaPrime[i - 1] = sigma[i];

            // Chien search + Forney correction.
            int errCount = 0;
            for (int i = 0; i < bn; i++) {
                // Byte i carries x^(bn-1-i); it is in error when sigma vanishes at the inverse of
                // alpha^xL, which is alpha^(255-xL).
                int xL = ((bn - 1 - i) % 255 + 255) % 255;
                int xi = expTable[(255 - xL) % 255];
                if (polyEval(sigma, xi) != 0) continue;
                int y = polyEval(sigmaPrime, xi);
                if (y == 0) { rsOk = false; break; }
                // Forney: the magnitude is X·omega(X⁻¹)/sigma'(X⁻¹), the extra X arising because
                // syndromes start at alpha^0.
                blocks[b][i] ^= (byte) gfMultiply(expTable[xL], gfDivide(polyEval(omega, xi), y));
                errCount++;
            }
            // The number of roots found must equal the locator degree, otherwise the locator is
            // inconsistent and the block fails.
            if (!rsOk || errCount != lHold) { rsOk = false; break; }
            // All syndromes are recomputed after correction, so a miscorrection is rejected rather
            // than passed on.
            for (int i = 0; i < eccPerBlock; i++) {
                int alpha = expTable[i];
                int y = 0;
                for (byte b2 : blocks[b]) y = gfMultiply(y, alpha) ^ (b2 & 0xFF);
                if (y != 0) { rsOk = false; break; }
            }
            if (!rsOk) break;
            System.arraycopy(blocks[b], 0, data, dOut, dataLens[b]);
            dOut += dataLens[b];
        }
        // One failing block rejects the whole symbol.
        if (!rsOk) return null;

        // Parse data segments.
        if (ver < 1 || ver > QR_MAX_VERSION) return null;
        // bitPos is a one-element array so readBits can advance a cursor shared with this loop.
        int[] bitPos = {0};
        int totalDataBits = data.length * 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fewer than four bits cannot hold a mode indicator, so the stream ends there even without
        // a terminator.
        while (totalDataBits - bitPos[0] >= 4) {
            int mode = readBits(data, bitPos, 4);
            if (mode == 0) {
                break;
            }
            // Byte mode: the count takes 8 bits up to version 9 and 16 beyond; bytes are copied
            // raw and decoded as UTF-8 at the end.
            if (mode == 4) {
                int count = readBits(data, bitPos, (ver <= 9) ? 8 : 16);
                if (totalDataBits - bitPos[0] < count * 8) return null;
                for (int i = 0; i < count; i++) out.write(readBits(data, bitPos, 8));
            } else if (mode == 1) {
                // Numeric: each 10-bit group is three digits, a leftover pair takes 7 bits and a
                // single digit 4; an out-of-range value such as 1000 rejects the symbol.
                int count = readBits(data, bitPos, (ver <= 9) ? 10 : 12);
                while (count >= 3) {
                    int y = readBits(data, bitPos, 10);
                    if (y > 999) return null;
                    out.write('0' + (y / 100));
                    out.write('0' + (y / 10 % 10));
                    out.write('0' + (y % 10));
                    count -= 3;
                }
                if (count == 2) {
                    int y = readBits(data, bitPos, 7);
                    if (y > 99) return null;
                    out.write('0' + (y / 10));
                    out.write('0' + (y % 10));
                } else if (count == 1) {
                    int y = readBits(data, bitPos, 4);
                    if (y > 9) return null;
                    out.write('0' + y);
                }
            } else if (mode == 2) {
                int count = readBits(data, bitPos, (ver <= 9) ? 9 : 11);
                while (count >= 2) {
                    // Alphanumeric: 11 bits carry two characters as 45·first + second; 779 is
                    // 17·45 + 14, giving "HE".
                    int y = readBits(data, bitPos, 11);
                    if (y >= 45 * 45) return null;
                    out.write(ALPHANUM.charAt(y / 45));
                    out.write(ALPHANUM.charAt(y % 45));
                    count -= 2;
                }
                if (count == 1) {
                    int y = readBits(data, bitPos, 6);
                    if (y >= 45) return null;
                    out.write(ALPHANUM.charAt(y));
                }
            } else if (mode == 7) {
                // ECI: the designator's leading bits give its length: 0xxxxxxx is one byte,
                // 10xxxxxx adds 8 bits, 110xxxxx adds 16, and 111 is rejected. The value is
                // skipped, so output is UTF-8 either way.
                int b = readBits(data, bitPos, 8);
                if ((b & 0xE0) == 0xE0) return null;
                if ((b & 0x80) != 0) {
                    readBits(data, bitPos, (b & 0xC0) == 0x80 ? 8 : 16);
                }
            } else {
                // Any other mode indicator is unsupported and yields null.
                return null;
            }
            // readBits yields zeros past the end, so an overrun is only caught here, after the
            // segment is read.
            if (bitPos[0] > totalDataBits) return null;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ── Reed–Solomon GF(256) support ──────────────────────────────────────

    private static final String ALPHANUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /**
     * Bounds the versions the tables below cover: each row has one entry per version 1–10 plus an
     * unused slot 0.
     */
    private static final int QR_MAX_VERSION = 10;

    /** EC codewords per block, indexed by EC level index then version. */
    public static final int[][] eccPerBlock = {
        {-1, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18},    // L
        AppUtils.EC_CODEWORDS_PER_BLOCK,                 // M, the encoder's level
        {-1, 13, 22, 18, 26, 18, 24, 18, 22, 20, 24},   // Q
        {-1, 17, 28, 22, 16, 22, 28, 26, 26, 24, 28}};  // H

    /** Block counts per ECC level, indexed by EC level index then version. */
    public static final int[][] blockCounts = {
        {-1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4},   // L
        AppUtils.EC_BLOCK_COUNTS,              // M
        {-1, 1, 1, 2, 2, 4, 4, 6, 6, 8, 8},   // Q
        {-1, 1, 1, 2, 4, 4, 4, 5, 6, 8, 8}};  // H

    /** EC level index per format-info level code. */
    public static final int[] eccLevelCodes = {1, 0, 3, 2};  // format bits 00 M, 01 L, 10 H, 11 Q

    /**
     * expTable is doubled to 512 entries so gfMultiply can add two logs (at most 508) without a
     * modulo.
     */
    public static final int[] expTable = new int[512];
    public static final int[] logTable = new int[256];
    static {
        // Successive powers of alpha = 2; logTable[0] is never set, which is why gfMultiply and
        // gfDivide handle zero before using it.
        int power = 1;
        for (int i = 0; i < 255; i++) {
            expTable[i] = power; logTable[power] = i;
            power <<= 1; if (power >= 256) power ^= 0x11D;
        }
        for (int i = 255; i < 512; i++) expTable[i] = expTable[i - 255];
    }

    public static int gfMultiply(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return expTable[logTable[a] + logTable[b]];
    }

    /**
     * Adding 255 keeps the exponent non-negative before the modulo; 1/alpha gives (0 + 255 − 1) %
     * 255 = 254.
     */
    public static int gfDivide(int a, int b) {
        if (b == 0) throw new ArithmeticException();
        if (a == 0) return 0;
        return expTable[(logTable[a] + 255 - logTable[b]) % 255];
    }

    /**
     * coeffs[0] is the constant term, the reverse of the block arrays in the syndrome loops.
     */
    public static int polyEval(int[] coeffs, int x) {
        int y = 0;
        for (int i = coeffs.length - 1; i >= 0; i--) y = gfMultiply(y, x) ^ coeffs[i];
        return y;
    }

    /** Read {@code n} bits (MSB first) from {@code data} starting at {@code bitPos[0]}. */
    public static int readBits(byte[] data, int[] bitPos, int n) {
        int y = 0;
        for (int i = 0; i < n; i++) {
            int p = bitPos[0];
            // Bits past the end read as 0 while the cursor still advances, leaving overrun
            // detection to the caller.
            int bit = (p < data.length * 8)
                    ? (((data[p >>> 3] >>> (7 - (p & 7))) & 1))
                    : 0;
            y = (y << 1) | bit;
            bitPos[0]++;
        }
        return y;
    }

    // ── Finder-pattern geometry ─────────────────────────────────────────────

    public static double patternAngleFactor(Candidate[] f) {
        // The result is 1 when TL→TR is axis-aligned and falls to about 0.707 at 45°, where cos
        // and sin are equal.
        double angle = Math.atan2(f[1].weightY - f[0].weightY, f[1].weightX - f[0].weightX);
        return Math.max(Math.abs(Math.cos(angle)), Math.abs(Math.sin(angle)));
    }

    public static double distance(Candidate a, Candidate b) {
        return Math.hypot(a.weightX - b.weightX, a.weightY - b.weightY);
    }

    /**
     * Sum over the rectangle [x0, x1) × [y0, y1) of an integral image whose
     * rows are {@code width + 1} entries wide.
     */
    public static long rectSum(int[] integral, int width, int x0, int y0, int x1, int y1) {
        // Inclusion–exclusion: bottom-right minus top-right minus bottom-left plus top-left.
        int stride = width + 1;
        int bottomRow = y1 * stride;
        int topRow = y0 * stride;
        return integral[bottomRow + x1] - integral[x1 + topRow] - integral[bottomRow + x0] + integral[topRow + x0];
    }

    /**
     * Walks a dark/light/dark/light/dark run pattern through ({@code x}, {@code y})
     * along ({@code stepX}, {@code stepY}) in both directions. Returns the refined
     * centre coordinate along the scan axis, or NaN when the runs exceed
     * {@code maxCount}, the total deviates too far from {@code expectedTotal}, or
     * the run ratios do not match a finder pattern.
     */
    public static double scanCrossSection(BoolGrid grid, int x, int y, int stepX, int stepY,
                                          int maxCount, int expectedTotal) {
        // counts[0..4] are outer dark, light, centre dark, light, outer dark, filled backwards
        // from the start then forwards; the start pixel counts in the backward centre run.
        int[] counts = new int[5];
        int back = 0;
        int px;
        int py;
        // Centre dark run, backwards.
        while (true) {
            px = x - back * stepX;
            py = y - back * stepY;
            if (!grid.isSet(px, py)) {
                break;
            }
            counts[2]++;
            back++;
        }
        // A centre run that stopped outside the image, or a light start pixel, is rejected.
        if (!grid.inBounds(px, py) || counts[2] == 0) {
            return Double.NaN;
        }
        // Light run, backwards.
        while (true) {
            px = x - back * stepX;
            py = y - back * stepY;
            if (!grid.inBounds(px, py) || grid.isSet(px, py)) {
                break;
            }
            // Side runs are capped at maxCount + 1, so a long run stops early and is then
            // rejected.
            if (counts[1] > maxCount) {
                break;
            }
            counts[1]++;
            back++;
        }
        if (!grid.inBounds(px, py) || counts[1] > maxCount) {
            return Double.NaN;
        }
        // Outer dark run, backwards.
        for (; grid.isSet(x - back * stepX, y - back * stepY); back++) {
            if (counts[0] > maxCount) {
                break;
            }
            counts[0]++;
        }
        if (counts[0] > maxCount) {
            return Double.NaN;
        }
        // Centre dark run, forwards.
        int forward = 1;
        while (true) {
            px = forward * stepX + x;
            py = forward * stepY + y;
            if (!grid.isSet(px, py)) {
                break;
            }
            counts[2]++;
            forward++;
        }
        if (!grid.inBounds(px, py)) {
            return Double.NaN;
        }
        // Light run, forwards.
        while (true) {
            px = forward * stepX + x;
            py = forward * stepY + y;
            if (!grid.inBounds(px, py) || grid.isSet(px, py)) {
                break;
            }
            if (counts[3] > maxCount) {
                break;
            }
            counts[3]++;
            forward++;
        }
        if (!grid.inBounds(px, py) || counts[3] > maxCount) {
            return Double.NaN;
        }
        // Outer dark run, forwards.
        for (; grid.isSet(forward * stepX + x, forward * stepY + y); forward++) {
            if (counts[4] > maxCount) {
                break;
            }
            counts[4]++;
        }
        // The total must be within 40% of expectedTotal: expected 35 accepts totals 22 to 48.
        if (counts[4] > maxCount
                || Math.abs(counts[0] + counts[1] + counts[2] + counts[3] + counts[4] - expectedTotal) * 5 >= expectedTotal * 2
                || !isFinderPattern(counts)) {
            return Double.NaN;
        }
        // forward sits one past the outer dark run; stepping back over runs 4 and 3 reaches the
        // centre run's end edge, and half its length gives its middle. E.g. centre pixels 10–12,
        // light 13, dark 14: 15 − 1 − 1 − 1.5 = 11.5. Vertical scans report y, horizontal ones x.
        return (stepX != 1 ? y : x) + forward - counts[4] - counts[3] - counts[2] / 2.0;
    }

    /**
     * Confirms a horizontal finder run at ({@code x}, {@code y}) with vertical and
     * horizontal cross-sections, then merges it into a nearby candidate of similar
     * module size or appends a new one. Returns false if confirmation fails.
     */
    public static boolean addFinderCandidate(BoolGrid grid, int[] stateCount, int x, int y, ArrayList list) {
        // stateCount holds the five horizontal runs ending just before x, so the same formula as
        // scanCrossSection finds the middle of the centre run.
        int total = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
        int centerX = (int) (x - stateCount[4] - stateCount[3] - stateCount[2] / 2.0);
        // A vertical check through that column comes first, then a horizontal re-scan on the
        // refined row; both cap side runs at the centre run's width and expect the same total.
        double centerY = scanCrossSection(grid, centerX, y, 0, 1, stateCount[2], total);
        if (Double.isNaN(centerY)) {
            return false;
        }
        double refinedX = scanCrossSection(grid, centerX, (int) centerY, 1, 0, stateCount[2], total);
        if (Double.isNaN(refinedX)) {
            return false;
        }
        // A finder pattern is 7 modules across.
        double moduleSize = total / 7.0;
        int size = list.size();
        // The first candidate within 1.5 module sizes on both axes and of similar module size
        // absorbs the detection; only that one is updated.
        for (int idx = 0; idx < size; idx++) {
            Candidate existing = (Candidate) list.get(idx);
            if (Math.abs(existing.weightX - refinedX) <= existing.weightZ * 1.5
                    && Math.abs(existing.weightY - centerY) <= 1.5 * existing.weightZ
                    && Math.abs(existing.weightZ - moduleSize) <= Math.max(1.0, existing.weightZ * 0.5)) {
                // Weighted running average with the existing candidate.
                int rank = existing.rank;
                // rank counts merged detections, so weighting by it keeps an equal-weight mean:
                // rank 3 at x 100 plus a new 104 gives (300 + 104) / 4 = 101.
                double weight = rank;
                double divisor = 1.0 + weight;
                existing.weightX = (existing.weightX * weight + refinedX) / divisor;
                existing.weightY = (existing.weightY * weight + centerY) / divisor;
                existing.weightZ = (existing.weightZ * weight + moduleSize) / divisor;
                existing.rank = rank + 1;
                return true;
            }
        }
        Candidate created = new Candidate();
        created.rank = 1;
        created.weightX = refinedX;
        created.weightY = centerY;
        created.weightZ = moduleSize;
        list.add(created);
        return true;
    }

    /** Checks that five run lengths follow the 1:1:3:1:1 finder ratio. */
    public static boolean isFinderPattern(int[] runs) {
        // Any empty run fails at once.
        int total = 0;
        for (int run : runs) {
            if (run == 0) {
                return false;
            }
            total += run;
        }
        if (total >= 7) {
            double moduleSize = total / 7.0;
            // Outer runs may differ from one module by less than moduleSize/1.7 and the centre
            // from three modules by less than three times that. E.g. runs 4,4,12,4,8: total 32,
            // module 4.57, tolerance 2.69; the last run is 3.43 off, so it fails.
            double tolerance = moduleSize / 1.7;
            if (Math.abs(moduleSize - runs[0]) < tolerance && Math.abs(moduleSize - runs[1]) < tolerance
                    && Math.abs(moduleSize * 3.0 - runs[2]) < 3.0 * tolerance
                    && Math.abs(moduleSize - runs[3]) < tolerance && Math.abs(moduleSize - runs[4]) < tolerance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Projective map from the unit square onto the quadrilateral
     * (x0,y0)-(x1,y1)-(x2,y2)-(x3,y3), as a row-major 3×3 matrix.
     * Falls back to an affine map when the quadrilateral is a parallelogram.
     */
    public static double[] computeQuadTransform(double x0, double y0, double x1, double y1,
                                                double x2, double y2, double x3, double y3) {
        // Unit-square corners (0,0), (1,0), (1,1), (0,1) map to p0–p3 in order, using [u v 1]·M;
        // sumX and sumY are zero exactly when the quad is a parallelogram.
        double sumX = x0 - x1 + x2 - x3;
        double sumY = y0 - y1 + y2 - y3;
        if (Math.abs(sumX) < 1e-09 && Math.abs(sumY) < 1e-09) {
            // Affine case: u moves along p0→p1, v along p1→p2, p0 is the offset, and the
            // perspective column is 0, 0, 1.
            return new double[]{x1 - x0, y1 - y0, 0.0, x2 - x1, y2 - y1, 0.0, x0, y0, 1.0};
        }
        double edgeX1 = x1 - x2;
        double edgeX2 = x3 - x2;
        double edgeY1 = y1 - y2;
        double edgeY2 = y3 - y2;
        // Otherwise the two perspective terms are solved by Cramer's rule from the edges meeting
        // at p2.
        double denominator = edgeX1 * edgeY2 - edgeX2 * edgeY1;
        double persp1 = (edgeY2 * sumX - edgeX2 * sumY) / denominator;
        double persp2 = (edgeX1 * sumY - sumX * edgeY1) / denominator;
        // Each row scales a corner offset so that, after dividing by persp1·u + persp2·v + 1, the
        // unit corners land on p1 and p3.
        double m00 = persp1 * x1 + (x1 - x0);
        double m01 = persp1 * y1 + (y1 - y0);
        double m10 = persp2 * x3 + (x3 - x0);
        double m11 = persp2 * y3 + (y3 - y0);
        return new double[]{m00, m01, persp1, m10, m11, persp2, x0, y0, 1.0};
    }

}
