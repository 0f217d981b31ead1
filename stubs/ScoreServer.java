/*
 * Stand-in for Crystaix's online score server, a game's server that is not rebuilt here.
 * Run as: java stubs/ScoreServer.java PORT  (listens on 127.0.0.1 only)
 * The game reaches it through the JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * It takes the POST of ScoreBoard.run(), lc=..&pf=S60&hsdata=name|score|level|chkSum|...,
 * leaves out EMPTY entries and those whose checksum is not HSItem's, keeps a global top ten
 * in memory and answers OK| followed by name|score|level|chkSum| for each of its entries.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScoreServer {

	static final List<String[]> top = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/checksj.php", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String[] f = body.substring(body.indexOf("hsdata=") + 7).split("\\|", -1);
			StringBuilder answer = new StringBuilder("OK|");
			synchronized (top) {
				for (int i = 0; i + 3 < f.length; i += 4)
					add(f[i], f[i + 1], f[i + 2], f[i + 3]);
				for (String[] e : top)
					answer.append(String.join("|", e)).append('|');
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	static void add(String name, String score, String level, String chkSum) {
		int s, l, c;
		try {
			s = Integer.parseInt(score);
			l = Integer.parseInt(level);
			c = Integer.parseInt(chkSum);
		} catch (NumberFormatException e) {
			return;
		}
		if (name.equals("EMPTY") || c != (name.hashCode() * 31 + s) * 31 + l)
			return;
		String[] entry = { name, "" + s, "" + l, "" + c };
		int i = 0;
		for (; i < top.size() && Integer.parseInt(top.get(i)[1]) >= s; i++)
			if (Arrays.equals(top.get(i), entry))
				return;
		if (i < 10) {
			top.add(i, entry);
			if (top.size() > 10)
				top.remove(10);
		}
	}
}
