/*
 * Downloads one URL to a local file by streaming it in 8 KB chunks, returning true on success and
 * false when external storage is low or any step throws.
 */
package net.daltafen.android.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFileDownloader {
	private String sourceURI, destinationURI;
	
	public HttpFileDownloader(String sourceURI,String destinationURI){
		this.sourceURI=sourceURI; this.destinationURI=destinationURI;
	}
	
	public boolean download(){
		StatFs fs=new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Free space is measured on the external storage directory as available blocks times block
		// size; e.g. 1000 blocks of 4096 bytes is 4,096,000 bytes, about 3.9 MB, so the download
		// is refused.
		double sdAvailable=(double)fs.getAvailableBlocks()*(double)fs.getBlockSize();
		// require at least 5 MB of free space
		if(sdAvailable/1048576.0 < 5) return false;
		File file=new File(destinationURI);
		try{
			URL url=new URL(sourceURI);   
            HttpURLConnection urlConnection=(HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET"); 
            urlConnection.connect();
            if(!file.exists()) file.createNewFile();
            FileOutputStream fos=new FileOutputStream(file);    
            InputStream is = urlConnection.getInputStream();
            byte[] buffer=new byte[8192];
            int len;
            while((len=is.read(buffer)) > 0){
                    fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
		}catch(Exception e){
			// Deleting the file here keeps a partly written download from being left behind.
			file.delete();
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
