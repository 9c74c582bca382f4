/*
 * Drives the message service under Robolectric and reads back what it posts. deliver wraps a JSON
 * string in a GCM receive intent and starts MyGcmListenerService with it. shown turns every active
 * notification into one pipe-separated line. The run test sends each line of the file named by the
 * messages system property, then prints the result, so a message file can be tried by hand.
 */
package com.melbedor.monstamash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushExample {

    static void deliver(String json) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "gcm").putExtra("message", json);
        // Starting the service calls onStartCommand in the stub base class, which passes this
        // intent's extras to onMessageReceived, so the JSON arrives under the message key.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    static List<String> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> lines = new ArrayList<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            Bundle extras = n.extras;
            Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE);
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // Line format is id | title | text | subtext | picture size or none | tap target; the
            // target is the activity class for an explicit intent, else the action and data URI.
            lines.add(posted.getId() + " | " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                    + " | " + (picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight())
                    + " | " + (tap.getComponent() != null ? tap.getComponent().getClassName() : tap.getAction() + " " + tap.getData()));
        }
        return lines;
    }

    @Test
    public void run() throws Exception {
        for (String json : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            deliver(json);
        }
        shown().forEach(System.out::println);
    }
}
