// Stand-in for the app's backend (used by the tests and the start command): pictures and files.
// Map tiles and ad images are plain one-colour PNGs made with javax.imageio; the update APK is a
// file the test or the start command hands over.
package boxit.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class StubMedia {
    /** Colours of the map tiles, picked by tile position so that neighbours differ. */
    private static final int[] TILE_COLOURS = {0xDDE8D0, 0xCFE0EA, 0xE8E0D0, 0xE0D0E8};
    private static final Map<String, byte[]> PNG_CACHE = new ConcurrentHashMap<>();

    private StubMedia() {}

    /** A width x height PNG filled with one RGB colour. */
    static byte[] png(int width, int height, int rgb) {
        return PNG_CACHE.computeIfAbsent(width + "x" + height + ":" + rgb, k -> {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** A 256x256 map tile; colour from its position. */
    static byte[] tile(int z, int x, int y) {
        return png(256, 256, TILE_COLOURS[Math.floorMod(x + 2 * y + z, TILE_COLOURS.length)]);
    }

    /** A 2:1 ad image in a colour taken from its 24-hex name. */
    static byte[] adImage(String hexName) {
        int rgb = Integer.parseInt(hexName.substring(0, 6), 16) | 0x404040;
        return png(360, 180, rgb);
    }

    /** Facts about the update APK the server offers. */
    record Apk(Path path, long size, String sha256) {
        static Apk of(Path path) {
            try {
                byte[] data = Files.readAllBytes(path);
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
                return new Apk(path, data.length, sha);
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot read APK " + path, e);
            }
        }

        byte[] bytes() {
            try {
                return Files.readAllBytes(path);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
