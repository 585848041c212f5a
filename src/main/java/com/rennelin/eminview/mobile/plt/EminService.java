/*
 * Base for started services: onBind returns null, so clients cannot bind to it.
 */
package com.rennelin.eminview.mobile.plt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台服务基类：服务只通过startService启动，不提供绑定
 */
public class EminService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
