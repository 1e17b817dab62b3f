package com.belvalor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvalor.MainManager;
import com.belvalor.utils.YiniuSystemUtil;

/**
 * Hands the network type code to MainManager on every connectivity broadcast.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainManager.getInstance().onNetworkChanged(YiniuSystemUtil.getNetWorkType(context));
    }
}
