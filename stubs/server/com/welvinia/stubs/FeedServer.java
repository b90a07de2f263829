/* Stand-in for the feed server, which can't be had here (see README.md): answers the app's
 * baseUrl requests from stubs/feed.xml on 127.0.0.1:18080, and serves the media that the data
 * names: files from stubs/media, and silent MP3 clips and a live HLS channel made on request. */
package com.welvinia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedServer {
    static final int PORT = 18080;
    private static final int SEGMENT_SECONDS = 2;
    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = serve(PORT, FeedServer::handle);
        }
    }

    /** Serves the handler on 127.0.0.1; null when the port is taken (already serving on this machine). */
    static HttpServer serve(int port, HttpHandler handler) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return null;
        }
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/feed")) {
                send(exchange, 200, "text/xml", feed(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live/channel.m3u8")) {
                send(exchange, 200, "application/x-mpegURL", livePlaylist().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".mp3")) {
                send(exchange, 200, "audio/mpeg", mp3(path.startsWith("/live/") ? SEGMENT_SECONDS
                        : Integer.parseInt(query.get("seconds"))));
            } else if (path.startsWith("/media/") && new File("stubs" + path).isFile()) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "text/vtt",
                        Files.readAllBytes(new File("stubs" + path).toPath()));
            } else if (path.startsWith("/site")) {
                send(exchange, 200, "text/html", ("<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String feed(Map<String, String> query) throws Exception {
        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("stubs/feed.xml")).getDocumentElement();
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>");
        String cmd = String.valueOf(query.get("cmd"));
        if (cmd.equals("getCategories")) {
            for (Element category : children(data, "category")) {
                write(out, category);
            }
        } else if (cmd.equals("getSubcategories")) {
            for (Element category : children(find(data, "category", query.get("CategoryID")), "category")) {
                write(out, category);
            }
        } else if (cmd.equals("getVideos") && query.containsKey("Search")) {
            String search = query.get("Search").toLowerCase(Locale.ROOT);
            NodeList videos = data.getElementsByTagName("video");
            for (int i = 0; i < videos.getLength(); i++) {
                Element video = (Element) videos.item(i);
                if (text(video, "title").toLowerCase(Locale.ROOT).contains(search)
                        || text(video, "description").toLowerCase(Locale.ROOT).contains(search)) {
                    write(out, video);
                }
            }
        } else if (cmd.equals("getVideos")) {
            for (Element video : children(find(data, "category", query.get("CategoryID")), "video")) {
                write(out, video);
            }
        } else if (cmd.equals("getLivePlayout")) {
            schedule(out, find(data, "schedule", query.get("ScheduleID")));
        }
        return out.append("</response>\n").toString();
    }

    /**
     * Lays the schedule's items out around now, repeating them in order from a cycle start at a
     * whole multiple of the cycle's length: the item on now, the one before it, and ten after.
     */
    private static void schedule(StringBuilder out, Element schedule) {
        List<Element> items = children(schedule, "item");
        long cycle = 0;
        for (Element item : items) {
            cycle += Long.parseLong(item.getAttribute("duration"));
        }
        long now = System.currentTimeMillis() / 1000;
        long start = now - now % cycle - cycle;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String previous = "";
        int written = 0;
        for (int i = 0; written < 11; i = (i + 1) % items.size()) {
            Element item = items.get(i);
            long duration = Long.parseLong(item.getAttribute("duration"));
            long end = start + duration;
            String video = "<video id=\"" + start + "\"><start>" + format.format(start * 1000)
                    + "</start><end>" + format.format(end * 1000) + "</end><placeholder>"
                    + (item.getAttribute("placeholder").equals("1") ? 1 : 0) + "</placeholder><duration>"
                    + duration + "</duration><file>" + item.getTextContent().trim() + "</file></video>";
            if (end <= now) {
                previous = video;
            } else {
                out.append(previous).append(video);
                previous = "";
                written++;
            }
            start = end;
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element find(Element data, String name, String id) {
        NodeList list = data.getElementsByTagName(name);
        for (int i = 0; i < list.getLength(); i++) {
            if (((Element) list.item(i)).getAttribute("id").equals(id)) {
                return (Element) list.item(i);
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        for (Element child : children(parent, name)) {
            return child.getTextContent();
        }
        return "";
    }

    /** Writes an entry with its id and its text fields, leaving out what it holds. */
    private static void write(StringBuilder out, Element entry) {
        out.append('<').append(entry.getNodeName()).append(" id=\"").append(entry.getAttribute("id")).append("\">");
        for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && !n.getNodeName().equals("video") && !n.getNodeName().equals("category")) {
                out.append('<').append(n.getNodeName()).append('>')
                        .append(n.getTextContent().replace("&", "&amp;").replace("<", "&lt;"))
                        .append("</").append(n.getNodeName()).append('>');
            }
        }
        out.append("</").append(entry.getNodeName()).append('>');
    }

    /** A live playlist (no end tag) of the last three segments, numbered by the clock. */
    private static String livePlaylist() {
        long sequence = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(sequence - 2).append('\n');
        for (long i = sequence - 2; i <= sequence; i++) {
            out.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nsegment-").append(i).append(".mp3\n");
        }
        return out.toString();
    }

    /** Silent MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz (417 bytes, 1152 samples each). */
    static byte[] mp3(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        for (int i = 0; i < seconds * 44100 / 1152; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }
}
