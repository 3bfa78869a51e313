package com.elvibex.vcs.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elvibex.vcs.event.BusEventNetStatus;
import com.elvibex.vcs.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the network state (-1 none, 0 mobile, 1 wifi) as a BusEventNetStatus on every
 * connectivity change.
 */
public class NetStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            EventBus.getDefault().post(new BusEventNetStatus(NetUtils.getNetWorkState(context)));
        }
    }
}
