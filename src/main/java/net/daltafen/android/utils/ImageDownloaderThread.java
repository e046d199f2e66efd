/*
 * Downloads .gif files into destRoot in one of three modes set by the constructor: a queued ID
 * list that append and clear can change while it runs, a range of one sure from startAyet to
 * endAyet, or everything from startSure and startAyet through sure 114. Each success posts arg1 1
 * with the file label and downloadedAyetID, and the end posts arg1 100 with a completion text.
 */
package net.daltafen.android.utils;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.util.List;

import net.daltafen.android.R;

public class ImageDownloaderThread extends EnvGenericThread {
	private int startSure=0,startAyet=0;
	private String sourceRoot=null,destRoot=null;
	private int endAyet=-1;
	private volatile boolean pause=false;
	/**
	 * When set, this list is shared with callers of append and clear; removal, append and clear
	 * lock on the list itself.
	 */
	private List<String> ayetIdList=null;
	private Resources resources=null;
	
	public ImageDownloaderThread(Handler handler,int startSure,int startAyet,int endAyet,
			String sourceRoot,String destRoot,Resources resources){
		super(handler);
		this.startSure=startSure;
		this.startAyet=startAyet;
		cont=true;
		this.sourceRoot=sourceRoot;
		this.destRoot=destRoot;
		this.endAyet=endAyet;
		this.resources=resources;
	}
	
	public ImageDownloaderThread(Handler handler, List<String> ayetIdList,String sourceRoot,String destRoot,Resources resources){
		super(handler);
		cont=true;
		this.sourceRoot=sourceRoot;
		this.destRoot=destRoot;
		this.ayetIdList=ayetIdList;
		this.resources=resources;
	}
	
	public ImageDownloaderThread(Handler handler,int startSure,int startAyet,String sourceRoot,String destRoot,Resources resources){
		this(handler,startSure,startAyet,-1,sourceRoot,destRoot,resources);
	}
	
	public void setPause(boolean pause){
		this.pause=pause;
	}
	
	public synchronized void append(List<String> ayetIdList){
		synchronized(this.ayetIdList){
			this.ayetIdList.addAll(ayetIdList);
		}
	}
	
	/**
	 * The mode is picked by which fields are set: the list first, then an endAyet other than -1,
	 * otherwise the full sweep.
	 */
	@Override
	public void run(){
		if(ayetIdList!=null){
			while(ayetIdList.size() > 0 && cont){
				String ayetId=null,fileName=null;
				synchronized(ayetIdList){
					ayetId=ayetIdList.remove(0);
				}
				fileName=ayetId+".gif";
				File f=new File(destRoot+fileName);
				// files larger than 1 KB are treated as already downloaded
				if(!f.exists() || f.length() <= 1024){
					HttpFileDownloader hfd=new HttpFileDownloader(sourceRoot+fileName, f.getAbsolutePath());
					if(hfd.download()){
						Bundle bundle=new Bundle();
						bundle.putString(key, "Hat: "+fileName);
						bundle.putString("downloadedAyetID", ayetId);
						sendMessage(1,-1,bundle);
					}
					// While pause is true this loop spins, and the next download waits until
					// setPause(false).
					while(pause){}
				}
			}
		}else if(endAyet!=-1){ 
			for(int ayet=this.startAyet;ayet<=endAyet && cont;ayet++){
				String fileName=this.startSure+"."+ayet+".gif";
				File f=new File(destRoot+fileName);
				if(!f.exists() || f.length() <= 1024){
					HttpFileDownloader hfd=new HttpFileDownloader(sourceRoot+fileName, f.getAbsolutePath());
					if(hfd.download()){  
						Bundle bundle=new Bundle();
						bundle.putString(key, "Hat: "+fileName);
						bundle.putString("downloadedAyetID", fileName.substring(0,fileName.lastIndexOf('.')));
						// arg2 carries the zero-based position, e.g. ayet 5 gives 4, and
						// downloadedAyetID drops the extension, so 2.5.gif gives 2.5; list mode
						// sends -1 instead.
						sendMessage(1,(ayet-1),bundle);
					}
				}
			}
		}else{
			for(int sure=this.startSure;sure<=114 && cont;sure++){
				// sure is 1-based, so the count for sure n sits at index n-1.
				int ayetCount=SureHelper.AYET_COUNT_PER_SURE[sure-1]; 
				for(int ayet=this.startAyet;ayet<=ayetCount && cont;ayet++){
					String fileName=sure+"."+ayet+".gif";
					File f=new File(destRoot+fileName);
					if(!f.exists() || f.length() <= 1024){
						HttpFileDownloader hfd=new HttpFileDownloader(sourceRoot+fileName, f.getAbsolutePath());
						if(hfd.download()){
							Bundle bundle=new Bundle();
							bundle.putString(key, "Hat: "+fileName);
							bundle.putString("downloadedAyetID", fileName.substring(0,fileName.lastIndexOf('.')));
							sendMessage(1,(ayet-1),bundle);
						}
					}
				}
				// Only the first sure starts at startAyet; e.g. startSure 2 and startAyet 5 fetch
				// 2.5.gif onward, then 3.1.gif onward.
				this.startAyet=1;
			}
		}
		// Sent even when finishIt cleared cont, so the handler also gets 100 after a stop.
		sendMessage(100,resources.getString(R.string.file_download_completed));
	}
	
	public void clear(){
		synchronized(ayetIdList){
			ayetIdList.clear();
		}
	}
	
}
