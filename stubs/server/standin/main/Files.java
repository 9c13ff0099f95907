package standin.main;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The file store behind {base_ws}/mapservice/files/down/{id} (URL.FILES): module zips, icons,
 * splash and banner images, release packages. Files are kept in memory under the ids put() hands
 * out.
 */
final class Files implements HttpHandler {

    static final String ROOT = "/ws/mapservice/files/down";

    private static final class Entry {
        final String name;
        final String type;
        final byte[] data;

        Entry(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    private static final Map<String, Entry> FILES = new LinkedHashMap<String, Entry>();
    private static int next = 1;

    /** Stores a file and returns its id. */
    static synchronized String put(String name, String type, byte[] data) {
        String id = "f" + (next++);
        FILES.put(id, new Entry(name, type, data));
        return id;
    }

    private static synchronized Entry get(String id) {
        return FILES.get(id);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange, ROOT);
        String id = call.path.startsWith("/") ? call.path.substring(1) : call.path;
        Entry e = call.isGet() ? get(id) : null;
        if (e == null) {
            call.notFound();
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + e.name + "\"");
        call.send(200, e.type, e.data);
    }

    /** A zip of the given entries (name -> text). */
    static byte[] zip(Map<String, String> entries) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return png(image);
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
