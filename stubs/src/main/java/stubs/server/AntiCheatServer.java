// Stand-in for the anti-cheat server, which can't be had here (see README).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the anti-cheat server that the prop asset's URLs name, on localhost only.
 * POST /check answers the signature library's MD5 and download URLs (result 0 when the folder has
 * no main.svd); GET /files/NAME serves a file of the folder; POST /report keeps the posted report
 * and answers {"result":1}.
 * Run alone: java -cp stubs/target/classes stubs.server.AntiCheatServer [port] [folder]
 */
public final class AntiCheatServer
{
	public static final int DEFAULT_PORT = 19080;

	private final HttpServer server;
	private final File folder;
	private final List<String> reports = new ArrayList<String>();

	public AntiCheatServer(int port, File folder) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/check", this::check);
		server.createContext("/report", this::report);
		server.createContext("/files/", this::file);
	}

	public AntiCheatServer start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The bodies of the reports posted so far, oldest first. */
	public List<String> reports()
	{
		synchronized (reports) {
			return new ArrayList<String>(reports);
		}
	}

	private void check(HttpExchange exchange) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		File library = new File(folder, "main.svd");
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
		String answer = library.isFile()
				? "{\"result\":1,\"libMd5\":\"" + md5(Files.readAllBytes(library.toPath())) + "\",\"libUrl\":\""
						+ base + "main.svd\",\"pk2svdUrl\":\"" + base + "pk2svd\"}"
				: "{\"result\":0}";
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void report(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (reports) {
			reports.add(body);
		}
		System.out.println("AntiCheatServer report: " + body);
		send(exchange, 200, "{\"result\":1}".getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(folder, name);
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
			send(exchange, 404, new byte[0]);
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String md5(byte[] data)
	{
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : "001_com/src/main/assets");
		new AntiCheatServer(port, folder).start();
		System.out.println("AntiCheatServer on localhost:" + port + ", serving " + folder.getAbsolutePath());
	}
}
