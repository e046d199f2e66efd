/*
 * Downloads the default hat images from the remote image root into a folder on external storage,
 * under a foreground notification. Each start request becomes a Message queued on a background
 * HandlerThread. There, ServiceHandler either launches one ImageDownloaderThread or, if one was
 * already started, shows a toast. Other messages reaching the same handler carry either a progress
 * text, which updates the notification, or arg1 of 100, which removes the notification and stops
 * the service. The handler, the downloader thread field and the notification builder are the state
 * these steps share.
 */
package net.daltafen.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import net.daltafen.android.R;
import net.daltafen.android.utils.ImageDownloaderThread;

public class HatIndirmeServisi extends Service {
	/**
	 * ID marks start-request messages in arg2 so handleMessage can tell them from other messages.
	 * ID_CHANNEL is the notification id used by startForeground and by every later update.
	 */
	private static final int ID						= 1234567891;
	private static final int ID_CHANNEL				= 1234567892;
	private static final String CHANNEL_NAME		= "Daltafen hat indirme bildirimleri";
	private static final String NOTIFICATION_CHANNEL_ID = "net.daltafen.android.hatindirme";
	
	private ServiceHandler serviceHandler			= null;
	private String sourceURL						= null;
	private String rootHatPath						= null;
	/**
	 * Non-null once a download thread has been started. handleMessage uses it to refuse a second
	 * download, and onDestroy uses it to finish the thread.
	 */
	private ImageDownloaderThread idt				= null;
	private NotificationManager notificationManager = null;
	/**
	 * Created on the first showNotification call and reused afterwards. Whether it exists decides
	 * between starting the foreground notification and updating it.
	 */
	private NotificationCompat.Builder notifBuilder	= null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// Get the daltafen online URL
		sourceURL = getString(R.string.daltafen_http_image_root_url);
		// The target folder is the external storage root, then the app home path from resources,
		// then images/hats/default/.
		rootHatPath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ getString(R.string.daltafen_home_path_with_slashes) + "images/hats/default/";
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create and start a background HandlerThread since by default a Service runs in the UI Thread, which
		// we don't want to block.
		HandlerThread thread = new HandlerThread("DownloadHatServiceStartArguments",
				Process.THREAD_PRIORITY_LESS_FAVORABLE);
		thread.start();
		
		// Get the HandlerThread's Looper and use it for our Handler
		Looper mServiceLooper = thread.getLooper();
		// Every Message sent through serviceHandler is handled on this background thread, one at a
		// time, in the order it was sent.
		serviceHandler = new ServiceHandler(mServiceLooper);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = serviceHandler.obtainMessage();
		if (msg != null) {
			msg.arg1 = startId;
			// arg1 holds the startId, but handleMessage checks arg2 first. So even a startId of
			// 100 starts a download instead of being taken for completion.
			msg.arg2 = ID;

			// After a START_STICKY restart the intent can be null, and the message then carries an
			// empty data bundle.
			if (intent != null) {
				msg.setData(intent.getExtras());
			}
		}
		
		serviceHandler.sendMessage(msg);

		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if (idt != null) {
			// Tells the running downloader to finish and drops the reference, so nothing later
			// treats a download as active.
			idt.finishIt();
			idt = null;
		}
		// Ends the HandlerThread made in onCreate.
		serviceHandler.getLooper().quit();
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Resources res = getResources();
			
			if (msg != null) {
				if (msg.arg2 == ID) {
					// Check if the download process has already been started
					if (idt == null) {
						showNotification(res.getString(R.string.starting_to_download_hat_files));
						downloadFiles();
					} else {
						Toast.makeText(getApplicationContext(),
									res.getString(R.string.already_started_to_download_hat_file),
									Toast.LENGTH_LONG)
								.show();
					}
				} else if (msg.arg1 == 100) {
					// Completion: the final text is shown, then stopForeground(true) removes the
					// notification and stopSelf ends the service, whose onDestroy quits the
					// looper.
					showNotification(res.getString(R.string.completed_downloading_hat_files));
					
					stopForeground(true);
					stopSelf();
				} else {
					// Retrieve information from Message object, and display current status on the UI
					String progressStatus = msg.getData().getString("progressStatus");
					
					// A missing or empty progress text leaves the notification unchanged.
					// Otherwise the shown text is the app name, the progress text, then the
					// downloaded string.
					if (progressStatus != null && !(progressStatus.equals(""))) {
						showNotification(res.getString(R.string.app_name)+" "+progressStatus+" "+res.getString(R.string.downloaded));
					}
				}
			} else {
				// A null message stops the service but keeps the notification, because
				// stopForeground gets false.
				stopForeground(false);
				stopSelf();
			}
		}
		
	}
	
	public void downloadFiles() {
		// The thread receives serviceHandler, so anything it posts there reaches handleMessage on
		// the service thread.
		idt = new ImageDownloaderThread(serviceHandler, 1, 1, sourceURL, rootHatPath, getResources());
		idt.start();
	}
	
	void showNotification(String progressStatus)
	{
		if (notifBuilder == null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Since android Oreo notification channel is needed.
				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME,
						NotificationManager.IMPORTANCE_NONE);
				channel.setDescription(CHANNEL_NAME);
				notificationManager.createNotificationChannel(channel);
				
				notifBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
				notifBuilder.setOngoing(true)
							.setContentTitle("Daltafen")
							.setContentText(progressStatus)
							.setSmallIcon(R.drawable.daltafen)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setCategory(NotificationCompat.CATEGORY_SERVICE);
			} else {
				notifBuilder = new NotificationCompat.Builder(this)
									.setContentTitle("Daltafen")
									.setContentText(progressStatus)
									.setSmallIcon(R.drawable.daltafen);
			}
			// action for opening the app in case of clicking the notification
			PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, getPackageManager().getLaunchIntentForPackage(getPackageName()),
					PendingIntent.FLAG_CANCEL_CURRENT);
			notifBuilder.setContentIntent(contentIntent);
			// startForeground runs only on the first call, with the first status text; later calls
			// take the else branch.
			startForeground(ID_CHANNEL, notifBuilder.build());
		} else {
			// The update reuses ID_CHANNEL, the id given to startForeground, so it replaces that
			// notification.
			notifBuilder.setContentText(progressStatus);
			notificationManager.notify(ID_CHANNEL, notifBuilder.build());
		}
	}
}
