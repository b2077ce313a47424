package com.soldetra.soldetra.webauth.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class U9SmsBroadcastReceiver extends BroadcastReceiver {

    private SmsListener listener;

    public interface SmsListener {
        void onSmsReceived(SmsMessage sms);
    }

    public void setListener(SmsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            // null when the broadcast carries no pdus
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages != null) {
                for (SmsMessage sms : messages) {
                    listener.onSmsReceived(sms);
                }
            }
        }
    }
}
