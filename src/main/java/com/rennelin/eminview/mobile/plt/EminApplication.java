/*
 * Sets up the process-wide application state: the chat SDK, its notification settings, broadcast
 * receivers for new messages, calls, delivery acknowledgements and command messages, and the local
 * database tables on first launch. That setup runs only in the process whose name matches the app
 * package; other processes return right after the crash handler is installed. A static singleton
 * holds two parallel lists, open activities and the URL each was opened with, which EminApp and
 * other screens read and change through getInstance. Chat account codes are turned back into phone
 * numbers with the same shift-and-subtract arithmetic as MsgTool.codeToPhone, so a sender's name
 * can be looked up in the person table.
 */
package com.rennelin.eminview.mobile.plt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.receiver.CallReceiver;
import com.easemob.util.EMLog;
import com.rennelin.eminview.mobile.rmsa.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class EminApplication extends Application {
	
	private static final String TAG = "EminApplication";

	public static Context applicationContext;
	private NewMessageBroadcastReceiver msgReceiver;
	private CallReceiver callReceiver;
	/**
	 * Set in onCreate; getInstance creates a plain instance only if it is called before that.
	 */
	private static EminApplication app = null;
	public static String currentUserNick = "";

	private String tables[] = null;
	private String initSqls[] = null;

	private String estables[] = null;
	private String esinitSqls[] = null;

	private String backresult = "";
	private String url = null;
	private String mainUrl = null;

	/**
	 * Kept index-aligned with urls: addActivity appends to both and finishActivity removes the
	 * same position from both.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	private List<String> urls = new LinkedList<String>();

	public final String PREF_USERNAME = "username";
	private String userName = null;
	private String passWord = null;

	@Override
	public void onCreate() {

		EminCrashExceptionHandler.init(this);

		applicationContext = this;
		// Assigned before the process check so getInstance returns this system-created instance in
		// every process.
		app = this;
		// 只在主进程中初始化环信SDK
		int pid = android.os.Process.myPid(); 
		String processAppName = getAppName(pid);
		// Each process started for the app runs onCreate; only the one named after the package
		// continues, so the receivers and database setup are not repeated in other processes.
		if(processAppName != null && processAppName.equalsIgnoreCase("com.rennelin.eminview.mobile.rmsa")){
			EMChat.getInstance().init(applicationContext);
		}else{
			Log.e(TAG, "enter the service process!");
			return;
		}

		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setOnNotificationClickListener(new OnNotificationClickListener() {

			@Override
			public Intent onNotificationClick(EMMessage message) {
				Intent intent = new Intent(applicationContext, ChatActivity.class);
				ChatType chatType = message.getChatType();
				if (chatType == ChatType.Chat) { // 单聊信息
					try{
						if(message.getFrom() != null){
							intent.putExtra("userId", message.getFrom());
							EminDbHelper dbh = EminDbHelper.getInstance();

							// Takes the digits after the underscore in the sender code, shifts
							// right by 3 and subtracts the key, giving the phone number stored in
							// person.cellnumber.
							Long n = Long.parseLong(message.getFrom().split("_")[1]);
							Long key = 66399688912L;
							n >>= 3;
							Long fromNickName = n - key;

							JSONArray us = new JSONArray(dbh.selectSql("SELECT name FROM person WHERE cellnumber='" + fromNickName.toString() + "'"));
							Log.i(TAG, fromNickName.toString());
							// Throws if no person row matches, which the catch below absorbs.
							intent.putExtra("userNickName", us.getJSONObject(0).getString("name"));
							intent.putExtra("chatType", 1);
						}else{
							intent = null;
						}
					}catch(Exception e){
						Log.i(TAG, "出错了");
					}
				} else { // 群聊信息
					// message.getTo()为群聊id
					try{
						if(message.getTo() != null){
							intent.putExtra("groupId", message.getTo());
							EminDbHelper dbh = EminDbHelper.getInstance();
							JSONArray us = new JSONArray(dbh.selectSql("SELECT name FROM Team WHERE easeMobId='" + String.valueOf(message.getTo()).replace("'", "''") + "'"));

							Log.i(TAG, message.getTo());
							intent.putExtra("groupName", us.getJSONObject(0).getString("name"));
							intent.putExtra("chatType", 2);
						}else{
							intent = null;
						}
					}catch(Exception e){
						Log.i(TAG, "出错了");
					}
				}
				return intent;
			}
		});
		options.setNotifyText(new OnMessageNotifyListener() {

			@Override
			public String onSetNotificationTitle(EMMessage arg0) {
				return "共振派新消息提醒";
			}

			@Override
			public int onSetSmallIcon(EMMessage arg0) {
				return 0;
			}

			@Override
			public String onNewMessageNotify(EMMessage arg0) {
				return "你的好友发来了一条消息哦";
			}

			@Override
			public String onLatestMessageNotify(EMMessage arg0, int arg1,
					int arg2) {
				// Fills in the counts: with 2 friends and 5 messages the text reads that 2 friends
				// sent 5 messages.
				return arg1 + "个好友发来了" + arg2 + "条消息";
			}
		});
				

		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// 设置广播的优先级别
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);

		IntentFilter callFilter = new IntentFilter(EMChatManager.getInstance()
				.getIncomingCallBroadcastAction());
		// The call receiver is created once and reused if onCreate ever runs again on this
		// instance.
		if (callReceiver == null) {
			callReceiver = new CallReceiver();
		}
		// 注册通话广播接收者
		registerReceiver(callReceiver, callFilter);

		//注册消息送达广播
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
		// 注册透传消息广播接收者
		IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getCmdMessageBroadcastAction());
		cmdMessageIntentFilter.setPriority(3);
		registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);

		EMChat.getInstance().setAppInited();

		// 首次启动时建表
		EminDbHelper dbh = EminDbHelper.getInstance();
		// Database version 0 means the tables from R.array.tables were never created; setting 1
		// afterwards makes later launches skip this step.
		if (dbh.getDbVersion() == 0) {
			dbh.executeSqls(getResources().getStringArray(R.array.tables));
			dbh.setDbVersion(1);
		}

		super.onCreate();
	}

	/**
	 * Marks a sent message as delivered when the SDK reports an acknowledgement from the given
	 * user.
	 */
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();

			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				// 把message设为已送达
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					// Marks it acked if no chat screen is open, if it is a group message, or if
					// the open chat is with someone other than the sender.
					if (ChatActivity.activityInstance == null
							|| msg.getChatType() != ChatType.Chat
							|| !from.equals(ChatActivity.activityInstance
									.getToChatUsername())) {
						msg.isAcked = true;
					}
				}
			}
		}
	};
	/**
	 * Stops the command broadcast and only logs the action and message; nothing else acts on it
	 * here.
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();

			EMLog.d(TAG, "收到透传消息");
			EMMessage message = intent.getParcelableExtra("message");
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			String action = cmdMsgBody.action;
			EMLog.d(TAG, String.format("透传消息：action:%s,message:%s", action,
					message.toString()));
		}

	};

	// 获取进程名
	private String getAppName(int pID) {
		// Walks the running processes and returns the name of the one with the given pid, or null
		// if none matches.
		String processName = null;
		ActivityManager am = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
					.next());
			try {
				if (info.pid == pID) {
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}

	public EminApplication() {
	}

	public static EminApplication getInstance() {
		if (app == null) {
			app = new EminApplication();
		}
		return app;
	}
	
	public String getThisPageUrl(){
		String s = null;
		try{
			// Returns the URL of the most recently added activity; on an empty list the exception
			// is caught and null is returned.
			s = urls.get(urls.size() - 1);
		}catch(Exception e){
			e.printStackTrace();
		}
		return s;
	}

	public void onTerminate() {
		System.out.println("================onTerminate");
		super.onTerminate();
	}

	public void onLowMemory() {
		System.out.println("================onLowMemory");
		super.onLowMemory();
	}

	public void onTrimMemory(int level) {
		System.out.println("================onTrimMemory");
	}

	public List<Activity> getActivityList() {
		return activityList;
	}

	public Activity getMainActivity() {
		return activityList.size() > 0 ? activityList.get(0) : null;
	}

	public void addActivity(Activity activity) {
		// Stores the current url field, so setUrl must be called before addActivity for that URL
		// to sit at the same index as the activity.
		urls.add(url);
		activityList.add(activity);
	}

	/**
	 * Removes the entry whose thisindex matches from both lists but does not call finish on it; an
	 * activity that is not an EminWebViewActivity throws ClassCastException, which is caught.
	 */
	public void finishActivity(Long thisindex) {
		for (int i = 0; i < activityList.size(); i++) {
			Activity activity = activityList.get(i);
			try {
				if (((EminWebViewActivity) activity).thisindex == thisindex) {
					activityList.remove(i);
					urls.remove(i);
				}
			} catch (Exception e) {
				System.out.println("=========");
			}
		}
	}

	public void removeThisActivity() {
		if (this.activityList.size() > 0)
			this.activityList.get(this.activityList.size() - 1).finish();
	}

	public void finishActivityAsc(int index) {
		if (index < activityList.size())
			activityList.get(index).finish();
	}

	public void finishActivityDesc(int index) {
		// Counts back from the end: with 3 activities, index 0 finishes position 2 and index 2
		// finishes position 0; a negative index throws.
		if (index < activityList.size())
			activityList.get(activityList.size() - 1 - index).finish();
	}

	/**
	 * Finishes every tracked activity but leaves both lists as they are.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
	}

	public void abort() {
		exit();
		// Ends the process right after asking every activity to finish.
		System.exit(0);
	}

	public void backRun() {
		// Tries to move the first activity's task to the background; if that fails, the home
		// screen is started instead. Throws on an empty list.
		boolean isback = activityList.get(0).moveTaskToBack(true);
		if (!isback) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			activityList.get(0).startActivity(intent);
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String[] getTables() {
		return tables;
	}

	public void setTables(String[] tables) {
		this.tables = tables;
	}

	public String[] getInitSqls() {
		return initSqls;
	}

	public void setInitSqls(String[] initSqls) {
		this.initSqls = initSqls;
	}

	public String[] getEstables() {
		return estables;
	}

	public void setEstables(String[] estables) {
		this.estables = estables;
	}

	public String[] getEsinitSqls() {
		return esinitSqls;
	}

	public void setEsinitSqls(String[] esinitSqls) {
		this.esinitSqls = esinitSqls;
	}

	public String getBackresult() {
		return backresult;
	}

	public void setBackresult(String backresult) {
		this.backresult = backresult;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public int getActivityListSize() {
		return this.activityList.size();
	}

	/**
	 * 新消息广播接收者
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Posts a notification for a new chat message unless the sender or group is unknown
		 * locally or that chat is already open; broadcasts it returns early on are not aborted, so
		 * receivers of lower priority still get them.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 发送者和消息id
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			if (message != null) {
				EminDbHelper dbh = EminDbHelper.getInstance();
				Intent chatIntent = new Intent(context, ChatActivity.class);
				ChatType chatType = message.getChatType();
				if (chatType == ChatType.Chat) { // 单聊信息
					try{
						String fromId = message.getFrom();
						
						// Same decoding as in the notification click listener: digits after the
						// underscore, shifted right by 3, minus the key.
						Long n = Long.parseLong(fromId.split("_")[1]);
						Long key = 66399688912L;
						n >>= 3;
						Long fromNickName = n - key;
						
						
						JSONArray us = new JSONArray(dbh.selectSql("SELECT name FROM person WHERE cellnumber='" + fromNickName.toString() + "'"));
						// No matching person means no notification, and the broadcast continues to
						// other receivers.
						if(us.length() == 0){
							return;
						}
						Log.i(TAG, fromNickName.toString());
						chatIntent.putExtra("userId", message.getFrom());
						chatIntent.putExtra("userNickName", us.getJSONObject(0).getString("name"));
						chatIntent.putExtra("chatType", 1);
					}catch(Exception e){
						Log.i(TAG, "出错了");
						return;
					}
				} else { // 群聊信息
					// message.getTo()为群聊id
					try{
						// Single quotes in the group id are doubled so the id stays inside the SQL
						// string literal.
						JSONArray us = new JSONArray(dbh.selectSql("SELECT name FROM Team WHERE easeMobId='" + String.valueOf(message.getTo()).replace("'", "''") + "'"));
						if(us.length() == 0){
							return;
						}
						Log.i(TAG, message.getTo());
						chatIntent.putExtra("groupId", message.getTo());
						chatIntent.putExtra("groupName", us.getJSONObject(0).getString("name"));

						chatIntent.putExtra("chatType", 2);
					}catch(Exception e){
						Log.i(TAG, "出错了");
						return;
					}
				}
				// 当前正在和该用户或群聊天时不发通知
				if (ChatActivity.activityInstance != null) {
					if (message.getChatType() == ChatType.GroupChat) {
						if (message.getTo().equals(
								ChatActivity.activityInstance.getToChatUsername())) {
							return;
						}
					} else {
						if (from.equals(ChatActivity.activityInstance.getToChatUsername())) {
							return;
						}
					}
				}
				NotificationManager noticemanager = (NotificationManager) 
						context.getSystemService(context.NOTIFICATION_SERVICE); 
				Notification notification = new Notification(); 
				notification.icon = android.R.drawable.ic_dialog_alert; 
				notification.tickerText = "新消息来了" + ":" + "有新消息来了,快来看看吧!"; 
				notification.defaults = Notification.DEFAULT_SOUND;//设置默认声音 
				notification.flags = Notification.FLAG_AUTO_CANCEL; 
					
				PendingIntent pendingIntent 
				= PendingIntent.getActivity(context, 0, chatIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
				notification.setLatestEventInfo(context, "新消息来了", 
						"有新消息来了,快来看看吧!", pendingIntent); 
				// Id 1 is reused, so each new message replaces the previous notification instead
				// of adding another.
				noticemanager.notify(1, notification); 
				// Aborted only after the notification is posted, so lower-priority receivers miss
				// only messages that were notified here.
				abortBroadcast();
			}
		}
	}
}
