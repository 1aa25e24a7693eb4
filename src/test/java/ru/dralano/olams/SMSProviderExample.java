/*
 * Walks through the provider's life as the native program sees it. An SMS arrives before any
 * activity is set, then setActivity is called and a second SMS arrives. The SIM names are listed,
 * and one message is sent by the default manager and one by a chosen SIM. It prints its results to
 * standard out and asserts nothing.
 */
package ru.dralano.olams;

import android.app.Activity;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the app's native program: hands SMSProvider its activity, lists the SIMs, sends and receives SMS. */
@RunWith(RobolectricTestRunner.class)
public class SMSProviderExample {

    @Test
    public void run() {
        SMSProviderTest.addSmsService();
        SMSProviderTest.addSIMs("Home", "Work");
        System.out.println("An SMS arrives before the app is ready");
        SMSProviderTest.receive("+70001112233", "Are you there?");

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SMSProvider provider = new SMSProvider();
        System.out.println("The native program calls setActivity");
        provider.setActivity(activity);
        SMSProviderTest.receive("+70004445566", "Second message");

        System.out.println("SIM names: " + provider.getSIMNames());
        provider.sendSMS("+70007778899", "Sent by default");
        // Index 1 picks "Work", which addSIMs gave subscription id 11, so the next line reads that
        // id's manager.
        provider.sendSMS(1, "+70007778899", "Sent by SIM 2");
        System.out.println("Default SMS manager sent: " + SMSProviderTest.lastSent(SmsManager.getDefault()));
        System.out.println("SIM 2's SMS manager sent: " + SMSProviderTest.lastSent(SmsManager.getSmsManagerForSubscriptionId(11)));
    }
}
