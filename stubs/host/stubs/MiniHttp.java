/*
 * Part of the servers' stand-ins: a small HTTP/1.1 server, one request per connection. It takes the
 * request target as it comes (the company's server accepts the app's unencoded {'...'} queries, which
 * the JDK's own server refuses) and the absolute form a proxied request uses. See README.md.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MiniHttp {
	public interface Handler {
		void handle(Exchange ex) throws Exception;
	}

	public static class Exchange {
		public String method, path, rawQuery;
		public byte[] body;
		private final List<String[]> requestHeaders = new ArrayList<String[]>();
		private final List<String[]> responseHeaders = new ArrayList<String[]>();
		private int code = 500;
		private byte[] response = new byte[0];

		/** The values of a request header. */
		public List<String> headers(String name) {
			List<String> out = new ArrayList<String>();
			for (String[] h : requestHeaders) {
				if (h[0].equalsIgnoreCase(name)) {
					out.add(h[1]);
				}
			}
			return out;
		}

		public void addHeader(String name, String value) {
			responseHeaders.add(new String[] { name, value });
		}

		public void send(int code, String type, byte[] body) {
			this.code = code;
			this.response = body;
			addHeader("Content-Type", type);
		}
	}

	private final ServerSocket socket;

	public MiniHttp(int port, final Handler handler) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("MiniHttp:" + port) {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket s = socket.accept();
						new Thread(() -> serve(s, handler)).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() throws IOException {
		socket.close();
	}

	private static void serve(Socket s, Handler handler) {
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			Exchange ex = new Exchange();
			String[] request = line(in).split(" ");
			ex.method = request[0];
			String target = request[1];
			if (target.startsWith("http://")) {
				int slash = target.indexOf('/', 7);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			int q = target.indexOf('?');
			ex.path = q < 0 ? target : target.substring(0, q);
			ex.rawQuery = q < 0 ? null : target.substring(q + 1);
			int length = 0;
			for (String h; !(h = line(in)).isEmpty();) {
				int colon = h.indexOf(':');
				ex.requestHeaders.add(new String[] { h.substring(0, colon).trim(), h.substring(colon + 1).trim() });
				if (h.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(h.substring(colon + 1).trim());
				}
			}
			// The body is read only by Content-Length; a chunked request body, which an HTTP/1.1
			// server decodes, is left unread here and the body stays empty.
			ex.body = new byte[length];
			for (int read = 0; read < length;) {
				read += in.read(ex.body, read, length - read);
			}
			try {
				handler.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				ex.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			date.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The reason phrase is OK for 200 and Error for any other code, not the standard
			// phrase for that code.
			StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.code + " " + (ex.code == 200 ? "OK" : "Error") + "\r\n");
			// Each connection serves one request and says Connection: close, where HTTP/1.1 keeps
			// connections open by default.
			head.append("Date: ").append(date.format(new Date())).append("\r\nConnection: close\r\n");
			head.append("Content-Length: ").append(ex.response.length).append("\r\n");
			for (String[] h : ex.responseHeaders) {
				head.append(h[0]).append(": ").append(h[1]).append("\r\n");
			}
			OutputStream out = c.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(ex.response);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') {
				b.write(c);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}
