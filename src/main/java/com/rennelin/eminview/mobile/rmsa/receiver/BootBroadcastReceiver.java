package com.rennelin.eminview.mobile.rmsa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennelin.eminview.mobile.rmsa.worksign.GpsSignInPlugin;

/**
 * Starts the reconnect alarm and sets the sign-in reminder again for any intent it receives. The
 * action is not checked.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	ClockTool.startClock(context);
    	new GpsSignInPlugin().remindBg(context, null);
    }
}
