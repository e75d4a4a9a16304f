// Stand-in for the operator's web SMS gateway: a small working replacement (JDK only) that
// draws captchas, checks each SMS as the gateway does and "delivers" it by printing it.
// The JVM's http.proxyHost/http.proxyPort point the app's URLs at it, in proxy form.
// Start alone: java stubs/gateway/bsm/SmsGateway.java <port>
package bsm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class SmsGateway {

	static final int MAX_SMS_PER_DAY = 5;
	static final int MAX_MESSAGE_LENGTH = 728;
	static final String CODE_CHARS = "ABCDEFGHJKLMNPRSTUWXYZ23456789";

	public final Map<String, String> captchas = new ConcurrentHashMap<>();
	public final List<String> delivered = new CopyOnWriteArrayList<>();
	public volatile String lastCaptchaId;
	private final Map<String, Integer> sentToday = new ConcurrentHashMap<>();
	private final Random random = new Random();
	private final HttpServer server;

	public SmsGateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bsm/jcaptcha", this::captcha);
		server.createContext("/bsm/service/SendSmsService", this::send);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SmsGateway gateway = new SmsGateway(Integer.parseInt(args[0]));
		System.out.println("SMS gateway replacement on 127.0.0.1:" + gateway.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// GET jcaptcha?<random>&size=big&captchaId=<id>&widget=true: a new code, as a PNG
	private void captcha(HttpExchange exchange) throws IOException {
		String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
		int start = query.indexOf("&captchaId=");
		if (start < 0) {
			answer(exchange, 500, "Internal error");
			return;
		}
		String id = query.substring(start + 11, query.indexOf('&', start + 1));
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		}
		captchas.put(id, code.toString());
		lastCaptchaId = id;

		BufferedImage image = new BufferedImage(200, 70, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 70);
		g.setColor(Color.GRAY);
		for (int i = 0; i < 5; i++) {
			g.drawLine(0, random.nextInt(70), 200, random.nextInt(70));
		}
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		g.drawString(code.toString(), 25, 50);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		answer(exchange, 200, "image/png", png.toByteArray());
	}

	// POST SendSmsService: 7|0|12, a table of 12 strings, then numbers
	private void send(HttpExchange exchange) throws IOException {
		String[] fields = new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8).split("\\|");
		boolean readable = fields.length > 15 && fields[0].equals("7")
				&& fields[1].equals("0") && fields[2].equals("12")
				&& fields[6].equals("send");
		for (int i = 15; readable && i < fields.length; i++) {
			readable = fields[i].matches("\\d+");
		}
		if (!readable) {
			answer(exchange, 500, "Internal error");
			return;
		}
		String code = unquote(fields[8]), message = unquote(fields[11]), receiver = unquote(fields[13]),
				sender = unquote(fields[14]);
		String client = exchange.getRemoteAddress().getAddress().getHostAddress() + " " + LocalDate.now();
		String fault = null;
		if (!code.equalsIgnoreCase(captchas.remove(fields[9]))) {
			fault = "IncorrectCaptchaTextException";
		} else if (sender.isBlank() || message.isBlank()) {
			fault = "ValidationException";
		} else if (!receiver.matches("(\\+?48)?\\d{9}")) {
			fault = "InvalidReceiverException";
		} else if (message.length() > MAX_MESSAGE_LENGTH) {
			fault = "MessageTooLongException";
		} else if (message.matches("(?is).*(https?://|www\\.).*")) {
			fault = "ForbiddenSmsContentException";
		} else if (sentToday.merge(client, 1, Integer::sum) > MAX_SMS_PER_DAY) {
			fault = "MaxSmsFromOneIPException";
		}
		if (fault == null) {
			String sms = "SMS to " + receiver + " from " + sender + ": " + message;
			delivered.add(sms);
			System.out.println(sms);
			answer(exchange, 200, "//OK[1,[\"SendMessageResponse\"],0,7]");
		} else {
			answer(exchange, 200, "//EX[1,[\"" + fault + "\"],0,7]");
		}
	}

	// In a GWT-RPC string \! stands for a pipe and \\ for a backslash
	private static String unquote(String text) {
		return Pattern.compile("\\\\(.)").matcher(text).replaceAll(m -> m.group(1).equals("!") ? "|" : "\\\\");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		answer(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
