package net.daltafen.android.utils;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;

/**
 * MEAL Indirir ve Ekler
 *
 */

public class MealDownloader extends EnvGenericThread{

    private static String DONE_EXTENSION = "Done";      // indirilen dosyanin tam indigini anlamak icin, ".fileName" dosyasinin yanina ".fileNameDone" dosyasi yaratacagiz.
    private static String MAGIC_WORD     = "3NV3R";     // extension dosyasi icinde; sadece, dosyada bu kelime var mi diye sorulacak

    private ArrayList<String[]> mealListToBeDownloaded = null;           // indirilecekler listesi
    private volatile HashSet<SqlImporter> sqlOperationsGoingOn = null;   // ayni anda 1 den fazla sql import islemi yapmamak icin bekleyen importlari bu listede tutuyoruz
    private String rootDirectory                       = null;           // dosyayi indireyecegimiz dizin
    private String rootURL                             = null;           // dosyayi indirmek icin sorgulayacagimiz URL
    private Resources resources                        = null;           // context resources from the main thread(activity)
    
    /**
     * Each list entry must hold at least four strings, in this order: file name, description,
     * server date and language.
     */
    public MealDownloader(Handler mHandle, ArrayList<String[]> mealListToBeDownloaded, String rootDirectory, String rootURL, Resources resources) {
        super(mHandle);
        this.mealListToBeDownloaded = mealListToBeDownloaded;
        this.sqlOperationsGoingOn   = new HashSet<SqlImporter>();
        this.rootDirectory          = rootDirectory;
        this.rootURL                = rootURL;
        this.cont                   = true;
        this.resources              = resources;
    }
        
    @Override
    public void run() {

        boolean hasDataFile;

        // Clearing cont stops new downloads after the current item and starts no further import;
        // an import already running is waited for below.
        for (int i = 0; i < mealListToBeDownloaded.size() && cont; ++i){
            
            hasDataFile = false;
            
            String mealName = mealListToBeDownloaded.get(i)[0];
            String mealDesc = mealListToBeDownloaded.get(i)[1];

            // Paths are joined by plain concatenation, so rootDirectory and rootURL must end with
            // a separator; for "a.txt" the marker file is ".../a.txtDone".
            File dataFile   = new File(rootDirectory + mealName);
            File extFile    = new File(dataFile.getAbsolutePath() + DONE_EXTENSION);

            // indirme bittikten sonra bir "done" dosyasi yaziyoruz, bu dosyayi bulamazsak dosyayi yeniden indiriyoruz
            // done dosyasi icinde yazan "magic word" u da kontrol ediyoruz (yarim kalmis bir dosya olabilir)
            if (extFile.exists() && dataFile.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(extFile), 8192);
                    String line = br.readLine();
                    // Only the first line counts, compared after trimming; an empty or different
                    // marker file makes the meal download again.
                    hasDataFile = line != null && line.trim().equals(MAGIC_WORD);
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
                
            if (hasDataFile == false){
                // datayi indir
                sendMessage(1, resources.getString(R.string.meal) + " : " + mealDesc + " " + resources.getString(R.string.downloading));

                HttpFileDownloader hfd = new HttpFileDownloader(rootURL + mealName, dataFile.getAbsolutePath());
                // The marker is written only after a successful download and an existing file, so
                // a download cut short is retried on the next run.
                if (hfd.download() && dataFile.exists()) {           // indirme islemini baslat, indirme basarili ve dosya varsa devam ediyoruz
                    try{
                        // simdi dosyayi indirmis olduk, gecerli sayilabilmesi icin extension dosyasina MAGIC_WORD yaziyoruz.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(extFile));
                        bw.write(MAGIC_WORD);
                        bw.close();
                        hasDataFile = true;
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (hasDataFile && cont){
                // sql dosyasina import et
                sendMessage(1, resources.getString(R.string.meal) + " : " + mealDesc + " " + resources.getString(R.string.importing_to_db));

                SqlImporter si = new SqlImporter(dataFile, mealName, mealDesc, mealListToBeDownloaded.get(i)[2], mealListToBeDownloaded.get(i)[3]);

                // The set holds the running importer plus those waiting. The size check here and
                // the removal in sqlImporterDone share this class lock, so at most one import runs
                // at a time.
                synchronized (MealDownloader.class) {
                    sqlOperationsGoingOn.add(si);               // import islemlerinin bittigini takip etmek icin listemize ekliyoruz
                    if (sqlOperationsGoingOn.size() == 1)       // calisan baska import yoksa hemen baslatiyoruz,
                        si.start();                             // digerleri sqlImporterDone ile zincirleme baslatilir.
                }
            }
        }

        // tum import islemleri bitene kadar bekliyoruz
        while (sqlOperationsGoingOn.isEmpty() == false) {
            try {
                Thread.sleep(500);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }                
        }

        sendMessage(100, resources.getString(R.string.meal_download_import_completed));       // son import islemi bittikten sonra taski bitiriyoruz
        
    }

    /**
     * Biten importu listeden cikarir ve sirada bekleyen bir sonraki importu baslatir.
     *
     */
    private synchronized void sqlImporterDone(SqlImporter importManager){
        // The finished importer is removed first, so whatever remains has not started yet; the
        // next one is picked in HashSet order, not list order.
        synchronized (MealDownloader.class) {
            sqlOperationsGoingOn.remove(importManager);
            // After a cancel the waiting imports are dropped, not started.
            if (!cont) {
                sqlOperationsGoingOn.clear();
            }
            
            if (sqlOperationsGoingOn.isEmpty() == false){
                SqlImporter sss = sqlOperationsGoingOn.iterator().next();
                sss.start();
            }
        }
    }
    
    /**
     * MEAL dosyasini SQLite db' sine import eden threadimiz
     *
     */
    private class SqlImporter extends Thread{

        private File mealFile = null;
        private String mealName = null;
        private String mealDesc = null;             // arayuzde gorunen aciklamasi
        private String mealDate = null;             // sunucudaki tarih
        private String mealLang = null;             // dil
        
        /**
         * mealName must contain a dot, otherwise substring throws; "abc.txt" gives the table name
         * "abc".
         */
        public SqlImporter(File mealFile, String mealName, String mealDesc, String mealDate, String mealLang){
            this.mealFile = mealFile;
            this.mealName = mealName.substring(0, mealName.indexOf('.'));
            this.mealDesc = mealDesc;
            this.mealDate = mealDate;
            this.mealLang = mealLang;
        }
        
        @Override
        public void run() {

            EnvDataBaseHelper dbHelper = new EnvDataBaseHelper(0, 1);
            SQLiteDatabase db = dbHelper.getDb();

            try {

                // Dropping, recreating and filling the table and adding the mealler row form one
                // transaction. If an IOException skips setTransactionSuccessful, endTransaction
                // rolls all of it back.
                db.beginTransaction();

                // tablo her seferinde silinip yeniden yaratiliyor
                String quotedTableName = quoteIdentifier(mealName);
                db.execSQL("DROP TABLE IF EXISTS " + quotedTableName);
                db.execSQL("CREATE TABLE " + quotedTableName + " (\"_id\" INTEGER PRIMARY KEY  NOT NULL ,\"tr_no\" TEXT NOT NULL ,\"ar_no\" TEXT ,\"ana_metin\" TEXT NOT NULL )");

                // Read as UTF-16, so a byte order mark decides endianness, with big-endian when
                // there is none.
                BufferedReader txtBuff = new BufferedReader(new InputStreamReader(new FileInputStream(mealFile), "UTF-16"), 8192);
                // Reused for every row; all three columns are overwritten each time, so no value
                // carries over between rows.
                ContentValues tempContentValue = new ContentValues();
                String tempLine;
                String tempArr[];

                while ((tempLine = txtBuff.readLine()) != null){

                    // Fields are split on a literal asterisk, so "5*12*metin" gives _id 5, tr_no
                    // 12 and ana_metin metin. A line without one, such as an empty last line, is
                    // skipped, fields past the third are ignored, and ar_no is never filled.
                    tempArr = tempLine.split("[*]");
                    if (tempArr.length < 2)
                        continue;

                    tempContentValue.put("_id",       tempArr[0]);
                    tempContentValue.put("tr_no",     tempArr[1]);
                    if (tempArr.length > 2)           // ana_metin sutunu yoksa "Error" yaziyoruz
                        tempContentValue.put("ana_metin", tempArr[2]);
                    else
                        tempContentValue.put("ana_metin", "Error");
                        
                    db.insert(quotedTableName, null, tempContentValue);
                }
                txtBuff.close();

                tempContentValue = new ContentValues();
                // The file name is rebuilt with ".txt", whatever extension mealName had.
                tempContentValue.put("dosya_adi",    mealName + ".txt");
                tempContentValue.put("dili",         mealLang);
                tempContentValue.put("aciklamasi",   mealDesc);
                tempContentValue.put("server_tarih", mealDate);
                tempContentValue.put("tablo_adi",    mealName);
                db.insert("mealler", null, tempContentValue);

                db.setTransactionSuccessful();

                sendMessage(1, mealDesc + " " + resources.getString(R.string.importing_to_db_done));
                // yeni meali goruntulenecek mealler listesine ekliyoruz
                DaltafenKuranUygulamasi.Prefs.addTranslatorPair(DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR, mealName, mealDesc);
            }catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }finally{
                try {
                    db.endTransaction();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                dbHelper.close();
            }

            // Reached both after success and after a caught IO error, so the next queued import
            // still starts.
            sqlImporterDone(this);          // siradaki importu baslatmak icin
        }

        private String quoteIdentifier(String name) {
            // Embedded double quotes are doubled: a"b becomes "a""b".
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }
        
    }
    
}
