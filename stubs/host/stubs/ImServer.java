/*
 * Stand-in for the company's IM server (Apache MINA, msgserver_port) and its resource server
 * (msgserverres_port, /IMServer/resource!upload). It speaks the app's own codec and messages
 * (IMRequest in, IMResponse out) and answers heartbeats with the project's server-side
 * HeartBeatUtil.getPassiveKeepAliveFilter. Groups come from stubs/data/groups.json. See README.md.
 */
package stubs;

import com.rennelin.im.mina.message.IMRequest;
import com.rennelin.im.mina.message.IMResponse;
import com.rennelin.im.mina.message.heartbeat.HeartBeatUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImServer extends IoHandlerAdapter {
	private final File dir;
	private final File store;
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	private final MiniHttp resources;
	private final AtomicLong msgIds = new AtomicLong(9000);
	/** person id → its open session */
	private final Map<Long, IoSession> online = new ConcurrentHashMap<Long, IoSession>();
	/** msgId → [person id, message] not yet marked received */
	private final Map<Long, Object[]> undelivered = new ConcurrentHashMap<Long, Object[]>();
	/** every message the server took in, in order */
	public final List<IMRequest> received = new ArrayList<IMRequest>();

	public ImServer(File stubsDir, int port, int resourcePort) throws IOException {
		this.dir = stubsDir;
		this.store = new File(System.getProperty("stubs.store", "target/stub-store"), "resources");
		store.mkdirs();
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		acceptor.getFilterChain().addLast("keep-alive", HeartBeatUtil.getPassiveKeepAliveFilter(IdleStatus.READER_IDLE));
		acceptor.setHandler(this);
		acceptor.setReuseAddress(true);
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		resources = new MiniHttp(resourcePort, this::resource);
	}

	public void stop() throws IOException {
		acceptor.unbind();
		acceptor.dispose();
		resources.stop();
	}

	public void reset() {
		for (IoSession s : online.values()) {
			s.close(true);
		}
		online.clear();
		undelivered.clear();
		synchronized (received) {
			received.clear();
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		IMRequest req = (IMRequest) message;
		synchronized (received) {
			received.add(req);
		}
		if ("login".equalsIgnoreCase(req.getMsgType())) {
			session.setAttribute("personId", req.getFromId());
			online.put(req.getFromId(), session);
			IMResponse ok = new IMResponse();
			ok.setMsgType("login");
			ok.setTime(System.currentTimeMillis());
			session.write(ok);
			sendQueued(req.getFromId(), session);
		} else if ("MSGRECEIVE".equalsIgnoreCase(req.getMsgType()) || "PUSHRECEIVE".equalsIgnoreCase(req.getMsgType())) {
			undelivered.remove(Long.valueOf(req.getContent()));
		} else {
			deliver(req.getFromId(), req.getTargetType(), req.getTargetId(), req.getMsgType(), req.getContent(),
					req.getFileName(), req.getSeq(), session);
		}
	}

	@Override
	public void sessionClosed(IoSession session) {
		Object id = session.getAttribute("personId");
		if (id != null) {
			online.remove(id, session);
		}
	}

	/**
	 * A message from person fromId: acknowledged to the sender (its own copy, with its seq) and delivered
	 * to the target person or to the group's other members.
	 */
	public void deliver(Long fromId, String targetType, Long targetId, String msgType, String content,
			String fileName, String seq, IoSession sender) throws Exception {
		long time = System.currentTimeMillis();
		long msgId = msgIds.incrementAndGet();
		List<Long> to = new ArrayList<Long>();
		if ("group".equals(targetType)) {
			JSONArray members = new JSONObject(CompanyServer.read(dir, "data/groups.json")).optJSONArray(String.valueOf(targetId));
			for (int i = 0; members != null && i < members.length(); i++) {
				if (members.getLong(i) != fromId) {
					to.add(members.getLong(i));
				}
			}
		} else {
			to.add(targetId);
		}
		if (sender != null) {
			sender.write(response(fromId, targetType, targetId, msgType, content, fileName, time, msgId, seq));
		}
		for (Long person : to) {
			long id = msgIds.incrementAndGet();
			queue(person, id, response(fromId, targetType, targetId, msgType, content, fileName, time, id, null));
		}
	}

	/** A push (a message row's JSON) to a person. */
	public void push(Long personId, String content) {
		long id = msgIds.incrementAndGet();
		IMResponse r = new IMResponse();
		r.setMsgType("PUSH");
		r.setMsgId(id);
		r.setContent(content);
		r.setTime(System.currentTimeMillis());
		queue(personId, id, r);
	}

	private void queue(Long person, long msgId, IMResponse r) {
		undelivered.put(msgId, new Object[] { person, r });
		IoSession s = online.get(person);
		if (s != null) {
			s.write(r);
		}
	}

	/** On login: the pushes waiting for this person as one OFM, then the chat messages one by one. */
	private void sendQueued(Long person, IoSession session) throws Exception {
		JSONArray pushes = new JSONArray();
		List<IMResponse> chats = new ArrayList<IMResponse>();
		for (Map.Entry<Long, Object[]> e : undelivered.entrySet()) {
			if (!person.equals(e.getValue()[0])) {
				continue;
			}
			IMResponse r = (IMResponse) e.getValue()[1];
			if ("PUSH".equals(r.getMsgType())) {
				pushes.put(new JSONObject().put("msgId", e.getKey()).put("msgType", "PUSH").put("time", r.getTime())
						.put("content", new JSONObject(r.getContent())));
				undelivered.remove(e.getKey());
			} else {
				chats.add(r);
			}
		}
		if (pushes.length() > 0) {
			IMResponse ofm = new IMResponse();
			ofm.setMsgType("OFM");
			ofm.setContent(pushes.toString());
			session.write(ofm);
		}
		for (IMResponse r : chats) {
			session.write(r);
		}
	}

	private static IMResponse response(Long fromId, String targetType, Long targetId, String msgType, String content,
			String fileName, long time, long msgId, String seq) {
		IMResponse r = new IMResponse();
		r.setFromId(fromId);
		r.setTargetType(targetType);
		r.setTargetId(targetId);
		r.setMsgType(msgType);
		r.setContent(content);
		r.setMediaName(fileName);
		r.setTime(time);
		r.setMsgId(msgId);
		r.setSeq(seq);
		return r;
	}

	/** POST resource!upload stores the multipart file and answers its stored name; GET resource/NAME reads it. */
	private void resource(MiniHttp.Exchange ex) throws IOException {
		String path = ex.path;
		if (path.equals("/IMServer/resource!upload") && "POST".equals(ex.method)) {
			byte[] body = ex.body;
			String head = new String(body, StandardCharsets.ISO_8859_1);
			int nameAt = head.indexOf("filename=\"") + 10;
			String name = new String(body, nameAt, head.indexOf('"', nameAt) - nameAt, StandardCharsets.UTF_8);
			int start = head.indexOf("\r\n\r\n") + 4;
			int end = head.lastIndexOf("\r\n--");
			String stored = msgIds.incrementAndGet() + "_" + name.replaceAll("[/\\\\]", "_");
			Files.write(new File(store, stored).toPath(), java.util.Arrays.copyOfRange(body, start, end));
			ex.send(200, "text/plain;charset=UTF-8", JSONObject.quote(stored).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/IMServer/resource/")) {
			File f = new File(store, URLDecoder.decode(path.substring("/IMServer/resource/".length()), "UTF-8"));
			boolean ok = f.isFile() && f.getParentFile().equals(store);
			ex.send(ok ? 200 : 404, "application/octet-stream", ok ? Files.readAllBytes(f.toPath()) : new byte[0]);
		} else {
			ex.send(404, "text/plain", new byte[0]);
		}
	}
}
