/*
 * Checks SMSProvider under Robolectric. Incoming SMS are built as SMS-DELIVER PDUs and broadcast
 * as SMS_RECEIVED, and what reaches the native side is read from ShadowSMSProvider.received.
 * Sending is checked through the SmsManager shadows' last multipart message, and SIMs are set up
 * as active subscriptions. The static helpers are shared with SMSProviderExample. startEmpty must
 * run before each test, because the service registration and the shared received list otherwise
 * carry state across tests.
 */
package ru.dralano.olams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SMSProviderTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own activity and provider.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final SMSProvider provider = new SMSProvider();
    /** More than one SMS holds: it goes whole, in two parts. */
    private static final String LONG_TEXT = "x".repeat(200), LONG_SENT = "x".repeat(153) + "|" + "x".repeat(47);

    /** Sends SMS_RECEIVED as Android does, one SMS-DELIVER PDU per (sender, text) pair. */
    static void receive(String... fromAndText) {
        // Integer division drops an unpaired trailing argument: five strings give two PDUs.
        Object[] pdus = new Object[fromAndText.length / 2];
        for (int i = 0; i < pdus.length; i++)
            pdus[i] = pdu(fromAndText[2 * i], fromAndText[2 * i + 1]);
        broadcast(pdus);
    }

    static byte[] pdu(String from, String text) {
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage
                .getDeliverPdu(null, from, text, 1700000000000L).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1]; // an empty service-centre address first
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        return pdu;
    }

    static void broadcast(Object[] pdus) {
        // Each element of "pdus" is one byte array. Idling the main looper runs the registered
        // receivers before this returns, so assertions right after the call see the result.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void addSIMs(String... names) {
        SubscriptionInfo[] infos = new SubscriptionInfo[names.length];
        for (int i = 0; i < names.length; i++)
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(10 + i).setDisplayName(names[i]).buildSubscriptionInfo();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
    }

    /** What the manager sent last, as "part|part to number", or null. */
    static String lastSent(SmsManager manager) {
        // Only multipart sends are recorded here, so the tests expect even one-part text such as
        // "hello" to go out through that call.
        TextMultipartParams sent = shadowOf(manager).getLastSentMultipartTextMessageParams();
        return sent == null ? null : String.join("|", sent.getParts()) + " to " + sent.getDestinationAddress();
    }

    /** The phone's SMS service, which the default SmsManager asks for its SIM; Robolectric has none. */
    static void addSmsService() {
        // The Default implementation's asBinder returns null, so a fresh Binder is supplied to
        // have something to register.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() { return new Binder(); }
        });
    }

    @Before
    public void startEmpty() {
        addSmsService();
        provider.setActivity(activity); // flushes what an earlier test left in the buffer
        // The clear must come after setActivity, or the messages it flushes would stay in the
        // list.
        ShadowSMSProvider.received.clear();
    }

    @Test
    public void forwardsEachPduInOrderWithActivity() {
        // One broadcast carries both PDUs, so this checks order within a single intent.
        receive("+7111", "first", "+7222", "second");
        assertEquals(Arrays.asList("+7111: first", "+7222: second"), ShadowSMSProvider.received);
    }

    @Test
    public void buffersWithoutActivityUntilOneIsSet() {
        // With no activity, messages are held back. Setting one delivers them in arrival order,
        // and clearing it again holds back "three", so the size stays 2.
        provider.setActivity(null);
        receive("+7111", "one");
        receive("+7222", "two");
        assertEquals(Collections.emptyList(), ShadowSMSProvider.received);

        provider.setActivity(activity);
        assertEquals(Arrays.asList("+7111: one", "+7222: two"), ShadowSMSProvider.received);

        provider.setActivity(null);
        receive("+7333", "three");
        assertEquals(2, ShadowSMSProvider.received.size());
    }

    @Test
    public void badPduStopsTheRestButKeepsEarlierOnes() {
        // A String where a byte array is expected: the PDU before it is delivered, and the one
        // after it is not.
        broadcast(new Object[] {pdu("+7111", "kept"), "not a pdu", pdu("+7222", "dropped")});
        assertEquals(Arrays.asList("+7111: kept"), ShadowSMSProvider.received);
    }

    @Test
    public void sendSMSUsesDefaultManager() {
        provider.sendSMS("+7111", "hello");
        assertEquals("hello to +7111", lastSent(SmsManager.getDefault()));

        // 200 characters fit in no single SMS, so they are sent as 153 plus 47 characters, 153
        // being the size of a concatenated GSM 7-bit segment.
        provider.sendSMS("+7111", LONG_TEXT);
        assertEquals(LONG_SENT + " to +7111", lastSent(SmsManager.getDefault()));
    }

    @Test
    public void sendSMSWithSimChoosesThatSimsManager() {
        addSIMs("Home", "Work");
        // Without an activity, nothing reaches subscription 11's manager.
        provider.setActivity(null);
        provider.sendSMS(1, "+7000", "lost");
        assertNull(lastSent(SmsManager.getSmsManagerForSubscriptionId(11)));

        provider.setActivity(activity);
        provider.sendSMS(1, "+7111", "by work");
        assertEquals("by work to +7111", lastSent(SmsManager.getSmsManagerForSubscriptionId(11)));
        provider.sendSMS(1, "+7111", LONG_TEXT);
        assertEquals(LONG_SENT + " to +7111", lastSent(SmsManager.getSmsManagerForSubscriptionId(11)));
        // The default manager stays unused while a SIM's manager is chosen.
        assertNull(lastSent(SmsManager.getDefault()));

        // Index 2 is past the two SIMs, so the send falls back to the default manager.
        provider.sendSMS(2, "+7222", "beyond");
        assertEquals("beyond to +7222", lastSent(SmsManager.getDefault()));
    }

    @Test
    public void getSIMNamesListsActiveSimsInIndexOrder() {
        addSIMs("Home", "Work");
        assertEquals(Arrays.asList("Home", "Work"), provider.getSIMNames());
        // Without an activity, the SIM list is empty even though SIMs exist.
        provider.setActivity(null);
        assertEquals(Collections.emptyList(), provider.getSIMNames());
    }
}
