/*
 * Downloads one PNG icon per person id into a "head" folder under the app-named external storage
 * path, one request after another on its own thread. The server address and folder name are read
 * from string resources in the constructor.
 */
package com.rennelin.eminview.mobile.rmsa.plugin;

import android.content.Context;
import android.os.Environment;

import com.rennelin.eminview.mobile.plt.EminHttpRequest;
import com.rennelin.eminview.mobile.rmsa.R;

import java.io.File;
import java.io.IOException;

/**
 * 人员头像下载线程
 */

public class PersonIconDownloadThread extends Thread {
	private Context context = null;
	private String serverip = null;
	private String serverport = null;
	private String appName = null;
	private String downloadUrl = null;
	private String[] personIds =null;
	public PersonIconDownloadThread(Context context, String[] personIds) {
		this.context = context;
		this.personIds = personIds;
		serverip = context.getString(R.string.server_ip);
		serverport = context.getString(R.string.server_port);
		appName = context.getString(R.string.appName);
		downloadUrl = "http://"+serverip+":"+serverport+"/rms/system/person!loadPersonIcon";
	}
	@Override
	public void run() {
		String dirName=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Android/data"+File.separator+appName+File.separator+"head"+File.separator;
		EminHttpRequest httpRequest=new EminHttpRequest(context);
		File dir=new File(dirName);
		if(!dir.exists()){
			// mkdirs also creates any missing parent folders.
			dir.mkdirs();
		}
		for(String personId : personIds){
			String fileName=personId+".png";
			// An id whose file would resolve outside the folder, e.g. "../x", is skipped. The
			// other ids are requested even if the file already exists.
			if(!isInsideDir(dir, fileName)){
				continue;
			}
			// The id goes in the query as personId, and the file is saved as the id plus ".png".
			httpRequest.loadFile("GET", downloadUrl, "personId="+personId, dirName, fileName);
		}
	}

	private static boolean isInsideDir(File dir, String name) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return new File(dir, name).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
