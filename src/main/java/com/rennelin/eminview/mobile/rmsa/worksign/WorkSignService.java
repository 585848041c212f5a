/*
 * Runs when the reminder alarm set by WorkSignTool fires. Only intents carrying a "type" extra,
 * which settingMsg adds, produce a notice through EminNoticeService that opens WorkSignActivity
 * and then schedule the next reminder. Other starts, including a null intent, reach only the base
 * service.
 */
package com.rennelin.eminview.mobile.rmsa.worksign;

import android.content.Intent;

import com.rennelin.eminview.mobile.plt.EminNoticeService;
import com.rennelin.eminview.mobile.plt.EminService;

public class WorkSignService extends EminService {
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null &&
				intent.getExtras() != null &&
				intent.getExtras().containsKey("type")){
			Intent intent1 = new Intent(
    				this.getApplicationContext(), EminNoticeService.class);
    		intent1.putExtra("msgid", EminNoticeService.MSGID_WORKSIGN);
    		intent1.putExtra("title", "考勤提醒");
    		intent1.putExtra("msg", "时间差不多了，该去打卡啦");
    		intent1.putExtra("clazz", WorkSignActivity.class.getName());
    		startService(intent1);
			
			//等待提前提醒时间过后，再设置下一个闹钟
			WorkSignTool.settingNext(this.getApplicationContext());
		}
		return super.onStartCommand(intent, flags, startId);
    }
}
