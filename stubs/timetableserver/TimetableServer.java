// Stand-in for the university's timetable server (the Facultad de Ingeniería's "consulta de
// horarios" pages that the "UNAM Web" configuration downloads), which can't be had here. It is not
// part of the program: it serves pages computed from a local data file, on this machine only.
package timetableserver;

import com.csvreader.CsvReader;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * A small HTTP server on the loopback address. The data file holds timetable rows in the columns
 * of the CSV import (clave, asignatura, grupo, inicio, fin, lu, ma, mi, ju, vi, sa, profesor; no
 * header row; UTF-8), and is read again for every request. A thirteenth column, when given, names
 * one more subject whose table lists the row too, after the rows read before it.
 * <ul>
 * <li>A clean URL ending in an id ({@code /any/path/1120}) or a query ({@code ?name=1120}): a page
 * with one table, a header row and one row per row of that subject in the file.</li>
 * <li>An id not in the file: a page without a table.</li>
 * <li>Any other path ({@code /}, {@code /consulta/}, {@code /consulta}): every subject, a table
 * each.</li>
 * </ul>
 * Cells are written as they are in the file; the program's HtmlTableParser reads cell text
 * without decoding entities.
 *
 * Start: {@code TimetableServer <port> <data file>} (port 0 takes a free one).
 */
public final class TimetableServer {

    private static final String[] HEADER = {"Clave", "Asignatura", "Grupo", "Inicio", "Fin", "Lu", "Ma",
        "Mi", "Ju", "Vi", "Sa", "Profesor"};

    private TimetableServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: TimetableServer <port> <data file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Timetable stand-in serving " + args[1] + " on port "
            + server.getAddress().getPort() + " (this machine only)");
    }

    /** Starts serving the data file on the loopback address; the server's address tells the port. */
    public static HttpServer start(int port, final String dataFile) throws IOException {
        return start(port, dataFile, StandardCharsets.UTF_8, false);
    }

    /** As start, with the pages in that charset (named in the content type), gzip-compressed if asked. */
    public static HttpServer start(int port, final String dataFile, final Charset charset, final boolean gzip)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = page(exchange.getRequestURI(), read(dataFile)).getBytes(charset);
            } catch (IOException e) {
                status = 500;
                body = ("Cannot read " + dataFile + ": " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=" + charset.name());
            if (gzip) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(status, gzip ? 0 : body.length);
            try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The rows of the file grouped by subject id, in the file's order. */
    private static Map<String, List<String[]>> read(String dataFile) throws IOException {
        Map<String, List<String[]>> offer = new LinkedHashMap<String, List<String[]>>();
        CsvReader in = new CsvReader(dataFile, ',', StandardCharsets.UTF_8);
        try {
            while (in.readRecord()) {
                String[] row = in.getValues();
                if (row.length == 0 || row[0].trim().isEmpty()) {
                    continue;
                }
                offer.computeIfAbsent(row[0].trim(), k -> new ArrayList<String[]>()).add(row);
                if (row.length > 12 && !row[12].trim().isEmpty()) {
                    offer.computeIfAbsent(row[12].trim(), k -> new ArrayList<String[]>()).add(row);
                }
            }
        } finally {
            in.close();
        }
        return offer;
    }

    /**
     * The requested id: a query's value, or the path's last part when it ends in a digit (so that
     * {@code /consulta1120}, a clean URL without its slash, asks for an unknown id); null for the
     * whole offer.
     */
    private static String id(URI uri) {
        String query = uri.getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq >= 0) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        String path = uri.getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        return last.matches(".*\\d") ? last : null;
    }

    private static String page(URI uri, Map<String, List<String[]>> offer) {
        String id = id(uri);
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\">")
            .append("<title>Consulta de horarios</title></head>\n<body>\n");
        if (id == null) {
            for (List<String[]> rows : offer.values()) {
                table(html, rows);
            }
        } else if (offer.containsKey(id)) {
            table(html, offer.get(id));
        } else {
            html.append("<p>No hay grupos de la asignatura ").append(id).append(".</p>\n");
        }
        return html.append("</body>\n</html>\n").toString();
    }

    private static void table(StringBuilder html, List<String[]> rows) {
        html.append("<h2>").append(rows.get(0)[0]).append(' ')
            .append(rows.get(0).length > 1 ? rows.get(0)[1] : "").append("</h2>\n<table border=\"1\">\n<tr>");
        for (String name : HEADER) {
            html.append("<th>").append(name).append("</th>");
        }
        html.append("</tr>\n");
        for (String[] row : rows) {
            html.append("<tr>");
            for (int i = 0; i < HEADER.length; i++) {
                html.append("<td>").append(i < row.length ? row[i].trim() : "").append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</table>\n");
    }
}
