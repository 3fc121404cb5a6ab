/*
 * Runs JTest under Robolectric and checks the strings it hands to ShadowJTest, or the g_curSSID
 * and g_curBSSID statics. Every test starts from empty capture lists, a freshly read phone
 * description and a JTest.init call. Most tests then load that description, sometimes edited
 * first, and call one JTest entry point. Cell reports go through the main looper, so the signal
 * tests idle it before asserting.
 */
package org.kk.cpemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.CellInfoTdscdma;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** JTest's jobs as the native side joins them: init, the phone of stubs/phone.json, then the reports. */
@RunWith(RobolectricTestRunner.class)
public class JTestTest {
    /**
     * The expected slot 0 report, an LTE cell and an NR cell, is compared as an exact string, so
     * key order and number formatting must match JTest's output. The NR ci is above the int range,
     * so it is carried as a long.
     */
    private static final String SLOT0 = "[{\"type\":\"lte\",\"pci\":101,\"ci\":12345,\"tac\":7,\"arfcn\":1850,\"bw\":20000,"
            + "\"rsrp\":-95,\"rsrq\":-10,\"sinr\":12},{\"type\":\"nr\",\"pci\":500,\"ci\":68719476735,\"tac\":9,"
            + "\"arfcn\":632628,\"rsrp\":-90,\"rsrq\":-11,\"sinr\":20}]";

    private Application app;
    private JSONObject phone;

    @Before
    public void start() throws Exception {
        // The capture lists are static and outlive each test, so without clearing them earlier
        // reports would show up in later assertions.
        ShadowJTest.signals.clear();
        ShadowJTest.wifis.clear();
        app = RuntimeEnvironment.getApplication();
        // Reread before every test because anEmptySlotReportsNothing removes slots from this
        // object.
        phone = Phone.read("stubs/phone.json");
        JTest.init(app);
    }

    private void idle() {
        // Runs the tasks queued on the main looper, so that queued cell reports reach ShadowJTest
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startUpTracksTheConnectedWifi() throws Exception {
        Phone.load(app, phone);
        assertEquals("org.kk.cpemanager", app.getPackageName());
        // The current SSID keeps its surrounding quotes, while the wifi report's ssid field has
        // none.
        assertEquals("\"home\"", JTest.g_curSSID);
        assertEquals("aa:bb:cc:dd:ee:ff", JTest.g_curBSSID);
    }

    @Test
    public void eachSlotReportsOnlyItsOwnCells() throws Exception {
        Phone.load(app, phone);
        JTest.getSignal0(app);
        idle();
        // One request gives exactly one report, holding only slot 0's cells.
        assertEquals(Arrays.asList(SLOT0), ShadowJTest.signals);
        // The second request appends, so the list then holds both slots' reports in call order.
        JTest.getSignal1(app);
        idle();
        // GSM: max-int strings for rsrq and sinr; WCDMA and CDMA: empty sinr; CDMA: system ID, base
        // station ID and network ID as pci, ci and tac, the fixed arfcn and the CDMA dBm as rsrp.
        assertEquals(Arrays.asList(SLOT0, "[{\"type\":\"gsm\",\"pci\":5,\"ci\":3000,\"tac\":40,\"arfcn\":60,\"rsrp\":-75,"
                + "\"rsrq\":\"2147483647\",\"sinr\":\"2147483647\"},{\"type\":\"wcdma\",\"pci\":200,\"ci\":70000,\"tac\":41,"
                + "\"arfcn\":10700,\"rsrp\":-85,\"rsrq\":-8,\"sinr\":\"\"},{\"type\":\"cdma\",\"pci\":4,\"ci\":5,\"tac\":3,"
                + "\"arfcn\":\"283\",\"rsrp\":-80,\"rsrq\":-60,\"sinr\":\"\"}]"), ShadowJTest.signals);
    }

    @Test
    public void anEmptySlotReportsNothing() throws Exception {
        // With slot 1 removed, getSignal1 adds nothing, so only slot 0's report is captured even
        // though slot 1 was asked first.
        phone.getJSONObject("slots").remove("1");
        Phone.load(app, phone);
        JTest.getSignal1(app);
        JTest.getSignal0(app);
        idle();
        assertEquals(Arrays.asList(SLOT0), ShadowJTest.signals);
        // With both slots gone, a further getSignal0 adds nothing to the earlier report.
        phone.getJSONObject("slots").remove("0");
        Phone.load(app, phone);
        JTest.getSignal0(app);
        idle();
        assertEquals(Arrays.asList(SLOT0), ShadowJTest.signals);
    }

    @Test
    public void emptyOrUnhandledCellsSendAnEmptyArray() {
        // Calls the callback directly, with no looper step: null, an empty list and a list with
        // only an unhandled TDSCDMA cell each send one "[]".
        JTest.g_cellInfoCallback.onCellInfo(null);
        JTest.g_cellInfoCallback.onCellInfo(Collections.emptyList());
        JTest.g_cellInfoCallback.onCellInfo(Arrays.asList(new CellInfoTdscdma()));
        assertEquals(Arrays.asList("[]", "[]", "[]"), ShadowJTest.signals);
    }

    @Test
    public void wifiReportMarksTheConnectedAccessPointOnly() throws Exception {
        Phone.load(app, phone);
        JTest.getWifi(app);
        // A single getWifi call gives one captured report, a JSON array with one object per scan
        // result.
        JSONArray scan = new JSONArray(ShadowJTest.wifis.get(0));
        assertEquals(3, scan.length());
        // Only the first scan entry is marked as the current one; its ssid is given without
        // quotes.
        assertEquals("{\"freq\":5180,\"ssid\":\"home\",\"centerfreq0\":5210,\"centerfreq1\":0,\"bw\":2,"
                + "\"bssid\":\"aa:bb:cc:dd:ee:ff\",\"rssi\":-40,\"iscur\":true,\"stand\":6}", scan.getString(0));
        assertFalse(scan.getJSONObject(1).getBoolean("iscur"));
        assertFalse(scan.getJSONObject(2).getBoolean("iscur"));
    }

    @Test
    public void aNetworkWithoutTransportInfoLeavesNoCurrentAccessPoint() throws Exception {
        Phone.load(app, phone);
        // Capabilities without transport info reset the current SSID and BSSID to empty strings.
        Phone.deliver(app, ShadowNetworkCapabilities.newInstance());
        assertEquals("", JTest.g_curSSID);
        assertEquals("", JTest.g_curBSSID);
        JTest.getWifi(app);
        // With no current BSSID, no scan entry in the report is marked as current.
        assertFalse(ShadowJTest.wifis.get(0).contains("\"iscur\":true"));
    }
}
