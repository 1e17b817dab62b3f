/*
 * Robolectric tests of MainManager's static API as Lua sees it, driven through AppActivity.
 * startApp resets MainManager's static fields by reflection and launches the activity, so its
 * onCreate runs MainManager setup. Each test then shapes system services through shadows and calls
 * MainManager. Lua traffic comes back through lua() as log lines such as "call 7 3" or "release
 * 7". The WeChat tests build real SDK replies in replyFromWechat and start WXEntryActivity with
 * them, so each reply travels from the SDK intent through handleWxEntry to a Lua handle.
 */
package com.belvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.belvalor.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts the app as a new process would: MainManager's static state is cleared, then
 * AppActivity is launched. What Lua would receive is read from the engine bridge's log.
 */
@RunWith(RobolectricTestRunner.class)
public class MainManagerTest {

    /**
     * Set by the latest startApp. deviceIdentity calls startApp a second time, which replaces both
     * fields.
     */
    private AppActivity activity;
    private Application app;

    @Before
    public void startApp() {
        // Static fields outlive a test within one JVM, so the singleton, the held activity and the
        // WeChat API are nulled; without this, a test could see objects left by an earlier one.
        for (String field : new String[]{"_instance", "_cocosActivity", "wxApi"}) {
            ReflectionHelpers.setStaticField(MainManager.class, field, null);
        }
        // After this reset, the first registration of a handle releases nothing:
        // locationCallbackReleasesTheOldHandle expects only "release 5", not a release of an
        // earlier handle.
        for (String field : new String[]{"_mainCallback", "_onLbsUpdateCallback", "_onWechatAuthCallback", "_onWechatShareCallback"}) {
            ReflectionHelpers.setStaticField(MainManager.class, field, 0);
        }
        // With this field emptied, an equal UUID after the second startApp in deviceIdentity has
        // to come from storage that outlives static state.
        ReflectionHelpers.setStaticField(MainManager.class, "_safeUUid", "");
        // setup() drives create, start and resume, so AppActivity.onCreate has already called
        // MainManager setup before any test body runs.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        app = activity.getApplication();
    }

    private static List<String> lua() {
        // Work posted to the main looper runs only when the looper is idled, so the looper is
        // drained before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowLog keeps every line since the test began, so each call returns the whole history,
        // not just the new lines. savesPictureToAlbum's second read, for example, holds both "call
        // 5 " and "call 6 ".
        return ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private void connect(int type, int subtype) {
        // Builds a connected, available NetworkInfo of the given type and subtype and makes it the
        // active network, which the network-type lookups then read.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private void broadcast(Intent intent) {
        // Receivers are run on the main looper, so it is idled before the caller asserts on their
        // effect.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpListenersWithEmptyInfo() {
        // Before any battery or RSSI broadcast, both info getters give an empty JSON object, yet
        // setup has already registered the battery receiver, the RSSI receiver and a phone-state
        // listener.
        assertEquals("{}", MainManager.getNetInfo());
        assertEquals("{}", MainManager.getBatteryInfo());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.RSSI_CHANGED_ACTION)).isEmpty());
        assertNotNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
    }

    @Test
    public void batteryBroadcastGivesFraction() {
        // Worked case: level 45 on scale 100 gives 45 / 100 = 0.45, which is reported as a string
        // inside the JSON.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals("{\"batteryPercent\":\"0.45\"}", MainManager.getBatteryInfo());
    }

    @Test
    public void wifiRssiAndSignalStrengthGiveNetInfo() {
        // Wi-Fi is active with RSSI -70 but no BSSID, and the test expects the net info to stay
        // "{}" after the broadcast.
        connect(ConnectivityManager.TYPE_WIFI, 0);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(-70);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        assertEquals("{}", MainManager.getNetInfo());

        // Once a BSSID is set, the same RSSI yields signal level 4, type 1 and type name "wifi".
        shadowOf(wifiInfo).setBSSID("00:11:22:33:44:55");
        broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        assertEquals("{\"signalLevel\":\"4\",\"typeName\":\"wifi\",\"type\":\"1\"}", MainManager.getNetInfo());

        // After the switch to LTE, no RSSI broadcast is sent. The new signal strength must reach
        // getNetInfo through the phone-state listener, giving level 2, "4G" and type 4. The LTE
        // constructor takes rssi, rsrp, rsrq, rssnr, cqi and timing advance in that order.
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(new SignalStrength(
                new CellSignalStrengthCdma(), new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(-80, -100, -7, 20, 15, 1), new CellSignalStrengthNr()));
        assertEquals("{\"signalLevel\":\"2\",\"typeName\":\"4G\",\"type\":\"4\"}", MainManager.getNetInfo());
    }

    @Test
    public void networkChangeReachesLuaThroughOneReceiver() {
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        // UMTS is 3G, so the callback value is 3.
        MainManager.addNetworkChangedListener(7);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Registering 8 releases 7. Each broadcast yields exactly one call, and the second one
        // reaches only 8, so a single receiver serves the latest handle.
        MainManager.addNetworkChangedListener(8);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of("call 7 3", "release 7", "call 8 3"), lua());
    }

    @Test
    public void backKeyReachesLua() {
        // Handle 3 receives the string "back". The activity must not be finishing, because
        // AppActivity consumes the key.
        MainManager.addMainCallback(3);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("call 3 back"), lua());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceIdentity() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("861234567890123");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setVersionRelease("15");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Each value set on a shadow above passes through MainManager unchanged.
        assertEquals("861234567890123", MainManager.getPhoneIMEI());
        assertEquals("Phone 9", MainManager.getPhoneModel());
        assertEquals("02:00:00:aa:bb:cc", MainManager.getPhoneMacAddr());
        assertEquals("15", MainManager.getPhoneOSVer());

        String uuid = MainManager.getPhoneUUId();
        assertFalse(uuid.isEmpty());
        // The restart clears static state and builds a new activity, yet the UUID stays the same.
        startApp();
        assertEquals(uuid, MainManager.getPhoneUUId());
    }

    @Test
    public void refusedImeiIsEmpty() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("861234567890123");
        // Without the phone-state permission, the test expects "" in place of both the set device
        // ID and an exception.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("", MainManager.getPhoneIMEI());
    }

    @Test
    public void carrierAndNetworkType() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each pair holds a SIM operator and its expected carrier code as a string. The operator
        // also serves as the assertion message, so a failure names the case it came from.
        String[][] carriers = {{"46007", "1"}, {"46001", "2"}, {"46011", "3"}, {"310260", "0"}};
        for (String[] carrier : carriers) {
            shadowOf(telephony).setSimOperator(carrier[0]);
            assertEquals(carrier[0], carrier[1], MainManager.getPhoneOperator());
        }
        // With no active network, the network type is "0".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("0", MainManager.getPhoneNettype());
        // Each row holds a connection type, a subtype and the expected code. Wi-Fi ignores the
        // subtype, EDGE is 2G, HSPAP is 3G, and LTE falls into 4G.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 0, 1}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 2},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, 3}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 4}};
        for (int[] network : networks) {
            connect(network[0], network[1]);
            assertEquals("" + network[2], MainManager.getPhoneNettype());
        }
    }

    @Test
    public void channelFromManifest() {
        // The test expects the CHANNEL value "official" from the app's manifest meta-data.
        assertEquals("official", MainManager.getPhoneChanId());
    }

    @Test
    public void vibratesFor300Ms() {
        // vibra takes no duration, and the vibrator must report 300 ms.
        MainManager.vibra();
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void copiesTrimmedText() {
        // The surrounding spaces are dropped before the copy, and the looper is idled before the
        // clipboard is read.
        MainManager.copy2ClipBoard("  text ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("text", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void turnsOrientation() {
        // true requests landscape and false requests portrait, each checked after the main looper
        // is idled.
        MainManager.setStatusBarOrientation(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        MainManager.setStatusBarOrientation(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void opensAppDetails() {
        // The intent opens this package's application details screen in Settings, addressed by a
        // "package:" Uri.
        MainManager.gotoLocationSetting();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals(Uri.parse("package:com.belvalor"), intent.getData());
    }

    @Test
    public void jumpsToAnotherAppOrTellsLua() {
        // With checkActivities(true), startActivity throws for an intent that no activity handles,
        // so the absent-app case fails as it would on a device.
        shadowOf(app).checkActivities(true);
        ComponentName game = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        // The launcher filter lets the package manager resolve the other app's main activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        MainManager.jump2App("com.example.other", "com.example.other.Main", 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
        // A successful jump sends nothing to Lua. Only the failed jump below calls handle 4, with
        // an empty string.
        assertEquals(List.of(), lua());

        MainManager.jump2App("com.example.absent", "com.example.absent.Main", 4);
        assertEquals(List.of("call 4 "), lua());
    }

    @Test
    public void savesPictureToAlbum() throws Exception {
        File picture = new File(app.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // External storage must be mounted for the save. The picture then lands under 850/ErWeiMa
        // on that storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainManager.saveFileToAlbum(picture.getPath(), 5, 6);
        File saved = new File(Environment.getExternalStorageDirectory(), "850/ErWeiMa/erweima.jpg");
        assertTrue(saved.length() > 0);
        // The first broadcast carries the saved file's Uri, and the success handle 5 is called
        // with an empty string.
        assertEquals(Uri.fromFile(saved), shadowOf(app).getBroadcastIntents().get(0).getData());
        assertEquals(List.of("call 5 "), lua());

        // By default the shadow bitmap decoder accepts any bytes. Turning that off makes the text
        // file fail to decode, so failure handle 6 is called.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(app.getCacheDir(), "note.txt");
        Files.writeString(text.toPath(), "not a picture");
        MainManager.saveFileToAlbum(text.getPath(), 5, 6);
        assertEquals(List.of("call 5 ", "call 6 "), lua());
    }

    @Test
    public void detectsWechatAndAlipay() {
        // With nothing installed, both checks give 0.
        assertEquals(0, MainManager.isInstallWeChat());
        assertEquals(0, MainManager.isInstallAli());
        installWechat();
        // isInstallAli is expected to turn 1 once this alipays: view intent resolves, so a
        // ResolveInfo is registered for exactly that intent.
        Intent alipay = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp"));
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.eg.android.AlipayGphone";
        resolveInfo.activityInfo.name = "com.alipay.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(alipay, resolveInfo);
        assertEquals(1, MainManager.isInstallWeChat());
        assertEquals(1, MainManager.isInstallAli());
    }

    /** Stands in for the game's native library, which the download progress reaches. */
    @Implements(MainManager.class)
    public static class ShadowNativeProgress {
        /**
         * The list is static and shared across tests, so the test using it clears it first.
         */
        static final List<String> forwarded = new ArrayList<>();

        @Implementation
        protected static void onNativeHttpProgress(int cacheId, int curSize, int totalSize) {
            forwarded.add(cacheId + " " + curSize + "/" + totalSize);
        }
    }

    @Test
    @Config(shadows = ShadowNativeProgress.class)
    public void forwardsDownloadProgressAtMostEvery250Ms() {
        ShadowNativeProgress.forwarded.clear();
        // The clock is moved forward before the first update, so the 250 ms window below starts
        // from a realistic time.
        ShadowSystemClock.advanceBy(Duration.ofDays(1)); // a device's clock is far past 0
        // The arguments are current size, total size and cache ID. The native call receives them
        // as cache ID, current and total, as "2 10/100" shows.
        MainManager.getInstance().onHttpProgress(10, 100, 2);
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        // This update comes exactly 250 ms after the last forwarded one and is dropped, so a gap
        // must exceed 250 ms.
        MainManager.getInstance().onHttpProgress(20, 100, 2);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // This update comes 251 ms after the last forwarded one, so it goes through.
        MainManager.getInstance().onHttpProgress(30, 100, 2);
        assertEquals(List.of("2 10/100", "2 30/100"), ShadowNativeProgress.forwarded);
    }

    @Test
    public void locationCallbackReleasesTheOldHandle() {
        // Replacing handle 5 with 6 releases 5 and calls neither handle.
        MainManager.setLbsUpdateCallback(5);
        MainManager.setLbsUpdateCallback(6);
        assertEquals(List.of("release 5"), lua());
    }

    private void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The WeChat SDK sends only to a WeChat app signed with the certificate that it carries.
        Object certificate = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");
        wechat.signatures = new Signature[]{new Signature((String) certificate)};
        // With the package installed, isInstallWeChat reports 1 and the SDK will send to it.
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    private Bundle sentToWechat() {
        // Checks that the next started intent targets the WeChat package, then returns its extras,
        // which hold the serialized SDK request.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    @Test
    public void registersWechatOnce() {
        MainManager.registerWechat("wx-first");
        shadowOf(Looper.getMainLooper()).idle();
        IWXAPI api = MainManager.wxApi;
        assertNotNull(api);
        // The second registration keeps the first API object, so an app ID passed later is
        // ignored.
        MainManager.registerWechat("wx-second");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(api, MainManager.wxApi);
    }

    @Test
    public void sharesWebPageToWechat() {
        // Before WeChat is installed, the share reports isNotInstallWx to handle 11 at once,
        // without releasing the handle.
        MainManager.shareWechat("Title", "Desc", "https://example.com/p", "", false, 11);
        assertEquals(List.of("call 11 {\"isNotInstallWx\":true}"), lua());

        installWechat();
        MainManager.registerWechat("wx-app");
        // true selects the timeline scene. The later "release 11" line shows that starting this
        // share released the previous share handle. Handle 12 gets no call until WeChat replies.
        MainManager.shareWechat("Title", "Desc", "https://example.com/p", "", true, 12);
        shadowOf(Looper.getMainLooper()).idle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sentToWechat());
        assertEquals("Title", req.message.title);
        assertEquals("Desc", req.message.description);
        assertEquals("https://example.com/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(List.of("call 11 {\"isNotInstallWx\":true}", "release 11"), lua());
    }

    @Test
    public void asksWechatForLogin() {
        // Before WeChat is installed, handle 13 gets isNotInstallWx and no request is sent.
        MainManager.reqAuthWithUserInfoFromWechat(13, 77);
        assertEquals(List.of("call 13 {\"isNotInstallWx\":true}"), lua());

        installWechat();
        MainManager.registerWechat("wx-app");
        MainManager.reqAuthWithUserInfoFromWechat(14, 78);
        shadowOf(Looper.getMainLooper()).idle();
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sentToWechat());
        assertEquals("snsapi_userinfo", req.scope);
        // The second argument travels as the request state, in string form, and the scope is fixed
        // to snsapi_userinfo.
        assertEquals("78", req.state);
    }

    /** Plays WeChat's reply as WeChat sends it, and starts the entry activity with it. */
    private WXEntryActivity replyFromWechat(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token marks the bundle as a WeChat message for the SDK's receiving side.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.belvalor";
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        // The wrapper reports WeChat's package name, so the reply looks as if WeChat sent it.
        Context wechat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        // send starts WXEntryActivity. Its intent then builds the entry activity, whose onCreate
        // hands the reply to MainManager.
        assertTrue(MMessageActV2.send(wechat, args));
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void wechatRepliesReachLua() {
        // These calls register handles 15 for login and 16 for share. ShadowLog.reset then drops
        // their request lines, so only the replies are checked.
        MainManager.registerWechat("wx-app");
        MainManager.reqAuthWithUserInfoFromWechat(15, 5);
        MainManager.shareWechat("Title", "Desc", "https://example.com/p", "", false, 16);
        ShadowLog.reset();

        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_OK;
        login.code = "auth-code";
        login.state = "5";
        login.lang = "zh_CN";
        login.country = "CN";
        // Each entry activity finishes itself after passing on the reply.
        assertTrue(replyFromWechat(login).isFinishing());
        SendAuth.Resp refused = new SendAuth.Resp();
        refused.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        refused.code = "ignored";
        assertTrue(replyFromWechat(refused).isFinishing());
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(replyFromWechat(shared).isFinishing());

        // A successful login sends code, state, lang, country and errCode to handle 15. A denied
        // login sends only errCode -4, and its code is left out. The share reply goes to handle
        // 16.
        assertEquals(List.of("call 15 {\"country\":\"CN\",\"code\":\"auth-code\",\"errCode\":\"0\",\"state\":\"5\",\"lang\":\"zh_CN\"}",
                "call 15 {\"errCode\":\"-4\"}", "call 16 {\"errCode\":\"0\"}"), lua());
    }
}
