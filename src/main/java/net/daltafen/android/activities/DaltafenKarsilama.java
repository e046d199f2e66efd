/*
 * Shows a full-screen portrait splash screen, gets write access to external storage, and then
 * prepares the app's files in the background before opening AnaTabEkrani. Once permission is
 * granted, startInitializer runs two threads side by side: a timer that sleeps TIME_TO_WAIT, and
 * DaltafenInitializerThread. That initializer walks a step machine that creates folders, checks or
 * restores three SQLite files, applies one-time data and preference migrations, and writes marker
 * files. The initializer's progress codes reach handler, which updates the dialog text, passes
 * each message to messageReceived and closes the dialog once a code reaches completedArg1. The
 * timer posts to timeOut, which waits until the initializer is no longer running, so the main
 * screen opens only after both the minimum wait and initialization have ended. Every refusal path
 * in the permission flow ends in finish instead.
 */
package net.daltafen.android.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.zenvolix.and.AnaTabEkrani;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvGenericThread;

/**
 * Kullanici hosgeldiniz yazisini goruyor ve paralel olarak dosya kopyalama
 * islemi yapiliyor
 *
 */
public class DaltafenKarsilama extends Activity {

    /**
     * Request code given to requestPermissions; onRequestPermissionsResult acts only on results
     * that carry this code.
     */
    private static final int WRITE_EXT_STORAGE_REQ_CODE = 123123321;

    /**
     * Request code for the app details settings screen, opened after a permanent refusal;
     * onActivityResult rechecks the permission only for this code.
     */
    private static final int REQUEST_APP_SETTINGS = 845829842;

    /**
     * Kopyalama basarili
     */
    public static final int DEFAULT_COMPLETION_ARG1 = 100;

    /**
     * msgdata key
     */
    public static final String DEFAULT_MSG_KEY = "progressStatus";

    /**
     * yukleme icin beklenecek sure
     */
    private static final int TIME_TO_WAIT = 3500;

    /** arka planda calistirilacak thread. */
    private DaltafenInitializerThread daltafenInitializer;

    /** Beklenilen tamamlanma kodu. Varsayilan {@value #DEFAULT_COMPLETION_ARG1}. */
    protected int completedArg1 = DEFAULT_COMPLETION_ARG1;

    /** yukleme mesaji. */
    protected ProgressDialog progressDialog = null;

    /**
     * Arka planda yapilan islerin mesajlarinin bunlarin icinde progressbar'a
     * gonderildigi hazir yapi. {@link #messageReceived(Message)} ile gelen
     * mesajlar degerlendiriliyor. Progress tamamlandiginda
     * {@link #progressDone()} cagriliyor.
     */
    protected final Handler handler = new Handler() {

        // Runs on the main thread, because the Handler is created with the activity, so it may
        // update the dialog and call finish; the codes passed to sendMessage in the initializer
        // arrive here as msg.arg1.
        @Override
        public void handleMessage(Message msg) {
            // Mesajdan gelen bilgi
            int arg1 = msg.arg1;
            // Mesaj verisi
            Bundle b = msg.getData();

            // The dialog text follows the latest message, so each step's text replaces the
            // previous one; progressDialog stays null until startInitializer has created it.
            if (progressDialog != null) {
                progressDialog.setMessage(b.getString(DEFAULT_MSG_KEY));
            }

            // Mesaj isleniyor.
            messageReceived(msg);

            // Eger basari kodu geldiyse
            if (arg1 >= completedArg1) {
                // Example: code 35 (version updates) only changes the text, while code 100 also
                // closes the dialog and calls progressDone; -999 is below the limit, so it is
                // handled only by messageReceived.
                if (progressDialog != null) {
                    try {
                        // A failing dismiss is printed and ignored so that progressDone is still
                        // reached.
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // progressDone is an empty hook here that subclasses can override; opening the
                // main screen is left to timeOut, not done here.
                progressDone();
            }
        }
    };

    /**
     * {@value #TIME_TO_WAIT} ms bekleme bittiginde tetikleniyor; arka plandaki
     * islemler bitince ana ekrana geciliyor.
     */
    protected final Handler timeOut = new Handler() {

        // Only the timer thread started in startInitializer posts here, with
        // DEFAULT_COMPLETION_ARG1 once its 3500 ms sleep ends; the loop below then spins on the
        // main thread until the initializer reports it is no longer running.
        @Override
        public void handleMessage(Message msg) {
            // islemler tamamlandiysa ve sure isgal ettiyse
            if (msg.arg1 >= DEFAULT_COMPLETION_ARG1) {
                // Initializing Thread Calisirken bekle
                while (daltafenInitializer.isRunning()) {
                    // Wait
                }
                // Arkadaki islerin tamamlanmasi icin bir miktar zaman yeter
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A failed start has finished the splash, and opens no main screen.
                if (!isFinishing()) {
                    openMainScreen();
                }
            }
        }
    };

    /**
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Portrait orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // All setup shares one try: an exception from the window setup, the layout or initPrefs is
        // printed, and the activity finishes instead of crashing.
        try {
            super.onCreate(savedInstanceState);
            // Android requires requestWindowFeature to be called before setContentView, which is
            // why the title is removed and the full-screen flags are set before the layout is
            // inflated.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.setContentView(R.layout.wellcome);
            // Prefs are initialized only if that has not been done yet; the initializer thread may
            // call initPrefs again if EnvDataBaseHelper reports a null path.
            if (!DaltafenKuranUygulamasi.Prefs.isInited())
                DaltafenKuranUygulamasi.initPrefs();

            // From here control reaches startInitializer either at once or later through the
            // permission and settings callbacks.
            checkPermissionAndStartProgress();

        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }
    }

    /**
     * Below API 23 the permission is granted at install, and the short-circuit means
     * checkSelfPermission is only called on M and above. When the permission is not held, a
     * rationale flag from the system leads to the app's own dialog first; otherwise the system
     * prompt is requested directly. Without the rationale flag this is either the first request or
     * a refusal with "don't ask again", which the system answers at once with a denial.
     */
    private void checkPermissionAndStartProgress() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startInitializer();
            return;
        }
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRationaleAndAskAgain(false);
        } else {
            requestPermissions(
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXT_STORAGE_REQ_CODE);
        }
    }

    /**
     * With forced false the positive button asks the system again. With forced true, used after a
     * permanent refusal, it opens this app's settings page because the system prompt will no
     * longer appear. The negative button finishes the activity in both cases.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showRationaleAndAskAgain(boolean forced) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this, R.style.DaltafenDialogSlideAnim);
        builder.setTitle(R.string.permission_title);
        builder.setMessage(R.string.permission_message);
        builder.setPositiveButton(R.string.permission_give_now, (dialog, which) -> {
            dialog.dismiss();
            if (forced) {
                // The "package:" URI with ACTION_APPLICATION_DETAILS_SETTINGS opens this app's
                // details page; the return is handled in onActivityResult under
                // REQUEST_APP_SETTINGS.
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_APP_SETTINGS);
            } else {
                requestPermissions(
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXT_STORAGE_REQ_CODE);
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        // Not cancellable, so back or an outside tap cannot close the dialog and leave the splash
        // with neither initialization nor finish.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as a denial.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == WRITE_EXT_STORAGE_REQ_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startInitializer();
            } else {
                // A denial with no rationale flag means "don't ask again" was chosen, so only the
                // settings route is offered; with the flag, the whole check is repeated, which
                // shows the rationale dialog with forced false. Both are posted 150 ms later on a
                // main-thread Handler rather than run inside this callback.
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new Handler().postDelayed(() -> showRationaleAndAskAgain(true), 150);
                } else {
                    new Handler().postDelayed(
                            DaltafenKarsilama.this::checkPermissionAndStartProgress, 150);
                }
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Only the settings round-trip is handled: if the permission was granted there,
        // initialization starts; otherwise the activity finishes after 250 ms.
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (checkSelfPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startInitializer();
            } else {
                new Handler().postDelayed(DaltafenKarsilama.this::finish, 250);
            }
        }
    }

    /**
     * Initializer'ı başlatır.
     */
    private void startInitializer() {
        // herse hepsi arka planda yapilirken bekleniyor
        new EnvGenericThread(timeOut) {
            // The timer sets the minimum time the splash stays visible, whatever the initializer's
            // own speed.
            public void run() {
                try {
                    Thread.sleep(TIME_TO_WAIT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // This is sent from finally, so timeOut gets its completion even if the sleep
                    // is interrupted.
                    sendMessage(DEFAULT_COMPLETION_ARG1);
                }
            }
        }.start();

        // loading gozukurken mesaj
        progressDialog = ProgressDialog.show(DaltafenKarsilama.this, "",
                getResources().getString(R.string.loading), true);
        // dosya kopyalaniyor
        daltafenInitializer = new DaltafenInitializerThread(handler);
        // The dialog is created before this thread starts, so the first progress messages already
        // find it non-null in handler.
        daltafenInitializer.start();
    }

    /**
     * Uygulama devam etmeli.
     */
    private void openMainScreen() {
        // FLAG_ACTIVITY_CLEAR_TOP makes an AnaTabEkrani instance already in the task come forward,
        // with the activities above it removed, instead of stacking a new one on top.
        Intent intent = new Intent(this, AnaTabEkrani.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    /**
     * Gelen her mesaj icin cagriliyor. Bir proje icinde bu method overide edilebilir.
     *
     * @param msg {@link Message}
     */
    protected void messageReceived(Message msg) {
        // 88 comes from a failed asset copy and only shows a toast; initialization continues. -999
        // comes from the outer catch in run and closes the dialog and the activity.
        int id = msg.arg1;
        if (id == 88) {
            Toast.makeText(this,
                    getResources().getString(R.string.cannot_copy_db_message),
                    Toast.LENGTH_LONG).show();
        } else if (id == -999) {
            // -999 is below completedArg1, so handler would not close the dialog for it; it is
            // dismissed here before the activity finishes.
            progressDialog.dismiss();
            this.finish();
        }
    }

    /**
     * Copy the file.
     *
     * @param src the src
     * @param dest the dest
     * @throws IOException see IOException
     */
    public void copy(File src, File dest) throws IOException {
        // Copies in 1024-byte chunks until read signals end of file; FileOutputStream creates dest
        // or truncates an existing one. It is used both to restore aux2 from its backup and to
        // refresh that backup.
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dest);
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Kopyalama bittiginde devam etmeli.
     */
    protected void progressDone() {
    }

    /**
     *
     * Daltafen baslangic sistem kontrolleri.
     */
    private class DaltafenInitializerThread extends EnvGenericThread {
        /** baslama. */
        private InitializationSteps step = null;

        /**
         * @param handler {@link Handler}
         */
        DaltafenInitializerThread(Handler handler) {
            // step starts at START, but run sets it to CHECK_SD_CARD_CONTENTS before the loop, so
            // the switch never handles START.
            super(handler);
            step = InitializationSteps.START;
        }

        /**
         *
         * @see java.lang.Thread#run()
         */
        public void run() {
        	String[] sdCardFolders = null;
        	File aux2DbPath2 = null;
            File aux2DbPath2Backup = null;
            // Any uncaught exception in the steps, such as a database error during the version
            // updates, lands in the outer catch, which sends -999 so that messageReceived closes
            // the activity.
            try {
                Resources res = getResources();
                sendMessage(0, res.getString(R.string.app_initializing));

                File sdCard = Environment.getExternalStorageDirectory();
                // Each database path is the external storage root, then the app's home path
                // string, then a per-file name string; the main database uses db_path.
                String dbPath = sdCard.getAbsolutePath()
                        + getString(R.string.daltafen_home_path_with_slashes)
                        + getString(R.string.db_path);
                File dbPath2 = new File(dbPath);
                String aux2DbPath = sdCard.getAbsolutePath()
                        + getString(R.string.daltafen_home_path_with_slashes)
                        + getString(R.string.db_path_2);
                aux2DbPath2 = new File(aux2DbPath);
                // The aux2 backup sits beside aux2: BACKUP_DATABASE refreshes it on every start,
                // and COPY_AUX2_DATABASE_FROM_BACKUP restores aux2 from it.
                String aux2DbPathBackup = sdCard.getAbsolutePath()
                        + getString(R.string.daltafen_home_path_with_slashes)
                        + getString(R.string.db_path_2_backup);
                aux2DbPath2Backup = new File(aux2DbPathBackup);
                String aux3DbPath = sdCard.getAbsolutePath()
                        + getString(R.string.daltafen_home_path_with_slashes)
                        + getString(R.string.db_path_3);
                File aux3DbPath2 = new File(aux3DbPath);

                // If EnvDataBaseHelper reports a null path, prefs are loaded again before any
                // database step uses the helper.
                if (EnvDataBaseHelper.isAnyPathNull()) {
                    DaltafenKuranUygulamasi.initPrefs();
                }
                step = InitializationSteps.CHECK_SD_CARD_CONTENTS;

                // Each case does its work, sets the next step and breaks, and the loop ends when a
                // case sets FINISH. The order is: SD folders, then main database, aux2 and aux3,
                // then version updates, backup and file operations. For each database, a missing
                // file skips the corruption check and is replaced at once, while an existing file
                // is replaced only if found corrupt.
                while (step != InitializationSteps.FINISH) {
                    switch (step) {
                        case CHECK_SD_CARD_CONTENTS:
                            sendMessage(1, res.getString(R.string.checking_sd_card));

                            sdCardFolders = getResources().getStringArray(R.array.sd_card_folders);
                            // Each folder listed in sd_card_folders is created with its parents
                            // when it is absent or is not a directory.
                            for (String sdCardFolder : sdCardFolders) {
                                String sdCardFolderTotal = sdCard.getAbsolutePath() + '/' + sdCardFolder;
                                File daltafenFolderPath = new File(sdCardFolderTotal);
                                if (!(daltafenFolderPath.exists() && daltafenFolderPath.isDirectory())) {
                                    daltafenFolderPath.mkdirs();
                                }
                            }
                            step = InitializationSteps.CHECK_IF_DATABASE_EXISTS;
                            break;
                        case CHECK_IF_DATABASE_EXISTS:
                            sendMessage(2, getResources().getString(R.string.checking_db));
                            if (!dbPath2.exists()) {
                                step = InitializationSteps.COPY_DATABASE_FROM_ASSETS;
                            } else {
                                step = InitializationSteps.CHECK_IF_DATABASE_IS_OK;
                            }
                            break;
                        case CHECK_IF_DATABASE_IS_OK:
                            // The corruption checks pass 1, 2 and 3 in the main, aux2 and aux3
                            // steps respectively.
                            boolean isCorrupted = EnvDataBaseHelper.ifItIsCorrupted(1);
                            if (isCorrupted) {
                                step = InitializationSteps.COPY_DATABASE_FROM_ASSETS;
                            } else {
                                step = InitializationSteps.CHECK_IF_AUX2_DB_EXIST;
                            }
                            break;
                        case COPY_DATABASE_FROM_ASSETS:
                            sendMessage(3, getResources().getString(R.string.checking_db));

                            try {
                                // The old file is deleted and recreated so the asset is written
                                // into an empty file. An IOException sends 88, which only shows a
                                // toast, and the step still moves on to aux2.
                                if (dbPath2.exists()) {
                                    dbPath2.delete();
                                }
                                dbPath2.createNewFile();
                                OutputStream dbFout = new FileOutputStream(dbPath2);
                                InputStream is = getAssets().open("db/daltafen.sqlite.mp3");
                                byte[] buffer = new byte[2048];
                                int length;
                                while ((length = is.read(buffer)) > 0) {
                                    dbFout.write(buffer, 0, length);
                                }
                                dbFout.close();
                                is.close();

                                sendMessage(4, getResources().getString(R.string.copying_db_done));
                            } catch (IOException e) {
                                sendMessage(88, getResources().getString(R.string.copying_db_failed));
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(222);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            step = InitializationSteps.CHECK_IF_AUX2_DB_EXIST;
                            break;
                        case CHECK_IF_AUX2_DB_EXIST:
                            sendMessage(2, getResources().getString(R.string.checking_db));
                            // Unlike the main and aux3 databases, a missing or corrupt aux2 first
                            // tries the backup written by BACKUP_DATABASE on an earlier start, so
                            // that copy is preferred over the file from the assets.
                            if (!aux2DbPath2.exists()) {
                                step = InitializationSteps.COPY_AUX2_DATABASE_FROM_BACKUP;
                            } else {
                                step = InitializationSteps.CHECK_IF_AUX2_DB_IS_OK;
                            }
                            break;
                        case CHECK_IF_AUX2_DB_IS_OK:
                            isCorrupted = EnvDataBaseHelper.ifItIsCorrupted(2);
                            if (isCorrupted) {
                                step = InitializationSteps.COPY_AUX2_DATABASE_FROM_BACKUP;
                            } else {
                                step = InitializationSteps.CHECK_IF_AUX3_DB_EXIST;
                            }
                            break;
                        // Reached only from COPY_AUX2_DATABASE_FROM_BACKUP, when there is no
                        // backup or copying it threw; copy errors here follow the same 88
                        // toast-and-continue rule as the main database.
                        case COPY_AUX2_DATABASE_FROM_ASSETS:
                            sendMessage(3, getResources().getString(R.string.checking_db));

                            try {
                                if (aux2DbPath2.exists()) {
                                    aux2DbPath2.delete();
                                }
                                aux2DbPath2.createNewFile();
                                OutputStream dbFout = new FileOutputStream(aux2DbPath2);
                                InputStream is = getAssets().open("db/daltafen.sqlite.2.mp3");
                                byte[] buffer = new byte[2048];
                                int length;
                                while ((length = is.read(buffer)) > 0) {
                                    dbFout.write(buffer, 0, length);
                                }

                                dbFout.close();
                                is.close();

                                sendMessage(4, getResources().getString(R.string.copying_db_done));
                            } catch (IOException e) {
                                sendMessage(88, getResources().getString(R.string.copying_db_failed));
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(222);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            step = InitializationSteps.CHECK_IF_AUX3_DB_EXIST;
                            break;
                        case COPY_AUX2_DATABASE_FROM_BACKUP:
                            // Example: aux2 missing and backup present leads to a copy and then
                            // the aux3 check, while a copy that throws falls back to the asset
                            // copy.
                            if (aux2DbPath2Backup.exists()) {
                                try {
                                    copy(aux2DbPath2Backup, aux2DbPath2);
                                    step = InitializationSteps.CHECK_IF_AUX3_DB_EXIST;
                                } catch (IOException e) {
                                    step = InitializationSteps.COPY_AUX2_DATABASE_FROM_ASSETS;
                                    e.printStackTrace();
                                }
                            } else {
                                step = InitializationSteps.COPY_AUX2_DATABASE_FROM_ASSETS;
                            }
                            break;
                        case CHECK_IF_AUX3_DB_EXIST:
                            sendMessage(2, getResources().getString(R.string.checking_db));
                            if (!aux3DbPath2.exists()) {
                                step = InitializationSteps.COPY_AUX3_DATABASE_FROM_ASSETS;
                            } else {
                                step = InitializationSteps.CHECK_IF_AUX3_DB_IS_OK;
                            }
                            break;
                        case CHECK_IF_AUX3_DB_IS_OK:
                            // A corrupt aux3 is replaced from the assets; a sound one goes
                            // straight to the version updates.
                            isCorrupted = EnvDataBaseHelper.ifItIsCorrupted(3);
                            if (isCorrupted) {
                                step = InitializationSteps.COPY_AUX3_DATABASE_FROM_ASSETS;
                            } else {
                                step = InitializationSteps.PERFORM_VERSION_UPDATES;
                            }
                            break;
                        case COPY_AUX3_DATABASE_FROM_ASSETS:
                            sendMessage(3, getResources().getString(R.string.checking_db));

                            try {
                                if (aux3DbPath2.exists()) {
                                    aux3DbPath2.delete();
                                }
                                aux3DbPath2.createNewFile();
                                OutputStream dbFout = new FileOutputStream(aux3DbPath2);
                                InputStream is = getAssets().open("db/daltafen.sqlite.3.mp3");
                                byte[] buffer = new byte[2048];
                                int length;
                                while ((length = is.read(buffer)) > 0) {
                                    dbFout.write(buffer, 0, length);
                                }

                                dbFout.close();
                                is.close();

                                sendMessage(4, getResources().getString(R.string.copying_db_done));
                            } catch (IOException e) {
                                sendMessage(88, getResources().getString(R.string.copying_db_failed));
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(222);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            step = InitializationSteps.PERFORM_VERSION_UPDATES;
                            break;
                        // Runs on every start. The table-existence checks make the first two parts
                        // safe to repeat, and the pref flags make the later blocks run once.
                        case PERFORM_VERSION_UPDATES:
                            sendMessage(35, getResources().getString(R.string.applying_updates));
                            EnvDataBaseHelper helper = new EnvDataBaseHelper(0, 1);
                            // Checks sqlite_master for a search_logs table in helper (0, 1); if it
                            // is present, its rows are moved into search_logs of helper (0, 2) and
                            // the table is dropped, so the move is done only once.
                            Cursor cursor = helper.getDb().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'search_logs'", null);
                            if(cursor != null && cursor.getCount() > 0){
                            	// eski arama kayitlari ikinci veritabanina tasiniyor
                            	EnvDataBaseHelper sourceHelper = new EnvDataBaseHelper();
                            	// Rows are read in rowid order, so the entries keep their original
                            	// order in the target table.
                            	Cursor cc = sourceHelper.query(true, "search_logs", new String[]{"text","type","date"}, null, null, null, null, "rowid ASC", null);
                            	if(cc.getCount() > 0){
                            		EnvDataBaseHelper targetHelper = new EnvDataBaseHelper(0, 2);
                                    SQLiteDatabase targetDb = targetHelper.getDb();
                                    // All inserts share one transaction, committed by
                                    // setTransactionSuccessful before endTransaction. One
                                    // ContentValues is reused because every row puts the same
                                    // three keys, overwriting the previous row's values.
                                    targetDb.beginTransaction();
                            		ContentValues contentValues = new ContentValues();
                            		cc.moveToFirst();
                            		do {
                            			String text = cc.getString(0);
                            			int type = cc.getInt(1);
                            			String date = cc.getString(2);
										contentValues.put("text", text);
										contentValues.put("type", type);
										contentValues.put("date", date);
										targetDb.insert("search_logs", null, contentValues);
                            			
									} while (cc.moveToNext());
                            		targetDb.setTransactionSuccessful();
                                    targetDb.endTransaction();
                            		targetHelper.close();
                            	}
                            	sourceHelper.close();
                            	// The drop runs after the copy and happens even when the table had
                            	// no rows.
                            	helper.getDb().execSQL("DROP TABLE IF EXISTS 'search_logs'");
                            }
                            cursor.deactivate();
                			cursor.close();
                			helper.close();
                			
                			helper = new EnvDataBaseHelper(0, 2);
                            // Creates tefsir_bookmarks in helper (0, 2) when sqlite_master does
                            // not list it, so existing bookmarks are never touched.
                            cursor = helper.getDb().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'tefsir_bookmarks'", null);
                            if(cursor != null && cursor.getCount()==0){
                            	helper.getDb().execSQL("CREATE TABLE \"tefsir_bookmarks\" (\"tefsir_pos\" INTEGER NOT NULL , \"file\" TEXT NOT NULL , \"position\" INTEGER NOT NULL , \"note\" TEXT, \"note_file\" TEXT, \"date\" TEXT)");
                            }
                            cursor.deactivate();
                			cursor.close();
                			helper.close();

                            // The flag is set only at the end of this block; if an earlier
                            // statement throws, the outer catch is taken and the whole block runs
                            // again on the next start.
                            if (!DaltafenKuranUygulamasi.Prefs.version2UpdatesApplied) {
                            	helper = new EnvDataBaseHelper(0, 1);
			                    ContentValues contentValue = new ContentValues();
//			                    42.14.Ayet
			                    contentValue.put("ana_metin", res.getString(R.string.diyanet_42_14));
			                    // LIKE with a pattern that has no wildcards matches only the same
			                    // text (ignoring ASCII case), so only the row with tr_no "42.14"
			                    // gets its ana_metin replaced by the resource string.
			                    helper.getDb().update("Diyanet", contentValue, "tr_no like ?", new String[]{"42.14"});

//			                    10.8.Ayet
								contentValue = new ContentValues();
								contentValue.put("ana_metin", res.getString(R.string.arabic_text_10_8));
								// These verse fixes target the arabic_text table, while the one
								// above targets Diyanet; all of them run on helper (0, 1).
								helper.getDb().update("arabic_text", contentValue, "tr_no like ?", new String[]{"10.8"});

//			                    16.75.Ayet
								contentValue = new ContentValues();
								contentValue.put("ana_metin", res.getString(R.string.arabic_text_16_75));
								helper.getDb().update("arabic_text", contentValue, "tr_no like ?", new String[]{"16.75"});

//			                    36.39.Ayet
								contentValue = new ContentValues();
								contentValue.put("ana_metin", res.getString(R.string.arabic_text_36_39));
								helper.getDb().update("arabic_text", contentValue, "tr_no like ?", new String[]{"36.39"});

//			                    56.90.Ayet
								contentValue = new ContentValues();
								contentValue.put("ana_metin", res.getString(R.string.arabic_text_56_90));
								helper.getDb().update("arabic_text", contentValue, "tr_no like ?", new String[]{"56.90"});

								helper.close();

			                    // arabic font preffilerini yukselt
			                    DaltafenKuranUygulamasi.Prefs.updateArabicFont(GenelAyarlar.DEFAULT_ARABIC_FONT);
			                    // The font and table prefs are reset to GenelAyarlar defaults as
			                    // part of the same one-time block.
			                    DaltafenKuranUygulamasi.Prefs.updateMenuFont(GenelAyarlar.DEFAULT_MENU_FONT);
			                    DaltafenKuranUygulamasi.Prefs.updateMealFont(GenelAyarlar.DEFAULT_MEAL_FONT);
			                    DaltafenKuranUygulamasi.Prefs.updateArabicTable(GenelAyarlar.DEFAULT_ARABIC_DIGITAL_TABLE);
								// meal otomatik gelebilir.
			                    DaltafenKuranUygulamasi.Prefs.clearFistTime();
			                    // guncelleme gostersin
			                    DaltafenKuranUygulamasi.Prefs.updateLastShownUpdate(0);
			                    // yeniden guncelleme yapmasin
			                    DaltafenKuranUygulamasi.Prefs.updateVersion2UpdateStatus(true);
                            }
                            // This runs on every start and caps the saved background at
                            // DALTAFEN_GRAY. Smaller values are left as they are.
                            if(DaltafenKuranUygulamasi.Prefs.background > res.getInteger(R.integer.DALTAFEN_GRAY)){
                            	DaltafenKuranUygulamasi.Prefs.updateBackground(res.getInteger(R.integer.DALTAFEN_GRAY));
                            }

							// Runs once: isOnlyDigitalArabic true becomes
							// updateArabicDisplay(true, false), and false becomes (false, true).
							if (!DaltafenKuranUygulamasi.Prefs.version51UpdatesApplied) {
								if (DaltafenKuranUygulamasi.Prefs.isOnlyDigitalArabic) {
									DaltafenKuranUygulamasi.Prefs.updateArabicDisplay(true, false);
								} else {
									DaltafenKuranUygulamasi.Prefs.updateArabicDisplay(false, true);
								}
								DaltafenKuranUygulamasi.Prefs.updateVersion51UpdateStatus(true);
							}

							if (!DaltafenKuranUygulamasi.Prefs.version53UpdatesApplied) {
								helper = new EnvDataBaseHelper(0, 1);
								ContentValues contentValue = new ContentValues();
//			                    56.9.Ayet
								contentValue.put("ana_metin", res.getString(R.string.arabic_text_56_9));
								// "56.9" without wildcards does not match "56.90", so this only
								// touches the row with tr_no exactly "56.9".
								helper.getDb().update("arabic_text", contentValue, "tr_no like ?", new String[]{"56.9"});
								helper.close();
								DaltafenKuranUygulamasi.Prefs.updateVersion53UpdateStatus(true);
							}
                            step = InitializationSteps.BACKUP_DATABASE;
                            break;
                        case BACKUP_DATABASE:
                            try {
                                // Runs after the version updates, so the backup already holds the
                                // moved search logs and the tefsir_bookmarks table; a failed copy
                                // is only printed.
                                copy(aux2DbPath2, aux2DbPath2Backup);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            step = InitializationSteps.SOME_FILE_OPERATIONS;
                            break;
                        case SOME_FILE_OPERATIONS:
                            // Android's media scanner skips folders that contain a .nomedia file,
                            // so an empty one in the home folder is enough.
                            String noMediaPath = sdCard.getAbsolutePath()
                                    + getString(R.string.daltafen_home_path_with_slashes)
                                    + ".nomedia";
                            File nomedia = new File(noMediaPath);
                            // acaba bunun bir checksum'i olmasi gerekir mi?
                            if (!nomedia.exists()) {
                                try {
                                    nomedia.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The version file is only created empty if it is absent; nothing is
                            // written into it here.
                            String versionFileFather = sdCard.getAbsolutePath()
                                    + getString(R.string.daltafen_home_path_with_slashes)
                                    + getString(R.string.version_file_name);
                            File versionFile = new File(versionFileFather);
                            if (!versionFile.exists()) {
                                try {
                                    versionFile.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            DaltafenKuranUygulamasi.Prefs.performDbCheck();

                            sendMessage(5, getResources().getString(R.string.loading_prefs));
                            try {
                                Thread.sleep(233);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String path = Environment.getExternalStorageDirectory().getPath();
                            // Free space is available blocks times block size, computed as doubles
                            // so the product cannot overflow. Example: 12,800 blocks of 4096 bytes
                            // give 52,428,800 bytes, which is exactly 50 MB and gives no warning;
                            // 12,799 blocks give about 49.996 MB and send code 44.
                            StatFs stat = new StatFs(path);
                            double sdAvailSize = (double) stat.getAvailableBlocks()
                                    * (double) stat.getBlockSize();
                            double megAvailable = sdAvailSize / 1048576;
                            if (megAvailable < 50) {
                                // messageReceived has no branch for 44, so the code only changes
                                // the dialog text and startup continues.
                                sendMessage(44, getResources().getString(R.string.not_enough_space));
                                try {
                                    Thread.sleep(333);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            step = InitializationSteps.FINISH;
                            break;
                        // Only START could reach here, since the loop exits on FINISH and every
                        // other constant has its own case.
                        default:
                            step = InitializationSteps.FINISH;
                    }
                }
                // This is the only code that closes the progress dialog.
                sendMessage(DEFAULT_COMPLETION_ARG1, getResources().getString(R.string.initialization_completed));
            } catch (Exception e) {
                e.printStackTrace();
                // -999 is below completedArg1, so handler does not treat it as completion;
                // messageReceived closes the dialog and the activity instead.
                sendMessage(-999);
            } finally {
                // cont is cleared in finally, so this happens after a normal finish and after the
                // -999 path alike.
                cont = false;
            }
        }
    }

    /**
     * Basamaklar.
     */
    private enum InitializationSteps {
        /** baslama basamagi. */
        START,
        /** kartın içeriğinin kontrol edilmesi. */
        CHECK_SD_CARD_CONTENTS,
        /** veri tabanının olup olmadigina bakiliyor. */
        CHECK_IF_DATABASE_EXISTS,
        /** aux2 veritabanının olup olmadigina bakiliyor. */
        CHECK_IF_AUX2_DB_EXIST,
        /** aux3 veritabanının olup olmadigina bakiliyor. */
        CHECK_IF_AUX3_DB_EXIST,
        /** mevcut veritabanının sorunlu olup olmadigina bakiliyor. */
        CHECK_IF_DATABASE_IS_OK,
        /** aux2 veritabanının sorunlu olup olmadigina bakiliyor. */
        CHECK_IF_AUX2_DB_IS_OK,
        /** aux3 veritabanının sorunlu olup olmadigina bakiliyor. */
        CHECK_IF_AUX3_DB_IS_OK,
        /** eksik veya sorunlu ana veritabanını kopyalıyor. */
        COPY_DATABASE_FROM_ASSETS,
        /** eksik veya sorunlu ikinci veri tabanını kopyalıyor. */
        COPY_AUX2_DATABASE_FROM_ASSETS,
        /** yedeklemeden çekiyor. */
        COPY_AUX2_DATABASE_FROM_BACKUP,
        /** eksik veya sorunlu üçüncü veri tabanını kopyalıyor. */
        COPY_AUX3_DATABASE_FROM_ASSETS,
        /** yedekleme yapıyor. */
        BACKUP_DATABASE,
        /** ufak bir update. */
        PERFORM_VERSION_UPDATES,
        /** bir takım işlemeler. */
        SOME_FILE_OPERATIONS,
        /** bitti. */
        FINISH
    }
}
