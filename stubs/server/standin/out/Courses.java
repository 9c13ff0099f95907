package standin.out;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files of the courses the H5 course module hands to the app (root /course): a course page as a
 * zip (index.html at its root, unpacked by the app after download) with its online copy, and an
 * audio lesson (a WAV tone), served with byte ranges so that a paused download resumes.
 * /course/sample.json is the course as the module passes it to MideaCoursePlugin.courseDownLoad;
 * /course/long.json a course whose one lesson comes slowly (8 KB each 100 ms), as over a slow line.
 */
final class Courses implements HttpHandler {

    static final String ROOT = "/course";

    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final Map<String, String> types = new LinkedHashMap<String, String>();
    private static final String SLOW = "/files/lesson2.wav";

    Courses(String base) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Course introduction</title></head>"
                + "<body><h1>Course introduction</h1><p>Welcome to the product training course.</p></body></html>";
        put("/pages/intro.html", "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        put("/files/intro.zip", "application/zip", zip("index.html", page.getBytes(StandardCharsets.UTF_8)));
        put("/files/lesson1.wav", "audio/wav", wav(3, 440));

        Map<String, Object> course = new LinkedHashMap<String, Object>();
        course.put("courseID", "C001");
        course.put("sid", "S001");
        course.put("name", "Product training");
        course.put("extra", "");
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        list.add(entry("F001", "Course introduction", "zip", base + "/files/intro.zip", base + "/pages/intro.html"));
        list.add(entry("F002", "Lesson 1 (audio)", "audio/wav", base + "/files/lesson1.wav", base + "/files/lesson1.wav"));
        course.put("list", list);
        put("/sample.json", "application/json;charset=UTF-8", Http.GSON.toJson(course).getBytes(StandardCharsets.UTF_8));

        put(SLOW, "audio/wav", wav(20, 330));
        Map<String, Object> slow = new LinkedHashMap<String, Object>();
        slow.put("courseID", "C002");
        slow.put("sid", "S001");
        slow.put("name", "Sales basics");
        slow.put("extra", "");
        List<Map<String, String>> lessons = new ArrayList<Map<String, String>>();
        lessons.add(entry("F003", "Lesson 2 (audio)", "audio/wav", base + SLOW, base + SLOW));
        slow.put("list", lessons);
        put("/long.json", "application/json;charset=UTF-8", Http.GSON.toJson(slow).getBytes(StandardCharsets.UTF_8));
    }

    private void put(String path, String type, byte[] data) {
        files.put(path, data);
        types.put(path, type);
    }

    private static Map<String, String> entry(String fileId, String name, String type, String zipurl, String url) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("zipurl", zipurl);
        m.put("filename", name);
        m.put("fileID", fileId);
        m.put("type", type);
        m.put("url", url);
        m.put("extra", "");
        return m;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = Http.path(exchange, ROOT);
        byte[] data = files.get(path);
        if (data == null) {
            Http.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            int from;
            int to;
            try {
                from = Integer.parseInt(r[0].trim());
                to = r.length > 1 && !r[1].trim().isEmpty() ? Integer.parseInt(r[1].trim()) : data.length - 1;
            } catch (NumberFormatException e) {
                from = -1;
                to = -1;
            }
            if (from < 0 || from >= data.length || to < from) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                Http.send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            to = Math.min(to, data.length - 1);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(exchange, path, 206, part);
            return;
        }
        send(exchange, path, 200, data);
    }

    private void send(HttpExchange exchange, String path, int status, byte[] data) throws IOException {
        if (!SLOW.equals(path) || "HEAD".equals(exchange.getRequestMethod())) {
            Http.send(exchange, status, types.get(path), data);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", types.get(path));
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int i = 0; i < data.length; i += 8192) {
                out.write(data, i, Math.min(8192, data.length - i));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    private static byte[] zip(String name, byte[] content) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mono 16-bit 8 kHz PCM WAV file holding a sine tone. */
    private static byte[] wav(int seconds, int hz) {
        int rate = 8000;
        int samples = rate * seconds;
        int dataLength = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLength);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataLength, 4);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);            // PCM
        writeInt(out, 1, 2);            // mono
        writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4);     // byte rate
        writeInt(out, 2, 2);            // block align
        writeInt(out, 16, 2);           // bits per sample
        writeAscii(out, "data");
        writeInt(out, dataLength, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    /** little-endian */
    private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }
}
