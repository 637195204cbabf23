/*
 * Exposes an SMS-manager-shaped API through one lazily created instance that callers get from
 * getDefault. In the code shown, nothing is sent or parsed: the three send methods have empty
 * bodies, divideMessage returns null, and the raw-record conversion returns an empty list.
 */
package com.motorola.telephony;

import android.app.PendingIntent;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

public final class SecondarySmsManager
{

    public static final int RESULT_ERROR_GENERIC_FAILURE = 1;
    public static final int RESULT_ERROR_NO_SERVICE = 4;
    public static final int RESULT_ERROR_NULL_PDU = 3;
    public static final int RESULT_ERROR_RADIO_OFF = 2;
    public static final int STATUS_ON_ICC_FREE = 0;
    public static final int STATUS_ON_ICC_READ = 1;
    public static final int STATUS_ON_ICC_SENT = 5;
    public static final int STATUS_ON_ICC_UNREAD = 3;
    public static final int STATUS_ON_ICC_UNSENT = 7;
    /**
     * Null until the first getDefault call creates the instance; every later call returns that
     * same object.
     */
    private static SecondarySmsManager sInstance = null;

    private SecondarySmsManager()
    {
    }

    private ArrayList<SmsMessage> createMessageListFromRawRecords(List records)
    {
        // Ignores the records argument and returns a new empty list on every call, whatever the
        // input.
        return new ArrayList<SmsMessage>();
    }

    public static SecondarySmsManager getDefault()
    {
        if (sInstance == null)
        {
            sInstance = new SecondarySmsManager();
        }
        return sInstance;
    }

    public ArrayList<String> divideMessage(String text)
    {
        // Returns null for any text, including empty or null input, so a caller must check the
        // result before iterating it.
        return null;
    }

    public void sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte data[], PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
    }

    public void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents)
    {
    }

    public void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent)
    {
    }
}
