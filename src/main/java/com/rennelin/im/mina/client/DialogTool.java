/*
 * Keeps one process-wide MINA socket connection to the message server and sends chat messages over
 * it as serialized IMRequest objects. All state is static and shared by every instance: connect
 * loads the user id, team ids and app identity once, builds the connector once, opens a session
 * when none is live and then writes a login request. send wraps an IMDto in an IMRequest carrying
 * that identity and writes it only while the session is connected, and sendText is the JSON entry
 * point for a web view.
 */
package com.rennelin.im.mina.client;

import android.content.Context;

import com.rennelin.eminview.mobile.plt.EminDbHelper;
import com.rennelin.eminview.mobile.plt.EminWebViewActivity;
import com.rennelin.eminview.mobile.rmsa.R;
import com.rennelin.eminview.mobile.rmsa.receiver.NetstateReceiver;
import com.rennelin.eminview.mobile.util.AppLog;
import com.rennelin.im.mina.message.IMDto;
import com.rennelin.im.mina.message.IMRequest;
import com.rennelin.im.mina.message.heartbeat.HeartBeatUtil;

import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONArray;
import org.json.JSONObject;

public class DialogTool {
	
	// 用于心跳的消息内容
	public static final String HEARTBEAT_MESSAGE = "HeartBeat";
	// 连接超时（毫秒）
	private static final int CONNECTION_TIMEOUT_MILLIS = 10000;
	// 心跳间隔时间，每间隔30秒无读写或其他操作，会发送一次心跳（秒）
	private static final int HEARTBEAT_INTERVAL_SECONDS = 30;
	// 心跳服务等待反馈时间，超过15秒无反馈，会认为连接断开（秒）
	private static final int HEARTBEAT_TIMEOUT_SECONDS = 15;
	// 如果在CLIENT_IDLETIME_SECONDS时间内，无任何读写操作，会进入session的空闲状态（秒）
	private static final int CLIENT_IDLETIME_SECONDS = 60;

	private static Context context = null;
	/**
	 * Non-null only after the identity and server settings have loaded in connect; send uses it to
	 * decide whether connect must run first.
	 */
	private static String msgserver_ip = null;
	private static Integer msgserver_port = null;
	private static SocketConnector connector = null;
	private static IoSession session = null;

	/**
	 * Also serves as the loaded flag in connect: while it is null, the User and Team tables are
	 * read again.
	 */
	private static Long personId = null;
	private static Long[] groupIds = null;
	private static String fromApp = null;
	private static String fromAppHost = null;
	
	public String sendText (EminWebViewActivity oWebView, String args) {
		// Result codes: 1 written, -1 no network or no live session, 0 if args could not be
		// parsed; a JSON without "seq" makes getString throw and yields "0".
		int success = 0;
		try {
			JSONObject json = new JSONObject(args);

			IMDto imDto = new IMDto();
			imDto.setTargetType(json.getString("targetType"));
			imDto.setTargetId(json.getLong("targetId"));
			imDto.setSeq(json.getString("seq"));
			imDto.setMsgType("text");
			imDto.setContent(json.getString("msg"));
			
			success = DialogTool.send(oWebView.getApplicationContext(), imDto);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "" + success;
	}
	
	public static int send(Context context, IMDto imDto) {
		boolean send = false;
		// connect runs here only while the server address is unloaded, so after that a dropped
		// session is not reopened and send returns -1 until connect is called again.
		if(NetstateReceiver.getNetAvailable(context) && (null != msgserver_ip || connect(context))) {
			IMRequest im = new IMRequest();
			
			im.setFromApp(fromApp);
			im.setFromAppHost(fromAppHost);
			im.setFromId(personId);
			im.setGroupId(groupIds);
			
			im.setTargetType(imDto.getTargetType());
			im.setTargetId(imDto.getTargetId());
			im.setMsgType(imDto.getMsgType());
			im.setContent(imDto.getContent());
			im.setFileName(imDto.getFileName());
			im.setSeq(imDto.getSeq());
			
			if (null != session && session.isConnected()) {
				// write is asynchronous in MINA, so 1 means queued on a connected session, not
				// delivered.
				session.write(im);
				send = true;
			}
		}
		return send ? 1 : -1;
	};
	
	public static void disconnect() {
		//清理连接
		if (null != session) {
			// close(true) closes at once without flushing pending writes; the reference is kept,
			// so the next connect sees it disconnected and opens a new session.
			session.close(true);
		}
	};

	/**
	 * 连接服务器并发送登录消息
	 */
	public static boolean connect(Context context) {
		boolean connected = false;
		
		AppLog.debug("Dialog", "[发]连接");
		
		if (DialogTool.context == null) {
			DialogTool.context = context;
		}
		
		if (DialogTool.personId == null) {
			EminDbHelper dbh = EminDbHelper.getInstance();
			try {
				JSONArray jsonUsers = new JSONArray(dbh.selectSql("SELECT * FROM User"));
				// Without a user row there is no identity to send, so no connection is attempted
				// and false is returned.
				if (jsonUsers.length() == 0) {
					return connected;
				}
				DialogTool.personId = jsonUsers.getJSONObject(0).getLong("id");
				
				JSONArray jsonTeams = new JSONArray(dbh.selectSql("SELECT * FROM Team"));
				Long[] groupIds = new Long[jsonTeams.length()];
				for (int i = 0; i < jsonTeams.length(); i++) {
					groupIds[i] = jsonTeams.getJSONObject(i).getLong("id");
				}
				DialogTool.groupIds = groupIds;
				
				DialogTool.fromApp = context.getString(R.string.app_code);
				DialogTool.fromAppHost = context.getString(R.string.server_ip);
			} catch (Exception e) {
				e.printStackTrace();
				return connected;
			}
			
			// Set only after the try succeeds, so a failed load leaves msgserver_ip null and the
			// next send retries connect.
			DialogTool.msgserver_ip = context.getString(R.string.msgserver_ip);
			DialogTool.msgserver_port = Integer.valueOf(context.getString(R.string.msgserver_port));
		}

		try {
			if (connector == null) {
				// 实例化连接器
				connector = new NioSocketConnector();
				// 设置连接超时检查时间
				connector.setConnectTimeoutMillis(CONNECTION_TIMEOUT_MILLIS);

				// The codec goes before keep-alive, so incoming bytes become IMRequest/IMResponse
				// objects before the heartbeat factory checks their type, and outgoing heartbeat
				// requests still get serialized.
				DefaultIoFilterChainBuilder filterChain = connector.getFilterChain();
				// 添加对象序列化编解码过滤器
				filterChain.addLast("codec", new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
				
				// 心跳机制
				KeepAliveFilter heartBeatFilter = HeartBeatUtil.getClientKeepAliveFilter(IdleStatus.BOTH_IDLE, HEARTBEAT_INTERVAL_SECONDS, HEARTBEAT_TIMEOUT_SECONDS);
				// With these settings, after 30 seconds without reads or writes a heartbeat
				// request goes out; if no heartbeat response comes within 15 more seconds, this
				// handler closes the session.
				KeepAliveRequestTimeoutHandler keepAliveRequestTimeoutHandler = new KeepAliveRequestTimeoutHandler() {
					@Override
					public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
						// 心跳请求超时未收到服务端反馈，说明连接出现问题，关闭会话
						AppLog.debug("Dialog", "no heartBeat response received within " + filter.getRequestTimeout() + " seconds,go to close session");
						session.close(true);
					}
				};
				heartBeatFilter.setRequestTimeoutHandler(keepAliveRequestTimeoutHandler);
				filterChain.addLast("keep-alive", heartBeatFilter);
				// 设置远程服务器地址
				InetSocketAddress address = new InetSocketAddress(msgserver_ip, msgserver_port);
				connector.setDefaultRemoteAddress(address);
				// 设置该session的空闲状态，以及进入该状态的时间
				connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, CLIENT_IDLETIME_SECONDS);
				// 连接器设置handler
				connector.setHandler(new DialogAdapter(context));
			}

			// A live session is reused, but the login request below is written on every successful
			// call.
			if (null == session || !session.isConnected()) {
				// 连接服务产生会话对象
				ConnectFuture future = connector.connect();
				// Blocks the caller for up to the 10-second connect timeout; if connecting failed,
				// getSession throws and the catch returns false.
				future.awaitUninterruptibly();
				session = future.getSession();
			}
			
			AppLog.debug("Dialog", "[发]登录");
			
			IMRequest imsg = new IMRequest();
			imsg.setFromApp(fromApp);
			imsg.setFromAppHost(fromAppHost);
			imsg.setFromId(personId);
			imsg.setGroupId(groupIds);
			imsg.setMsgType("login");
			session.write(imsg);
			
			connected = true;
		} catch (Exception e) {
			AppLog.warn("Dialog", e.getMessage());
			return connected;
		}
		return connected;
	}
}
