/*
 * Downloads the reader files named in a start request's string list from the remote stream root,
 * under a foreground notification. Each start request becomes a Message queued on a background
 * HandlerThread. There, ServiceHandler hands the list to an
 * IndirmeAyarlari.ReaderDownloaderThread, or shows a toast if one was already started. Other
 * messages on the same handler carry either a progress text for the notification or arg1 of 100,
 * which removes the notification and stops the service. A request without a list stops the service
 * without downloading.
 */
package net.daltafen.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.ArrayList;

import net.daltafen.android.R;
import net.daltafen.android.activities.IndirmeAyarlari;

public class HatimIndirmeServisi extends Service {
	/**
	 * ID tags start requests in arg2. ID_CHANNEL is the single notification id shared by
	 * startForeground and every update.
	 */
	private static final int ID						= 876543211;
	private static final int ID_CHANNEL				= 876543212;
	private static final String CHANNEL_NAME		= "Daltafen hatim indirme bildirimleri";
	private static final String NOTIFICATION_CHANNEL_ID = "net.daltafen.android.hatimindirme";
	
	/**
	 * Kept so onDestroy can quit the background thread's looper.
	 */
	private Looper serviceLooper					= null;
	private ServiceHandler serviceHandler			= null;
	private String sourceURL						= null;
	/**
	 * Set once a downloader thread has been started. It blocks a second download and is finished
	 * in onDestroy.
	 */
	private IndirmeAyarlari.ReaderDownloaderThread rdt = null;
	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notifBuilder	= null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// Get the daltafen online URL
		sourceURL = getString(R.string.daltafen_http_stream_root_url);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Create and start a background HandlerThread since by default a Service runs in the UI Thread, which
		// we don't want to block.
		HandlerThread thread = new HandlerThread("DownloadHatimServiceStartArguments",
				Process.THREAD_PRIORITY_LESS_FAVORABLE);
		thread.start();
		
		// Get the HandlerThread's Looper and use it for our Handler
		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = serviceHandler.obtainMessage();
		if (msg != null) {
			msg.arg1 = startId;
			// handleMessage tests arg2 before arg1, so a startId of 100 in arg1 is never read as
			// completion.
			msg.arg2 = ID;

			// A null intent, possible after a START_STICKY restart, leaves the data bundle empty,
			// so the list lookup later yields null.
			if (intent != null) {
				msg.setData(intent.getExtras());
			}
		}
		
		serviceHandler.sendMessage(msg);

		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if (rdt != null) {
			// Asks the running downloader to finish and clears the field.
			rdt.finishIt();
			rdt = null;
		}
		// Ends the HandlerThread made in onCreate.
		serviceLooper.quit();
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
					if (rdt == null) {
						// The start notification is shown before the list is read, so even a
						// request without a list briefly puts the service in the foreground.
						showNotification(res.getString(R.string.starting_to_download_reader_files));
						// A NullPointerException while reading the list or starting the thread
						// stops the service rather than propagating out of handleMessage.
						try {
							// Download the files
							downloadFiles(msg.getData().getStringArrayList("toBeDownloadedReaderList"));
						} catch (NullPointerException e) {
							stopSelf();
						}
					} else {
						Toast.makeText(getApplicationContext(),
									res.getString(R.string.already_started_to_download_reader_files),
									Toast.LENGTH_LONG)
								.show();
					}
				} else if (msg.arg1 == 100) {
					// Completion: the final text is posted, then the notification is removed and
					// the service stops, which quits the looper in onDestroy.
					showNotification(res.getString(R.string.completed_downloading_reader_files));
					
					stopForeground(true);
					stopSelf();
				} else {
					// Retrieve information from Message object, and display current status on the UI
					String progressStatus = msg.getData().getString("progressStatus");
					
					// A missing or empty text is ignored; otherwise the notification shows the app
					// name, the text and the downloaded string.
					if (progressStatus != null && !(progressStatus.equals(""))) {
						showNotification(res.getString(R.string.app_name)+" "+progressStatus+" "+res.getString(R.string.downloaded));
					}
				}
			} else {
				// A null message stops the service and, with false, leaves the notification in
				// place.
				stopForeground(false);
				stopSelf();
			}
		}
		
	}
	
	public void downloadFiles(ArrayList<String> toBeDownloadedReaderList) {
		// A request lacking the toBeDownloadedReaderList extra arrives here as null and stops the
		// service.
		if (toBeDownloadedReaderList != null) {
			rdt = new IndirmeAyarlari.ReaderDownloaderThread(serviceHandler, toBeDownloadedReaderList, getResources());
			// streamURL is assigned before start(), so it is in place before the thread begins
			// running.
			rdt.streamURL = sourceURL;
			rdt.start();
		} else {
			stopSelf();
		}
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
			// Only the first call enters the foreground; later calls update the text under the
			// same id.
			startForeground(ID_CHANNEL, notifBuilder.build());
		} else {
			// The update reuses ID_CHANNEL, the id given to startForeground, so it replaces that
			// notification.
			notifBuilder.setContentText(progressStatus);
			notificationManager.notify(ID_CHANNEL, notifBuilder.build());
		}
	}
}
