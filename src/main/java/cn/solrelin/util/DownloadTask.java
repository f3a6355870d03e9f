/*
 * Downloads a zip file with an AsyncTask, saves it under an external-storage folder built from the
 * folder and scene names, and unpacks it there. The URL arrives as the first execute() argument.
 * doInBackground streams the URL to the file and publishes cumulative byte counts, which
 * onProgressUpdate turns into fractions of the Content-Length. On the UI thread, onPostExecute
 * forwards the overall result through a Handler to downLoadSuccess or downLoadFailed. Each run
 * writes the file from the beginning rather than resuming.
 */
package cn.solrelin.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.zip.ZipException;

public abstract class DownloadTask extends AsyncTask<String, Integer, Boolean>
{
	private static final int MSG_DOWNLOAD_SUCCESS = 1000;
	private static final int MSG_DOWNLOAD_FAILED = 1001;
	//下载文件总大小
	private float fMax;
	
	public abstract void downLoadSuccess();
	public abstract void downLoadFailed();
	public abstract void onProgess(float fProgress);
	private String sSceneFile;
	private String sSceneFolder;
	
	public DownloadTask(String url,String folderName,String sceneName)
	{
		super();
		// The folder is external storage/appmaker/folderName/sceneName, and the zip inside it is
		// named sceneName.zip.
		sSceneFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "appmaker" + File.separator + folderName + File.separator + sceneName;
		sSceneFile = sSceneFolder  + File.separator + sceneName + ".zip";
	}
	
	/**
	 * Success or failure is delivered as a later message on this Handler instead of by a direct
	 * call from onPostExecute.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			if(msg.what == MSG_DOWNLOAD_SUCCESS)
			{
				downLoadSuccess();
			}else if(msg.what == MSG_DOWNLOAD_FAILED)
			{
				downLoadFailed();
			}
		};
	};
	/* 下载前调用的方法*/
	public void onPreDownload()
	{
		
	}
	
	
	/* 下载的总大小*/
	public void onContentLength(float fLength)
	{
		
	}
	
	@Override
	protected Boolean doInBackground(String... params) 
	{
		boolean bDownLoad = true;
		InputStream is = null;
		BufferedOutputStream os = null;
		try {
			// A short pause before connecting. An interrupt during the pause counts as a failed
			// download.
			Thread.sleep(150);
			URL url = new URL(params[0]);
			URLConnection conn = url.openConnection();
			conn.connect();
			// Stored as a float so that the division in onProgressUpdate is done in floating
			// point.
			fMax = conn.getContentLength();
			onContentLength(fMax);
			//已下载文件大小
			int iLoaded = 0;
			int len = -1;
			is = conn.getInputStream();
			File fileDir = new File(sSceneFolder);
			if(!fileDir.exists())
			{
				fileDir.mkdirs();
			}
			File file = new File(sSceneFile);
			if(!file.exists())
			{
				file.createNewFile();
			}
			// FileOutputStream without append truncates an earlier file, so each attempt starts
			// over.
			os = new BufferedOutputStream(new FileOutputStream(file),1024);
			byte[] buf = new byte[1024];
			while((len = is.read(buf)) != -1)
			{
				os.write(buf, 0, len);
				iLoaded += len;
				// Publishes the running total, not the chunk size.
				publishProgress(iLoaded);
			}
			os.flush();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			bDownLoad = false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			bDownLoad = false;
		}catch (ConnectException e) {
			e.printStackTrace();
			bDownLoad = false;
		} catch (IOException e) {
			e.printStackTrace();
			bDownLoad = false;
		}	catch (InterruptedException e) {
			e.printStackTrace();
			bDownLoad = false;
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
		}
		// Only a complete download is unzipped, and the task's result then becomes the unzip
		// result.
		if(bDownLoad)
		{
			boolean bUpZip = true;
			File zipFile = new File(sSceneFile);
			try {
				UpZipUtil.upZipFile(zipFile, sSceneFolder);
			} catch (ZipException e) {
				e.printStackTrace();
				bUpZip = false;
			} catch (IOException e) {
				e.printStackTrace();
				bUpZip = false;
			}
			return bUpZip;
		}
		return bDownLoad;		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(result)
		{
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
		}else
		{
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground starts, which makes it the place to show a
		// waiting state.
		onPreDownload();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Converts bytes to a fraction; for example, 25600 of 102400 gives 0.25.
		onProgess(values[0]/fMax);
	}

	
	
}
