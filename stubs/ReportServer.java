// Stand-in for the maker's strategy server and report collector, for trying the library by hand on this machine.
// java stubs/ReportServer.java PORT DIR: GET /strategy?key=K answers DIR/K.json; POST /report/K prints the JSON array received.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReportServer {
	private static Path sDir;

	public static void main(String[] args) throws IOException {
		sDir = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ReportServer::handle);
		server.start();
		System.out.println("listening on 127.0.0.1:" + args[0] + ", strategies in " + sDir);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int code = 404;
		byte[] answer = new byte[0];
		try {
			if (path.equals("/strategy") && exchange.getRequestURI().getRawQuery() != null) {
				for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
					Path file = param.startsWith("key=") ? sDir.resolve(URLDecoder.decode(param.substring(4), "UTF-8") + ".json") : null;
					if (file != null && Files.isRegularFile(file)) {
						answer = Files.readAllBytes(file);
						code = 200;
					}
				}
			} else if (path.startsWith("/report/") && exchange.getRequestMethod().equals("POST")) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				if ("application/octet-stream".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
					body = decode(path.substring("/report/".length()), body);
				}
				System.out.println(path + " " + new String(body, StandardCharsets.UTF_8));
				code = 200;
			}
		} catch (Exception e) {
			System.out.println(path + " " + e);
			code = 400;
		}
		exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(answer);
		}
	}

	/** Undoes ReportPoster's chain as K's strategy file sets it: zip, then AES. */
	private static byte[] decode(String key, byte[] body) throws Exception {
		String strategy = new String(Files.readAllBytes(sDir.resolve(key + ".json")), StandardCharsets.UTF_8);
		if (Pattern.compile("\"encrypt\"\\s*:\\s*true").matcher(strategy).find()) {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("REPLACE_KEY_0016".getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec("REPLACE_IV_00016".getBytes(StandardCharsets.UTF_8)));
			body = cipher.doFinal(body);
		}
		if (Pattern.compile("\"compress\"\\s*:\\s*true").matcher(strategy).find()) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		return body;
	}
}
