/*
 * Part of the stand-in for the app's REST backend, which cannot be reached: keeps the uploaded
 * pictures in memory and the two placeholders, under the names the app rewrites between: a picture
 * stored as <base> is served as <base>.jpg (full), <base>_Q.jpg and <base>_T.png (thumbnails).
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class Pictures {

    /** Where the app fetches pictures from: plain http on media.example. */
    static final String URL_BASE = "http://media.example/_Storage/";

    private static final int FULL_MAX = 1024;
    private static final int Q_SIZE = 160;
    private static final int T_SIZE = 80;

    /** Files by path under /_Storage/, e.g. "Profile/20260101120000001_Q.jpg". */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Static, so a restart in the same JVM never hands out a name the app may have cached. */
    private static int sequence;

    Pictures() {
        files.put("Service/empty_T.png", encode(placeholder(T_SIZE), "png"));
        files.put("Service/empty_Q.jpg", encode(placeholder(Q_SIZE), "jpg"));
    }

    /**
     * Stores an upload under a new name in folder and gives back its base URL (without suffix), or
     * null when the bytes are not a picture.
     */
    synchronized String store(String folder, byte[] data) {
        BufferedImage image;
        try {
            image = data == null || data.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            image = null;
        }
        if (image == null) {
            return null;
        }
        String name = folder + "/" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%03d", ++sequence % 1000);
        files.put(name + ".jpg", encode(fit(image, FULL_MAX), "jpg"));
        files.put(name + "_Q.jpg", encode(square(image, Q_SIZE), "jpg"));
        files.put(name + "_T.png", encode(square(image, T_SIZE), "png"));
        return URL_BASE + name;
    }

    /** The file at a path under /_Storage/, or null. */
    byte[] get(String path) {
        return files.get(path);
    }

    static String contentType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        return "image/jpeg";
    }

    /** A plain grey disc on a light square. */
    private static BufferedImage placeholder(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xE0E0E0));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(0x9E9E9E));
        int margin = size / 5;
        g.fillOval(margin, margin, size - 2 * margin, size - 2 * margin);
        g.dispose();
        return image;
    }

    /** Scaled down to fit max on its longer side, never up. */
    private static BufferedImage fit(BufferedImage source, int max) {
        int w = source.getWidth();
        int h = source.getHeight();
        double scale = Math.min(1.0, (double) max / Math.max(w, h));
        int sw = Math.max(1, (int) Math.round(w * scale));
        int sh = Math.max(1, (int) Math.round(h * scale));
        return draw(source, 0, 0, w, h, sw, sh);
    }

    /** The centre square, scaled to size. */
    private static BufferedImage square(BufferedImage source, int size) {
        int side = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - side) / 2;
        int y = (source.getHeight() - side) / 2;
        return draw(source, x, y, side, side, size, size);
    }

    private static BufferedImage draw(BufferedImage source, int x, int y, int w, int h, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.drawImage(source, 0, 0, width, height, x, y, x + w, y + h, null);
        g.dispose();
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, format, out)) {
                throw new IOException("no " + format + " writer");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
