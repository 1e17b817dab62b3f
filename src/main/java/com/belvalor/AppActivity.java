/*
 * Ties the engine activity's lifecycle to the MainManager singleton: setup runs after the base
 * onCreate, release runs before the base onDestroy, and the back key is passed on to MainManager.
 */
package com.belvalor;

import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainManager.getInstance().setup(this);
    }

    @Override
    protected void onDestroy() {
        MainManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainManager.getInstance().onBackKeyClick();
            // The key is consumed here, so super.onKeyDown never sees it and the activity stays
            // open.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
