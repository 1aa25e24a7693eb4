/*
 * Receives incoming SMS broadcasts and hands each message to native code through smsReceived, and
 * sends outgoing SMS through the default or a per-SIM SmsManager. The static activity field is
 * shared by every instance. While it is null, received messages wait in the static buffer. A later
 * setActivity with a non-null activity flushes them in arrival order. The activity also supplies
 * the SubscriptionManager used to pick a SIM and to list SIM names.
 */
package ru.dralano.olams;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SMSProvider extends BroadcastReceiver {

    public final static String SMS_SENT = "SMS_SENT";
    public final static String SMS_DELIVERED = "SMS_DELIVERED";

    private final static String TAG = "DralanoGSM";
    private static Activity activity = null;
    /**
     * Static, like activity, so messages queued by one receiver instance are released by whichever
     * instance later gets setActivity.
     */
    private static ArrayList<SMSMessage> messageBuffer = new ArrayList<SMSMessage>();

    private class SMSMessage {
        public String number;
        public String message;

        public SMSMessage(String number, String message) {
            this.number = number;
            this.message = message;
        }
    }

    public void setActivity(Activity activity) {
        SMSProvider.activity = activity;

        // Passing null stops forwarding, so messages received afterwards are buffered instead.
        if (activity != null)
        {
            // Release messages.
            for (SMSMessage smsMessage : messageBuffer) {
                smsReceived(smsMessage.number, smsMessage.message);
            }
            // Cleared only after the loop, so each buffered message is delivered exactly once.
            messageBuffer.clear();
        }
    }

    public void sendSMS(String number, String message) {
        Log.d(TAG, "Sending SMS: " + number + " " + message);
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text too long for one SMS into parts sent as a single multipart
        // message. The null intents mean no sent or delivered callbacks are requested.
        smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(message), null, null);
    }

    /**
     * sim is a zero-based position in the active subscription list, not a subscription ID. Nothing
     * is sent while no activity is set.
     */
    public void sendSMS(int sim, String number, String message) {
        if (activity == null)
            return;

        SubscriptionManager subscriptionManager = SubscriptionManager.from(activity);
        if (subscriptionManager == null)
        {
            // Try to send without SIM number.
            sendSMS(number, message);
            return;
        }
        List<SubscriptionInfo> subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoList();
        // An index past the list falls back to the default SIM. For example, sim 2 with two active
        // SIMs sends through the default SmsManager.
        if (subscriptionInfo == null || sim >= subscriptionInfo.size())
        {
            // Try to send without SIM number.
            sendSMS(number, message);
            return;
        }
        int subscriptionId = subscriptionInfo.get(sim).getSubscriptionId();
        Log.d(TAG, "Sending SMS with SIM" + sim + ": " + number + " " + message);
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
        smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(message), null, null);
    }

    /**
     * Names come in the same order as the indexes sendSMS(int, ...) expects. An empty list means
     * no activity or no subscription information.
     */
    public ArrayList<String> getSIMNames() {
        ArrayList<String> result = new ArrayList<String>();
        if (activity == null)
            return result;

        SubscriptionManager subscriptionManager = SubscriptionManager.from(activity);
        if (subscriptionManager == null)
            return result;
        List<SubscriptionInfo> subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptionInfo == null)
            return result;

        for (SubscriptionInfo info : subscriptionInfo)
            result.add(info.getDisplayName().toString());

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    // Each PDU is parsed and forwarded on its own, so a message that arrives split
                    // over several PDUs reaches native code as several separate messages.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");

                    SmsMessage[] smsMessages = new SmsMessage[pdusObj.length];

                    for(int i = 0; i < smsMessages.length; i++) {
                        smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        String textMessage = smsMessages[i].getMessageBody();

                        Log.d(TAG, "Received SMS: "+smsMessages[i].getOriginatingAddress() + " " + textMessage);

                        if (activity != null)
                        {
                            // Activity is ready, forward SMS.
                            Log.d(TAG, "Forwarding SMS to activity");
                            smsReceived(smsMessages[i].getOriginatingAddress(), textMessage);
                        }
                        else {
                            // Activity is not ready, push SMS to buffer.
                            messageBuffer.add(new SMSMessage(smsMessages[i].getOriginatingAddress(), textMessage));
                        }
                    }
                } catch (Exception e) {
                    // Messages forwarded or buffered before a failure stay delivered. The rest of
                    // that broadcast is dropped.
                    Log.e("SMSProvider",e.toString());
                }
            }
        }
    }

    /**
     * Called both for live messages and when the buffer is flushed.
     */
    private static native void smsReceived(String number, String message);
}
