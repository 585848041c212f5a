/*
 * Stand-in for the company's HTTP server (applications /meris/ and /rms/) and, through the JVM's
 * http.proxyHost, for the AMap reverse-geocoding service. Its data are the files under stubs/data and the
 * pages under stubs/www; every answer is computed from the request and those files. See README.md.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyServer {
	private final File dir;
	private final MiniHttp server;
	/** loginInfo tokens of the users logged in since the server started */
	private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
	/** the requests it took in since the last reset, as "METHOD path?query" */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** messages posted since the server started, after those of data/messages.json */
	private final JSONArray posted = new JSONArray();

	public CompanyServer(File stubsDir, int port) throws IOException {
		this.dir = stubsDir;
		server = new MiniHttp(port, this::handle);
	}

	public void stop() throws IOException {
		server.stop();
	}

	/** Forgets who is logged in, as a restarted server would. */
	public void reset() {
		loggedIn.clear();
		requests.clear();
		synchronized (posted) {
			while (posted.length() > 0) {
				posted.remove(0);
			}
		}
	}

	/** Somebody posts a message (a JSON object like those of data/messages.json). */
	public void postMessage(JSONObject message) {
		synchronized (posted) {
			posted.put(message);
		}
	}

	private void handle(MiniHttp.Exchange ex) throws Exception {
		String path = ex.path;
		requests.add(ex.method + " " + path + (ex.rawQuery == null ? "" : "?" + ex.rawQuery));
		Map<String, String> q = params(ex);
		Map<String, String> cookies = cookies(ex);
		if (!cookies.containsKey("JSESSIONID")) {
			ex.addHeader("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
		}
		if (path.equals("/v3/geocode/regeo")) {
			regeo(ex, q.get("location"));
		} else if (path.equals("/meris/system!pagedown")) {
			pages(ex, q);
		} else if (path.equals("/meris/person!mobileAutoLogin")) {
			login(ex, new JSONObject(q.get("data")));
		} else if (path.equals("/meris/system!apkdown")) {
			apk(ex, q);
		} else if (path.equals("/meris/interfaces/interface!mobileExec")) {
			exec(ex, new JSONObject(q.get("data")));
		} else if (path.equals("/meris/easemob-msg!mobileLoadOldMsgByOther")) {
			chatHistory(ex, new JSONObject(q.get("data")));
		} else if (path.equals("/rms/file/file!downloadFile")) {
			download(ex, "ref", q.get("id"));
		} else if (path.equals("/rms/file/document!downloadDocument")) {
			download(ex, "doc", q.get("id"));
		} else if (path.equals("/rms/system/person!loadPersonIcon")) {
			File icon = new File(dir, "data/icons/" + Long.parseLong(q.get("personId")) + ".png");
			ex.send(icon.exists() ? 200 : 404, "image/png", icon.exists() ? Files.readAllBytes(icon.toPath()) : new byte[0]);
		} else if (path.startsWith("/rms/") && !loggedIn.contains(String.valueOf(cookies.get("loginInfo")))) {
			text(ex, "sessionTimeout");
		} else if (path.equals("/rms/system/message!mobileLoadMessageOld")
				|| path.equals("/rms/system/message!mobileLoadMessageNew")) {
			messages(ex, path.endsWith("New") ? Long.parseLong(q.get("data")) : Long.MIN_VALUE);
		} else {
			ex.send(404, "text/plain", new byte[0]);
		}
	}

	private void pages(MiniHttp.Exchange ex, Map<String, String> q) throws IOException {
		int version = "rms".equals(q.get("appcode")) ? Integer.parseInt(read("data/pages-version.txt").trim()) : 0;
		if (!q.containsKey("version")) {
			text(ex, String.valueOf(version));
			return;
		}
		if (Integer.parseInt(q.get("version")) != version) {
			ex.send(404, "text/plain", new byte[0]);
			return;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			addToZip(zos, new File(dir, "www"), "www/");
		}
		ex.send(200, "application/zip", zip.toByteArray());
	}

	private void addToZip(ZipOutputStream zos, File folder, String prefix) throws IOException {
		for (File f : folder.listFiles()) {
			if (f.isDirectory()) {
				addToZip(zos, f, prefix + f.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
		}
	}

	/** The User row the app sends (imsi, password, cellnumber) against the users' data. */
	private void login(MiniHttp.Exchange ex, JSONObject sent) throws Exception {
		JSONArray users = new JSONArray(read("data/users.json"));
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			JSONObject p = u.getJSONObject("person");
			if (p.getString("mobilephone").equals(sent.optString("cellnumber"))
					&& p.getString("password").equals(sent.optString("password"))) {
				String token = "u" + u.getLong("id") + "x" + Integer.toHexString(p.getString("password").hashCode());
				loggedIn.add(token);
				ex.addHeader("Set-Cookie", "loginInfo=" + token + "; Path=/");
				text(ex, u.toString());
				return;
			}
		}
		text(ex, "e:-1");
	}

	/** Messages changed after the given time; answered in full when the time is not given. */
	private void messages(MiniHttp.Exchange ex, long after) throws Exception {
		JSONArray all = new JSONArray(read("data/messages.json"));
		synchronized (posted) {
			for (int i = 0; i < posted.length(); i++) {
				all.put(posted.get(i));
			}
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("lastModifyTime") > after) {
				out.put(all.getJSONObject(i));
			}
		}
		text(ex, out.toString());
	}

	/** Check (with version: the newer version, if any) or download (without version) of an app. */
	private void apk(MiniHttp.Exchange ex, Map<String, String> q) throws Exception {
		JSONObject apps = new JSONObject(read("data/apps.json"));
		JSONObject app = apps.optJSONObject(String.valueOf(q.get("appcode")));
		if (app == null) {
			text(ex, "e:no such app");
			return;
		}
		File apk = new File(dir, "data/" + app.getString("file"));
		if (!q.containsKey("version")) {
			ex.send(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
			return;
		}
		String[] v = app.getString("version").split("\\.");
		long latest = Long.parseLong(v[0] + String.format("%02d%03d", Long.parseLong(v[1]), Long.parseLong(v[2])));
		JSONObject answer = new JSONObject().put("update", latest > Long.parseLong(q.get("version")));
		if (answer.getBoolean("update")) {
			answer.put("version", app.getString("version")).put("size", apk.length() + "B");
		}
		text(ex, answer.toString());
	}

	/** The general interface, answered in the status/desc/result envelope. */
	private void exec(MiniHttp.Exchange ex, JSONObject data) throws Exception {
		JSONObject env = new JSONObject();
		if ("getUser".equals(data.optString("interface"))) {
			JSONArray users = new JSONArray(read("data/users.json"));
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).getLong("id") == data.optLong("id")) {
					env.put("status", 1).put("desc", "").put("result", users.getJSONObject(i).getJSONObject("person"));
				}
			}
			if (!env.has("status")) {
				env.put("status", -1).put("desc", "用户不存在");
			}
		} else {
			env.put("status", -1).put("desc", "接口不存在:" + data.optString("interface"));
		}
		text(ex, env.toString());
	}

	/** Chat history between name and mine (a chat) or of group name, older than time. */
	private void chatHistory(MiniHttp.Exchange ex, JSONObject q) throws Exception {
		JSONArray all = new JSONArray(read("data/chat-history.json"));
		JSONArray out = new JSONArray();
		String name = q.getString("name"), mine = q.optString("mine");
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			boolean match = "chat".equals(q.getString("type"))
					? m.getString("chatType").equals("chat")
							&& (m.getString("fromCode").equals(name) && m.getString("toCode").equals(mine)
									|| m.getString("fromCode").equals(mine) && m.getString("toCode").equals(name))
					: m.getString("chatType").equals("groupchat") && m.getString("toCode").equals(name);
			if (match && m.getLong("timestamp") < q.getLong("time")) {
				out.put(m);
			}
		}
		text(ex, out.toString());
	}

	private void download(MiniHttp.Exchange ex, String type, String id) throws Exception {
		String name = new JSONObject(read("data/files.json")).getJSONObject(type).optString(String.valueOf(id), null);
		if (name == null) {
			text(ex, "文件不存在:" + id);
			return;
		}
		ex.send(200, "application/octet-stream", Files.readAllBytes(new File(dir, "data/" + name).toPath()));
	}

	/** The place of the data file nearest to "lng,lat". */
	private void regeo(MiniHttp.Exchange ex, String location) throws Exception {
		double lng = Double.parseDouble(location.split(",")[0]), lat = Double.parseDouble(location.split(",")[1]);
		JSONArray places = new JSONArray(read("data/places.json"));
		JSONObject best = null;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			double d = Math.pow(p.getDouble("lng") - lng, 2) + Math.pow(p.getDouble("lat") - lat, 2);
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		// The key parameter AMap requires is never read here, and the answer holds only status "1"
		// and regeocode.formatted_address, which is the name of the listed place nearest to the
		// point by squared difference in degrees, however far away it is. AMap's own service
		// checks the key and also answers with info, infocode and an addressComponent object.
		text(ex, new JSONObject().put("status", "1")
				.put("regeocode", new JSONObject().put("formatted_address", best.getString("name"))).toString());
	}

	private String read(String name) throws IOException {
		return read(dir, name);
	}

	/** A data file of the stand-ins, as text. */
	static String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	static Map<String, String> params(MiniHttp.Exchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.rawQuery;
		String body = new String(ex.body, StandardCharsets.UTF_8);
		String contentType = String.valueOf(ex.headers("Content-type"));
		for (String part : ((query == null ? "" : query) + "&" + (contentType.contains("multipart") ? "" : body)).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static Map<String, String> cookies(MiniHttp.Exchange ex) {
		Map<String, String> c = new HashMap<String, String>();
		for (String h : ex.headers("Cookie")) {
			for (String kv : h.split(";")) {
				String[] p = kv.trim().split("=", 2);
				if (p.length == 2) {
					c.put(p[0], p[1]);
				}
			}
		}
		return c;
	}

	private static void text(MiniHttp.Exchange ex, String s) {
		ex.send(200, "text/plain;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}
}
