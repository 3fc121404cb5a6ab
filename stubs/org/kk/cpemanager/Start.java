// The start: does the app's native side's part, and no more: JTest.init, then the phone (described in
// the JSON file named by -Dphone=, default stubs/phone.json) with its Wi-Fi delivered, then the cell
// reports of both SIM slots and the Wi-Fi report. The phone is Robolectric.
package org.kk.cpemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JTest.init(app);
        Phone.load(app, Phone.read(System.getProperty("phone", "stubs/phone.json")));
        JTest.getSignal0(app);
        JTest.getSignal1(app);
        JTest.getWifi(app);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("current: " + JTest.g_curSSID + " " + JTest.g_curBSSID);
    }
}
