/*
 * Stands in for the map tile servers (OpenStreetMap, Thunderforest, Bing and the others that
 * maps/Mapping names) where there is no internet. It answers /{service}/{z}/{x}/{y}.png with a
 * 256x256 PNG tile drawn from its coordinates: grid lines, the "z/x/y" label and a tint for each
 * map service. Point the program at it with -Dgesticulate.tiles=http://localhost:PORT.
 */
package net.bravavia.draw.tiles;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TileServer {

    private static final Pattern TILE = Pattern.compile("/([A-Za-z0-9_-]+)/(\\d+)/(\\d+)/(\\d+)\\.png");

    private final HttpServer server;

    /**
     * Starts the server on the loopback address; port 0 takes a free port.
     */
    public TileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "tiles");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give as gesticulate.tiles. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] png = drawTile(m.group(1), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    static byte[] drawTile(String service, int z, int x, int y) throws IOException {
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = tile.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // 19 hues: the seven map services all get different ones.
        float hue = Math.floorMod(service.hashCode(), 19) / 19f;
        g2.setColor(Color.getHSBColor(hue, 0.18f, 0.97f));
        g2.fillRect(0, 0, 256, 256);
        g2.setColor(Color.getHSBColor(hue, 0.35f, 0.8f));
        for (int i = 32; i < 256; i += 32) {
            g2.drawLine(i, 0, i, 255);
            g2.drawLine(0, i, 255, i);
        }
        g2.setColor(Color.getHSBColor(hue, 0.7f, 0.45f));
        g2.setStroke(new BasicStroke(2f));
        g2.drawRect(1, 1, 254, 254);
        g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g2.drawString(z + "/" + x + "/" + y, 16, 120);
        g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g2.drawString(service, 16, 146);
        g2.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(tile, "png", out);
        return out.toByteArray();
    }

    /**
     * Runs the server until stopped: java net.bravavia.draw.tiles.TileServer [port], 8081 unless
     * given.
     */
    public static void main(String[] args) throws IOException {
        TileServer tiles = new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Tile server at " + tiles.getBaseUrl());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            tiles.stop();
        }
    }
}
