/*
 * Registers two IQ handlers and a small HTTP server that share one in-memory map of files keyed by
 * name. An upload request with a valid filename gets a slot whose put and get URLs are the same
 * local address. A file lookup by name answers the stored file's size, MIME type and URL, or
 * item-not-found. startHttp starts the HTTP server, and later calls return early. PUT or POST
 * stores the whole body under the name with its Content-Type, or application/octet-stream when
 * there is none, and GET returns it. Nothing removes a file, and a second PUT of the same name
 * replaces the first.
 */
package standin.xmpp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Offline files on offlinefile.im.company.example, part of the XMPP stand-in (the messenger's XMPP server
 * can't be had here): an XEP-0363 upload slot for a file name (the md5 of chat media, or the
 * session id of a sent file), the bytes by HTTP PUT and GET on 127.0.0.1:5280/offlinefile/name,
 * and &lt;file xmlns="urn:xmpp:rooyee:offlinefile:v1" hash=".."/&gt; to look a file up by name.
 * The files are kept in memory.
 */
final class OfflineFiles extends Service {

    static final int HTTP_PORT = 5280;
    static final String NAMESPACE = "urn:xmpp:rooyee:offlinefile:v1";
    static final String UPLOAD = "urn:xmpp:http:upload:0";

    private static final String ROOT = "/offlinefile/";

    private static final class StoredFile {
        final byte[] bytes;
        final String mime;

        StoredFile(byte[] bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }
    }

    private static final Map<String, StoredFile> FILES = new HashMap<String, StoredFile>();

    private static HttpServer http;

    OfflineFiles() {
        super("offlinefile", "Offline files", NAMESPACE, UPLOAD);
    }

    static String url(String name) {
        return "http://127.0.0.1:" + HTTP_PORT + ROOT + name;
    }

    /** A file name of the service: letters, digits, dot, dash and underscore. */
    private static boolean valid(String name) {
        return name != null && name.length() > 0 && name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".");
    }

    private static StoredFile get(String name) {
        synchronized (FILES) {
            return FILES.get(name);
        }
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(UPLOAD, new Stanzas.IqHandler("request", UPLOAD) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                String name = iq.getFirstInnerElement().getAttributeValue("filename");
                if (!valid(name)) {
                    return Stanzas.error(iq, StanzaErrorCondition.BAD_REQUEST);
                }
                return reply(iq, from).startInnerElement("slot", UPLOAD).startInnerElement("put", UPLOAD)
                        .addAttribute("url", url(name)).endInnerElement().startInnerElement("get", UPLOAD)
                        .addAttribute("url", url(name)).endInnerElement().endInnerElement().build();
            }
        }));
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Stanzas.IqHandler("file", NAMESPACE) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                XMLElement request = iq.getFirstInnerElement();
                String name = request.getAttributeValue("hash");
                StoredFile file = valid(name) ? get(name) : null;
                if (file == null) {
                    return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
                }
                return reply(iq, from).startInnerElement("file", NAMESPACE).addAttribute("hash", name)
                        .addAttribute("size", String.valueOf(file.bytes.length))
                        .addAttribute("mime", file.mime).addAttribute("url", url(name)).endInnerElement().build();
            }
        }));
    }

    /** The HTTP side: PUT stores a file, GET hands it out. */
    static synchronized void startHttp() throws IOException {
        if (http != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        server.createContext(ROOT, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        http = server;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(ROOT.length());
        if (!valid(name)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method) || "POST".equals(method)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            String mime = exchange.getRequestHeaders().getFirst("Content-Type");
            synchronized (FILES) {
                FILES.put(name, new StoredFile(bytes.toByteArray(), mime == null ? "application/octet-stream" : mime));
            }
            exchange.sendResponseHeaders(201, -1);
        } else if ("GET".equals(method)) {
            StoredFile file = get(name);
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", file.mime);
            exchange.sendResponseHeaders(200, file.bytes.length == 0 ? -1 : file.bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(file.bytes);
            out.close();
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
    }
}
