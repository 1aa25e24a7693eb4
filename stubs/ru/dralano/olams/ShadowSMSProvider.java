// Stand-in for the app's native (Qt) program, which implements SMSProvider's native smsReceived
// and is not rebuilt here: it prints each SMS that it is handed and keeps them in arrival order.
package ru.dralano.olams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

@Implements(SMSProvider.class)
public class ShadowSMSProvider extends ShadowBroadcastReceiver {

    /** Each SMS as "number: message". */
    public static final List<String> received = new ArrayList<String>();

    @Implementation
    protected static void smsReceived(String number, String message) {
        System.out.println("Native side got SMS from " + number + ": " + message);
        received.add(number + ": " + message);
    }
}
