/*
 * Reads a small XML message from the base class's input stream with a pull parser. It returns the
 * text of a text element that follows an app element whose content is apps, compared without case.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlPullMsgParser extends BaseFeedParser {

    public XmlPullMsgParser(Context context , String feedUrl) {
        super(context , feedUrl);
        }
	public List<App> parse(){
		return null;
	}
	/**
	 * Returns an empty string when no such text element exists; if several match, the last one
	 * wins.
	 */
	public String parse_msg() {
		
	Log.d("PARSER", "Start parsing");
			
			XmlPullParser parser = Xml.newPullParser();
			try (InputStream is = this.getInputStream()) {
				String tmp ="";
				String app_name=null;
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				
				boolean done = false;
				while (eventType != XmlPullParser.END_DOCUMENT && !done){
					String name = null;
	                switch (eventType){
	                    case XmlPullParser.START_DOCUMENT:
	                        tmp = "";
	                        break;
	                    case XmlPullParser.START_TAG:
	                        name = parser.getName();
	                        if (name.equalsIgnoreCase("pull")){
	                        	Log.d("xmlFullParser", "start entry");
	                            
	                        } else if (name.equalsIgnoreCase("app")) {
	                        	// app_name persists, so every later text element counts until
	                        	// another app element changes it.
	                        	app_name = parser.nextText();
	                        }
	                        else if (name.equalsIgnoreCase("text") && "apps".equalsIgnoreCase(app_name)) {
	                        	tmp = parser.nextText();
	                        }
	                        
	                    // START_TAG falls through to here, which only breaks.
	                    default:
	                    	
	                        break;
	            }
	                eventType = parser.next();
	            }
	            return tmp;
	        } catch (Exception e) {
	            // Errors, including a failed read of the stream, are logged and rethrown
	            // unchecked.
	            Log.e("AndroidNews::PullFeedParser", e.getMessage(), e);
	            throw new RuntimeException(e);
	        } 
	        
			
		}

}
