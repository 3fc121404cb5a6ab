/*
 * Reads radio state from Android system services and hands it to native code as JSON text. init
 * must run first: it stores the telephony, subscription, Wi-Fi and connectivity managers in static
 * fields and builds one shared cell-info callback. On API 31+ it also registers a Wi-Fi network
 * callback that keeps the connected SSID and BSSID in g_curSSID and g_curBSSID. getSignal0 and
 * getSignal1 request asynchronous cell-info updates for the subscriptions in SIM slot 0 or 1, and
 * each answer reaches callFromJava as an array of cell objects. getWifi turns the latest Wi-Fi
 * scan results into an array for callFromJava2, flagging the entry whose BSSID matches the stored
 * one.
 */
package org.kk.cpemanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTest {
    /**
     * Native receiver of each cell-info JSON array built by g_cellInfoCallback.
     */
    private static native void callFromJava(String s);
    /**
     * Native receiver of the Wi-Fi scan JSON array built by getWifi.
     */
    private static native void callFromJava2(String s);
    public static TelephonyManager g_tm;
    public static WifiManager g_wm;
    public static ConnectivityManager g_cm;
    public static NetworkRequest g_request;
    public static SubscriptionManager g_sm;
    public static TelephonyManager.CellInfoCallback g_cellInfoCallback;
    public static ConnectivityManager.NetworkCallback g_networkCallback;
    /**
     * Null until the network callback first runs, then the connected network's values, or empty
     * after a loss or an update without Wi-Fi info; getWifi reads only the BSSID.
     */
    public static String g_curSSID;
    public static String g_curBSSID;

    /**
     * Must run before the other methods, which use the managers and callback stored here without
     * null checks.
     */
    public static void init(Context ctx){
        g_tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        g_sm = (SubscriptionManager)ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        g_wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        g_cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        g_request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // Everything cellular needs API 30 or higher, the Wi-Fi callback API 31 (its flag-taking
        // constructor). Below that g_curBSSID stays null, and getWifi then marks no entry as current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // One instance serves every subscription of both slots, and the JSON carries no slot
            // or subscription id, so the native side cannot tell which SIM an array came from.
            g_cellInfoCallback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> list) {
                    JSONArray array = new JSONArray();
                    // A null or empty list still sends "[]" to native code.
                    if(list != null && list.size() > 0){
                        for (int i=0; i<list.size(); i++){
                            CellInfo cellInfo = list.get(i);
                            // Each radio type maps its own identifiers onto the same keys: pci,
                            // ci, tac and arfcn hold PCI/CI/TAC/EARFCN for LTE, BSIC/CID/LAC/ARFCN
                            // for GSM, PSC/CID/LAC/UARFCN for WCDMA and system, base-station and
                            // network ids for CDMA. Cell types not matched below are skipped.
                            if (cellInfo instanceof CellInfoLte) {
                                CellInfoLte info = (CellInfoLte) cellInfo;
                                CellIdentityLte identity = info.getCellIdentity();
                                CellSignalStrengthLte strength = info.getCellSignalStrength();
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("type", "lte");
                                    obj.put("pci", identity.getPci());
                                    obj.put("ci", identity.getCi());
                                    obj.put("tac", identity.getTac());
                                    obj.put("arfcn", identity.getEarfcn());
                                    // Bandwidth in kHz; only LTE entries get a bw key.
                                    obj.put("bw", identity.getBandwidth());
                                    // Getters report CellInfo.UNAVAILABLE (Integer.MAX_VALUE) for
                                    // a value the modem did not supply, so a missing RSSNR arrives
                                    // as the number 2147483647.
                                    obj.put("rsrp", strength.getRsrp());
                                    obj.put("rsrq", strength.getRsrq());
                                    obj.put("sinr", strength.getRssnr());
                                    array.put(obj);
                                } catch (JSONException e) {
                                    // A JSONException aborts the whole callback, so no array
                                    // reaches callFromJava for this update.
                                    throw new RuntimeException(e);
                                }
                            } else if (cellInfo instanceof CellInfoNr) {
                                CellInfoNr info = (CellInfoNr) cellInfo;
                                // The casts are needed because CellInfoNr returns the base
                                // CellIdentity and CellSignalStrength types.
                                CellIdentityNr identity = (CellIdentityNr)info.getCellIdentity();
                                CellSignalStrengthNr strength = (CellSignalStrengthNr)info.getCellSignalStrength();
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("type", "nr");
                                    obj.put("pci", identity.getPci());
                                    obj.put("ci", identity.getNci());
                                    obj.put("tac", identity.getTac());
                                    obj.put("arfcn", identity.getNrarfcn());
                                    // NR uses the SS-based measurements for rsrp, rsrq and sinr.
                                    obj.put("rsrp", strength.getSsRsrp());
                                    obj.put("rsrq", strength.getSsRsrq());
                                    obj.put("sinr", strength.getSsSinr());
                                    array.put(obj);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            } else if (cellInfo instanceof CellInfoGsm) {
                                CellInfoGsm info = (CellInfoGsm) cellInfo;
                                CellIdentityGsm identity = info.getCellIdentity();
                                CellSignalStrengthGsm strength = info.getCellSignalStrength();
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("type", "gsm");
                                    obj.put("pci", identity.getBsic());
                                    obj.put("ci", identity.getCid());
                                    obj.put("tac", identity.getLac());
                                    obj.put("arfcn", identity.getArfcn());
                                    // GSM has no RSRP, so the signal strength in dBm fills that
                                    // key.
                                    obj.put("rsrp", strength.getDbm());
                                    // These two are strings, not numbers: UNAVAILABLE becomes
                                    // "2147483647", so a reader must accept either type for rsrq
                                    // and sinr.
                                    obj.put("rsrq", String.valueOf(CellInfo.UNAVAILABLE));
                                    obj.put("sinr", String.valueOf(CellInfo.UNAVAILABLE));
                                    array.put(obj);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            } else if (cellInfo instanceof CellInfoWcdma) {
                                CellInfoWcdma info = (CellInfoWcdma) cellInfo;
                                CellIdentityWcdma identity = info.getCellIdentity();
                                CellSignalStrengthWcdma strength = info.getCellSignalStrength();
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("type", "wcdma");
                                    obj.put("pci", identity.getPsc());
                                    obj.put("ci", identity.getCid());
                                    obj.put("tac", identity.getLac());
                                    obj.put("arfcn", identity.getUarfcn());
                                    obj.put("rsrp", strength.getDbm());
                                    // Ec/No fills rsrq; sinr is an empty string, a third value
                                    // type for that key.
                                    obj.put("rsrq", strength.getEcNo());
                                    obj.put("sinr", "");
                                    array.put(obj);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            } else if (cellInfo instanceof CellInfoCdma) {
                                CellInfoCdma info = (CellInfoCdma) cellInfo;
                                CellIdentityCdma identity = info.getCellIdentity();
                                CellSignalStrengthCdma strength = info.getCellSignalStrength();
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("type", "cdma");
                                    obj.put("pci", identity.getSystemId());
                                    obj.put("ci", identity.getBasestationId());
                                    obj.put("tac", identity.getNetworkId());
                                    // Unlike the other types, arfcn here is a fixed string rather
                                    // than a value read from the identity.
                                    obj.put("arfcn", "283");
                                    // CDMA dBm and Ec/Io fill rsrp and rsrq.
                                    obj.put("rsrp", strength.getCdmaDbm());
                                    obj.put("rsrq", strength.getCdmaEcio());
                                    obj.put("sinr", "");
                                    array.put(obj);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                    // Runs on the executor given to requestCellInfoUpdate, the main thread here,
                    // once per request.
                    callFromJava(array.toString());
                }
            };
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Location info is needed so the transport info carries the SSID/BSSID
            g_networkCallback = new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                @Override
                public void onAvailable(Network network) {
                    // Only the base behavior; SSID and BSSID arrive through onCapabilitiesChanged.
                    super.onAvailable(network);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    g_curSSID = "";
                    g_curBSSID = "";
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    // g_request limits this callback to Wi-Fi networks, so the transport info is a
                    // WifiInfo or null and the cast does not fail.
                    WifiInfo wifiInfo = (WifiInfo)networkCapabilities.getTransportInfo();
                    if(wifiInfo != null) {
                        g_curSSID = wifiInfo.getSSID();
                        g_curBSSID = wifiInfo.getBSSID();
                    } else {
                        // Empty strings rather than null, as in onLost, so getWifi's BSSID
                        // comparison never sees a stale value.
                        g_curSSID = "";
                        g_curBSSID = "";
                    }
                }
            };
            // Each init call builds and registers a new callback object.
            g_cm.registerNetworkCallback(g_request, g_networkCallback);
        }
    }

    public static void getSignal0(Context ctx){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Slot index 0; getSubscriptionIds can return null, which the loop condition covers,
            // or several ids.
            int[] sub0 = g_sm.getSubscriptionIds(0);
            for (int i = 0; sub0 != null && i < sub0.length; i++) {
                // A manager bound to this subscription, so the update is for that SIM; each id
                // triggers its own callback and its own callFromJava call.
                TelephonyManager tm = g_tm.createForSubscriptionId(sub0[i]);
                tm.requestCellInfoUpdate(ctx.getMainExecutor(), g_cellInfoCallback);
            }
        }
    }

    public static void getSignal1(Context ctx){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Same flow as getSignal0, for slot index 1.
            int[] sub1 = g_sm.getSubscriptionIds(1);
            for (int i = 0; sub1 != null && i < sub1.length; i++) {
                TelephonyManager tm = g_tm.createForSubscriptionId(sub1[i]);
                tm.requestCellInfoUpdate(ctx.getMainExecutor(), g_cellInfoCallback);
            }
        }
    }

    public static void getWifi(Context ctx){
        // startScan only requests a scan and returns at once; getScanResults gives the latest
        // results available, which may predate this request.
        g_wm.startScan();
        List<ScanResult> list = g_wm.getScanResults();
        JSONArray array = new JSONArray();
        for(int i=0; i<list.size(); i++){
            ScanResult r = list.get(i);
            JSONObject obj = new JSONObject();
            try {
                obj.put("freq", r.frequency);
                obj.put("ssid", r.SSID);
                obj.put("centerfreq0", r.centerFreq0);
                obj.put("centerfreq1", r.centerFreq1);
                // channelWidth is a ScanResult CHANNEL_WIDTH_* code, not MHz, unlike the kHz bw of
                // LTE cells.
                obj.put("bw", r.channelWidth);
                obj.put("bssid", r.BSSID);
                obj.put("rssi", r.level);
                // Matching on BSSID flags only the connected access point, not others broadcasting
                // the same SSID; with g_curBSSID null or empty every entry is false.
                obj.put("iscur", r.BSSID.equals(g_curBSSID));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Below API 30 entries have no stand key.
                    obj.put("stand", r.getWifiStandard());
                }
                array.put(obj);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // Sent even when there are no results, as "[]".
        callFromJava2(array.toString());
    }
}
