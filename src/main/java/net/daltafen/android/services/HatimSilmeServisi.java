package net.daltafen.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import java.io.File;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;

public class HatimSilmeServisi extends Service {
	private static final int ID				= 987654333;
	private Looper serviceLooper			= null;
	private ServiceHandler serviceHandler	= null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Create and start a background HandlerThread since by default a Service runs in the UI Thread, which
		// we don't want to block.
		HandlerThread thread = new HandlerThread("DeleteHatimServiceStartArguments",
				Process.THREAD_PRIORITY_LESS_FAVORABLE);
		thread.start();
		
		// Get the HandlerThread's Looper and use it for our Handler
		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stopping the reader download service makes its onDestroy call finishIt, so a running
		// download is told to end while files here are deleted.
		stopService(new Intent(this, HatimIndirmeServisi.class));
		
		Message msg = serviceHandler.obtainMessage();
		if (msg != null) {
			msg.arg1 = startId;
			msg.arg2 = ID;

			if (intent != null) {
				msg.setData(intent.getExtras());
			}
		}
		
		serviceHandler.sendMessage(msg);

		// A restart after the system stopped the service hands the same intent, with its folder,
		// back.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		// Ends the HandlerThread made in onCreate.
		serviceLooper.quit();
	}
	
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				if (msg.arg2 == ID) {
					String folderToBeDeleted = msg.getData().getString("folderToBeDeleted");
					
					new DeleteFilesUnderFolder().execute(folderToBeDeleted);
				} else if (msg.arg1 == 100) {
					stopForeground(true);
					stopSelf();
				}
			} else {
				stopForeground(true);
				stopSelf();
			}
		}
	}
	
	private class DeleteFilesUnderFolder extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... folders) {
			for (String f: folders) {
				File folder = new File(f);
				File[] contents = folder.listFiles();
				if (contents != null) {
					for (File del : contents) {
						// Only plain files directly inside the folder are removed; subfolders
						// stay, and then folder.delete below fails.
						if (del.isFile()) {
							del.delete();
						}
					}
				}
				
				// The folder of the current reader itself is kept
				if (folder.getName().indexOf(DaltafenKuranUygulamasi.Prefs.getCurrentReader()) == -1) {
					folder.delete();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Message msg = serviceHandler.obtainMessage();
			// arg1 = 100 with arg2 left at 0, not ID, routes this message to the stop branch of
			// handleMessage.
			msg.arg1 = 100;
			serviceHandler.sendMessage(msg);
			
			// Show a Toast that the delete operation is completed.
			Toast.makeText(HatimSilmeServisi.this, R.string.delete_completed, Toast.LENGTH_LONG).show();
		}
	}
}
