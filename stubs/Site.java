// Stand-in for the site that the app's URLs name, which can't be reached from here. It serves, on
// this machine's loopback address, what the app parses, built on each request from a content
// folder (stubs/site):
//   galleries/NAME/*.png  a gallery: an item of /feeds/rss/photos, the page /galleries/NAME in the
//                         "thumbs" markup (the "stage" markup when the folder holds a file "stage"),
//                         and its pictures
//   videos/NAME.png       a video: an item of /feeds/rss/videos (NAME.png is its thumbnail) and the
//                         page /videos/NAME holding an <object> player
// Start: java stubs/Site.java [folder] [port]   (port 80 by default, as the app's URLs carry none;
// stubs/hosts points the site's host name at this machine).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Site {

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args.length > 0 ? args[0] : "stubs/site").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(root, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Site stand-in serving " + root + " on port " + port);
    }

    static void serve(Path root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Path file = root.resolve(path.substring(1)).normalize();
        Path galleries = root.resolve("galleries"), videos = root.resolve("videos");
        String page = null;
        if (path.equals("/feeds/rss/photos")) {
            StringBuilder items = new StringBuilder();
            for (Path gallery : list(galleries, Files::isDirectory)) {
                List<Path> pictures = pictures(gallery);
                String name = gallery.getFileName().toString();
                if (!pictures.isEmpty())
                    items.append(item(name, site + "/galleries/" + name,
                            "/galleries/" + name + "/" + pictures.get(0).getFileName(), gallery));
            }
            page = feed("Photos", items);
        } else if (path.equals("/feeds/rss/videos")) {
            StringBuilder items = new StringBuilder();
            for (Path thumb : pictures(videos)) {
                String name = thumb.getFileName().toString().replaceFirst("\\.png$", "");
                items.append(item(name, site + "/videos/" + name, "/videos/" + thumb.getFileName(), thumb));
            }
            page = feed("Videos", items);
        } else if (file.startsWith(root) && Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
            return;
        } else if (Files.isDirectory(file) && galleries.equals(file.getParent())) {
            page = galleryPage(file);
        } else if (videos.equals(file.getParent()) && Files.isRegularFile(Paths.get(file + ".png"))) {
            String name = file.getFileName().toString();
            page = "<html><head><title>" + escape(name) + "</title></head><body>\n<h1>" + escape(name) + "</h1>\n"
                    + "<object id=\"player\" width=\"480\" height=\"270\"><param name=\"video\" value=\"/videos/"
                    + name + "\" /></object>\n</body></html>\n";
        }
        if (page == null)
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, page.startsWith("<?xml") ? "text/xml" : "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A gallery page: anchors closed by a "#" anchor, or, for a "stage" gallery, img tags. */
    static String galleryPage(Path gallery) throws IOException {
        String name = gallery.getFileName().toString();
        boolean stage = Files.exists(gallery.resolve("stage"));
        StringBuilder html = new StringBuilder("<html><head><title>" + escape(name) + "</title></head><body>\n");
        html.append(stage ? "<div class=\"stage\">\n" : "<div class=\"thumbs\">\n");
        for (Path picture : pictures(gallery)) {
            String src = "/galleries/" + name + "/" + picture.getFileName();
            html.append(stage ? "<img src=\"" + src + "\"\n     alt=\"" + picture.getFileName() + "\"/>\n" : "<a href=\"" + src + "\"><img src=\"" + src + "\" /></a>\n");
        }
        html.append("</div>\n");
        html.append(stage ? "<div class=\"wwe-carousel-slider\"></div>\n" : "<a href=\"#\" class=\"more\">More</a>\n");
        return html.append("</body></html>\n").toString();
    }

    static String feed(String title, StringBuilder items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n<title>" + title + "</title>\n"
                + items + "</channel></rss>\n";
    }

    /** An RSS item; the description holds the thumbnail as an escaped img tag. */
    static String item(String title, String link, String thumb, Path dated) throws IOException {
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(Files.getLastModifiedTime(dated).toMillis()));
        return "<item>\n<title>" + escape(title) + "</title>\n<link>" + link + "</link>\n"
                + "<description>" + escape("<img src=\"" + thumb + "\" />") + "</description>\n"
                + "<pubDate>" + date + "</pubDate>\n</item>\n";
    }

    static List<Path> pictures(Path folder) throws IOException {
        return list(folder, p -> p.getFileName().toString().endsWith(".png"));
    }

    static List<Path> list(Path folder, java.util.function.Predicate<Path> filter) throws IOException {
        if (!Files.isDirectory(folder))
            return List.of();
        try (Stream<Path> paths = Files.list(folder)) {
            return paths.filter(filter).sorted().collect(Collectors.toList());
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
