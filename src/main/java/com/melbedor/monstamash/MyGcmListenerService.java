/*
 * Turns each incoming push message into a system notification. onMessageReceived parses the
 * bundle's "message" string as JSON into a Data_Message stored in messageobj, and
 * createNotification then reads that field, so it must run only after a message has been parsed. A
 * message with an image URL gets a big-picture notification. Its bitmap is downloaded once by
 * getBitmapFromURL into a folder on external storage, named by a hash of the URL, and later read
 * from there. A message without an image gets a plain text notification. Tapping either opens
 * MonstaGCMActivity for links starting with "monstacrush" and otherwise views the link.
 */
package com.melbedor.monstamash;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class MyGcmListenerService extends GcmListenerService {
	
	/**
	 * Resolved once, when the service object is constructed; getCachePath builds the image cache
	 * folder under it.
	 */
	String extDir = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Static, and fetched again on every createNotification call before use.
	 */
	static NotificationManager notificationManager;

    Intent starter;

    /**
     * Last parsed message, overwritten by each onMessageReceived and read by createNotification.
     */
    Data_Message messageobj;
    public int NOTIFICATION_ID = 0;
	Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context=getApplicationContext();
	}
	   
	
	@Override
	public void onMessageReceived(String from, Bundle data) {
		Gson gson = new Gson();
        // The payload is expected as JSON text under the "message" key, carrying imageURL, URL and
        // message, all of which createNotification dereferences.
        messageobj = gson.fromJson (data.getString("message"), Data_Message.class);
        createNotification();
	}
	    
	
	
	public void createNotification() {

        // Request code in the range 0 to 99; the image branch also uses it as the notification id,
        // while the text branch always posts under id 5, so a new text notification replaces the
        // previous text one.
        int reqid = new Random().nextInt(100);

        Resources res = getResources();
        int icon = res.getIdentifier("app_icon", "drawable", getPackageName());

        //Sound
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent notificationIntent;
        PendingIntent contentIntent;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// An empty imageURL selects the plain text layout; any other value is fetched, or read
		// from the cache, before the notification is built.
		if(!messageobj.imageURL.isEmpty()) {
	    	Bitmap remote_picture = getBitmapFromURL(messageobj.imageURL);

	        // Links with the monstacrush prefix stay inside the app; any other string is handed to
	        // whatever activity can view that URI.
	        if (messageobj.URL.startsWith("monstacrush")) {
	            notificationIntent = new Intent(this, MonstaGCMActivity.class);
	        } else {
	            notificationIntent = new Intent(Intent.ACTION_VIEW);
	            notificationIntent.setData(Uri.parse(messageobj.URL));
	        }

			// The notification id as request code with FLAG_CANCEL_CURRENT replaces only the
			// PendingIntent of the notification that this one replaces.
			contentIntent = PendingIntent.getActivity(this, reqid, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

	        notificationManager.notify(reqid, new NotificationCompat.Builder(this)
					.setContentTitle("Monsta Crush")
					.setSmallIcon(icon)
					.setSubText(messageobj.message)
					.setContentIntent(contentIntent).setAutoCancel(true)
					.setSound(alarmSound)
					.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(remote_picture)).build());

        } else {

            if (messageobj.URL.startsWith("monstacrush")) {
                notificationIntent = new Intent(this, MonstaGCMActivity.class);
            } else {
                notificationIntent = new Intent(Intent.ACTION_VIEW);
                notificationIntent.setData(Uri.parse(messageobj.URL));
            }

            // FLAG_ONE_SHOT lets this tap intent be sent only once.
            contentIntent = PendingIntent.getActivity(this, reqid, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			notificationManager.notify(5, new NotificationCompat.Builder(this)
					.setContentTitle("Monsta Crush")
					.setContentText(messageobj.message)
					.setSmallIcon(icon)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setSound(alarmSound)
					.build());

        }
	}
		
	
	public String getCachePath() {
		File cacheDir=new File(extDir+"/MonstaCrushTemp/");
		// mkdir creates only the last folder level and its result is ignored; the returned path
		// keeps the trailing slash so a file name can be appended directly.
		cacheDir.mkdir();
		String cachePath = extDir+"/MonstaCrushTemp/";
		return cachePath;
	}
	
	/**
	 * Encodes the URL's SHA-256 digest as a cache file name, on one line and short for any URL; "/"
	 * is stripped so it stays one path segment. Returns "" if encoding fails.
	 */
	public String base64Encode(String input) {
		String result = "";
		try {
			result = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8")), Base64.NO_WRAP);
			// Example: a 32-byte digest encodes to 44 characters ending in one "=" pad, less any
			// slashes removed here.
			result = result.replace("/", "");
			result = result.replace("\\", "");
	    } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
	      e.printStackTrace();
	    }
		return result;
	}
	
	public Bitmap getBitmapFromURL(String strURL) {
		try {
			// The cache key depends only on the URL, so a file already cached for that exact URL
			// is reused without contacting the server again.
			File cachedbmp = new File(getCachePath()+base64Encode(strURL));
			if(!cachedbmp.exists()) {
				URL url = new URL(strURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            // Bytes go to a ".part" sibling first and are renamed only after both streams
	            // close, so an interrupted download never sits under the cached name that the
	            // exists check relies on.
	            File part = new File(cachedbmp.getAbsolutePath()+".part");
	            try (InputStream input = connection.getInputStream();
	                 OutputStream output = new FileOutputStream(part.getAbsolutePath())) {
	                byte data[] = new byte[2*1024];
	                int count;
	                // read returns -1 at end of stream, which ends the loop.
	                while ((count = input.read(data, 0, data.length)) >= 0) {
	                    output.write(data, 0, count);
	                }
	            }
	            part.renameTo(cachedbmp);
			}
			// Connection or download failures reach the catch below and return null; decodeFile
			// itself yields null for data it cannot decode.
			return BitmapFactory.decodeFile(cachedbmp.getAbsolutePath());
			
			
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return null;
	}
	
}
