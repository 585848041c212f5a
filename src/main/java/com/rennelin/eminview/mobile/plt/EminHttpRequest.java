package com.rennelin.eminview.mobile.plt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.rennelin.eminview.mobile.rmsa.R;
import com.rennelin.eminview.mobile.rmsa.plugin.LoginPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EminHttpRequest{

	public static final String REQUEST_ERROR = "未能连接服务器，请确保手机网络正常";
	public static final String HOST_ERROR = "服务器错误，我们正在排查，请稍候再试";
	public static final String REQUEST_TIMEOUT = "sessionTimeout";
	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	public static final String UPLOAD_FILE = "uploadFile:";
	public static final String JSESSIONID = "JSESSIONID";
	public static final String LOGIN_INFO = "loginInfo";
	public static final String CHARSET_NAME = "UTF-8";
	public static final String NO_SUCH_REQUEST_METHOD_ERROR = "noSuchRequestMethodError";
	public static final String FILE_BOUNDARY = "--------------123456789";
	public static final String EXC_FILE_NOT_EXIST = "此文件不存在:";


	public static final Integer CONNECT_TIMEOUT = 20000;
	public static Map<String,Connection> cons = new ConcurrentHashMap<String,Connection>();
	/**
	 * This value is shared by every host. It is set from the first reply that carries a loginInfo
	 * cookie, and it is sent only to keys already present in cons.
	 */
	public static String logininfo = null;
	/**
	 * Guards only directory creation, and only among calls made on the same instance.
	 */
	private byte[] lock= new byte[0];
	/**
	 * The server Date header of the last getStream call, in milliseconds, or the device clock if
	 * that header cannot be parsed.
	 */
	private Long loadTime = 0L;
	private Context context = null;
	
	public EminHttpRequest(Context context) {
		this.context = context;
	}
	public Long getLoadTime() {
		return loadTime;
	}
	/**
	 * url must be in the same key form that getStream builds, otherwise nothing happens. With the
	 * id cleared, the next 200 reply for that key has its Set-Cookie headers read again.
	 */
	public void clearSessionId(String url){
		if(cons.containsKey(url)){
			cons.get(url).setSessionId(null);
		}
	}
	/**
	 * Saves into a "documents" folder under external storage.
	 */
	public void loadFile(String requestMethod,String url,String params,String fileName){
		loadFile(requestMethod,url,params,Environment.getExternalStorageDirectory().getAbsolutePath()+"/documents/",fileName);
	}
	public void downFile(String url,String params,String filepath,String fileName){
		loadFile("GET",url,params,filepath,fileName);
	}
	/**
	 * Every exception is printed and swallowed, so the caller gets no signal. The target file may
	 * already have been created or partly written when an error happens.
	 */
	public void loadFile(String requestMethod,String url,String params,String filePath,String fileName){
		FileOutputStream fos = null;
		InputStream inputStream =null; 
		try {
			// Adds a trailing slash so the file name can be appended: "/sdcard/docs" becomes
			// "/sdcard/docs/".
			if(filePath.lastIndexOf("/")!=filePath.length()-1){
				filePath+="/";
			}
			// getStream adds its own "?" or "&", so a leading "?" here would otherwise be doubled.
			if(params.startsWith("?")){
				params = params.substring(1);
			}
			// The request is sent before the directory exists. A null timeout leaves the connect
			// timeout at the connection default.
			inputStream = loadStream(requestMethod,url,params,null); 
			File dir = new File(filePath);
			synchronized (lock) {
				if(!dir.exists()){ 
					dir.mkdirs();
				}
			}
			File file = new File(filePath+fileName.trim());
			// FileOutputStream truncates an existing file, so the old content is replaced.
			if(!file.exists())  file.createNewFile();
			fos = new FileOutputStream(file);
			byte[] bb = new byte[1024];
			int numread=0;
			while((numread=inputStream.read(bb))!=-1){
				fos.write(bb, 0, numread);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(inputStream!=null)try{inputStream.close();}catch(Exception e){}
			if(fos!=null)try{fos.close();}catch(Exception e){}
		}
	}
	public String loadString(String requestMethod,String url,String params){
		// This endpoint takes all of params as one URL-encoded form field "data". For example,
		// {"a":1} is sent as data=%7B%22a%22%3A1%7D.
		if(url.contains("/meris/interfaces/interface!mobileExec")){
			try {
				params = "data="+URLEncoder.encode(params,CHARSET_NAME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getString(requestMethod,url, params,CONNECT_TIMEOUT);
	}
	public String openLongCon(String requestMethod,String url,String params){
		return getString(requestMethod,url, params,null);
	}
	public String uploadFiles(String url,String fileUrls){
		return uploadFilesTimeout(url,fileUrls,CONNECT_TIMEOUT);
	}
	/**
	 * fileUrls is a list of paths split on '|'. Each path is sent in its own POST, and the raw
	 * replies are joined: "a|b" gives "[r1,r2]". An empty string yields the params "uploadFile:"
	 * with nothing after the prefix, which getStream sends as a plain form body.
	 */
	public String uploadFilesTimeout(String url,String fileUrls,Integer timeout){
		String rtn = "[";
		String[] fs = fileUrls.split("\\|");
		for(String f:fs){
			rtn += getString(REQUEST_METHOD_POST, url, UPLOAD_FILE+f,timeout);
			rtn += ",";
		}
		// Drops the trailing comma left by the loop.
		if(rtn.length()>1)rtn = rtn.substring(0, rtn.length()-1);
		return rtn+"]";
	}
	public InputStream loadStream(String requestMethod,String url,String params,Integer timeout) throws Exception{
		return getStream(requestMethod,url, params,timeout);
	}
	private String getString(String requestMethod,String url,String params,Integer timeout){
		//replace the application path with its configured app code
		try{
			String app = url.split("/")[3];
			EminApplication ea = (EminApplication)context.getApplicationContext();
			String app1 = ea.getString(R.string.class.getDeclaredField("appcode_"+app).getInt(null));
			url = url.replaceFirst("/"+app+"/", "/"+app1+"/");
		}catch(Exception e){}
		

		StringBuffer result = new StringBuffer();
		InputStream in = null;
		BufferedReader breader;
		try {
			in = getStream(requestMethod,url,params,timeout);
			// Reads the reply as UTF-8 and rejoins its lines with "\n".
			breader = new BufferedReader(new InputStreamReader(in,CHARSET_NAME));
			String line = null;
			while( (line=breader.readLine())!=null ){
				result.append(line+"\n");
			}
			
			//remove last '\n'
			if(result.length()>0)result.deleteCharAt(result.length()-1);
	
			breader.close();
			in.close();

			//check common data
			try{
				// A JSON object with both status and desc is treated as an envelope. A status of
				// -1 returns "el:"+desc, and any other status replaces the text with its "result"
				// field. A body that is not JSON, or an envelope with no "result" field, throws
				// and is kept unchanged.
				JSONObject rtno = new JSONObject(result.toString().trim());
				if(rtno.has("status") && rtno.has("desc")){
					if(rtno.getInt("status")==-1){
						return "el:"+rtno.getString("desc");
					}
					result = new StringBuffer(rtno.getString("result"));
				}
			}catch(Exception ef){}
			//end check

			//check session time out: when timed out, log in automatically and retry the request
			if(REQUEST_TIMEOUT.equals(result.toString().trim())){
				result = new StringBuffer();
				URL u = new URL(url);
				// A reply from login that starts with "e:" or "el:" means the login failed, and
				// that reply is returned as it is. Otherwise the request is sent one more time.
				// The retried reply skips the envelope check, and a second sessionTimeout is
				// returned as plain text.
				String rtn = LoginPlugin.login(context, u.getHost(),u.getPort());
				if(rtn.startsWith("e:")||rtn.startsWith("el:")){
					return rtn;
				}
				//try again
				in = getStream(requestMethod,url,params,timeout);
				breader = new BufferedReader(new InputStreamReader(in,CHARSET_NAME));
				line = null;
				while( (line=breader.readLine())!=null ){
					result.append(line+"\n");
				}

				//remove last '\n'
				if(result.length()>0)result.deleteCharAt(result.length()-1);
				breader.close();
				in.close();
			}
			System.out.println("连接返回======"+result.toString());
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Unknown host, refused connection and connect timeout all become the same "el:"
			// network message.
			result.append("el:"+REQUEST_ERROR);
		} catch(ConnectException ce){
			ce.printStackTrace();
			result.append("el:"+REQUEST_ERROR);
		} catch(SocketTimeoutException ce){
			ce.printStackTrace();
			result.append("el:"+REQUEST_ERROR);
		} catch(Exception e){
			e.printStackTrace();
			// getStream throws HOST_ERROR for replies other than 200, and that message is kept.
			// Every other failure, including no active network or a missing upload file, is
			// reported as REQUEST_ERROR.
			if(HOST_ERROR.equals(e.getMessage())){
				result.append("el:"+e.getMessage());
			}else{	
				result.append("el:"+REQUEST_ERROR);
			}
		}finally{
			if(in!=null)try{in.close();}catch(Exception e){}
		}
		return result.toString();
	}
	/**
	 * The caller owns the returned stream and must close it.
	 */
	private InputStream getStream(String requestMethod,String url,String params,Integer timeout) throws Exception{
		System.out.println("=============="+url+"?"+params);
		
		//检查网络连接
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active, available network the method throws before any URL is parsed.
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
        	throw new Exception("请打开手机网络");
        }


		// The first path segment, the same one getString resolves, which becomes part of the cons
		// key.
		String application = url.split("/")[3];
		URL u = new URL(url);
		// For GET, params go into the query string, joined with "&" if the URL already has "?" and
		// with "?" otherwise.
		if(REQUEST_METHOD_GET.equals(requestMethod) && params!=null && !"".equals(params)){
			if(url.contains("?")){
				u = new URL(url+"&"+params);
			}else{
				u = new URL(url+"?"+params);
			}
				
		}
		HttpURLConnection ts = (HttpURLConnection)u.openConnection();

		if(REQUEST_METHOD_POST.equals(requestMethod)){
			ts.setDoOutput(true);
			ts.setDoInput(true);
			ts.setUseCaches(false);
			ts.setRequestProperty("Content-type","application/x-www-form-urlencoded;charset=UTF-8");
			// Upload mode needs a path after the prefix. It switches the body to multipart with
			// the fixed boundary. Plain POSTs instead declare the UTF-8 byte length of params.
			if(params.startsWith(UPLOAD_FILE) && params.length()>UPLOAD_FILE.length()){
				ts.setRequestProperty("connection","Keep-Alive");
				ts.setRequestProperty("Content-type","multipart/form-data;boundary="+FILE_BOUNDARY);
			}else{
				ts.setRequestProperty("Content-length",""+params.getBytes(CHARSET_NAME).length);
			}
		}else if(REQUEST_METHOD_GET.equals(requestMethod)){
			ts.setRequestProperty("Content-type", "text/html"+";charset="+CHARSET_NAME);
		}else{
			throw new Exception(NO_SUCH_REQUEST_METHOD_ERROR+":"+requestMethod);
		}
		// Only the connect timeout is set; the read timeout keeps its default.
		if(timeout!=null){
			ts.setConnectTimeout(timeout);
		}
		ts.setRequestMethod(requestMethod);
		String conStr = u.getProtocol()+"://"+u.getHost()+":"+u.getPort()+"/"+application+"/";

		// Cookies are added only once the key is known, which means after an earlier 200 reply
		// from the same app. JSESSIONID and loginInfo go out as two separate Cookie headers.
		if(cons.containsKey(conStr)){
			if(cons.get(conStr).getSessionId()!=null){
				ts.addRequestProperty("Cookie",JSESSIONID+"="+cons.get(conStr).getSessionId());
			}
			if(logininfo!=null){
				ts.addRequestProperty("Cookie",LOGIN_INFO+"="+logininfo);
			}
		}

		// All headers must be set before connect. The body is written after it.
		ts.connect();

		if(REQUEST_METHOD_POST.equals(requestMethod)){
			DataOutputStream out = new DataOutputStream(ts.getOutputStream());
			if(params.startsWith(UPLOAD_FILE) && params.length()>UPLOAD_FILE.length()){
				
				// A missing file throws after the connection is already open. getString then
				// reports it as REQUEST_ERROR.
				String fp = params.substring(UPLOAD_FILE.length());
				File f = new File(fp);
				if(!f.exists()){
					throw new Exception(EXC_FILE_NOT_EXIST+f.getAbsolutePath());
				}
				
				// Writes one part named "file", holding the raw file bytes between the opening and
				// closing boundary lines.
				out.writeBytes("--"+FILE_BOUNDARY+"\r\n");
				out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"");
				out.write(f.getName().getBytes(CHARSET_NAME));
				out.writeBytes("\"\r\n");
				out.writeBytes("Content-Type: application/octet-stream\r\n");
				out.writeBytes("Content-length: "+f.length()+"\r\n");
				out.writeBytes("\r\n");
				// The whole file is buffered in memory before it is written out.
				FileInputStream fin = new FileInputStream(f);
				ByteArrayOutputStream fout = new ByteArrayOutputStream();
				byte[] b=new byte[1024];
				int n=0;
				while((n=fin.read(b))!=-1){
					fout.write(b,0,n);
				}
				fin.close();
				out.write(fout.toByteArray());
				out.writeBytes("\r\n");
				out.writeBytes("--"+FILE_BOUNDARY+"--\r\n");
			}else{
				out.write(params.getBytes(CHARSET_NAME));
			}
			out.flush();
			out.close();
		}
		//end send data
		if(ts.getResponseCode()!=200){
			// A reply other than 200 throws HOST_ERROR before cons is touched, so failed requests
			// never register a key.
			System.out.println("================getResponseCode:"+ts.getResponseCode());
			throw new Exception(HOST_ERROR);
		}

		if(!cons.containsKey(conStr)){
			Connection c = new Connection(conStr,u.getProtocol(),u.getHost(),String.valueOf(u.getPort()),application);
			cons.put(conStr, c);
		}
			
		// Set-Cookie headers are read only while this key has no session id, and several header
		// spellings are tried. For example, "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc;
		// Path=/;" and the session id "abc".
		if(cons.get(conStr).getSessionId()==null){
			String cookieValue = "";
			Map<String, List<String>> hs = ts.getHeaderFields();
	
			List<String> cookies = hs.get("Set-Cookie");
			if (cookies==null) {
				cookies = hs.get("set-cookie");
			}
			if (cookies==null) {
				cookies = hs.get("Set-cookie");
			}
			if (cookies==null) {
				cookies = hs.get("set-Cookie");
			}
			if(cookies==null) {
				cookies = hs.get("SET-COOKIE");
			}
			if(cookies!=null && cookies.size()>0){
				for (String s : cookies) {
					cookieValue += s + ";";
				}
			}
			cons.get(conStr).setCookies(cookieValue);
			if(cons.get(conStr).getSessionId()==null && cookieValue.contains(JSESSIONID)){
				cons.get(conStr).setSessionId(cookieValue.split("JSESSIONID=")[1].split(";")[0]);
			}
			if(logininfo==null && cookieValue.contains(LOGIN_INFO)){
				logininfo = cookieValue.split("loginInfo=")[1].split(";")[0];
			}
		}
		// A second pass that still picks up loginInfo when the session id was already known and
		// the pass above was skipped.
		if(logininfo==null){
			String cookieValue = "";
			Map<String, List<String>> hs = ts.getHeaderFields();

			List<String> cookies = hs.get("Set-Cookie");
			if (cookies==null) {
				cookies = hs.get("set-cookie");
			}
			if (cookies==null) {
				cookies = hs.get("Set-cookie");
			}
			if (cookies==null) {
				cookies = hs.get("set-Cookie");
			}
			if(cookies==null) {
				cookies = hs.get("SET-COOKIE");
			}
			if(cookies!=null && cookies.size()>0){
				for (String s : cookies) {
					cookieValue += s + ";";
				}
			}
			if(logininfo==null && cookieValue.contains(LOGIN_INFO)){
				logininfo = cookieValue.split("loginInfo=")[1].split(";")[0];
			}
		}
	
		try{
			// Uses the deprecated Date(String) parser. Any failure falls back to the device clock.
			loadTime = new Date(ts.getHeaderField("Date")).getTime();
		}catch(Exception e){
			loadTime = System.currentTimeMillis();
		}
		cons.get(conStr).setLoadTime(loadTime);
		
		return ts.getInputStream();
	}
	
	/**
	 * One record per cons key. After construction, getStream changes only sessionId, cookies and
	 * loadTime; clearSessionId also resets sessionId.
	 */
	class Connection{
		private String url = null;
		private String protocol = null;
		private String host = null;
		private String port = null;
		private String application = null;
		private String sessionId = null;
		/**
		 * All Set-Cookie values from the last parse, each ended by ";".
		 */
		private String cookies = null;
		private Long loadTime = null; 

		public Connection(String url,String protocol,String host,String port,String application) {
			this.url = url;
			this.protocol = protocol;
			this.host = host;
			this.port = port;
			this.application = application;
		}
		
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getHost() {
			return host;
		}
		public void setHost(String host) {
			this.host = host;
		}
		public String getPort() {
			return port;
		}
		public void setPort(String port) {
			this.port = port;
		}
		public String getProtocol() {
			return protocol;
		}
		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}
		public String getApplication() {
			return application;
		}
		public void setApplication(String application) {
			this.application = application;
		}
		public String getSessionId() {
			return sessionId;
		}
		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
		public String getCookies() {
			return cookies;
		}
		public void setCookies(String cookies) {
			this.cookies = cookies;
		}
		public Long getLoadTime() {
			return loadTime;
		}
		public void setLoadTime(Long loadTime) {
			this.loadTime = loadTime;
		}
		
	}
}
