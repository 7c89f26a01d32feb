/*
 * Downloads each App's APK over HTTP into the local download folder, reports progress as it goes,
 * and returns whether every file arrived whole. doInBackground runs loadFiles, which walks the
 * list in order. For each app it builds the remote URL from the base URL and the app's region,
 * gets the HTTP entity from the ThirdAppInstall application object, and copies the stream to disk
 * in 8 KB blocks. mResult starts true and turns false for good after any failed or incomplete
 * file.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

public class DownloadTask  extends Task {
	
	private Context mContext;
	private String m_url;
	private String m_level;

	String TAG = "loadDatas";

	/**
	 * Minimum gap in milliseconds between two progress updates for the same file.
	 */
	private final int periodTime = 500;
	
	private List<App> l_dApps = new ArrayList<App>();
	
	private boolean mResult = false;
	

	public DownloadTask(Context context, Resources res, String url, List<App> l_down){
		super(res);
		mResult=true;
		mContext = context;
		m_url = url;
		l_dApps = l_down;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Log.d("DDDD", "start load files doInBackground");
		
		loadFiles();
		return mResult;
	}

    public void loadFiles() {

		String txt_down = mContext.getResources().getString(R.string.downloading)+" ";
		try {

			for (App app : l_dApps) {

				String filename = app.getFileName();
				
				InputStream is = null;
				OutputStream os = null;
				HttpEntity entity = null; 

				// Spaces are escaped only in the URL, so "My App.apk" is fetched as "My%20App.apk"
				// but saved under its raw name.
				String down_name = filename.replace(" ", "%20");
				
				String url = m_url + app.getRegion()+"/"+AppCategory.APK_FOLDER+down_name;
				
		
				final File file = new File(AppCategory.DOWNLOAD_PATH+AppCategory.APK_FOLDER + app.getFileName());		
			
				this.publishProgress(new String[]{mContext.getResources().getString(R.string.downloading)+" "+app.getName(), "0", "icon"});
				/**
				 * Downloading files; a failure here stops the remaining downloads
				 * */
				// make sure the download directory exists
				File apk_dir = new File(AppCategory.DOWNLOAD_PATH+AppCategory.APK_FOLDER);					
				if (!apk_dir.exists()){
					apk_dir.mkdirs();
				}


				// The application object must be a ThirdAppInstall; otherwise the cast throws and
				// the outer catch ends all remaining downloads.
				ThirdAppInstall appl = (ThirdAppInstall) mContext.getApplicationContext();
				entity = appl.getEntity(url);
				
				final long totalSize = entity.getContentLength();
				
				
				is = entity.getContent();
				
				try {
					os = new FileOutputStream(file);
				} catch (FileNotFoundException fnfe) {
					// The input stream is closed here because the outer catch ends the loop
					// without closing it.
					is.close();
					throw new Exception("cann't create file " + file.getPath());
				}

				byte[] buffer = new byte[8192];

				int len;


				long lastT = System.currentTimeMillis();
				long waitT = lastT+periodTime;
				
				long tot = 0;
				boolean complete = false;
				try {
					while ((len = is.read(buffer)) > 0) {
						final long nowTime = System.currentTimeMillis();
						tot += len;
						// No update is sent when the length is unknown or zero; e.g. 2,500,000 of
						// 10,000,000 bytes gives 25, computed in long before the int cast.
						if (nowTime>waitT && totalSize > 0){
							waitT=nowTime+periodTime;
							final int proc = (int) (tot*100/totalSize);
							this.publishProgress(new String[]{txt_down+app.getName(), new Integer(proc).toString(), "icon"});
						}

						os.write(buffer, 0, len);
													

					}
					// A negative length means the size is unknown, so a stream that ended without
					// error counts as complete.
					complete = totalSize < 0 || tot == totalSize;
				}catch(Exception e){
					// a broken transfer drops the partial file and moves on to the next app
				}finally{
					try {
						os.close();
						is.close();
					} finally {
						// Runs even if closing a stream throws, so an incomplete file is still
						// removed.
						if (!complete) {
							mResult = false;
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
            Log.d(TAG,"error "+ e.getMessage());
            mResult = false;
		}
    }


}
