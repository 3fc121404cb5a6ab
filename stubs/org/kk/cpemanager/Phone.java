// Stand-in for the phone: puts a phone description (JSON, see stubs/phone.json) into Robolectric's
// telephony, subscription, Wi-Fi and connectivity shadows. Field names are those of the Android
// values they feed.
package org.kk.cpemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * read parses a whole file into JSON. load registers each slot's subscription id with its own
 * SlotTelephonyManager holding that slot's cells, sets the active subscriptions and scan results,
 * and, only when a wifi entry exists, sends Wi-Fi capabilities through deliver. An unknown cell
 * type throws a JSONException.
 */
public final class Phone {
    private Phone() {}

    public static JSONObject read(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Loads the description; call it after JTest.init, so that its Wi-Fi reaches the registered callback. */
    public static void load(Context ctx, JSONObject phone) throws JSONException {
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        List<SubscriptionInfo> subscriptions = new ArrayList<>();
        JSONObject slots = phone.optJSONObject("slots");
        Iterator<String> it = slots == null ? Collections.emptyIterator() : slots.keys();
        while (it.hasNext()) {
            String slot = it.next();
            JSONObject s = slots.getJSONObject(slot);
            int id = s.getInt("subscription");
            subscriptions.add(SubscriptionInfoBuilder.newBuilder()
                    .setId(id).setSimSlotIndex(Integer.parseInt(slot)).buildSubscriptionInfo());
            List<CellInfo> cells = new ArrayList<>();
            JSONArray a = s.getJSONArray("cells");
            for (int i = 0; i < a.length(); i++) {
                cells.add(cell(a.getJSONObject(i)));
            }
            shadowOf(tm).setTelephonyManagerForSubscriptionId(id, new SlotTelephonyManager(ctx, cells));
        }
        shadowOf(ctx.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(subscriptions);

        List<ScanResult> scan = new ArrayList<>();
        JSONArray a = phone.optJSONArray("scan");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject r = a.getJSONObject(i);
            ScanResult result = new WifiScanResultBuilder()
                    .setSsid("\"" + r.getString("ssid") + "\"").setBssid(r.getString("bssid"))
                    .setFrequency(r.getInt("frequency")).setCenterFreq0(r.getInt("centerFreq0"))
                    .setCenterFreq1(r.getInt("centerFreq1")).setChannelWidth(r.getInt("channelWidth"))
                    .setRssi(r.getInt("level")).build();
            result.setWifiStandard(r.getInt("wifiStandard"));
            scan.add(result);
        }
        shadowOf(ctx.getSystemService(WifiManager.class)).setScanResults(scan);

        JSONObject wifi = phone.optJSONObject("wifi");
        if (wifi != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(wifi.getString("ssid"));
            shadowOf(info).setBSSID(wifi.getString("bssid"));
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).setTransportInfo(info);
            deliver(ctx, caps);
        }
    }

    /** Hands the capabilities of a Wi-Fi network to every registered network callback. */
    public static void deliver(Context ctx, NetworkCapabilities caps) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
        }
    }

    /**
     * A SIM slot's TelephonyManager. Robolectric keeps one set of callback cells for all of them, so
     * each puts its own in place before it asks.
     */
    public static final class SlotTelephonyManager extends TelephonyManager {
        private final List<CellInfo> cells;

        SlotTelephonyManager(Context ctx, List<CellInfo> cells) {
            super(ctx);
            this.cells = cells;
        }

        @Override
        public void requestCellInfoUpdate(Executor executor, CellInfoCallback callback) {
            shadowOf(this).setCallbackCellInfos(cells);
            super.requestCellInfoUpdate(executor, callback);
        }
    }

    private static CellInfo cell(JSONObject c) throws JSONException {
        switch (c.getString("type")) {
            case "lte":
                return CellInfoLteBuilder.newBuilder()
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setPci(c.getInt("pci"))
                                .setCi(c.getInt("ci")).setTac(c.getInt("tac")).setEarfcn(c.getInt("earfcn"))
                                .setBandwidth(c.getInt("bandwidth")).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(c.getInt("rsrp"))
                                .setRsrq(c.getInt("rsrq")).setRssnr(c.getInt("rssnr")).build())
                        .build();
            case "nr":
                return CellInfoNrBuilder.newBuilder()
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setPci(c.getInt("pci"))
                                .setNci(c.getLong("nci")).setTac(c.getInt("tac")).setNrarfcn(c.getInt("nrarfcn")).build())
                        .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(c.getInt("ssRsrp"))
                                .setSsRsrq(c.getInt("ssRsrq")).setSsSinr(c.getInt("ssSinr")).build())
                        .build();
            case "gsm":
                return CellInfoGsmBuilder.newBuilder()
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setBsic(c.getInt("bsic"))
                                .setCid(c.getInt("cid")).setLac(c.getInt("lac")).setArfcn(c.getInt("arfcn")).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(c.getInt("rssi")).build())
                        .build();
            case "wcdma":
                return CellInfoWcdmaBuilder.newBuilder()
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setPsc(c.getInt("psc"))
                                .setCid(c.getInt("cid")).setLac(c.getInt("lac")).setUarfcn(c.getInt("uarfcn")).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(c.getInt("rscp"))
                                .setEcno(c.getInt("ecno")).build())
                        .build();
            case "cdma":
                CellInfoCdma info = new CellInfoCdma();
                info.setCellIdentity(new CellIdentityCdma(c.getInt("networkId"), c.getInt("systemId"),
                        c.getInt("basestationId"), Integer.MAX_VALUE, Integer.MAX_VALUE, null, null));
                info.setCellSignalStrength(new CellSignalStrengthCdma(c.getInt("cdmaDbm"), c.getInt("cdmaEcio"),
                        Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE));
                return info;
            default:
                throw new JSONException("unknown cell type " + c.getString("type"));
        }
    }
}
