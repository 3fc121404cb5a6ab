// Stand-in for the app's native side (C++, not part of this project): JTest's native callFromJava and
// callFromJava2 land here. Each array is printed on one line and kept for the tests.
package org.kk.cpemanager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JTest.class)
public class ShadowJTest {
    public static final List<String> signals = new ArrayList<>();
    public static final List<String> wifis = new ArrayList<>();

    @Implementation
    protected static void callFromJava(String s) {
        System.out.println("signal: " + s);
        signals.add(s);
    }

    @Implementation
    protected static void callFromJava2(String s) {
        System.out.println("wifi: " + s);
        wifis.add(s);
    }
}
