/*
 * Lists the files in directories under the apk_root_path resource and wraps each one in a
 * ThirdPartyAppInfo; getApksForLocale joins the shared Common folder with a locale folder, with
 * the Common entries first.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ThirdPartyUtils {
    private static String TAG = "THPUTILS";
    /**
     * Per-APK record: the constructor sets the file and the home-shortcut placement, while package
     * name, icon and label start empty or null.
     */
    public static class ThirdPartyAppInfo {
    	public File mApkFile = null;
    	public boolean mCreateHomeShortcut;
    	public int mShortcutScreen;
    	public int mShortcutX;
    	public int mShortcutY;
    	public String mPackageName;
    	public Drawable mApplicationIcon;
    	public String mApplicationName;

    	public ThirdPartyAppInfo(File f, boolean crShort, int shortcut, int x, int y) {
    		mApkFile = f;
    		mCreateHomeShortcut = crShort;
    		mShortcutScreen = shortcut;
    		mShortcutX = x;
    		mShortcutY = y;
    		mPackageName = "";
    		mApplicationIcon = null;
    		mApplicationName = "";
    	}
    }

    public static File[] getAllAPKs(Context context)
    {
        Resources r = context.getResources();
        // Plain string concatenation, so the resource must end with a separator: a root of /apks/
        // gives /apks/Common.
        String root = r.getString(R.string.apk_root_path) + "Common";
        File[] res = null;
        File f = new File(root); // directory holding the apk files
        Log.d(TAG, "get apk list");
        if(f.exists()) {
            // listFiles returns every entry, not only APKs, and returns null if the path is not a
            // directory or cannot be read.
            res = f.listFiles();
        }else{
        	Log.d(TAG,"File not exist");
        }
        return res;
    }

    public static File[] getLocalAPKs(Context context, String s)
    {
        Resources r = context.getResources();
        String root = r.getString(R.string.apk_root_path) + s;
        File[] res = null;
        File f = new File(root); // directory holding the apk files
        Log.d(TAG, "get local apk list");
        if(f.exists()) {
            res = f.listFiles();
        }else{
        	Log.d(TAG,"File not exist");
        }
        return res;
    }


   /**
    * Never returns null, because a missing directory simply adds nothing; a locale of EN reads the
    * folder en.
    */
   public static List getApksForLocale(Context context, String s)
   {
	   List apkList = new LinkedList<ThirdPartyAppInfo>(); 
	   String s1 = s.toLowerCase();
       File[] allApks = getAllAPKs(context);
       int i = 0;
       ThirdPartyAppInfo mThirdPartyApp;
       if (allApks != null) {
           for (i = 0; i < allApks.length; i++) {
               // Entries start without a home shortcut, on screen 0 at position 0,0.
               mThirdPartyApp = new ThirdPartyAppInfo(allApks[i], false, 0, 0,0);
               apkList.add(mThirdPartyApp);
           }
       }

       File[] localApks = getLocalAPKs(context, s1);
       if (localApks != null) {
           for (i = 0; i < localApks.length; i++) {
               mThirdPartyApp = new ThirdPartyAppInfo(localApks[i], false, 0, 0,0);
               apkList.add(mThirdPartyApp);
           }
       } else {
           return apkList;
       }
       return apkList; 
   }

}
