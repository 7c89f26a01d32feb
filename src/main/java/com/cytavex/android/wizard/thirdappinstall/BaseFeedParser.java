/*
 * Base class for feed parsers: it holds the feed location and the XML tag names that subclasses
 * match. It opens the feed over HTTP through the ThirdAppInstall application object, or reads it
 * from a local file.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.HttpClient;

public abstract class BaseFeedParser implements FeedParser {
	
    // names of the XML tags
    static final String ENTRY = "Apk";
    static final String NAME = "Name";
    static final String VER = "version";
    static final String DESCRIPTION = "Description";
    static final String FILENAME = "FileName";
    static final String ID = "id";
    static final String REGION = "Region";
    static final String ICON = "icon";
    static final String PERM = "permission";
    static final String FILESIZE = "FileSize";
    private final String url;
    private static HttpClient sClient;
    private Context m_context;
    

    protected BaseFeedParser(Context context, String feedUrl){
    	m_context = context;
        this.url = feedUrl;
    }

    /**
     * For "http:" locations the stream comes from ThirdAppInstall.getEntity; an IOException there
     * is swallowed and null is returned, so callers must cope with a null stream. A missing local
     * file is logged and the FileNotFoundException is rethrown.
     */
    protected InputStream getInputStream() throws FileNotFoundException {
    	InputStream is = null;
    	if(url.contains("http:")){
			try {
				ThirdAppInstall app = (ThirdAppInstall) m_context.getApplicationContext();
				is = app.getEntity(url).getContent();
			} catch (IOException e) {
			}
    	}else{
			try {
				is = new FileInputStream(new File(url));
			} catch (FileNotFoundException e) {
				Log.d("ThirdAppInstall", "file not found");
				throw e;
			}
    	}
    	return is;
    }
}
