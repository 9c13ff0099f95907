package standin.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * base_other (OtherRestClient): the banners of the app page, the plain pages that banners, the
 * splash ad and service menus link to, and the documents (PDF, text) that module pages show.
 */
final class OtherRoot implements HttpHandler {

    static final String ROOT = "/other";

    /** page name -> [title, text] */
    private final Map<String, String[]> pages = new LinkedHashMap<String, String[]>();
    private final List<JsonObject> banners = new ArrayList<JsonObject>();
    /** document name -> [content type, bytes]: what module pages open through PdfPlugin */
    private final Map<String, Object[]> docs = new LinkedHashMap<String, Object[]>();

    OtherRoot() {
        pages.put("welcome", new String[]{"Welcome", "Chat, meet and work together in one app."});
        pages.put("news", new String[]{"Company news", "All news of the company in one place."});
        pages.put("security", new String[]{"Security week", "Lock your screen when you leave your desk."});
        docs.put("handbook.pdf", new Object[]{"application/pdf", pdf("Staff handbook", 2)});
        docs.put("travel.pdf", new Object[]{"application/pdf", pdf("Travel rules", 1)});
        // a plain text file as an office PC writes it (GBK, no byte order mark), and one in UTF-8 with its mark
        docs.put("canteen.txt", new Object[]{"text/plain", "\u98df\u5802\u901a\u77e5\r\nThe canteen opens at 7:00.\r\n"
                .getBytes(java.nio.charset.Charset.forName("GBK"))});
        docs.put("rules.txt", new Object[]{"text/plain", ("\ufeffHouse rules\n\u5b89\u5168\u7b2c\u4e00\n")
                .getBytes(StandardCharsets.UTF_8)});
        banners.add(banner("Security week", 0x283593, "http://127.0.0.1:18080/other/page/security", 1, null,
                System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        banners.add(banner("Your schedule", 0xEF6C00, "com.branoro.mip.schedule", 2, "{\"view\":\"today\"}",
                System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        banners.add(banner("Company news", 0xC62828, "http://127.0.0.1:18080/other/page/news", 1, null,
                System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
    }

    private static JsonObject banner(String title, int colour, String link, int type, String extra, long until) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("image", Files.put("banner-" + title.hashCode() + ".png", "image/png", Files.png(750, 300, colour)));
        o.addProperty("link", link);
        o.addProperty("type", type);
        if (extra != null) {
            o.addProperty("extra", extra);
        }
        o.addProperty("until", until);
        return o;
    }

    /** A PDF of the given number of pages, each with the title and its page number. */
    private static byte[] pdf(String title, int pages) {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            com.itextpdf.text.Document document = new com.itextpdf.text.Document();
            com.itextpdf.text.pdf.PdfWriter.getInstance(document, out);
            document.open();
            for (int i = 1; i <= pages; i++) {
                if (i > 1) {
                    document.newPage();
                }
                document.add(new com.itextpdf.text.Paragraph(title + " - page " + i));
            }
            document.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call c = new Call(exchange, ROOT);
        if (c.isGet() && c.path.equals("/banners")) {
            c.json(banners(c.qInt("top", 0), c.q("appKey")));
        } else if (c.isGet() && c.path.startsWith("/doc/") && docs.containsKey(c.path.substring(5))) {
            Object[] doc = docs.get(c.path.substring(5));
            c.send(200, (String) doc[0], (byte[]) doc[1]);
        } else if (c.isGet() && c.path.startsWith("/page/") && pages.containsKey(c.path.substring(6))) {
            String[] page = pages.get(c.path.substring(6));
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head><body><h1>"
                    + page[0] + "</h1><p>" + page[1] + "</p></body></html>";
            c.send(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            c.notFound();
        }
    }

    /** The first top banners that still run, in their order. */
    private synchronized JsonObject banners(int top, String appKey) {
        if (!Accounts.APP_KEY.equals(appKey)) {
            return Call.fail("1003", "Unknown app key");
        }
        JsonArray list = new JsonArray();
        for (JsonObject b : banners) {
            if (list.size() >= top) {
                break;
            }
            if (b.get("until").getAsLong() > System.currentTimeMillis()) {
                JsonObject o = b.deepCopy();
                o.remove("until");
                list.add(o);
            }
        }
        return Call.ok(list);
    }
}
