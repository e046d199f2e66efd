/*
 * Shows a list of ayet ids ("sura.ayet") in a ViewPager, a fixed number per page, with Arabic
 * text, handwritten image views and translation rows, and highlights search matches in red. It
 * also plays each ayet's mp3 and moves on to the next one when a track ends. Setup runs in
 * onActivityCreated: it reads the arguments, shows a progress dialog and starts a UICreatorPandD
 * thread, and that thread's messages to uiHandler build the pager and then end the loading state.
 * Touch listeners in the adapter record the touched view and the character offset under the finger
 * in shared fields. The gesture listener and the long-press menu then read those fields to decide
 * which ayet to play or which word to act on. Missing image and audio files are downloaded in the
 * background, and the views are updated once the files arrive.
 */
package net.daltafen.android.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.CustomTypefaceSpan;
import me.zenvolix.and.EnvGenericTabGroupChild;
import me.zenvolix.and.Utils;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvArabicHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvImageView;
import net.daltafen.android.utils.EnvPlayerThread;
import net.daltafen.android.utils.HttpFileDownloader;
import net.daltafen.android.utils.ImageDownloaderThread;
import net.daltafen.android.utils.SureHelper;
import net.daltafen.android.utils.UICreatorPandD;

/**
 * Besides the fragment lifecycle, the class answers tab-group callbacks: activityOnScreen,
 * inputToActivity (live filtering) and empty search and font hooks.
 */
public class PlayAndDisplay extends EnvGenericProgressDialogFragmentWithHandler implements EnvGenericTabGroupChild {

	/**
	 * Created in initPager, so it stays null until uiHandler has received its first non-100
	 * message.
	 */
	private ViewPager pager = null;
	private Context playAllCtx = null;
	
	private EnvPagerAdapter pagerAdapter = null;

	/**
	 * Despite its name, this is a page index: initPager opens this page, and uiHandler looks up
	 * its ScrollView to scroll to goTo.
	 */
	private int ayetPosOffset = -1;
	/**
	 * Id of the ayet passed to the latest startPlayer; playerHandler looks up its index to find
	 * the next ayet to play.
	 */
	private String lastAyetPlayed = null;
	/**
	 * Non-null only while a track was started and not yet stopped or finished; playStopArabic
	 * reads null as "nothing playing".
	 */
	private EnvPlayerThread player = null;
	/**
	 * One row per translation: [0] is the display name used as the row prefix, [1] is the database
	 * table queried for that translation.
	 */
	private String[][] tables = null;
	private boolean isArabicSelected = false;
	private boolean showSeperator = true;
	/**
	 * Every ayet id shown, in display order; page p holds indices ayetNumPerPage*p up to but not
	 * including ayetNumPerPage*(p+1).
	 */
	private ArrayList<String> toBeDisplayedIds = null;
	/**
	 * Per-ayet lists of character start and end offsets, indexed by the ayet's position in
	 * toBeDisplayedIds, not by its position on the page; they are used only when searchedRegEx is
	 * absent.
	 */
	private ArrayList<ArrayList<Integer>> wordMatchPositionsEnd, wordMatchPositionsStart;
	private String header = null;
	/**
	 * Character offset under the last touch in a translation or Arabic text view, written by the
	 * touch listeners and read by showDialogWithWordDetected to find the pressed word.
	 */
	private int offset = -1;
	/**
	 * Defaults to -1 when the arguments lack it; getCount and every page loop divide or multiply
	 * by it, so callers must pass a positive value.
	 */
	private int ayetNumPerPage = -1;
	/**
	 * Reacts to player messages whose arg1 is 1, the only state handled, by clearing player and,
	 * unless the bundle sets playNext to false, playing the ayet after lastAyetPlayed and
	 * scrolling it into view. Example with 10 ayets per page on page 0: after index 8 ends, pos
	 * becomes 9, newPageStartingIndex is 10 and trackFor is 1, so page 0 scrolls. After index 9
	 * ends, pos equals 10 and the pager moves to page 1.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler playerHandler = new Handler() {
		public void handleMessage(Message msg) {
			int state = msg.arg1;
			if(state == 1) {
				boolean playNext = true;
				Bundle bundle = msg.getData();
				if(bundle != null) {
					playNext = bundle.getBoolean("playNext", true);
				}
				player = null;
				// indexOf returns -1 when lastAyetPlayed is not in the list, so pos becomes 0 and
				// playback continues from the first id.
				int pos = toBeDisplayedIds.indexOf(lastAyetPlayed);
				String nextAyet = null;

				if(pos < toBeDisplayedIds.size()-1) {
					nextAyet = toBeDisplayedIds.get(++pos);
					int newPage = pager.getCurrentItem() + 1;
					int newPageStartingIndex = ayetNumPerPage * newPage;

					if(pos == newPageStartingIndex) {
						// The target page should already exist because the offscreen limit of 1
						// keeps the next page built; the try block covers a missing view or
						// ScrollView reference.
						pager.setCurrentItem(newPage, true);
						try {
							View scrollTo = pagerAdapter.arabicReferences.get(nextAyet);
							ScrollView sv = (ScrollView) pagerAdapter.scrollViewReferences.get(newPage);
							// Subtracting 30 leaves 30 pixels above the ayet's view, so it is not
							// pinned to the top edge.
							sv.scrollTo(0, scrollTo.getTop() - 30);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						// This is positive and below ayetNumPerPage only when pos still falls on
						// the current page; for any other page no scrolling is done.
						int trackFor = newPageStartingIndex - pos;
						if(trackFor < ayetNumPerPage && trackFor > 0) {
							View scrollTo = null;
							scrollTo = pagerAdapter.arabicReferences.get(nextAyet);
							if(scrollTo != null) {
								ScrollView sv = (ScrollView) pagerAdapter.scrollViewReferences.get(pager.getCurrentItem());
								sv.scrollTo(0, scrollTo.getTop() - 30);
							}
						}
					}
				}
				if(nextAyet != null && playNext) {
					// Passing false keeps the per-ayet toast from appearing for each automatic
					// advance.
					playMp3(nextAyet, false);
				}
			}
		}
	};
	/**
	 * Background thread that fetches missing handwritten images; progressDone and onPause clear
	 * it, so startDownloading builds a new one next time.
	 */
	private ImageDownloaderThread downloadImages = null;
	private UICreatorPandD initializerThread = null;
	/**
	 * Set to true only after uiHandler gets message 100; messageReceived and inputToActivity do
	 * nothing until then.
	 */
	private boolean isInitialized = false;
	/**
	 * True when the last filter text was non-empty, so that a following empty text restores the
	 * page once instead of being ignored.
	 */
	private boolean haveBeenEditedBefore = false;
	/**
	 * Inflated once and reused across view re-creation, so the pager and its pages survive
	 * onDestroyView.
	 */
	private View mainView;
	private String searchedRegEx = null;
	private String goTo = null;
	private boolean isBookMarkAvail = false;
	private int bookMarkType = -1;
	private boolean displayBesmele = false;
	private boolean playBesmele = false;
	/**
	 * Last page shown, or -1 before initPager; a value above -1 tells onActivityCreated that setup
	 * already ran.
	 */
	private int pagerAdapterLastPosition = -1;
	private boolean isPaused = false;

	private View besmeleIV = null;
	/**
	 * Reset to true on setup and on each page change, so the no-connection toast appears at most
	 * once per page.
	 */
	private boolean showHatNoConnectionToast = true;
	/**
	 * Drives setup from UICreatorPandD: arg1 100 ends loading (dismisses the dialog, marks the
	 * fragment initialized, scrolls to goTo), and any other value builds the pager. initPager must
	 * therefore come first, or pagerAdapter is still null when 100 arrives.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			int messageType = msg.arg1;
			if(messageType == 100) {
				progressDialog.dismiss();
				progressDialog = null;
				initializerThread = null;
				isInitialized = true;

				// go to position
				if(goTo != null) {
					View scrollTo = pagerAdapter.arabicReferences.get(goTo);
					if(scrollTo != null) {
						// Uses ayetPosOffset because initPager opened that page, so goTo is
						// expected to lie on it; if it does not, the view lookup returns null and
						// no scroll happens.
						ScrollView sv = (ScrollView) pagerAdapter.scrollViewReferences.get(ayetPosOffset);
						sv.scrollTo(0, scrollTo.getTop() - 30);
					}
				}
			}
			else {
				initPager();
			}
		}
	};
	private boolean isPrevAndNextAvail = false;
	private boolean isPrevAndNextPage = false;

	/**
	 * Receives image-download notifications: the bundle carries downloadedAyetID, and the adapter
	 * redraws that ayet's image if its view is still referenced.
	 */
	@Override
	protected void messageReceived(Message msg) {
		if(isInitialized && pagerAdapter != null) {
			try {
				Bundle b = msg.getData();
				String id = b.getString("downloadedAyetID");
				pagerAdapter.downloadedImage(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void progressDone() {
		// Clearing the reference lets startDownloading start a new thread instead of appending to
		// a finished one.
		downloadImages = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so the cached view is detached from its old container
		// before it is returned again.
		if(mainView == null) {
			mainView = inflater.inflate(R.layout.play_all_main_layout_pager, container, false);
		}
		else {
			ViewGroup temp = (ViewGroup) mainView.getParent();
			if(temp != null) {
				temp.removeView(mainView);
			}
		}
		return mainView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching here lets the same view be attached to a new container when onCreateView runs
		// again.
		if(mainView != null) {
			ViewGroup temp = (ViewGroup) mainView.getParent();
			if(temp != null) {
				temp.removeView(mainView);
			}
		}
	}
	private GestureDetectorCompat detector;
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if(bundle == null) {
			bundle = new Bundle();
		}

		// On re-creation, pagerAdapterLastPosition overrides the argument, and the early return
		// keeps the built pager, player and download state instead of reloading.
		ayetPosOffset = bundle.getInt("ayetPosOffset", 0);
		if(pagerAdapterLastPosition > -1) {
			ayetPosOffset = pagerAdapterLastPosition;
			return;
		}
		ayetNumPerPage = bundle.getInt("ayetNumPerPage", -1);
		searchedRegEx = bundle.getString("searchedRegEx");
		showSeperator = bundle.getBoolean("showSeperator", true);

		goTo = bundle.getString("goToAyet");

		isBookMarkAvail = bundle.getBoolean("showAddToBookMark", false);
		isPrevAndNextAvail = bundle.getBoolean("isPrevAndNextAvail", false);
		isPrevAndNextPage = bundle.getBoolean("isPrevAndNextPage", false);
		
		if(isPrevAndNextPage) {
			Toast.makeText(ctx, R.string.prev_next_notification, Toast.LENGTH_LONG).show();
		}

		bookMarkType = bundle.getInt("bookMarkType", -1);

		displayBesmele = bundle.getBoolean("displayBesmele", false);
		playBesmele = bundle.getBoolean("playBesmele", false);

		isPaused = false;
		besmeleIV = null;
		showHatNoConnectionToast = true;

		String[] translatorArray = bundle.getStringArray("translatorsArrayByName");
		String[] tableArray = bundle.getStringArray("translatorsArrayByTable");

		// Translator names and tables arrive either as String arrays or as ArrayLists
		// (showPrevAndNext uses the list form); the list form is converted so the code below
		// handles only arrays.
		if(translatorArray == null) {
			ArrayList<String> translatorArrayAL = bundle.getStringArrayList("translatorsArrayByNameAL");
			if(translatorArrayAL != null && translatorArrayAL.size() > 0) {
				translatorArray = new String[translatorArrayAL.size()];
				translatorArray = translatorArrayAL.toArray(translatorArray);
				ArrayList<String> tableArrayAL = bundle.getStringArrayList("translatorsArrayByTableAL");
				tableArray = new String[translatorArrayAL.size()];
				tableArray = tableArrayAL.toArray(tableArray);
			}
		}

		isArabicSelected = bundle.getBoolean("isArabicSelected", false);
		toBeDisplayedIds = bundle.getStringArrayList("toBeDisplayedIds");
		
		Utils.DataHelper dh = (Utils.DataHelper) bundle.getSerializable("wordMatchPositionsStart");
		if(dh != null) {
			wordMatchPositionsStart = dh.getList();
		}
		dh = (Utils.DataHelper) bundle.getSerializable("wordMatchPositionsEnd");
		if(dh != null) {
			wordMatchPositionsEnd = dh.getList();
		}
		
		header = bundle.getString("resultsHeader");

		playAllCtx = ctx;

		// Shown as indeterminate and not cancelable; only uiHandler's message 100 dismisses it.
		progressDialog = ProgressDialog.show(playAllCtx, null, getString(R.string.loading), true, false);

		if(translatorArray != null) {
			// Built only when translator names exist; the table array is read at the same indices,
			// so both arrays are expected to have the same length.
			tables = new String[translatorArray.length][2];
			for (int i = 0; i < translatorArray.length; i++) {
				tables[i][0] = translatorArray[i];
				tables[i][1] = tableArray[i];
			}
		}

		EnvGestureListener listener = new EnvGestureListener();
		detector = new GestureDetectorCompat(ctx, listener);
		// The same listener handles double taps, so a double tap on an Arabic view reaches
		// onDoubleTap and toggles playback.
		detector.setOnDoubleTapListener(listener);

		// Its messages go to uiHandler, which builds the pager and later ends loading;
		// instantiateItem calls finishIt on this thread once a page is built.
		initializerThread = new UICreatorPandD(uiHandler);
		initializerThread.start();
	}

	private void initPager() {
		pager = (ViewPager) findViewById(R.id.env_pager);
		pagerAdapter = new EnvPagerAdapter();
		// Keeps one page on each side alive, which lets playerHandler scroll the next page right
		// after switching to it.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(ayetPosOffset, true);
		pagerAdapterLastPosition = ayetPosOffset;
		// Loads images only for the opening page; later pages get theirs through pageChanged.
		loadImagesOf(pagerAdapterLastPosition);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener () {
			public void onPageSelected(int position) {
				pagerAdapter.pageChanged(position);
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			public void onPageScrollStateChanged(int arg0) {}
		});
	}
	
	public void onResume() {
		super.onResume();
		// The hint is swapped in here and restored in onPause, so it only applies while this
		// screen is shown.
		AnaTabEkrani.updateSearchBarHint(R.string.play_and_display_hint_for_search_bar);
	}
	
	@Override
	public void onPause() {
		AnaTabEkrani.restoreDefaultSearchBarHint();
		super.onPause();
		try {
			// Stops audio and image downloads when the screen leaves; isPaused lets
			// activityOnScreen run onResume again on return.
			if(player != null && player.isPlaying()) {
				player.stopPlayer();
				player = null;
			}
			if(downloadImages != null && downloadImages.isRunning()) {
				downloadImages.finishIt();
				downloadImages = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		isPaused = true;
	}

	public void onDestroy() {
		pagerAdapter = null;
		pager = null;
		besmeleIV = null;
		super.onDestroy();
	}

	/**
	 * Sets bitmaps on the image views of one page from the local image folder when handwritten
	 * Arabic is shown. Files shorter than 1024 bytes are skipped as not yet downloaded. With 10
	 * per page, page 2 covers indices 20 to 29, cut at the list size.
	 */
	private void loadImagesOf(int page) {
		String sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		String imageRootDir = sdcardDirectory + getString(R.string.daltafen_home_path_with_slashes) + "images/hats/default/";

		if(isArabicSelected && DaltafenKuranUygulamasi.Prefs.isOnlyDigitalArabic == false) {
			for(int i = ayetNumPerPage*page; i < toBeDisplayedIds.size() && i < (page+1)*ayetNumPerPage ;i++) {
				String id = toBeDisplayedIds.get(i);
				View view = pagerAdapter.arabicReferences.get(id);
				if(view != null && view instanceof EnvImageView) {
					EnvImageView image = (EnvImageView) view;
					File file = new File(imageRootDir + id + ".gif");
					if(file.exists() && file.length() >= 1024) {
						Bitmap bitmap = pagerAdapter.getImage(file);
						if(bitmap != null) {
							image.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}

	/**
	 * Downloads one ayet's mp3 off the main thread, then starts playback in onPostExecute on the
	 * main thread, or shows a connection toast on failure.
	 */
	@SuppressLint("StaticFieldLeak")
	private class DownloadMp3FileAndPlay extends AsyncTask<Object, Void, Boolean> {

		private String ayetId, path;
		private Boolean showDialog;

		/**
		 * Parameters are positional: ayet id, remote URL, local path and the Boolean that becomes
		 * startPlayer's forPlayAll.
		 */
		protected Boolean doInBackground(Object... params) {
			this.ayetId = (String) params[0];
			String uriPath = (String) params[1];
			this.path = (String) params[2];
			this.showDialog = (Boolean) params[3];
			HttpFileDownloader pmfd = new HttpFileDownloader(uriPath, path);
			return pmfd.download();
		}

		protected void onPostExecute(Boolean result) {
			if(result) {
				startPlayer(ayetId, showDialog, path);
			} else {
				Toast.makeText(ctx, R.string.cannot_download_file_due_to_connection, Toast.LENGTH_LONG).show();

			}
		}
	}

	@SuppressWarnings("deprecation")
	private void playMp3(String id, boolean forPlayAll) {
		File sdcard = Environment.getExternalStorageDirectory();
		String sdcardDirectory = sdcard.getAbsolutePath();

		String path = sdcardDirectory + getString(R.string.daltafen_home_path_with_slashes) + "mp3/ayet/" + DaltafenKuranUygulamasi.Prefs.getCurrentReader() + "/" + id + ".mp3";

		File file = new File(path);
		if(!file.exists() || file.length() < 1024) {
			if(forPlayAll) {
				Toast.makeText(ctx, R.string.download_mp3_files_for_once, Toast.LENGTH_LONG).show();
			}

			if(!DaltafenKuranUygulamasi.isConnected()) {
				Toast.makeText(ctx, R.string.no_connection, Toast.LENGTH_LONG).show();
			}
			else {
				String uriRoot = getString(R.string.daltafen_http_stream_root_url);
				String currentReader = DaltafenKuranUygulamasi.Prefs.getCurrentReader();

				String[] ids = id.split("[.]");
				String uriPath = uriRoot + currentReader + "/" + ids[0] + "/" + ids[1] + ".mp3";
				DownloadMp3FileAndPlay dmfapTask = new DownloadMp3FileAndPlay();
				dmfapTask.execute(id, uriPath, file.getAbsolutePath(), forPlayAll);
			}
		}
		else {
			if(file.length() >= 1024) {
				startPlayer(id, forPlayAll, file.getAbsolutePath());
			}
		}
	}

	/**
	 * The new EnvPlayerThread reports to playerHandler, which reads lastAyetPlayed to find the
	 * next ayet. The toast shows only when forPlayAll is true, and it gets an extra string when
	 * SureHelper.isSecdeAyet matches.
	 */
	private synchronized void startPlayer(String id, boolean forPlayAll, String mp3Path) {
		if(forPlayAll) {
			String message = getString(R.string.playing_ayet);
			String[] ids = id.split("[.]");
			if(SureHelper.isSecdeAyet(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]))) {
				message += getString(R.string.playing_secde_ayet);
			}
			Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
		}
		player = new EnvPlayerThread(playerHandler, mp3Path);
		player.start();

		lastAyetPlayed = id;
	}
	
	/**
	 * Builds and shows the action menu for an ayet. id is the view id, which equals the ayet's
	 * index in toBeDisplayedIds. For a long press on text, the pressed word is found from the
	 * shared offset. Arabic words are shown enlarged in the Arabic typeface and add a dictionary
	 * entry. The other entries depend on isPrevAndNextAvail and isBookMarkAvail.
	 */
	private void showDialogWithWordDetected(String text, boolean isForLongSelect, boolean isArabic, int id) {
		Context context = playAllCtx;
		Resources res = getResources();
		String singleWord = null;
		SpannableString formattedWord = null;
		
		List<CharSequence> menuList = new ArrayList<CharSequence>();
		List<Integer> drawableList = new ArrayList<Integer>();
		
		// Counts words up to and including the pressed one, giving a 1-based position for the
		// dictionary. For "ab cd ef" with offset 4, "ab" spans 0 to 2 and misses, then "cd" starts
		// at 3 and matches, so absMatchPos is 2.
		int absMatchPos = 0;
		if(isForLongSelect) {
			String[] splittedText = text.split(" ");
			int wordStart = 0;
			
			for (String word : splittedText) {
				absMatchPos++;
				
				// The bound is inclusive, so an offset on the space after a word selects that
				// word.
				if(offset >= wordStart && offset <= word.length() + wordStart) {
					singleWord = word;
					break;
				}
				wordStart += word.length() + 1; // as the length is shorter by one " " character.
			}
		}
		
		// Set only when singleWord exists and the text is Arabic, so formattedWord non-null always
		// implies singleWord non-null; the index remapping below relies on this.
		if(isArabic && singleWord != null) {
			formattedWord = new SpannableString(singleWord);
			formattedWord.setSpan(new RelativeSizeSpan(2.2f), 0, singleWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			Typeface arabicTypeFace = Utils.getArabicTypeFace(playAllCtx.getApplicationContext(), false);
			if(arabicTypeFace != null) {
				formattedWord.setSpan(new CustomTypefaceSpan("", arabicTypeFace), 0, singleWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		if(formattedWord != null) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(res.getString(R.string.show_in_dictionary));
			ssb.append("\"").append(formattedWord).append("\"");
			menuList.add(ssb);
			drawableList.add(R.drawable.tumsureokuma);
		}

		if(formattedWord != null) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(res.getString(R.string.search_word));
			ssb.append("\"").append(formattedWord).append("\"");
			menuList.add(ssb);
			drawableList.add(R.drawable.arama);
		}
		else if(singleWord != null) {
			menuList.add(res.getString(R.string.search_word) + "\"" + singleWord + "\"");
			drawableList.add(R.drawable.arama);
		}

		if(isPrevAndNextAvail) {
			menuList.add(res.getString(R.string.before_and_after_ayet));
			drawableList.add(R.drawable.ayetin_oncesi_sonrasi);
		}

		menuList.add(res.getString(R.string.show_ayet_tefsir));
		drawableList.add(R.drawable.tefsiri_goster);

		menuList.add(res.getString(R.string.show_sure_tefsir));
		drawableList.add(R.drawable.sure_hakkinda_bilgi);

		menuList.add(res.getString(R.string.add_to_fav));
		drawableList.add(R.drawable.favori);
		
		menuList.add(res.getString(R.string.copy));
		drawableList.add(R.drawable.kopyala);

		if(isBookMarkAvail) {
			menuList.add(res.getString(R.string.add_bookmark));
			drawableList.add(R.drawable.bookmark);
		}
		
		menuList.add(res.getString(R.string.share));
		drawableList.add(R.drawable.paylas);
		
		menuList.add(res.getString(R.string.abort));
		drawableList.add(R.drawable.vazgec);

		// The icon array must match menuList entry for entry, since the adapter pairs them by
		// index.
		int[] icons = new int[drawableList.size()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = drawableList.get(i);
		}
		
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.DaltafenDialogSlideAnim);
        	DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(
        			context, 
        			R.layout.dialog_list_item_empty, 
        			R.id.list_item_empty_textview,
        			DialogAndListHelper.getItems(null, menuList.toArray(new CharSequence[menuList.size()]), icons));
        
        final SpannableString finalFormattedWord = formattedWord;
        final String finalText = text;
        final String finalSingleWord = singleWord;
        final int finalAbsMatchPos = absMatchPos;
        // The tapped position counts only visible entries, so the checks below shift it onto the
        // fixed case numbers. Example: a translation long press with a word found and neither
        // prev/next nor bookmark shows search, tefsir, sura tefsir, favourites, copy, share,
        // abort. Tapping share (5) goes to 6 (no formatted word), then 7 (no prev/next), then 8
        // (no bookmark), which selects shareSelection. Abort ends past 8 and falls to default.
        dialog.setAdapter(adapter, (d, option) -> {
			d.dismiss();
			
			// hack -- if no formatted word adjust numbering of switch
			if(finalFormattedWord == null) {
				option ++;
			}
			
			// hack -- if both no formatted and simple singleword then adjust numbering of switch
			if(finalSingleWord == null && option > 0) {
				option ++;
			}
			
			// hack -- if "prev and next" tab is not available, then adjust numbering of switch
			if(!isPrevAndNextAvail && option > 1) {
				option++;
			}

			if(!isBookMarkAvail && option > 6) {
				option++;
			}
			
			switch (option) {
			case 0: 
				showDictionary(finalSingleWord, finalAbsMatchPos, toBeDisplayedIds.get(id));
				break;
			case 1: 
				searchForWord(EnvArabicHelper.clearDiacritics(finalSingleWord), isArabic);
				break;
			case 2: 
				showPrevAndNext(toBeDisplayedIds.get(id));
				break;
			case 3: 
				showTefsir(toBeDisplayedIds.get(id));
				break;
			case 4: 
				// A sura-level id is the sura number plus ".0"; "2.255" becomes "2.0".
				String suraOnly = toBeDisplayedIds.get(id).split("[.]")[0] + ".0";
				showTefsir(suraOnly);
				break;
			case 5: 
				addToFavorites(toBeDisplayedIds.get(id));
				break;
			case 6: 
				copyContents(finalText);
				break;
			case 7: 
				addToBookmarks(toBeDisplayedIds.get(id));
				break;
			case 8: 
				shareSelection(finalText);
				break;
			default:
				break;
			}
        });
        AlertDialog updateAlertDialog = dialog.create();
        ListView lv = updateAlertDialog.getListView();
        lv.setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());

        updateAlertDialog.show();
	}

	private void showTefsir(String showIdFor) {
		showTefsirInTab(showIdFor);
	}
	
	private void showTefsirInTab(String showIdFor) {
		if(showIdFor != null) {
			// The dialog is dismissed right after it is shown; the tefsir opens in its own tab
			// through AnaTabEkrani.
			progressDialog = ProgressDialog.show(playAllCtx, null, getString(R.string.loading), true, false);
			Bundle b = new Bundle();
			b.putString("ayetId", showIdFor);
	    	progressDialog.dismiss();
	    	AnaTabEkrani.startActivity("TefsirDisplayActivityGroup", b);
		}
	}

	private void addToBookmarks(String lastAyetId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("ayet_id", lastAyetId);
		initialValues.put("type", bookMarkType);
		// The date is stored as text in day.month.year form with a Turkish locale, not as a
		// timestamp.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", new Locale("tr", "TR"));
		initialValues.put("date", format.format(new Date()));
		
		EnvDataBaseHelper mDbHelper = new EnvDataBaseHelper(0, 2);
		// Each call inserts a new row; nothing here checks for an existing bookmark of the same
		// ayet.
		mDbHelper.getDb().insert("bookmarks", null, initialValues);
		mDbHelper.close();
		Toast.makeText(playAllCtx, getResources().getString(R.string.added_to_bookmarks), Toast.LENGTH_SHORT).show();
	}

	private void searchForWord(String singleWord, boolean isArabic) {
		if(singleWord != null) {
			// Removes quotes, commas, periods, parentheses, colons, hyphens, "!", "?" and digits,
			// then turns line breaks and tabs into spaces and trims; "(word)," becomes "word".
			String regexForRemoveSpecialChars = "[\",.():\\-!?0-9]+";
			singleWord = singleWord.replaceAll(regexForRemoveSpecialChars, "");
			singleWord = singleWord.replaceAll("[\n\r\t]+", " ").trim();
			
			Bundle b = new Bundle();
			b.putString("toBeSearched", singleWord);
			b.putBoolean("isArabicSearch", isArabic);
			AnaTabEkrani.startActivity("SearchActivityGroup", b);
		}
	}

	private void shareSelection(String finalText) {
		Resources res = getResources();
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		String body = finalText;
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			String caption = res.getString(R.string.share);
			// The chooser lets any app that accepts plain-text sends take the text; with no such
			// app, the toast is shown.
			startActivity(Intent.createChooser(emailIntent, caption));
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(playAllCtx, res.getString(R.string.cannot_find_mail_client), Toast.LENGTH_SHORT).show();
		}
	}

	private void addToFavorites(String lastAyetId) {
		Bundle b = new Bundle();
		b.putString("toBeAddedFavorites", lastAyetId);
		AnaTabEkrani.startActivity("FavouritesActivityGroup", b);
	}

	private void showPrevAndNext(String lastAyetId) {
		Bundle bundle = new Bundle();

		String[] splittedIds = lastAyetId.split("[.]");
		// One ayet per page makes the page index equal ayet number minus one, so "3.7" opens page
		// 6, showing "3.7" among "3.1" up to the sura's last ayet.
		bundle.putInt("ayetPosOffset", Integer.parseInt(splittedIds[1]) - 1);

		int suraNo = Integer.parseInt(splittedIds[0]);
		int suraIndex = suraNo - 1;
		ArrayList<String> toBeDisplayedIds = new ArrayList<String>();
		// AYET_COUNT_PER_SURE is zero-based, so sura 3 reads index 2.
		int ayetCount = SureHelper.AYET_COUNT_PER_SURE[suraIndex];
		for(int i=0;i<ayetCount;i++) {
			toBeDisplayedIds.add((suraIndex+1) + "." + (i+1));
		}

		bundle.putBoolean("isPrevAndNextPage", true);
		bundle.putBoolean("isArabicSelected", true);
		bundle.putStringArrayList("translatorsArrayByNameAL", DaltafenKuranUygulamasi.Prefs.getTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR_NAME));
		bundle.putStringArrayList("translatorsArrayByTableAL", DaltafenKuranUygulamasi.Prefs.getTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR));
		bundle.putInt("ayetNumPerPage", 1);

		bundle.putStringArrayList("toBeDisplayedIds", toBeDisplayedIds);
		bundle.putString("resultsHeader", getString(R.string.prev_and_next_header));
		
		// Replaces this screen in the tab group with a new PlayAndDisplay that gets these
		// arguments.
		getTabGroupContainer().replaceContentView(PlayAndDisplay.class, bundle);
	}

	/**
	 * Copy stuff to clipboard for editing OR sending to someone
	 * @param text The selected text has to be copied
	 */
	private void copyContents(String text) {
		ClipboardManager cm = (ClipboardManager) playAllCtx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
		Toast.makeText(ctx, getResources().getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show words explanations on dictionary
	 * @param singleWord The selected word
	 * @param clicked Position of the word in the ayet text
	 * @param lastAyetId Id of the ayet the word belongs to
	 */
	private void showDictionary(String singleWord, int clicked, String lastAyetId) {
		AnaTabEkrani.showDictionaryMainCall(singleWord, clicked, lastAyetId);
	}
	
	/**
	 * Toggles playback from a double tap. When nothing is playing, it first plays the besmele
	 * asset once if requested, then plays the ayet whose id is the tag of the last touched Arabic
	 * view. When a track is playing, it stops it. A player that exists but is no longer playing is
	 * left as is.
	 */
	public synchronized void playStopArabic() {
		if(player == null) {
			// The besmele asset is played first, and the ayet audio starts when it ends. Clearing
			// the flag limits this to once per screen.
			if(playBesmele) {
				MediaPlayer mp = new MediaPlayer();
				playBesmele = false;
				try {
					AssetFileDescriptor afd = playAllCtx.getAssets().openFd("mp3/1.1.mp3");
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mp.prepare();
					// On completion the besmele player is released and this method runs again;
					// since playBesmele is now false, it goes on to play the touched ayet.
					mp.setOnCompletionListener(besmele -> { besmele.release(); playStopArabic(); });
					mp.start();
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// On the double-tap path, arabicOnTouchListener sets latestTouchedView before the
			// gesture detector sees the event. Only Arabic views carry a String id tag here, since
			// translation rows get no Arabic touch listener.
			Object object = pagerAdapter.latestTouchedView.getTag();
			if(object != null && object instanceof String) {
				playMp3((String)object, true);
			}
		}
		else {
			if(player.isPlaying()) {
				player.stopPlayer();
				Toast.makeText(playAllCtx, getResources().getString(R.string.stopped_playing_ayet), Toast.LENGTH_SHORT).show();
				player = null;
			}
		}
	}

	/**
	 * Builds pager pages on demand and keeps two lookup tables shared with the fragment:
	 * arabicReferences maps an ayet id to its first Arabic view (the image when both are shown),
	 * and scrollViewReferences maps a page index to its ScrollView. destroyItem removes both kinds
	 * of entries for pages that leave memory.
	 */
	private class EnvPagerAdapter extends PagerAdapter {

		/**
		 * Caption rows get this id so filterItems can skip them; it equals View.NO_ID, so views
		 * with no id set, such as the besmele text, are skipped too.
		 */
		private static final int AYET_CAPTION_ID = -1;
		
		private Map<String, View> arabicReferences = null;
		private Map<Integer, ScrollView> scrollViewReferences = null;
 
		@SuppressLint("UseSparseArrays")
		private EnvPagerAdapter () {
			arabicReferences = new HashMap<String, View>();
			scrollViewReferences = new HashMap<Integer, ScrollView>();
		}

		@Override
		public int getCount() {
			// Rounds up and never returns 0: 25 ids at 10 per page give 3 pages, 20 give 2, and an
			// empty list gives 1.
			int adequateSize = toBeDisplayedIds.size()/ayetNumPerPage;
			if(toBeDisplayedIds.size()%ayetNumPerPage != 0 || adequateSize == 0) {
				return adequateSize+1;
			}

			return adequateSize;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			Object o = instantiateItemByIds(collection, position);
			// Building the first page signals the initializer thread through finishIt.
			if(initializerThread != null) {
				initializerThread.finishIt();
			}
			return o;
		}

		/**
		 * Instantiates the views of a page from the ayet ids shown on it
		 */
		@SuppressLint({ "ClickableViewAccessibility", "SetTextI18n" })
		private Object instantiateItemByIds(View arg0, int position) {
			
			File sdcard = Environment.getExternalStorageDirectory();
			String sdcardDirectory = sdcard.getAbsolutePath();
			if(isArabicSelected && DaltafenKuranUygulamasi.Prefs.isOnlyDigitalArabic == false) {
				List<String> downloadingIds = new ArrayList<String>();
				for(int i = ayetNumPerPage*position; i < toBeDisplayedIds.size() && i < (position+1)*ayetNumPerPage ;i++) {
					String id = toBeDisplayedIds.get(i);
					String path = sdcardDirectory + getString(R.string.daltafen_home_path_with_slashes) + "images/hats/default/" + id + ".gif";
					File file = new File(path);
					if(!file.exists() || file.length() < 1024) {
						downloadingIds.add(id);
					}
				}
				
				if(downloadingIds.size() > 0) {
					// clearQueue is false so neighbour pages built in advance add to the queue;
					// the toast shows only for the page currently on screen.
					startDownloading(downloadingIds, false, position == pager.getCurrentItem());
				}
			}

			Typeface arabicTypeface = null;
			// Stays 0 unless digital Arabic text is shown; the value is appended as a character
			// after the besmele and each Arabic text.
			int DECIMAL_UNICODE_FOR_1C7D = 0;
			if(isArabicSelected && DaltafenKuranUygulamasi.Prefs.isOnlyHandWrittenArabic == false) {
				Context context = playAllCtx.getApplicationContext();
				arabicTypeface = Utils.getArabicTypeFace(context, false);
				DECIMAL_UNICODE_FOR_1C7D = 1757;
			}

			LayoutInflater layoutInflater = (LayoutInflater) playAllCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// ANADAKI LINEARLAYOUT
			View scrollViewLO = layoutInflater.inflate(R.layout.play_all, null);
			ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout linearLayoutLO = (LinearLayout) scrollViewLO.findViewById(R.id.play_all_linear_layout);
			// Registered under the page index so playerHandler, uiHandler and filterItems can
			// scroll or search this page later.
			scrollViewReferences.put(position, (ScrollView)scrollViewLO.findViewById(R.id.play_all_scroll_view));

			TextView tvCaption = (TextView) scrollViewLO.findViewById(R.id.captionAllTextView);
			// Shows the 1-based range of the page: with 10 per page and 25 ids, page 2 reads
			// "header / 21 - 25".
			String formattedText = header + " / " + (ayetNumPerPage*position + 1) + " - ";
			if(toBeDisplayedIds.size() < ayetNumPerPage*(position+1)) {
				formattedText += toBeDisplayedIds.size();
			}
			else {
				formattedText += ayetNumPerPage*(position+1);
			}
			
			// "»" marks a following page and "«" a previous one; a single page gets no arrows.
			if(position == 0 && position != getCount()-1) {
				formattedText += "  \u00BB";
			}
			else if(position == getCount()-1 && position != 0) {
				formattedText = "\u00AB  " + formattedText;
			}
			else if(position != 0 && position != getCount()-1) {
				formattedText = "\u00AB  " + formattedText + "  \u00BB";
			}
			
			tvCaption.setText(formattedText);
			tvCaption.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
			if(isPrevAndNextPage) {
				tvCaption.setBackgroundResource(R.drawable.navy_caption_back);
			}
			
			// The besmele appears only on the first page, above the first ayet.
			if(position == 0 && isArabicSelected && displayBesmele) {
				TextView tv = new TextView(scrollViewLO.getContext());
				tv.setLayoutParams(ll);

				tv.setText(getString(R.string.besmele_arabic) + (char)DECIMAL_UNICODE_FOR_1C7D);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				if(arabicTypeface != null) {
					tv.setTypeface(arabicTypeface);
				}

				tv.setTextColor(getResources().getColor(R.color.navy));
				tv.setTextSize(DaltafenKuranUygulamasi.Prefs.arabicFont);
				tv.setPadding(2, 1, 2, 1);
				besmeleIV = tv;
				linearLayoutLO.addView(besmeleIV);
			}

			EnvDataBaseHelper mDbHelper = new EnvDataBaseHelper();
			String[] columnArabic = new String[]{"ana_metin"};
			Pattern searchPattern = null;
			if(searchedRegEx != null && searchedRegEx.length() > 0) {
				searchPattern = Pattern.compile(searchedRegEx);
			}
			
			for(int i = ayetNumPerPage*position; i < toBeDisplayedIds.size() && i < ayetNumPerPage*(position+1);i++) {
				String id = toBeDisplayedIds.get(i);
				String[] splittedIds = id.split("[.]");
				int suraNo = Integer.parseInt(splittedIds[0]);
				int ayetNo = Integer.parseInt(splittedIds[1]);

				if(showSeperator) {
					TextView tv = new TextView(scrollViewLO.getContext());
					tv.setTypeface(null, Typeface.BOLD);
					tv.setTextColor(getResources().getColor(R.color.foreground));
					String ayetCaption = SureHelper.SURE_NAMES[suraNo-1] + " " + id;
					if(SureHelper.isSecdeAyet(suraNo, ayetNo)) {
						ayetCaption += getString(R.string.secde_ayet);
					}
					tv.setText(ayetCaption);
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					// AYET_CAPTION_ID makes filterItems leave separator captions visible while
					// filtering.
					tv.setId(AYET_CAPTION_ID);
					tv.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
					tv.setBackgroundResource(R.drawable.ayet_caption_back);

					linearLayoutLO.addView(tv);
				}
				
				if(isArabicSelected) {
					// Each Arabic view gets the ayet's list index as its id and the ayet id as its
					// tag; the menu uses the id and playback uses the tag.
					Cursor cursor = mDbHelper.query(DaltafenKuranUygulamasi.Prefs.arabicTable, columnArabic, "tr_no = ?", new String[]{id}, null, null, null, null);
					cursor.moveToFirst();
					
					String arabicString = cursor.getString(0);
					SpannableStringBuilder ssb = new SpannableStringBuilder(arabicString);
					// A search regex takes priority; otherwise the precomputed offsets for list
					// index i are used, and the end list must hold an entry for each start.
					if(searchPattern != null) {
						Matcher m = searchPattern.matcher(arabicString);
						while (m.find()) {
							ssb.setSpan(new ForegroundColorSpan(Color.RED), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					else {
						if(wordMatchPositionsStart != null) {
							ArrayList<Integer> integerStartList = wordMatchPositionsStart.get(i);
							if(integerStartList != null) {
								ArrayList<Integer> integerEndList = wordMatchPositionsEnd.get(i);
								for (int j = 0; j < integerStartList.size(); j++) {
									ssb.setSpan(new ForegroundColorSpan(Color.RED), integerStartList.get(j), integerEndList.get(j), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
						}
					}
					// Appended after highlighting, so the recorded offsets still point into the
					// original text.
					ssb.append((char)DECIMAL_UNICODE_FOR_1C7D);
					
					int arabicViewId = i;
					if(!DaltafenKuranUygulamasi.Prefs.isOnlyDigitalArabic) {
						EnvImageView image = new EnvImageView(scrollViewLO.getContext());
						image.setLayoutParams(ll);
						image.setAdjustViewBounds(true);
						image.setOnTouchListener(arabicOnTouchListener);
						image.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						image.setScaleType(ImageView.ScaleType.FIT_CENTER);
						image.setId(arabicViewId);
						image.setText(ssb);
						image.setTag(id);
						linearLayoutLO.addView(image);
						arabicReferences.put(id, image);
					}
					
					if(!DaltafenKuranUygulamasi.Prefs.isOnlyHandWrittenArabic) {
						TextView tv = new TextView(scrollViewLO.getContext());
						tv.setLayoutParams(ll);

						tv.setText(ssb);
						tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						if(arabicTypeface != null) {
							tv.setTypeface(arabicTypeface);
						}

						tv.setTextColor(getResources().getColor(R.color.navy));
						tv.setTextSize(DaltafenKuranUygulamasi.Prefs.arabicFont);
						tv.setOnTouchListener(arabicOnTouchListener);
						tv.setId(arabicViewId);
						tv.setTag(id);
						tv.setPadding(2, 1, 2, 1);
						linearLayoutLO.addView(tv);
						
						// When both forms are shown, the image added first keeps the reference, so
						// scrolling and image updates target it.
						if(arabicReferences.get(id) == null) {
							// birlikte kullanim icin ilk gozuken referans kullanilmali
							arabicReferences.put(id, tv);
						}
					}
				}
				
				if(tables != null) {
					String extraNewLine = "";
					for (String[] strings : tables) { // tables 0 ve 1 indisinde ikisi de gosterilecek. 
						// The query reuses the single-column array, so each translation table must
						// have "ana_metin" and "tr_no" columns.
						Cursor cursor = mDbHelper.query(strings[1], columnArabic, "tr_no = '" + id +"'", null, null, null, null, null);
						if(cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							// The row is prefixed with the translator name and ayet id;
							// highlighting runs on this full string, so match offsets line up with
							// what is shown.
							String translation = strings[0] + ":\n" + id + " - " + cursor.getString(0);
							
							TextView tv = new TextView(scrollViewLO.getContext());

							tv.setLayoutParams(ll);
							// From the second translation onward, the leading newline separates
							// the rows visually.
							String finalString = extraNewLine + translation;
							SpannableStringBuilder ssb = new SpannableStringBuilder(finalString);
							if(searchPattern != null) {
								Matcher m = searchPattern.matcher(finalString);
								while (m.find()) {
									ssb.setSpan(new ForegroundColorSpan(Color.RED), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
							tv.setText(ssb);
							tv.setTextColor(getResources().getColor(R.color.foreground));
							tv.setOnTouchListener(viewOnTouchListener);
							tv.setOnLongClickListener(viewOnLongClickListener);
							tv.setId(i);
							tv.setTextSize(DaltafenKuranUygulamasi.Prefs.mealFont);
							tv.setPadding(2, 1, 2, 1);
							// The tag combines table and ayet id; the view id i lets the
							// long-press menu find the ayet.
							tv.setTag(strings[1] + "_" + id);
							linearLayoutLO.addView(tv);
							extraNewLine = "\n";
						}
					}
				}
			}
			mDbHelper.close();

			((ViewPager) arg0).addView(scrollViewLO, 0);

			// isViewFromObject compares by identity, which relies on the page view itself being
			// returned as its key.
			return scrollViewLO;
		}

		/**
		 * Start downloading hat files that are missing
		 * @param imagesWillbeDownloaded List of ids (as "suraID.ayetID" are to be listed)
		 * @param clearQueue Whether or not to start downloading files list as without clearing the waiting list
		 * @param bShowToast Whether or not to show a toast helping user to know what is happening. Valid for only first time. 
		 */
		private void startDownloading(List<String> imagesWillbeDownloaded, boolean clearQueue, boolean bShowToast) {
			Resources res = getResources();
			File sdcard = Environment.getExternalStorageDirectory();
			String sdcardDirectory = sdcard.getAbsolutePath();
			// Downloads go ahead when connected or after the no-connection toast was already shown
			// for this page; otherwise only that toast appears, once.
			if(DaltafenKuranUygulamasi.isConnected() || !showHatNoConnectionToast) {
				// A single downloader is reused: if one is running, it is paused, its queue
				// optionally cleared, the new ids appended and it is resumed. Otherwise a new
				// thread is created that reports through the inherited handler.
				if(downloadImages == null || !downloadImages.isRunning()) {
					String imageRootUrl = getResources().getString(R.string.daltafen_http_image_root_url);
					String imageRootDir = sdcardDirectory + getString(R.string.daltafen_home_path_with_slashes) + "images/hats/default/";
					downloadImages = new ImageDownloaderThread(handler, imagesWillbeDownloaded, imageRootUrl, imageRootDir, getResources());
					if(bShowToast) {
						Toast.makeText(playAllCtx, res.getString(R.string.downloading_hat_files_for_once), Toast.LENGTH_LONG).show();
					}
					downloadImages.start();
				}
				else {
					if(downloadImages.isRunning()) {
						downloadImages.setPause(true);
						if(clearQueue) {
							downloadImages.clear();
						}
						downloadImages.append(imagesWillbeDownloaded);
						downloadImages.setPause(false);
					}
				}
			}
			else {
				if(showHatNoConnectionToast) {
					Toast.makeText(playAllCtx, res.getString(R.string.no_connection_when_downloading_hats), Toast.LENGTH_LONG).show();
					showHatNoConnectionToast = false;
				}
			}
		}

		public void destroyItem(View arg0, int position, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
			// Frees the bitmaps of a page leaving memory and drops its view and scroll references,
			// so no lookup returns a detached view.
			recycleImages(position, true);
			scrollViewReferences.remove(position);
			// Asks for finalization and garbage collection right away to release the recycled
			// image memory.
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		}
		
		/**
		 * Recycles the hat files
		 * @param position Which page is to be removed
		 * @param removeFromHashMap Whether or not the reference to be removed
		 */
		private void recycleImages(int position, boolean removeFromHashMap) {
			// Clears and recycles each image bitmap on a page. pageChanged keeps the map entries
			// (false) because the old page may still be live and loadImagesOf refills it on
			// return. destroyItem removes them (true).
			if(isArabicSelected) {
				for(int i = ayetNumPerPage*position; i < toBeDisplayedIds.size() && i < (position+1)*ayetNumPerPage ;i++) {
					String id = toBeDisplayedIds.get(i);
					View view = null;
					if(removeFromHashMap) {
						view = arabicReferences.remove(id);
					}
					else {
						view = arabicReferences.get(id);
					}
					if(view != null && view instanceof ImageView) {
						ImageView iv = (ImageView) view;
						BitmapDrawable bd = ((BitmapDrawable)iv.getDrawable());
						// The view lets go of the bitmap before it is recycled, so it never draws
						// a recycled bitmap.
						iv.setImageBitmap(null);
						if(bd != null) {
							Bitmap bmp = bd.getBitmap();
							if(bmp != null) {
								bmp.recycle();
							}
						}
					}
				}
			}
		}

		/**
		 * Receiving handler message from the image downloader thread. This function is called to inform the image is downloaded.
		 * @param downloadedAyetID Downloaded image ID
		 */
		void downloadedImage(String downloadedAyetID) {
			// Only ayets whose views are still in the map are updated; images for pages already
			// destroyed are stored on disk and loaded when the page is shown again.
			View view = arabicReferences.get(downloadedAyetID);
			if(view != null && view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				File sdcard = Environment.getExternalStorageDirectory();
				String sdcardDirectory = sdcard.getAbsolutePath();
				String path = sdcardDirectory + getString(R.string.daltafen_home_path_with_slashes) + "images/hats/default/" + downloadedAyetID + ".gif";
				File file = new File(path);
				if(file.exists() && file.length() >= 1024) {
					Bitmap bitmap = getImage(file);
					if(bitmap != null) {
						iv.setImageBitmap(bitmap);
					}
				}
			}
		}

		/**
		 * Scales the hat images 
		 * @param file Hat file path
		 * @return The scaled bitmap, or null if it cannot be decoded
		 */
		private Bitmap getImage(File file) {
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so the sample size can be chosen
				// before decoding the pixels.
				o.inJustDecodeBounds = true;
				try (FileInputStream bounds = new FileInputStream(file)) {
					BitmapFactory.decodeStream(bounds, null, o);
				}
				int width = getResources().getDisplayMetrics().widthPixels;
				int scale = 1;
				// Doubles the sample size while half the sampled width still reaches the screen
				// width, so the decoded width stays at or above the screen. A 3000-pixel image on
				// a 720-pixel screen gets scale 4, giving 750 pixels.
				while(o.outWidth / scale / 2 >= width) {
					scale *= 2;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				try (FileInputStream image = new FileInputStream(file)) {
					return BitmapFactory.decodeStream(image, null, options);
				}
			}
			catch (FileNotFoundException e) {
				Toast.makeText(playAllCtx, getResources().getString(R.string.hat_file_cannot_be_found_to_display), Toast.LENGTH_SHORT).show();
			} 
			catch (Exception e) {
				Toast.makeText(playAllCtx, getResources().getString(R.string.unexpected_play_and_display_image_exception), Toast.LENGTH_SHORT).show();
			}
			catch (OutOfMemoryError e) {
				Toast.makeText(playAllCtx, getResources().getString(R.string.play_and_display_image_out_of_memory), Toast.LENGTH_LONG).show();
			}
			return null;
		}

		/**
		 * Page changed, which means an event handled from {@link android.support.v4.view.ViewPager ViewPager}, hence this func is crucial to be processed on UI "heavy" assignments.
		 * @param position Showing page 
		 */
		void pageChanged(int position) {
			// Frees the bitmaps of the page just left before loading the new one, so decoded
			// images are held for one page at a time.
			recycleImages(pagerAdapterLastPosition, false);
			
			showHatNoConnectionToast = true;
			if(player != null && player.isPlaying()) {
				player.stopPlayer();
				player = null;
				Toast.makeText(playAllCtx, getResources().getString(R.string.stopped_playing_ayet), Toast.LENGTH_SHORT).show();
			}

			// varsa resimleri yukle
			if(isArabicSelected && DaltafenKuranUygulamasi.Prefs.isOnlyDigitalArabic == false) {
				File sdcard = Environment.getExternalStorageDirectory();
				String sdcardDirectory = sdcard.getAbsolutePath();
				List<String> downloadingIds = new ArrayList<String>();
				for(int i = ayetNumPerPage*position; i < toBeDisplayedIds.size() && i < (position+1)*ayetNumPerPage ;i++) {
					String id = toBeDisplayedIds.get(i);
					String path = sdcardDirectory + getString(R.string.daltafen_home_path_with_slashes) + "images/hats/default/" + id + ".gif";
					File file = new File(path);
					if(!file.exists() || file.length() < 1024) {
						downloadingIds.add(id);
					}
				}
				
				if(downloadingIds.size() > 0) {
					// clearQueue is true here, so downloads queued for other pages are dropped in
					// favour of the page now shown.
					startDownloading(downloadingIds, true, position == pager.getCurrentItem());
				}
				
				loadImagesOf(position);
			}
			// Recorded last; the next change recycles this page, and onActivityCreated restores it
			// after re-creation.
			pagerAdapterLastPosition = position;
		}

		/**
		 * Shows the items which only allowed by searchfield on searchable view
		 * @param whichPattern A search field text to be evaluated
		 * @param onWhichPage The page number which the view displays
		 */
		private void filterItems(String whichPattern, int onWhichPage) {
			// Filters the given page by hiding ayet text rows that do not match and highlighting
			// matches in red. Image views are matched against their stored text with an Arabic
			// pattern that ignores case. An empty pattern shows every row again and resets rows to
			// plain text, which also drops earlier search highlights.
			if(scrollViewReferences != null) {
				Pattern pattern = Pattern.compile(MainSearch.generateRegEx(whichPattern));
				// The ScrollView's first child is the page's LinearLayout, which holds every row.
				LinearLayout rl = (LinearLayout) scrollViewReferences.get(onWhichPage).getChildAt(0);
				
				if(rl != null) {
					int childCount = rl.getChildCount();
					if(whichPattern.length() > 0) {
						Pattern searchPatternArabic = Pattern.compile(EnvArabicHelper.generateSearchPattern(whichPattern), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
						for(int i = 0; i < childCount; i++) {
							View v = rl.getChildAt(i);
							if(v instanceof TextView) {
								if(v.getId() != -1) { // if id != ayet caption id (-1)
									TextView tv = (TextView) v;
									String transformedTo = tv.getText().toString();
									Matcher m = pattern.matcher(transformedTo);
									boolean isFound = false;
									// Spans are built on the plain string, so each call replaces
									// any earlier highlighting instead of stacking on it.
									SpannableStringBuilder ssb = new SpannableStringBuilder(transformedTo);
									while (m.find()) {
										ssb.setSpan(new ForegroundColorSpan(Color.RED), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										isFound = true;
									}
									
									if(isFound) {
										tv.setText(ssb);
										v.setVisibility(View.VISIBLE);
									}
									else {
										v.setVisibility(View.GONE);
									}
								}
							}
							else if(v instanceof EnvImageView) {
								EnvImageView iv = (EnvImageView) v;
								CharSequence transformedTo = iv.getText();
								Matcher m = searchPatternArabic.matcher(transformedTo.toString());
								if(m.find()) {
									v.setVisibility(View.VISIBLE);
								}
								else {
									v.setVisibility(View.GONE);
								}
							}
						}
					}
					else { // icinden bosluk silindi, hepsi gozuksun olayina getir
						for(int i = 0; i < childCount; i++) {
							View v = rl.getChildAt(i);
							if(v instanceof TextView) {
								if(v.getId() != -1) { // if id != ayet caption id (-1)
									TextView tv = (TextView) v;
									tv.setText(tv.getText().toString());
									v.setVisibility(View.VISIBLE);
								}
							}
							else if(v instanceof EnvImageView) {
								v.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are keyed by their own root view, as returned from instantiateItemByIds.
			return arg0 == arg1;
		}

		public void finishUpdate(View arg0) {
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}

		/**
		 * Stores the character offset under the finger for translation rows. It returns false so
		 * the long-click listener still fires.
		 */
		View.OnTouchListener viewOnTouchListener = (v, event) -> {
			Layout layout = ((TextView) v).getLayout();
			int x = (int)event.getX();
			int y = (int)event.getY();
			if (layout!=null){
				int line = layout.getLineForVertical(y);
				offset = layout.getOffsetForHorizontal(line, x);
			}
			return false;
		};
		
		@SuppressLint("ClickableViewAccessibility")
		View.OnTouchListener arabicOnTouchListener = (v, event) -> {
			// The view is stored before the gesture detector runs, so onLongPress and
			// playStopArabic see the view that was just touched.
			latestTouchedView = v;
			if(v instanceof TextView) {
				Layout layout = ((TextView) v).getLayout();
				int x = (int)event.getX();
				int y = (int)event.getY();
				if (layout!=null){
					int line = layout.getLineForVertical(y);
					offset = layout.getOffsetForHorizontal(line, x);
				}
			}
			// onDown returns true, so the listener consumes the gesture and the view keeps
			// receiving the events needed for long press and double tap.
			return detector.onTouchEvent(event);
		};
		
		View.OnLongClickListener viewOnLongClickListener = (v) -> {
			TextView tv = (TextView)v;
			String text = tv.getText().toString();
			int id = v.getId();
			// Translation rows open the menu with isArabic false, so the pressed word is offered
			// only as a plain search term.
			showDialogWithWordDetected(text, true, false, id);
			return true;
		};
		
		/**
		 * Last Arabic view touched; read by onLongPress and playStopArabic.
		 */
		private View latestTouchedView;
	}

	private class EnvGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the detector later report long presses and taps for this
			// gesture.
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			View view = null;
			String text = null;
			boolean isForLongSelect = false;
			view = pagerAdapter.latestTouchedView;
			// The view id is the ayet's index in toBeDisplayedIds. The TextView branch is tested
			// first, and only it enables word selection from the touch offset.
			int id = view.getId();
			if(view instanceof TextView) {
				CharSequence cs = ((TextView)view).getText();
				text = cs.toString();
				isForLongSelect = true;
			}
			else if(view instanceof EnvImageView) {
				CharSequence cs = ((EnvImageView)view).getText();
				text = cs.toString();
			}
			showDialogWithWordDetected(text, isForLongSelect, true, id);
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) { // double touch!!
			// A double tap on an Arabic view starts or stops audio for that ayet.
			playStopArabic();
			return true;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(DaltafenKuranUygulamasi.Prefs.showPlayAndDisplayToasts()) {
				Toast.makeText(playAllCtx, R.string.play_and_display_main_toast, Toast.LENGTH_LONG).show();
			}
			return true;
		}
	}

	@Override
	public void activityOnScreen() {
		// Re-runs onResume only after onPause, so the search hint comes back when the tab is shown
		// again.
		if(isPaused) {
			onResume();
		}
	}

	@Override
	public boolean onBackPressedKid() {
		return false;
	}

	@Override
	public void inputToActivity(String s, boolean isArabic) {
		if(isInitialized && pager != null && pagerAdapter != null) {
			// Filters while text is non-empty, and once more when it becomes empty after non-empty
			// input to restore the page. "a" filters and sets the flag, a following "" restores
			// and clears it, and a further "" is ignored.
			if(s != null && (s.length() > 0 || haveBeenEditedBefore && s.length() == 0)) { // EditText.length() > 0 || EditText.haveBeenEditedBefore()
				haveBeenEditedBefore = s.length() != 0;
				int onWhichPage = pager.getCurrentItem();
				pagerAdapter.filterItems(s, onWhichPage);
			}
		}
	}

	@Override
	public void actionSearch(String s, boolean isArabic) {
		
	}

	@Override
	public void fontChange() {
		
	}
}
