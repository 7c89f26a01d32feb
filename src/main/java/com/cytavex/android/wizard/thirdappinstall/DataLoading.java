/*
 * Loads the list of installable apps from an apps.xml feed in the background and marks the ones
 * already installed. The "local" level reads a Common folder and then a folder named after the
 * device country, trying the given base and then APK_PATH2, APK_PATH3 and APK_PATH1 in turn. Other
 * levels read a single feed, downloading it first when it is remote. Each loadEntry call appends
 * to the list that getApps returns, and any failure clears mResult, which doInBackground returns.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;

public class DataLoading extends Task {

	
	private  Context mContext;
	String TAG = "loadDatas";
	private String m_url;
	private String m_level;
	/**
	 * l_dApps holds only the latest parse, while l_resApps accumulates the kept entries across all
	 * loadEntry calls.
	 */
	private List<App> l_dApps = new ArrayList<App>();
	private List<App> l_resApps = new ArrayList<App>();
	private boolean mResult=true;
	/**
	 * Installed packages from AppCategory.getAppList, looked up by each entry's id.
	 */
	private Map<String, PackageInfo> systemApks = new HashMap<String, PackageInfo>();
	
	public DataLoading(Context context, Resources resources, String url, String level) {
		super(resources);		
		mContext = context;
		m_url = url;
		m_level = level;
		systemApks = AppCategory.getAppList(context);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		try {
			if(m_level.equals("local")){
				String b_url = m_url;
				m_url += "Common/";
				Locale local = mContext.getResources().getConfiguration().locale;
				String country = local.getCountry();
				// Under the first base the country folder is read only if it exists; under the
				// fallback bases it is read whenever Common exists.
				if(new File(m_url).exists()){
					loadEntry();
					m_url = b_url+country+"/";
					if(new File(m_url).exists()){
						loadEntry();
					}
				}else{
					b_url = AppCategory.APK_PATH2;
					m_url = b_url+"Common/";
					if(new File(m_url).exists()){
						loadEntry();
						m_url = b_url+country+"/";
						loadEntry();
					}else{
						b_url = AppCategory.APK_PATH3;
						m_url =b_url+"Common/";
						if(new File(m_url).exists()){
							loadEntry();
							m_url = b_url+country+"/";
							loadEntry();
						}else{
							b_url = AppCategory.APK_PATH1;
							m_url =  b_url+"Common/";
							if(new File(m_url).exists()){
								loadEntry();
								m_url = b_url+country+"/";
								loadEntry();
							}
						}
					}
				}
			}else{
				loadEntry();
			}
		} catch (Exception e){}
		return mResult;
	}
	
	public void loadEntry(){
		try {
			String apps_path = m_url + "apps.xml";
			FeedParser parser;
			// Remote feeds get the device language, country and locale as query parameters, are
			// saved to DOWNLOAD_PATH/apps.xml, and that local copy is what gets parsed.
			if(apps_path.contains("http:")){
				apps_path +="?LN="+Locale.getDefault().getLanguage()+"&country="
				+Locale.getDefault().getCountry()+"&locale="+Locale.getDefault().toString();
				Log.d(TAG, "path for download "+apps_path);
				// A failed download sets mResult to false and skips parsing.
				if(writeFile(apps_path)){
					parser = new XmlPullFeedParser(mContext, AppCategory.DOWNLOAD_PATH+"apps.xml");
					Log.d(TAG, "start parsing");
					l_dApps = parser.parse();
				}
				else
					mResult=false;
				
			} else {
				parser = new XmlPullFeedParser(mContext, apps_path);
				Log.d(TAG, "start parsing");
				l_dApps = parser.parse();
				Log.d(TAG, "end parsing");
			}
			int cou = l_dApps.size();
			Log.d(TAG, "found entry = "+cou);
			// Local entries are kept only if their APK exists under m_url + APK_FOLDER, while
			// remote entries are all kept and have their icons cached. Each kept entry starts
			// checked and not installed, and becomes installed and unchecked when its id is found
			// in systemApks.
			for (App _app: l_dApps){
				if(m_level.equals("local")){
					String apk = _app.getFileName();
					File f_apk = new File(m_url + AppCategory.APK_FOLDER +apk);
					
					if(f_apk.exists()){
						_app.setTop(m_level);
						_app.setInstalled(false);
						_app.setPath(m_url);
						_app.setCheck(true);
						Log.d("TTTT", "apk for load is "+_app.getId());
						if(systemApks.containsKey(_app.getId())){
							Log.d("TTTT", "apk is installed");
							_app.setInstalled(true);
							_app.setCheck(false);
						}
						l_resApps.add(_app);
					}
				} else {
					_app.setTop(m_level);
					_app.setInstalled(false);
					_app.setPath(m_url);
					_app.setCheck(true);
					Log.d("TTTT", "apk for load is "+_app.getId());
					if(systemApks.containsKey(_app.getId())){
						Log.d("TTTT", "apk is installed");
						_app.setInstalled(true);
						_app.setCheck(false);
					}
					// Icons are fetched from the entry's region folder under the feed URL.
					getIcon(m_url + _app.getRegion()+"/", _app.getIcon());
					l_resApps.add(_app);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error " + e.getMessage());
			mResult=false;
		}
		Log.d(TAG, "add apps = "+ l_resApps.size());
	}
	
    public List<App> getApps() {
        return l_resApps;
    }
    
    /**
     * Downloads one icon into the local icon cache unless a file with that name is already there;
     * any error is swallowed and the icon stays absent.
     */
    private void getIcon(String url, String icon_name){
    	try{
    		
    		String destpath = AppCategory.DOWNLOAD_PATH + AppCategory.ICON_FOLDER + icon_name;
    		File f = new File(destpath);
    		File ico_dir = new File(AppCategory.DOWNLOAD_PATH + AppCategory.ICON_FOLDER);
    		String icoDirPath = ico_dir.getCanonicalPath();
    		// The trailing separator makes the prefix test exact, so a cache folder named icons
    		// does not also accept a path under a sibling folder icons2.
    		if(!icoDirPath.endsWith(File.separator)){
    			icoDirPath += File.separator;
    		}
    		// Icon names that resolve outside the cache folder, such as "../x.png", are skipped.
    		if(!f.getCanonicalPath().startsWith(icoDirPath)){
    			return;
    		}
    		if(!f.exists()){
    			if(!ico_dir.exists()){
    				ico_dir.mkdirs();
    			}
				BufferedInputStream getit = new BufferedInputStream(new URL(url+ AppCategory.ICON_FOLDER + icon_name).openStream());
	            FileOutputStream saveit = new FileOutputStream(destpath);
	            BufferedOutputStream bout = new BufferedOutputStream(saveit, 1024);
	            byte data[] = new byte[1024];
	            // Copies in 1024-byte chunks until read returns -1.
	            for (int readed = getit.read(data, 0, 1024); readed != -1; readed = getit.read(data, 0, 1024)) {
	                bout.write(data, 0, readed);
	            }
	            bout.close();
				getit.close();
				saveit.close();
    		}
    	}
    	catch(Exception e){
    	}
    }
	
    /**
     * Downloads url into DOWNLOAD_PATH/apps.xml, replacing any earlier copy, and returns true only
     * when the whole body was copied; any error is logged and returns false. Before that it
     * creates the APK download folder if it is missing.
     */
    public boolean writeFile(String url){
        File apk_dir = new File(AppCategory.DOWNLOAD_PATH + AppCategory.APK_FOLDER);
        if(!apk_dir.exists())
            apk_dir.mkdirs();
 
			try {
				ThirdAppInstall appl = (ThirdAppInstall) mContext.getApplicationContext();
				HttpEntity entity = appl.getEntity(url);
				
				InputStream inputStream = entity.getContent();
				
            File file = new File(AppCategory.DOWNLOAD_PATH+"apps.xml");
            OutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                // The input is closed here because the finally block below is never reached on
                // this path.
                inputStream.close();
                throw new Exception("cann't create file "+file.getPath());
            }


            try {
            	int s = 0;
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks.
                while ((s = inputStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, s);
                }

            } catch (Exception e) {
            	Log.d(TAG, "error "+e.getMessage());
                return false;
            } finally {
            	// Both streams are closed whether the copy succeeds or fails.
            	outStream.close();
            	inputStream.close();
            }
				return true;
		} catch (Exception e) {
			Log.d(TAG, "error "+e.getMessage());
			return false;
		}
	}
}
