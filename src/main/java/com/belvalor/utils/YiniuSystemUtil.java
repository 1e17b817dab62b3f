/*
 * Reads device facts from Android system services and turns them into small codes: a carrier code
 * from the SIM operator string, a network code from the active connection, and a channel string
 * from the manifest meta-data. getNetWorkType returns only the numeric part of a getNetWorkType4G
 * result. Where a lookup finds nothing, it returns 0 or an empty string instead of throwing.
 */
package com.belvalor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class YiniuSystemUtil {

    /**
     * Carrier codes returned by getOperatorsType. The value 0 covers both a missing operator and
     * any operator that is not listed.
     */
    private static final int OPERATOR_UNKNOWN = 0;
    private static final int OPERATOR_CHINA_MOBILE = 1;
    private static final int OPERATOR_CHINA_UNICOM = 2;
    private static final int OPERATOR_CHINA_TELECOM = 3;

    /**
     * Network codes. Mobile values rise with the generation, and Wi-Fi is 1 whatever its speed.
     */
    private static final int NETWORK_NONE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_2G = 2;
    private static final int NETWORK_3G = 3;
    private static final int NETWORK_4G = 4;

    /**
     * The carrier of the SIM, from its MCC+MNC.
     */
    public static int getOperatorsType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        // getSimOperator can return null, and a switch on a null String throws
        // NullPointerException.
        if (operator == null) {
            return OPERATOR_UNKNOWN;
        }
        // This is an exact string match, so an operator such as "310260" falls to default and
        // yields 0.
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return OPERATOR_CHINA_MOBILE;
            case "46001":
            case "46006":
            case "46009":
                return OPERATOR_CHINA_UNICOM;
            case "46003":
            case "46005":
            case "46011":
                return OPERATOR_CHINA_TELECOM;
            default:
                return OPERATOR_UNKNOWN;
        }
    }

    public static int getNetWorkType(Context context) {
        return getNetWorkType4G(context).typecode;
    }

    /**
     * The active connection: none, Wi-Fi, or a mobile one as 2G, 3G or 4G by its network type.
     */
    public static NetWorkType getNetWorkType4G(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and a network that exists but is not connected (for example, one still
        // connecting) both report none.
        if (info == null || !info.isConnected()) {
            return new NetWorkType(NETWORK_NONE, "none");
        }
        // Any Wi-Fi connection gets code 1 before its subtype is read. Other connection types fall
        // through to the mobile subtype switch.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return new NetWorkType(NETWORK_WIFI, "wifi");
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return new NetWorkType(NETWORK_2G, "2G");
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return new NetWorkType(NETWORK_3G, "3G");
            // Default catches LTE and every subtype not listed above, including
            // NETWORK_TYPE_UNKNOWN. An unrecognised or newer mobile type therefore reports 4G, not
            // none, and so does a non-Wi-Fi connection with such a subtype.
            default:
                return new NetWorkType(NETWORK_4G, "4G");
        }
    }

    /**
     * The channel that the app ships with, from the CHANNEL meta-data of its manifest.
     */
    public static String getChannelID(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The meta-data bundle is null when the manifest declares none, and getString returns
            // the "" default when the CHANNEL key is absent.
            return info.metaData == null ? "" : info.metaData.getString("CHANNEL", "");
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception from the package lookup becomes "", the same result as a
            // missing value.
            return "";
        }
    }
}
