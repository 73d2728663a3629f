/*
 * Stand-in for the rollout server, which cannot be had here: the update server (wsgetdata.php),
 * the image proxy (wsgetimage.php) and the sites that the links name. JDK only. It listens on
 * 127.0.0.1 and the app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so
 * requests arrive with absolute URIs. The catalogue and the sites' files lie beside it.
 * Subscriptions are billing, which is not rebuilt: every group comes out expired unless a test's
 * own call to pay marks a serial paid for it.
 *
 * Run from the project folder: java stubs/rollout/RolloutServer.java PORT
 */
package rollout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RolloutServer {

	private static final Path DIR = Paths.get("stubs", "rollout");

	private final HttpServer server;
	private int nextSerial = 1001;
	// last catalogue answer sent to each serial
	private final Map<String, String> lastAnswers = new HashMap<>();
	// serial|group -> time until which it is paid
	private final Map<String, Long> paid = new HashMap<>();

	public RolloutServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Marks a serial paid for a group until a time (ms); for tests only. */
	public synchronized void pay(String serial, String group, long until) {
		paid.put(serial + "|" + group, until);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		int code = 200;
		byte[] body = new byte[0];
		try {
			if (uri.getPath().endsWith("/wsgetdata.php")) {
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !auth.startsWith("Basic") || auth.substring(5).trim().isEmpty())
					code = 401;
				else
					body = update(query.getOrDefault("sn", "")).getBytes(StandardCharsets.UTF_8);
			} else if (uri.getPath().endsWith("/wsgetimage.php")) {
				BufferedImage image = ImageIO.read(file(URI.create(query.get("url"))).toFile());
				if (image == null)
					code = 415;
				else
					body = fit(image, Integer.parseInt(query.get("x")), Integer.parseInt(query.get("y")));
			} else {
				body = Files.readAllBytes(file(uri));
			}
		} catch (IOException e) {
			code = 404;
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** The catalogue for a serial, a new serial first for a new install; empty when unchanged. */
	private synchronized String update(String serial) throws IOException {
		String head = "";
		if (serial.isEmpty()) {
			serial = String.valueOf(nextSerial++);
			head = "SYSTEM|APP-SN|" + serial + "\n";
		}
		StringBuilder answer = new StringBuilder();
		for (String line : Files.readAllLines(DIR.resolve("catalogue.txt"), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|", -1);
			if (fields[0].equals("SITE")) {
				fields[3] = String.valueOf(paid.getOrDefault(serial + "|" + fields[1], 0L));
				line = String.join("|", fields);
			}
			answer.append(line).append('\n');
		}
		if (answer.toString().equals(lastAnswers.put(serial, answer.toString())))
			return "";
		return head + answer;
	}

	private static Path file(URI uri) {
		return DIR.resolve("sites").resolve(uri.getHost()).resolve(uri.getPath().substring(1));
	}

	/** The picture scaled to fit width by height, keeping its aspect, as PNG. */
	private static byte[] fit(BufferedImage image, int width, int height) throws IOException {
		double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		scaled.getGraphics().drawImage(image, 0, 0, w, h, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		new RolloutServer(Integer.parseInt(args[0]));
	}
}
