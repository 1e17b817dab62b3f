/*
 * Bridges a Cocos2d-x Lua game to Android services through static methods: device details,
 * clipboard, vibration, app launching, saving images to the gallery, and WeChat login and sharing.
 * Results go back to Lua by calling stored Lua function handles on the GL thread. setup must run
 * first, because most methods use the activity it stores. setup also registers Wi-Fi, battery and
 * cellular-signal listeners, which keep two cached JSON strings current for getNetInfo and
 * getBatteryInfo. In the WeChat flow, registerWechat creates wxApi, the auth and share methods
 * store a callback and send a request, and handleWxEntry routes the reply through onResp back to
 * Lua.
 */
package com.belvalor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belvalor.net.NetworkChangeReceiver;
import com.belvalor.utils.FreeHandSystemUtil;
import com.belvalor.utils.NetWorkType;
import com.belvalor.utils.SignalStrengthUtil;
import com.belvalor.utils.YiniuSystemUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Used as a lazily created singleton. Most state lives in static fields, so instance and static
 * members share one activity and one set of Lua handles.
 */
public class MainManager implements IWXAPIEventHandler {

    /**
     * Created on the first getInstance call, with no synchronization, so the first call is
     * expected on a single thread.
     */
    private static MainManager _instance;
    /**
     * Stays null until setup runs, so any static method that touches the activity before then
     * throws NullPointerException.
     */
    private static Cocos2dxActivity _cocosActivity;


    /**
     * Lua function handle that receives connectivity results; 0 means no handle is held.
     */
    private int _onNetworkCallback = 0;


    /**
     * An empty string means the UUID has not been fetched yet; getPhoneUUId fills it lazily.
     */
    private static String _safeUUid = "";

    /**
     * Receives the string "back" from onBackKeyClick; while it is 0, that call passes handle 0 to
     * the bridge.
     */
    private static int _mainCallback = 0;
    /**
     * Held only so setLbsUpdateCallback can release the previous handle when a new one is given.
     */
    private static int _onLbsUpdateCallback = 0;

    /**
     * Each new auth or share request replaces its handle and releases the old one, so only the
     * most recent request's callback receives onResp results.
     */
    private static int _onWechatAuthCallback = 0;
    private static int _onWechatShareCallback = 0;


    /**
     * Stays null until the UI-thread runnable in registerWechat runs.
     */
    public static IWXAPI wxApi;

    private MainManager() {
    }

    /**
     * Throttles progress reports so native code sees at most one every 250 ms. A call within 250
     * ms of the last forwarded one is dropped, even if it carries the final size.
     */
    public void onHttpProgress(final int $curDownloadSize, final int $totalSize, final int $cacheId) {

        long time = System.currentTimeMillis();
        // Example: forwarded calls at t=1000 and t=1300 ms pass, while a call at t=1100 is skipped
        // because 100 ≤ 250. The first call always passes because the field starts at 0.
        if (time - _lastUpdateProgressTimeMs > 250) {

            _lastUpdateProgressTimeMs = time;

            MainManager.onNativeHttpProgress($cacheId, $curDownloadSize, $totalSize);
        }

    }

    /**
     * Posts to the UI thread, so the orientation change happens after this method returns.
     */
    public static void setStatusBarOrientation(boolean $isLandscapeOrPortrait) {

        _cocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                _cocosActivity.setStatusBarOrientation($isLandscapeOrPortrait);
            }
        });

    }

    /**
     * Releases the earlier Lua handle before storing the new one, so replaced functions are not
     * kept alive by the bridge.
     */
    public static void addMainCallback(int $luaCallback) {

        if (_mainCallback != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_mainCallback);
        }

        _mainCallback = $luaCallback;

    }

    /**
     * Stores the callback and then registers the connectivity receiver. Repeated calls replace the
     * callback but register the receiver only once.
     */
    public static void addNetworkChangedListener(int $luaCallback) {

        MainManager.getInstance().setOnNetworkCallback($luaCallback);

        MainManager.getInstance().startNetworkListener();
    }

    static public String getPhoneIMEI() {
        return FreeHandSystemUtil.getIMEI(_cocosActivity);
    }

    static public String getPhoneModel() {
        return FreeHandSystemUtil.getPhoneModel();
    }

    static public String getPhoneMacAddr() {
        return FreeHandSystemUtil.getWlanMacAddress(_cocosActivity);
    }

    /**
     * Vibrates once for 300 ms.
     */
    public static void vibra() {
        Vibrator vibrator = (Vibrator) _cocosActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }

    static public String getPhoneOSVer() {
        return FreeHandSystemUtil.getOSVersion();
    }

    static public String getPhoneOperator() {
        // Prefixing with an empty string turns the helper's result into text for Lua.
        return "" + YiniuSystemUtil.getOperatorsType(_cocosActivity);
    }

    static public String getPhoneNettype() {
        return "" + YiniuSystemUtil.getNetWorkType(_cocosActivity);
    }

    /**
     * The text is trimmed before it is stored, and the clipboard write is posted to the UI thread,
     * so it happens after this returns.
     */
    public static void copy2ClipBoard(final String content) {
        _cocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cmb = (ClipboardManager) _cocosActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(content.trim());
            }
        });
    }

    static public String getPhoneUUId() {

        // Caches the first non-empty result. If the helper returns empty, it is asked again on the
        // next call.
        if (TextUtils.isEmpty(_safeUUid)) {
            _safeUUid = FreeHandSystemUtil.getSafeUUID(_cocosActivity);
        }

        return _safeUUid;
    }

    static public String getPhoneChanId() {
        return YiniuSystemUtil.getChannelID(_cocosActivity);
    }

    /**
     * Returns the JSON cached by setSignalLevel, which is "{}" until the first Wi-Fi or signal
     * event arrives.
     */
    static public String getNetInfo() {
        return MainManager.getInstance().getNetworkJson();
    }

    /**
     * Returns the JSON cached by setBatteryInfo, which is "{}" until the first battery broadcast.
     */
    static public String getBatteryInfo() {
        return MainManager.getInstance().getBatteryJson();
    }


    private String _batteryJson = "{}";
    private String _networkJson = "{}";

    /**
     * Called by both the Wi-Fi receiver and the cellular listener, so whichever fired last decides
     * signalLevel. The network type is queried again on each call, not cached.
     */
    public void setSignalLevel(int signalLevel) {
        HashMap<String, String> json = new HashMap<String, String>();
        NetWorkType netWorkType = YiniuSystemUtil.getNetWorkType4G(_cocosActivity);
        json.put("type", "" + netWorkType.typecode);
        json.put("typeName", netWorkType.typename);
        json.put("signalLevel", "" + signalLevel);
        _networkJson = MainManager.makeMapParamsJsonStr(json);

    }

    /**
     * Stores the fraction level/scale as text. Example: level 45, scale 100 gives "0.45". A scale
     * of 0 would give "Infinity" or "NaN", but the receiver defaults scale to 100.
     */
    public void setBatteryInfo(float level, float scale) {
        HashMap<String, String> json = new HashMap<String, String>();
        json.put("batteryPercent", "" + level / scale);
        _batteryJson = MainManager.makeMapParamsJsonStr(json);
    }

    /**
     * Builds a flat JSON object whose values are all strings, e.g. {"errCode":"0"}. Keys are
     * written unescaped and only double quotes in values are escaped. Key order follows the map's
     * iteration, which is unspecified for HashMap.
     */
    static public String makeMapParamsJsonStr(Map<String, String> paramsMap) {
        String s;
        if (paramsMap != null && !paramsMap.isEmpty()) {
            Iterator<Map.Entry<String, String>> iterator = paramsMap.entrySet().iterator();

            StringBuilder sb = new StringBuilder();
            sb.append("{");
            while (iterator.hasNext()) {

                Map.Entry<String, String> entry = iterator.next();

                sb.append("\"");
                sb.append(entry.getKey());
                sb.append("\"");
                sb.append(":");
                sb.append("\"");

                String value = entry.getValue();
                // A null value throws NullPointerException here, and backslashes are not escaped.
                value = value.replace("\"", "\\\"");
                sb.append(value);
                sb.append("\"");
                sb.append(",");
            }

            // Each entry appends a comma, so for a non-empty map this always strips the trailing
            // one.
            if (sb.indexOf(",") != -1) {
                sb.deleteCharAt(sb.length() - 1);
            }

            sb.append("}");

            s = sb.toString();
        } else {
            // A null or empty map yields "{}".
            s = "{}";
        }

        return s;
    }


    private final String NETWORK_STATE_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Created by startNetworkListener and cleared by release; null means no connectivity receiver
     * is registered.
     */
    private NetworkChangeReceiver _networkChangeReceiver;

    private WifiChangeBroadcastReceiver _wifiChangeBroadcastReceiver;
    private BatteryReceiver _batteryReceiver;

    private TelephonyManager _telephoneManager;
    private MyPhoneStateListener _myPhoneStateListener;


    public String getBatteryJson() {
        return _batteryJson;
    }

    public String getNetworkJson() {
        return _networkJson;
    }

    /**
     * Lazily creates the singleton; two threads racing here could each build one.
     */
    public static MainManager getInstance() {
        if (MainManager._instance == null) {
            MainManager._instance = new MainManager();
        }
        return MainManager._instance;
    }

    /**
     * Must run before the static bridge methods, since it stores the activity they use. It also
     * starts the listeners that fill the cached network and battery JSON.
     */
    public void setup(Cocos2dxActivity $activity) {

        MainManager._cocosActivity = $activity;


        IntentFilter filter = new IntentFilter();
        filter.addAction(NETWORK_STATE_CHANGE);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.RSSI_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        _wifiChangeBroadcastReceiver = new WifiChangeBroadcastReceiver();
        _myPhoneStateListener = new MyPhoneStateListener();
        // The Wi-Fi receiver ignores which action fired and re-reads the current Wi-Fi connection
        // for every one of them.
        _cocosActivity.registerReceiver(_wifiChangeBroadcastReceiver, filter);


        _telephoneManager = (TelephonyManager) _cocosActivity.getSystemService(Context.TELEPHONY_SERVICE);

        // Only onSignalStrengthsChanged is overridden in the listener, so the other requested
        // events fall to PhoneStateListener's default handlers.
        _telephoneManager.listen(
                _myPhoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                        PhoneStateListener.LISTEN_DATA_ACTIVITY |
                        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                        PhoneStateListener.LISTEN_CALL_STATE |
                        PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR |
                        PhoneStateListener.LISTEN_SERVICE_STATE |
                        PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR);
        _batteryReceiver = new BatteryReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
        // right away and _batteryJson is filled soon after setup.
        _cocosActivity.registerReceiver(_batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }

    /**
     * Undoes setup and the connectivity receiver when the activity is destroyed, so a later
     * setup and addNetworkChangedListener register afresh on the new activity.
     */
    public void release() {
        _cocosActivity.unregisterReceiver(_wifiChangeBroadcastReceiver);
        _cocosActivity.unregisterReceiver(_batteryReceiver);
        // LISTEN_NONE stops every event the listener was registered for in setup.
        _telephoneManager.listen(_myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (_networkChangeReceiver != null) {
            _cocosActivity.unregisterReceiver(_networkChangeReceiver);
            _networkChangeReceiver = null;
        }
    }

    /**
     * Releases the old Lua handle before storing the new one; 0 clears without releasing anything.
     */
    public void setOnNetworkCallback(int $onNetworkCallback) {

        if (_onNetworkCallback != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_onNetworkCallback);
        }

        _onNetworkCallback = $onNetworkCallback;
    }


    /**
     * Opens this app's details screen in system settings. The intent carries
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void gotoLocationSetting() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two branches together cover every SDK level, because FROYO is the level just before
        // GINGERBREAD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", _cocosActivity.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", _cocosActivity.getPackageName());
        }
        // Any ActivityNotFoundException from here propagates to the caller.
        _cocosActivity.startActivity(intent);

    }

    /**
     * Runs the Lua call on the GL thread, where the bridge calls here and elsewhere in this file
     * are made.
     */
    public void onBackKeyClick() {

        _cocosActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(MainManager._mainCallback, "back");
            }
        });

    }

    /**
     * Does nothing; startGps is also empty and isGpsStarted always returns false.
     */
    public static void stopGps() {
    }


    public static void setLbsUpdateCallback(int $onLbsCallback) {
        if (_onLbsUpdateCallback != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_onLbsUpdateCallback);
        }
        _onLbsUpdateCallback = $onLbsCallback;
    }

    public static void startGps() {
    }

    public static boolean isGpsStarted() {
        return false;
    }

    /**
     * Launches an explicit launcher component on the UI thread. If the component cannot be found,
     * the error handle is called with "" on the GL thread; a handle of 0 or less is skipped.
     */
    public static void jump2App(final String $bundleId, final String $componentBundle, final int $onErrorCallback) {

        _cocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName cmp = new ComponentName($bundleId, $componentBundle);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    _cocosActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if ($onErrorCallback > 0) {
                        _cocosActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString($onErrorCallback, "");
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Has an empty body.
     */
    public static void deleteOauth() {

    }

    /**
     * Runs on the UI thread and needs mounted external storage; otherwise it does nothing and
     * calls neither handle. Each save overwrites the same erweima.jpg in a fixed folder.
     */
    public static void saveFileToAlbum(final String $path, final int $onLuaSuccess, final int $onLuaError) {
        _cocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String status = Environment.getExternalStorageState();
                if (status.equals(Environment.MEDIA_MOUNTED)) {
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/850/ErWeiMa/";
                    File dirFolder = new File(dir);
                    if (!dirFolder.exists()) { //如果不存在，那就建立这个文件夹
                        dirFolder.mkdirs();
                    }
                    try {
                        Bitmap mBitmap;
                        // decodeFile returns null for an unreadable file. compress then throws,
                        // and the catch block reports the error handle instead.
                        mBitmap = BitmapFactory.decodeFile($path);
                        String fileName = "erweima";
                        File file = new File(dir + fileName + ".jpg");
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            // JPEG quality 70 of 100. The finally block closes the stream even if
                            // compression throws.
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        Uri uri = Uri.fromFile(file);
                        // Asks the media scanner to index the new file so it appears in the
                        // gallery.
                        _cocosActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));  // 最后通知图库更新
                        if ($onLuaSuccess > 0) {
                            _cocosActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString($onLuaSuccess, "");
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if ($onLuaError > 0) {
                            _cocosActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString($onLuaError, "");
                                }
                            });
                        }
                    }
                }
            }
        });
    }


    /**
     * Stores the share handle, then sends a webpage share if WeChat is installed; otherwise it
     * reports {"isNotInstallWx":true} right away. The true or false result later arrives through
     * onResp.
     */
    public static void shareWechat(final String title, final String desc, final String webpageUrl, final String thumbLocalPicUrlNotCrypto, final boolean isCircleOrChat, final int onWXShareRespCallback) {

        if (_onWechatShareCallback != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_onWechatShareCallback);
        }

        _onWechatShareCallback = onWXShareRespCallback;

        if (isInstallWeChat() == 1) {
            _cocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = webpageUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = desc;
                    Bitmap thumb = BitmapFactory.decodeFile(thumbLocalPicUrlNotCrypto);
                    msg.setThumbImage(thumb);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the transaction id sent with the
                    // request.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    // true sends to the Timeline scene, false to a Session chat.
                    req.scene = isCircleOrChat ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    // Unlike the auth path, there is no null check, so wxApi must already be
                    // registered.
                    wxApi.sendReq(req);
                }
            });
        } else {
            _cocosActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onWechatShareCallback, "{\"isNotInstallWx\":true}");
                }
            });
        }

    }


    /**
     * Stores the auth handle and asks WeChat for a userinfo-scope authorization. The int state
     * travels as a string and comes back in the response's state field.
     */
    public static void reqAuthWithUserInfoFromWechat(int $luaCallback, final int $state) {


        if (_onWechatAuthCallback != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_onWechatAuthCallback);
        }

        _onWechatAuthCallback = $luaCallback;

        if (isInstallWeChat() == 1) {
            _cocosActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If registerWechat has not finished, no request is sent and the Lua handle is
                    // never called.
                    if (wxApi != null) {
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = String.valueOf($state);
                        wxApi.sendReq(req);
                    }
                }
            });
        } else {
            _cocosActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onWechatAuthCallback, "{\"isNotInstallWx\":true}");
                }
            });
        }

    }

    /**
     * Kept so onResp can finish the entry activity once the reply is handled.
     */
    private Activity _wechatEntryActivity;

    /**
     * handleIntent parses the activity's intent and calls onReq or onResp on this instance.
     */
    public void handleWxEntry(Activity $wechatEntryActivity) {
        _wechatEntryActivity = $wechatEntryActivity;
        wxApi.handleIntent($wechatEntryActivity.getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }


    /**
     * A successful auth returns errCode, country, state, lang and code; a failed auth or any share
     * returns errCode only. Other response types send nothing to Lua.
     */
    @Override
    public void onResp(final BaseResp resp) {

        String jsonStr;

        if (resp instanceof SendAuth.Resp) {


            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                SendAuth.Resp newResp = (SendAuth.Resp) resp;
                HashMap<String, String> data = new HashMap<String, String>();

                data.put("errCode", "" + resp.errCode);
                data.put("country", newResp.country);
                data.put("state", newResp.state);
                data.put("lang", newResp.lang);
                data.put("code", newResp.code);

                jsonStr = makeMapParamsJsonStr(data);
            } else {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("errCode", "" + resp.errCode);
                jsonStr = makeMapParamsJsonStr(data);
            }


            // A final copy is needed so the runnable below can capture the value.
            final String result = jsonStr;
            _cocosActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onWechatAuthCallback, result);
                }
            });
        } else if (resp instanceof SendMessageToWX.Resp) {

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("errCode", "" + resp.errCode);
            jsonStr = makeMapParamsJsonStr(data);


            final String result = jsonStr;
            _cocosActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onWechatShareCallback, result);
                }
            });
        }

        // Runs for every response type. It throws NullPointerException if handleWxEntry never set
        // the entry activity.
        _wechatEntryActivity.finish();
    }


    /**
     * Returns 1 when some installed activity can handle the alipays URI, else 0.
     */
    static public int isInstallAli() {
        final String ALIPAY_SCHEME = "alipays://platformapi/startApp";
        Uri uri = Uri.parse(ALIPAY_SCHEME);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(_cocosActivity.getPackageManager());
        return componentName != null ? 1 : 0;
    }



    /**
     * 检测是否安装微信
     *
     * @return 1 为已安装
     */
    static public int isInstallWeChat() {
        // Scans installed packages one by one and returns 1 on the first match, 0 if none match or
        // the list is null.
        PackageManager packageManager = _cocosActivity.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals("com.tencent.mm")) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Creates and registers wxApi once. Later calls are ignored even with a different app id, and
     * since the work is posted to the UI thread, wxApi may still be null when this returns.
     */
    public static void registerWechat(final String $wechatAppId) {
        _cocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wxApi == null) {
                    wxApi = WXAPIFactory.createWXAPI(_cocosActivity, $wechatAppId, true);
                    wxApi.registerApp($wechatAppId);

                }
            }
        });
    }

    /**
     * Registers the connectivity receiver at most once, until release clears it.
     */
    public void startNetworkListener() {
        if (_networkChangeReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            _networkChangeReceiver = new NetworkChangeReceiver();
            _cocosActivity.registerReceiver(_networkChangeReceiver, intentFilter);
        }
    }

    /**
     * Forwards the int result to the Lua network handle as a decimal string on the GL thread.
     */
    public void onNetworkChanged(final int fResult) {

        final String resultStr = String.valueOf(fResult);

        _cocosActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_onNetworkCallback, resultStr);
            }
        });
    }


    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Defaults of 0 and 100 keep the division finite when the extras are missing.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                setBatteryInfo(level, scale);
            }
        }
    }

    /**
     * Updates the signal level only when connected to an access point, that is, when the BSSID is
     * non-null.
     */
    public class WifiChangeBroadcastReceiver extends BroadcastReceiver {
        private Context mContext;

        @Override
        public void onReceive(Context context, Intent intent) {
            mContext = context;
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getBSSID() != null) {
                // Maps RSSI onto 5 buckets, giving a level from 0 to 4.
                int signalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                setSignalLevel(signalLevel);
            }
        }
    }

    /**
     * Feeds the cellular signal level into the same cached network JSON as the Wi-Fi receiver.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int signalLevel = SignalStrengthUtil.getLevel(signalStrength);
            setSignalLevel(signalLevel);
        }
    }

    /**
     * Time of the last forwarded progress report; starting at 0 lets the first report through.
     */
    private long _lastUpdateProgressTimeMs = 0;

// ===========================================================
// JNI communication
// ===========================================================

    public static native void onNativeHttpProgress(int cacheId, int curSize, int totalSize);
    public static native void onNativeNetworkChanged(int result);

}
