package com.belvalor.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.belvalor.MainManager;

/**
 * WeChat starts this activity with its reply to a login or share request.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainManager.getInstance().handleWxEntry(this);
    }
}
