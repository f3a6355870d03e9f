/*
 * Downloads a zip file to local storage on a background thread, resumes from the length of any
 * partial file already on disk, and then unpacks the zip into its folder. run() asks
 * getCurPosition() for the resume offset, sends a byte-range request from there, and appends to
 * the file through a RandomAccessFile. Progress, pause and finish are posted as messages to a
 * Handler, so the abstract callbacks run on the thread that built the object, not on the download
 * thread. If the owning Activity is finishing, the loop stops early and the result is reported as
 * a pause rather than a failure.
 */
package cn.solrelin.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

public abstract class DownLoadThread extends Thread{
	private static final int MSG_DOWNLOAD_FINISH = 1000;
	private static final int MSG_DOWNLOAD_PAUSE = 1001;	
	private static final int MSG_DOWNLOAD_PROGRESS = 1002;
	private String sSceneFile;
	private String sSceneFolder;
	private String sURL;
	private Activity mAct;
	
	public DownLoadThread(Context cxt,String sURL,String folderName,String sceneName)
	{
		// The Context must be an Activity, because the cast fails otherwise; run() polls it so the
		// transfer stops when the screen closes.
		mAct = (Activity)cxt;
		this.sURL = sURL;
		sSceneFolder = folderName;
		// The download target sits inside the folder, and the same folder is later the unzip
		// destination.
		sSceneFile = sSceneFolder + File.separator + sceneName;
	}

	@Override
	public void run() {
		super.run();
		RandomAccessFile os = null;
		InputStream is = null;
		// The resume offset is the number of bytes already on disk; for example, a 40000-byte
		// partial file makes the header ask for bytes=40000-.
		long lCurPosition = getCurPosition();
		long lLoaded = lCurPosition;
		boolean bDownLoadSuccess = true;
		try {
			// Mode rw keeps the existing bytes, so writing can continue after them.
			os = new RandomAccessFile(sSceneFile, "rw");
			URL url = new URL(sURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "NetFox");
			conn.setRequestProperty("RANGE", "bytes=" + (int)lCurPosition + "-");
			// a server that ignores the range sends the whole file: write it from the start
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				lCurPosition = lLoaded = 0;
				os.setLength(0);
			}
			// Moves the write pointer to the resume offset; after a full 200 response this is 0 in
			// a truncated file.
			os.seek(lCurPosition);
			// A range response reports only the remaining bytes, so the total is the offset plus
			// that count; for example, 40000 + 60000 = 100000.
			lMax = lCurPosition + conn.getContentLength();
			onContentLength(lMax);
			is = conn.getInputStream();
			byte[] buf = new byte[1024];
			int iLength = 0;
			// isFinishing is checked before each read, so closing the Activity ends the transfer
			// between 1024-byte chunks.
			while(!mAct.isFinishing() && (iLength = is.read(buf, 0, 1024)) != -1)
			{
				os.write(buf, 0, iLength);
				lLoaded += iLength;
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_DOWNLOAD_PROGRESS;
				// The fraction of the total lies in 0..1; for example, 50000/100000 gives 0.5.
				msg.obj = (float)lLoaded/lMax;
				mHandler.sendMessage(msg);
			}
		} catch (FileNotFoundException e) {
			bDownLoadSuccess = false;
			e.printStackTrace();
		} catch (MalformedURLException e) {
			bDownLoadSuccess = false;
			e.printStackTrace();
		} catch (IOException e) {
			bDownLoadSuccess = false;
			e.printStackTrace();
		}finally{
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os != null)
			{
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(bDownLoadSuccess)
			{
				// Fewer bytes than the total means the loop was cut short. The code sends a pause
				// with the current fraction and returns, which skips both the unzip and the finish
				// message.
				if(lLoaded < lMax)
				{
					Message msg = mHandler.obtainMessage();
					msg.obj = (float)lLoaded/lMax;
					msg.what = MSG_DOWNLOAD_PAUSE;
					mHandler.sendMessage(msg);
					return;
				}
				File zipFile = new File(sSceneFile);
				try {
					UpZipUtil.upZipFile(zipFile, sSceneFolder);
				} catch (ZipException e) {
					e.printStackTrace();
					bDownLoadSuccess = false;
				} catch (IOException e) {
					e.printStackTrace();
					bDownLoadSuccess = false;
				}
			}
			// Reached after a network exception or after the unzip. It carries false if either
			// step failed.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_DOWNLOAD_FINISH;
			msg.obj = bDownLoadSuccess;
			mHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * The total expected size. run() sets it before the loop, and the progress and pause fractions
	 * divide by it.
	 */
	private long lMax;
	
	/**
	 * A hook that receives the total size before the first chunk. It is empty by default and runs
	 * on the download thread, not through the Handler.
	 */
	public void onContentLength(float fLength)
	{
		
	}
	
	/**
	 * Bound to the Looper of the thread that constructs the object, so the callbacks run there.
	 * The cast of msg.obj must match the type run() stored for each message code.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == MSG_DOWNLOAD_PROGRESS)
			{
				onProgess((Float)msg.obj);
			}else if(msg.what == MSG_DOWNLOAD_FINISH)
			{
				downLoadFinish((Boolean)msg.obj);
			}else if(msg.what == MSG_DOWNLOAD_PAUSE)
			{
				downLoadPause((Float)msg.obj);
			}
		};
	};
	
	public abstract void onProgess(float fProgess);
	public abstract void downLoadFinish(boolean bSuccess);
	public abstract void downLoadPause(float fProgress);
	
	/**
	 * Also prepares the paths: it creates the folder if needed and an empty file when none exists,
	 * and returns 0 in that case.
	 */
	public long getCurPosition()
	{
		long lCurPosition = 0;
		File fileDir = new File(sSceneFolder);
		if(!fileDir.exists())
		{
			fileDir.mkdirs();
		}
		File file = new File(sSceneFile);
		if(file.exists())
		{
			return file.length();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lCurPosition;
	}
}
