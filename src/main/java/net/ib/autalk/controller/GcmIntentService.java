/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread and acts only
 * on regular data messages. The action code in the "A" extra may post a sticky friend-update or
 * channel-update event. Every regular message then posts a talk-registration event and shows a
 * notification built from the title, message, sender and sound extras. The finally block releases
 * the wake lock taken by the broadcast receiver in every case, including failures.
 */
package net.ib.autalk.controller;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.ib.autalk.model2.ActionEvent;
import net.ib.autalk.model2.ActionEventType;
import net.ib.autalk.model2.ActionType;
import net.ib.autalk.utils.AppUtils;

public class GcmIntentService extends IntentService {
    public static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.e(TAG, "onHandleIntent ");

        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Reading the Bundle forces it to unparcel. If the intent has no extras, extras is
            // null and this throws; the catch below handles that and the finally still releases
            // the wake lock.
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only regular messages are handled.
			 */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    Log.e(TAG, "getExtras = " + intent.getExtras());

                    String action = intent.getExtras().getString("A"); // Action
                    String title = intent.getExtras().getString("title");
                    String message = intent.getExtras().getString("message");
                    String userIds = intent.getExtras().getString("from");
                    String sound = intent.getExtras().getString("sound");

                    // The code compares the literal to the value, so a missing action (null)
                    // matches neither branch. "F" posts a friend update, "C" a channel update, and
                    // any other code posts neither.
                    if("F".equals(action)){
                        ActionEvent event = new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_FRIEND_UPDATE);
                        de.greenrobot.event.EventBus.getDefault().postSticky(event);

                    }else if("C".equals(action)){
                        ActionEvent event = new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_CHANNEL_UPDATE);
                        de.greenrobot.event.EventBus.getDefault().postSticky(event);
                    }

                    // Posted for every regular message whatever the action code, unlike the two
                    // sticky events above.
                    ActionEvent event = new ActionEvent(ActionEventType.AT_ACTION, ActionType.AT_ACTION_TALK_REG);
                    AppUtils.postEvent(event, true);

                    AppUtils.showGcmNotification(getApplicationContext(), title, message, action, userIds, sound);
                }
            }

        } catch (Exception e) {
            // Every failure is swallowed here so the service finishes normally.
            e.printStackTrace();
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }

    }
}
