/*
 * Runs a settings screen with four tasks: checking and downloading meal translations, choosing a
 * reader whose ayet audio is incomplete so a service can fetch it, starting the hat download
 * service, and picking a downloaded reader folder for a service to delete. A tap on the list
 * fragment stores the row position in currentState and starts the matching task. The reader and
 * meal checks run on worker threads that report to the shared handler. The handler updates the
 * progress dialog and, on the completion code, closes it and calls progressDone, which reads
 * currentState to decide what to show next. A check's result lists are read only after its
 * completion message arrives.
 */
package net.daltafen.android.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.services.HatIndirmeServisi;
import net.daltafen.android.services.HatimIndirmeServisi;
import net.daltafen.android.services.HatimSilmeServisi;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvDisplayTranslatorsWindow;
import net.daltafen.android.utils.EnvGenericThread;
import net.daltafen.android.utils.HttpFileDownloader;
import net.daltafen.android.utils.MealDownloader;
import net.daltafen.android.utils.SureHelper;

/**
 * Shares currentState, progressDialog and the worker references between the list fragment, the
 * threads and the handler. currentState must be set before a worker completes, because
 * progressDone branches on it.
 */
public class IndirmeAyarlari extends FragmentActivity {
	private TextView header;
	private DrawerLayout drawerLayout;
	private ListView rightDrawerListView;
	private LinearLayout linlay;

	/**
	 * Protected and not final, so it can be changed. Each completion message sent here uses
	 * DEFAULT_COMPLETION_ARG1, so with this default of 100 those messages close the dialog.
	 */
	protected int completedArg1 = DEFAULT_COMPLETION_ARG1;

	/**
	 * Replaced by each task that shows progress; the handler checks for null before touching it.
	 */
	protected ProgressDialog progressDialog = null;

	/**
	 * Set by checkMeals and cleared when there is nothing to pick, nothing is picked, or the
	 * download has been handed to a MealDownloader.
	 */
	private MealDownloadHelper mealDownloaderHelper = null;
	private MealDownloader mealDownloader = null;
	/**
	 * Kept between the check and the drawer click, because the click reads the lists the check
	 * filled.
	 */
	private ReaderDownloaderThread readerDownloader = null;

	/**
	 * Values match the row positions of settings2_screen_items, because the fragment stores the
	 * clicked position here unchanged: 0 meals, 1 reader download, 2 hats, 3 reader deletion.
	 */
	private int currentState = NO_STATE;
	private static final String DEFAULT_MSG_KEY = "progressStatus";
	private static final int DEFAULT_COMPLETION_ARG1 = 100;

	private static final int NO_STATE = -1;
	private static final int MEAL_DOWNLOAD = 0;
	private static final int DOWNLOAD_READER_IN_BACKGROUND = 1;
	private static final int DOWNLOAD_HATS_IN_BACKGROUND = 2;
	private static final int DELETE_READER_IN_BACKGROUND = 3;

	private Context ctx = null;
	private boolean mealOpened = false;

	/**
	 * Handler for the messages received from the download threads
	 */
	protected final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the progress; the text to show is in the Bundle under DEFAULT_MSG_KEY.
			int progressStatus = msg.arg1;
			Bundle b = msg.getData();
			if (progressDialog != null)
				progressDialog.setMessage(b.getString(DEFAULT_MSG_KEY));
			messageReceived(msg);
			// A reader download sends 5 for each file, which only changes the text; 100 closes the
			// dialog and runs progressDone.
			if (progressStatus >= completedArg1) {
				if (progressDialog != null)
					try {
						// Any exception from dismiss is only logged, so progressDone still runs.
						progressDialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				progressDone();
			}
		}
	};

	/**
	 * To be called when a progress bar gets a single message
	 * @param msg
	 */
	protected void messageReceived(Message msg) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A failure in window or layout setup is logged and calls onBackPressed, which finishes
		// the activity because no meal fragment is open yet.
		try {
			// Saved fragments are not restored: the list fragment is made anew below with this
			// activity, which it takes through its constructor.
			super.onCreate(null);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.settings_listview);
			ctx = this;
			linlay = (LinearLayout) findViewById(R.id.main_list_view_linlay);
			linlay.setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
		} catch (Exception e) {
			e.printStackTrace();
			onBackPressed();
		}
		// Starts with no task chosen, so a stray completion message hits the default branch of
		// progressDone.
		currentState = NO_STATE;

		header = (TextView) findViewById(R.id.settings_header);
		setHeader(getString(R.string.daltafen_settings2_title));

		// Drawer and its parts
		drawerLayout = (DrawerLayout) findViewById(R.id.settings_drawer_layout);
		// The right drawer serves as a pick list. Locking it closed below stops swiping, so only
		// the openDrawer calls in progressDone and deleteReaderInBackground show it.
		rightDrawerListView = (ListView) findViewById(R.id.settings_right_drawer);

		// right uzeri kilitliyoz
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
				rightDrawerListView);

		// Back closes an open drawer and consumes the key; otherwise it falls through to
		// onBackPressed.
		drawerLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& drawerLayout
								.isDrawerOpen(rightDrawerListView)) {
					drawerLayout.closeDrawer(rightDrawerListView);
					return true;
				}
				return false;
			}
		});

		// drawer aciliyor olayla
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			// Clearing the adapter and listener keeps a closed list from taking clicks; the next
			// opener installs its own.
			@Override
			public void onDrawerClosed(View drawerView) {
				setHeader(getString(R.string.daltafen_settings2_title));
				rightDrawerListView.setAdapter(null);
				rightDrawerListView.setOnItemClickListener(null);
			}
		});

		// The fragment gets this activity directly and calls its private task methods through that
		// reference.
		Fragment listTemp = new SettingsListFragment(this);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Added under the tag "main"; showMealSelect later replaces it on the back stack, so
		// popping the back stack brings it back.
		ft.add(R.id.settings_content, listTemp, "main");
		ft.commit();

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateBackgroundAndLayoutParams();
	}

	@Override
	protected void onResume() {
		updateBackgroundAndLayoutParams();
		super.onResume();
	}

	/**
	 * Run on resume and on configuration change, so rotation recomputes the drawer width and a
	 * changed theme color is applied.
	 */
	private void updateBackgroundAndLayoutParams() {
		float aspectRatio = 1.0f;

		// Set drawer width
		int drawerWidth = (int) (getResources().getDisplayMetrics().widthPixels * aspectRatio);

		ViewGroup.LayoutParams param = rightDrawerListView.getLayoutParams();
		param.width = drawerWidth;
		rightDrawerListView.setLayoutParams(param);

		// Set theme background
		final int themeColor = DaltafenKuranUygulamasi.Prefs.getThemeColor();
		rightDrawerListView.setBackgroundColor(themeColor);
		linlay.setBackgroundColor(themeColor);
	}

	/**
	 * Sets the header of the activity
	 * @param header
	 */
	private void setHeader(final String header) {
		if (this.header != null)
			this.header.setText(header);
	}

	/**
	 * To be executed when a progress dialog is done.
	 */
	protected void progressDone() {
		Resources resources = getResources();

		// Only the reader check and the meal tasks report through the handler; hats and deletion
		// need no follow-up here.
		switch (this.currentState) {
			case DOWNLOAD_READER_IN_BACKGROUND:
				// checkFiles leaves the list empty when the server index can't be read, so a
				// failed read also shows the no-new-reader toast.
				if (readerDownloader.toBeDownloaded == null || readerDownloader.toBeDownloaded.size() <= 0) {
					Toast.makeText(
							ctx,
							R.string.no_new_reader,
							Toast.LENGTH_LONG).show();
					readerDownloader = null;
				} else {
					// Display strings and folder names are filled together in checkFiles, so a
					// clicked position indexes both lists alike.
					DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this,
							R.layout.settings_right_drawer_list_item_empty,
							R.id.list_item_empty_textview,
							DaltafenKuranUygulamasi.Prefs.menuFont,
							DialogAndListHelper.getItems(
									null,
									readerDownloader.toBeDisplayed.toArray(new String[readerDownloader.toBeDownloaded.size()]),
									null,
									DialogAndListHelper.Item.IconPosition.RIGHT)
							);
					rightDrawerListView.setAdapter(adapter);

					rightDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							drawerLayout.closeDrawers();
							// Connectivity is checked again at click time, because the drawer may
							// have stayed open.
							if (!DaltafenKuranUygulamasi.isConnected())
								Toast.makeText(
										ctx,
										R.string.no_connection,
										Toast.LENGTH_LONG).show();
							else {
								// Only the clicked reader is sent, as a one-element list, to the
								// reader download service.
								ArrayList<String> toBeDownloadedA = new ArrayList<String>();
								toBeDownloadedA.add(readerDownloader.toBeDownloaded.get(position));

								Toast.makeText(
										ctx,
										readerDownloader.toBeDisplayed.get(position) + " "
												+ getString(R.string.starting_to_download_reader_files),
										Toast.LENGTH_LONG).show();
								Intent intent = new Intent(ctx, HatimIndirmeServisi.class);
								intent.putStringArrayListExtra(
										"toBeDownloadedReaderList",
										toBeDownloadedA);
								ctx.startService(intent);

								readerDownloader = null;
							}

						}
					});
					setHeader(resources.getString(R.string.select_to_be_downloaded_reader));
					drawerLayout.openDrawer(rightDrawerListView);
				}
				break;

			// The meal check thread and the MealDownloader share this state, so the fields tell
			// them apart. Helper alone set means the check finished, so the list is shown.
			// Downloader alone set means a download finished, so it is dropped. Both set clears
			// both.
			case MEAL_DOWNLOAD:
				if (this.mealDownloaderHelper != null && this.mealDownloader != null) {
					this.mealDownloader = null;
					this.mealDownloaderHelper = null;
				} else if (this.mealDownloaderHelper != null)
					showMealSelect(
							this.mealDownloaderHelper.toBeDisplayeds,
							null,
							null,
							false);
				else if (this.mealDownloader != null)
					this.mealDownloader = null;
				break;

			default:
				break;
		}
	}

	/**
	 * Fragment showing the main list of the settings activity
	 *
	 */
	@SuppressLint("ValidFragment")
	public static class SettingsListFragment extends EnvGenericFragment {
		IndirmeAyarlari instance = null;

		/**
		 * The activity is passed in rather than looked up; the click listener drives it only
		 * through this reference.
		 */
		public SettingsListFragment(IndirmeAyarlari mainInstance) {
			this.instance = mainInstance;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.settings_fragment, container,
					false);
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Row order in this array must follow the state constants, since the row position
			// becomes currentState.
			String[] options = getResources().getStringArray(
					R.array.settings2_screen_items);
			DialogAndListHelper.EnvArrayAdapter myArrayAdapter = 
					new DialogAndListHelper.EnvArrayAdapter(ctx, 
							R.layout.settings2_list_item_empty,
							R.id.list_item_empty_textview,
							DialogAndListHelper.getItems(null, 
									options, 
									(int[]) null));

			ListView lv = (ListView) (findViewById(R.id.oplist));
			lv.setAdapter(myArrayAdapter);
			lv.setTextFilterEnabled(true);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long k) {
					// Tapping row 1 sets DOWNLOAD_READER_IN_BACKGROUND and starts that task.
					// Positions past 3 set the state but start nothing.
					instance.currentState = i;
					switch (instance.currentState) {
						case DOWNLOAD_READER_IN_BACKGROUND:
							instance.downloadReaderInBackground();
							break;
	
						case DOWNLOAD_HATS_IN_BACKGROUND:
							instance.downloadHatsInBackground();
							break;
	
						case DELETE_READER_IN_BACKGROUND:
							instance.deleteReaderInBackground();
							break;
	
						case MEAL_DOWNLOAD:
							instance.checkMeals();
							break;
	
						default:
							break;
					}
				}

			});
		}

		@Override
		public void onResume() {
			super.onResume();

			// Coming back from the meal fragment resumes this fragment, which restores the title
			// and clears mealOpened so that Back finishes the activity again.
			instance.setHeader(getString(R.string.daltafen_settings2_title));
			instance.mealOpened = false;
		}
	}

	/**
	 * Checks the meals available for download and dislays them for selection
	 */
	private void checkMeals() {
		// When offline, only a toast is shown and no helper is created.
		if (!DaltafenKuranUygulamasi.isConnected()) {
			Toast.makeText(ctx, R.string.no_connection,
					Toast.LENGTH_LONG).show();
		} else {
			// The dialog is indeterminate and can't be cancelled; it closes on the helper's
			// completion message.
			progressDialog = ProgressDialog.show(ctx, null,
					getString(R.string.checking_meals), true, false);
			mealDownloaderHelper = new MealDownloadHelper(handler);
			mealDownloaderHelper.start();
		}
	}

	/**
	 * Prompts for downloading reader and starts the download
	 */
	private void downloadReaderInBackground() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
		builder.setTitle(R.string.download_reader_background_title);
		builder.setMessage(R.string.download_reader_background_message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (!DaltafenKuranUygulamasi.isConnected())
							Toast.makeText(
									ctx,
									R.string.no_connection,
									Toast.LENGTH_LONG).show();
						else {
							// The dialog exists before the thread starts, so the handler has
							// something to update.
							progressDialog = new ProgressDialog(ctx);
							progressDialog.setMessage(getString(R.string.download_reader_init_message));
							progressDialog.setCancelable(false);
							progressDialog.show();

							// The URLs are set before start because run reads them on the worker
							// thread; the check uses hatimURL.
							readerDownloader = new ReaderDownloaderThread(handler, getResources());
							// RECHECK_FILES runs the same server check as CHECK_FILES.
							readerDownloader.currentStep = ReaderDownloaderThread.RECHECK_FILES;
							readerDownloader.streamURL = getString(R.string.daltafen_http_stream_root_url);
							readerDownloader.hatimURL = getString(R.string.daltafen_http_hatim_file_url);
							readerDownloader.start();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Prompts for downloading the hat files and starts the download
	 */
	private void downloadHatsInBackground() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
		builder.setTitle(R.string.download_hat_background_title);
		builder.setMessage(R.string.download_hat_background_message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (!DaltafenKuranUygulamasi.isConnected())
							Toast.makeText(
									ctx,
									R.string.no_connection,
									Toast.LENGTH_LONG).show();
						else {
							// The service does the work, so no dialog or handler is involved.
							Toast.makeText(ctx, R.string.downloading_hat_files_for_once, Toast.LENGTH_LONG).show();
							Intent intent = new Intent(ctx, HatIndirmeServisi.class);
							ctx.startService(intent);
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Shows the new meals ready to be downloaded and lets the user choose which
	 * ones to be downloaded. Clicking positive ok, downloads the selected ones.
	 * @param translators
	 * @param translatorsTables
	 * @param toBeCheckedTranslators
	 * @param isCheckedAll 
	 */
	private void showMealSelect(final String[] translators, 
			final String[] translatorsTables,
			final boolean[] toBeCheckedTranslators, 
			final boolean isCheckedAll) {

		// This is the case when every meal in the server index is already in the local table, or
		// the index couldn't be read.
		if (translators == null || translators.length == 0) {
			Toast.makeText(ctx, R.string.no_new_meal_to_download, Toast.LENGTH_LONG).show();
			mealDownloaderHelper = null;

		} else {
			// Tables and preset checks are passed as null; only the display names come from the
			// helper.
			Bundle args = new Bundle();
			args.putBoolean("isArabic", false);
			args.putBoolean("isArabicChecked", false);
			args.putStringArray("translators", translators);
			args.putStringArray("translatorsTables", translatorsTables);
			args.putBooleanArray("toBeCheckedTranslators", toBeCheckedTranslators);
			args.putBoolean("isCheckedAll", isCheckedAll);
			args.putInt("mode", 4);

			setHeader(getString(R.string.settings2_meal_download_title));

			EnvDisplayTranslatorsWindow translatorsBox = new EnvDisplayTranslatorsWindow();
			// The listener gets positions into translators, which line up with the helper's
			// parallel lists.
			translatorsBox.setOnDoneListener(selectedItems -> downloadSelectedTranslators(selectedItems));

			// Set so that Back pops this fragment instead of finishing the activity.
			mealOpened = true;

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			translatorsBox.setArguments(args);
			ft.setCustomAnimations(
					R.anim.enter_from_right,
					R.anim.exit_to_left,
					R.anim.enter_from_left,
					R.anim.exit_to_right);
			ft.replace(R.id.settings_content, translatorsBox);
			// Added to the back stack so that popBackStackImmediate in onBackPressed returns to
			// the list.
			ft.addToBackStack("meal");
			ft.commit();
		}
	}

	/**
	 * Starts downloading the selected meals after a short delay
	 * @param selectedItems
	 */
	private void downloadSelectedTranslators(List<Integer> selectedItems) {
		if (selectedItems == null || selectedItems.size() <= 0) {
			Toast.makeText(ctx, R.string.no_selection_no_download, Toast.LENGTH_LONG).show();
			mealDownloaderHelper = null;

		} else {
			// The delay goes first and the list second, because doInBackground reads params[0] as
			// an Integer and params[1] as the list.
			new StartDownloadingMealAfterAWhile().execute(300, selectedItems);
		}
	}

	/**
	 * Prompts for deleting a reader
	 */
	private void deleteReaderInBackground() {
		Resources resources = getResources();

		String currentReader = DaltafenKuranUygulamasi.Prefs.getCurrentReader();
		File readerRootFileList = new File(
				Environment.getExternalStorageDirectory()
				+ getString(R.string.daltafen_home_path_with_slashes)
				+ "mp3/ayet");
		// A missing reader folder lists nothing.
		String[] readers = readerRootFileList.isDirectory() ? readerRootFileList.list() : new String[0];
		int clicked = 0;

		// Counts up to the current reader's index. With folders [a, b, c] and current reader b
		// this gives 1. With an unknown reader it ends at 3, the array length.
		for (String reader : readers) {
			if (reader.equals(currentReader))
				break;
			else
				clicked++;
		}
		int[] icons = new int[readers.length];
		// Every slot not holding the current reader's icon gets -1.
		Arrays.fill(icons, -1);
		// The current reader may not be among the downloaded ones
		if (clicked < icons.length)
			icons[clicked] = R.drawable.settings_item_beyaz;

		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this,
				R.layout.settings_right_drawer_list_item_empty,
				R.id.list_item_empty_textview,
				DaltafenKuranUygulamasi.Prefs.menuFont,
				DialogAndListHelper.getItems(
						null, 
						readers, 
						icons, 
						DialogAndListHelper.Item.IconPosition.RIGHT)
				);
		rightDrawerListView.setAdapter(adapter);

		rightDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The captured readers array is indexed directly by the clicked position.
				checkAndDeleteReader(readers[position]);
				drawerLayout.closeDrawers();
			}
		});
		setHeader(resources.getString(R.string.delete_reader));
		drawerLayout.openDrawer(rightDrawerListView);
	}

	private void checkAndDeleteReader(String reader) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DaltafenDialogSlideAnim);
		builder.setMessage("\"" + reader + "\" "
				+ getString(R.string.confirm_deletion_of_reader));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The service gets the absolute path built from the same base as the
						// listing, so it matches the chosen folder.
						Intent intent = new Intent(ctx, HatimSilmeServisi.class);
						intent.putExtra("folderToBeDeleted",
								new File(Environment.getExternalStorageDirectory()
										+ getString(R.string.daltafen_home_path_with_slashes)
										+ "mp3/ayet/"
										+ reader).getAbsolutePath());
						ctx.startService(intent);
						Toast.makeText(IndirmeAyarlari.this, R.string.deletion_started,
								Toast.LENGTH_LONG).show();

						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		// The flag is true only while the meal fragment shown by showMealSelect is open.
		if (mealOpened) {
			mealOpened = false;
			getSupportFragmentManager().popBackStackImmediate();
		} else
			finish();
	}

	/**
	 * Thread class encapsulating the meal downloader helper that checks which
	 * meals are available for download
	 */
	private class MealDownloadHelper extends EnvGenericThread {

		/**
		 * Parallel lists holding only meals not yet stored locally; one index describes one meal
		 * across all four.
		 */
		private ArrayList<String> mealName = null;
		private ArrayList<String> mealID = null;
		private ArrayList<String> mealLang = null;
		private ArrayList<String> mealDate = null;

		private String[] toBeDisplayeds = null;

		private MealDownloadHelper(final Handler handler) {
			super(handler);
		}

		public void run() {
			try {
				// Read the file list
				EnvDataBaseHelper dbHelper = new EnvDataBaseHelper();
				// Gets the file names of meals already stored, to filter the server index.
				Cursor resultSet = dbHelper.query("mealler",
						new String[] { "dosya_adi" });
				// Reads the first row, then each following row.
				resultSet.moveToFirst();
				ArrayList<String> downloadedFiles = new ArrayList<String>();
				do {
					downloadedFiles.add(resultSet.getString(0));
				} while (resultSet.moveToNext());
				dbHelper.close();

				// Read the server list
				mealDate = new ArrayList<String>();
				mealID = new ArrayList<String>();
				mealLang = new ArrayList<String>();
				mealName = new ArrayList<String>();

				// The index is read as UTF-16 text through an 8 KB buffer.
				URL hatIndex = new URL(
						getString(R.string.daltafen_http_meal_file_url));
				BufferedReader in = new BufferedReader(
						new InputStreamReader(hatIndex.openStream(), "UTF-16"), 8192);
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// A line needs exactly four fields: language, id, name and date. Lines with
					// another count or a blank id or name are skipped.
					String[] conts = inputLine.split(",");
					if (conts != null && conts.length == 4
							&& !conts[1].trim().equals("")
							&& !conts[2].trim().equals("")) {
						// A match removes one local entry. With local [x] and id x listed twice,
						// the first x is skipped and the second is offered for download.
						int erase = downloadedFiles.indexOf(conts[1].trim());
						if (erase == -1) {
							mealLang.add(conts[0].trim());
							mealID.add(conts[1].trim());
							mealName.add(conts[2].trim());
							mealDate.add(conts[3].trim());
						} else
							downloadedFiles.remove(erase);
					}
				}
				// Each entry reads as the name followed by the language in parentheses, in the
				// same order as the lists.
				this.toBeDisplayeds = new String[mealName.size()];
				for (int i = 0; i < toBeDisplayeds.length; ++i) {
					toBeDisplayeds[i] = mealName.get(i) 
							+ " (" + mealLang.get(i) + ")";
				}

				in.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The completion code marks the check as done. It is sent after an exception too, with
			// no list, so the dialog closes and the user sees the no-new-meal toast.
			sendMessage(DEFAULT_COMPLETION_ARG1);
		}

		/**
		 * Downloads the selected meals
		 * @param selections
		 */
		@SuppressWarnings("unchecked")
		private void downloadMeals(final List<Integer> selections) {
			// Each selected index becomes one array of id, name, date and language, in that order.
			final ArrayList<String[]> toBeDownloaded = 
					new ArrayList<String[]>(selections.size());
			int what;
			for (int i = 0; i < selections.size(); ++i) {
				what = selections.get(i).intValue();
				toBeDownloaded.add(new String[] { 
						mealID.get(what),
						mealName.get(what), 
						mealDate.get(what), 
						mealLang.get(what) });
			}
			// This replaces any earlier dialog; the MealDownloader reports to the same handler.
			progressDialog = new ProgressDialog(ctx);
			// Files go to the temp folder under the app's home path on external storage.
			mealDownloader = new MealDownloader(
					handler, 
					toBeDownloaded,
					Environment.getExternalStorageDirectory().getAbsolutePath() 
							+ getString(R.string.daltafen_home_path_with_slashes) 
							+ "temp/",
					getString(R.string.daltafen_http_meal_folder_url),
					getResources());
			progressDialog.setMessage(getString(R.string.starting_to_download_meal_files));
			progressDialog.setCancelable(false);
			progressDialog
			.setButton(
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel asks the running downloader to stop through finishIt.
							outerActivity().mealDownloader.finishIt();
							return;
						}
					});
			progressDialog.show();

			mealDownloader.start();
		}

		/**
		 * Accesses the outer instance of IndirmeAyarlari object
		 * @return
		 */
		private IndirmeAyarlari outerActivity() {
			return IndirmeAyarlari.this;
		}
	}

	/**
	 * Async task that starts downloading the selected meals after the given
	 * delay.
	 */
	private class StartDownloadingMealAfterAWhile extends
	AsyncTask<Object, Void, Void> {
		private List<Integer> selectedItems;

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(final Object... params) {
			// The list is taken before sleeping, so it is kept even if the sleep is interrupted.
			selectedItems = (List<Integer>) params[1];
			try {
				Thread.sleep((Integer) params[0]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the UI thread after the delay. downloadMeals reads the helper's lists before
			// the helper is dropped.
			mealDownloaderHelper.downloadMeals(selectedItems);
			mealDownloaderHelper = null;
		}
	}

	/**
	 * currentStep picks the work in run: a check fills toBeDownloaded and toBeDisplayed, a
	 * download goes through a given list.
	 */
	public static class ReaderDownloaderThread extends EnvGenericThread {

		public String streamURL = null;
		public String hatimURL = null;

		private List<String> toBeDownloaded = null;
		private List<String> toBeDisplayed = null;

		private Resources r = null;
		/**
		 * Each constructor sets this, and downloadReaderInBackground overwrites it before start.
		 */
		private int currentStep = -1;

		private static final int CHECK_FILES = 1;
		private static final int DOWNLOAD_SELECTED = 2;
		private static final int RECHECK_FILES = 8;

		public ReaderDownloaderThread(final Handler handler, final Resources r) {
			super(handler);
			this.r = r;
			this.currentStep = CHECK_FILES;
		}

		/**
		 * streamURL must be set before start, because downloadSelected builds every URL from it.
		 */
		public ReaderDownloaderThread(final Handler handler,
				final List<String> toBeDownloaded, final Resources r) {
			super(handler);
			this.r = r;
			this.currentStep = DOWNLOAD_SELECTED;

			this.toBeDownloaded = toBeDownloaded;
		}

		@Override
		public void run() {
			switch (this.currentStep) {
			case CHECK_FILES:
				checkFiles();
				break;

			case DOWNLOAD_SELECTED:
				downloadSelected();
				break;

			case RECHECK_FILES:
				checkFiles();
				break;

			default:
				break;
			}
		}

		/**
		 * Downloads one complete reader
		 */
		private void downloadSelected() {
			String httpURL = this.streamURL;
			String readerRootFolderPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ this.r.getString(R.string.daltafen_home_path_with_slashes)
					+ "mp3/ayet/";

			// this.cont is checked at every loop level, so clearing it stops the work before the
			// next file.
			for (int i = 0; i < this.toBeDownloaded.size() && this.cont; i++) {
				String reader = this.toBeDownloaded.get(i);
				String readerFolderPath = readerRootFolderPath + reader + "/";
				File readerFolder = new File(readerFolderPath);
				if (!readerFolder.exists())
					readerFolder.mkdirs();
				// Server files sit in per-sure folders, while local files are flat. Sure index 0,
				// ayet 1 fetches reader/1/1.mp3 and saves it as 1.1.mp3.
				String readerURL = httpURL + reader + "/";

				for (int sure = 0; sure < SureHelper.AYET_COUNT_PER_SURE.length
						&& this.cont; sure++) {
					for (int ayet = 1; ayet <= SureHelper.AYET_COUNT_PER_SURE[sure]
							&& this.cont; ayet++) {
						String filename = (sure + 1) + "." + ayet + ".mp3";
						File file = new File(readerFolderPath + filename);
						// Files already present are skipped, so running again continues where an
						// earlier run stopped.
						if (!file.exists()) {
							HttpFileDownloader downloader = new HttpFileDownloader(
									readerURL + (sure + 1) + "/" + ayet + ".mp3",
									file.getAbsolutePath());
							// Progress 5 stays below the completion threshold and only updates the
							// dialog text. The final completion closes it.
							if (downloader.download())
								this.sendMessage(5,
										this.r.getString(R.string.file_prefix) + reader
										+ "." + filename);
						}
					}
				}
			}

			// Completion is sent even after a stop, so the dialog still closes.
			this.sendMessage(DEFAULT_COMPLETION_ARG1,
					this.r.getString(R.string.file_download_completed));
		}

		/**
		 * Checks the availability of files
		 */
		private void checkFiles() {

			// Read the server list
			ArrayList<String> readers = new ArrayList<String>();
			ArrayList<String> readerNames = new ArrayList<String>();

			try {
				URL hatIndex = new URL(hatimURL);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(hatIndex.openStream(), "UTF-16"), 8192);
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					String[] conts = inputLine.split(",");
					// Needs at least three fields with the first two non-blank. The second is the
					// folder name and the third is the display name.
					if (conts != null && conts.length >= 3
							&& !conts[0].trim().equals("")
							&& !conts[1].trim().equals("")) {
						readers.add(conts[1].trim());
						readerNames.add(conts[2].trim());
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String hatimFolder = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ r.getString(R.string.daltafen_home_path_with_slashes)
					+ "mp3/ayet/";
			// Counts only regular files ending in .mp3; subfolders and other files are ignored.
			FilenameFilter mp3Filter = new FilenameFilter() {
				public boolean accept(final File dir, final String name) {
					if (new File(dir, name).isFile() && name.endsWith(".mp3"))
						return true;
					else
						return false;
				}
			};

			// New lists replace those of any earlier run.
			toBeDownloaded = new ArrayList<String>();
			toBeDisplayed = new ArrayList<String>();

			// A reader is complete when all 6236 ayet files are present
			for (int i = 0; i < readers.size(); i++) {
				String reader = readers.get(i);
				String readerPath = hatimFolder + reader + "/";
				File hatimKlasoru = new File(readerPath);
				// Any count other than 6236 lists the reader again; a folder with 6000 files is
				// offered for download.
				if (!hatimKlasoru.exists()
						|| hatimKlasoru.list(mp3Filter).length != 6236) {
					toBeDownloaded.add(reader);
					toBeDisplayed.add(reader + " (" + readerNames.get(i) + ")");
				}
			}

			// Sent after an empty or failed read too, so progressDone always gets a result.
			this.sendMessage(DEFAULT_COMPLETION_ARG1, r.getString(R.string.files_checked));

		}

	}

}
