/*
 * Turns an XML feed read from the base class's input stream into a list of App objects with a pull
 * parser. Each Apk element becomes one App, filled from its child tags, and receives the latest
 * Region text when its end tag is reached. Parsing stops at the end of the document or at a
 * closing FEED tag, and any failure is logged and rethrown unchecked.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlPullFeedParser extends BaseFeedParser {

	public XmlPullFeedParser(Context context , String feedUrl) {
		super(context , feedUrl);
	}

	public List<App> parse() {
Log.d("PARSER", "Start parsing");
		List<App> messages = null;
		XmlPullParser parser = Xml.newPullParser();
		try (InputStream is = this.getInputStream()) {
parser.setInput(is, "UTF-8");
int eventType = parser.getEventType();
			App currentMessage = null;
			// Region text is kept across entries, so an Apk closed after a Region element takes
			// that value, and Apk elements closed before any Region get an empty string.
			String region ="";
			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !done){
				String name = null;
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        // The parser reports START_DOCUMENT first, so the list exists before any
                        // Apk end tag adds to it.
                        messages = new ArrayList<App>();
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("Region")){
                            // nextText moves the parser onto the matching end tag, so the next
                            // call to next() continues after the element.
                            region = parser.nextText();
                        }
                        if (name.equalsIgnoreCase("Apk")){
                        	Log.d("xmlFullParser", "start entry");
                            // A new Apk start replaces any entry still open, and that entry is
                            // never added.
                            currentMessage = new App();
                        } else if (currentMessage != null){
                        	if (name.equalsIgnoreCase("icon")){
                            	currentMessage.setIcon(parser.nextText());
                            } else if (name.equalsIgnoreCase("Name")){
                            	currentMessage.setName(parser.nextText());
                            }  else if (name.equalsIgnoreCase("Description")){
                            	currentMessage.setDescription(parser.nextText());
                            }  else if (name.equalsIgnoreCase("FileName")){
                            	currentMessage.setFileName(parser.nextText());
                            } else if (name.equalsIgnoreCase("FileSize")){
                            	currentMessage.setFileSize(parser.nextText());
                            }  else if (name.equalsIgnoreCase("id")){
                            	currentMessage.setId(parser.nextText());
                            } else if (name.equalsIgnoreCase("version")){
                            	String versionText = "";
                            	int ver =0;                            	
                            	try
                            	{
                            	versionText = parser.nextText();
                            	// A non-numeric version such as 1.2 logs the error and stores 0.
                            	ver = Integer.valueOf(versionText);
                            	}catch (NumberFormatException e)
                            	{
                            		Log.d("AppCategory", "error convert " + e.getMessage());
                            	}
                            	currentMessage.setVersion(ver);
                            }
                            else if (name.equalsIgnoreCase("permission")){
                            	currentMessage.setPermission(parser.nextText());
                            } 

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("Apk") && currentMessage != null){
                        	currentMessage.setRegion(region);
                            messages.add(currentMessage);
                            Log.d("parser","curr msg is " + currentMessage);
                        } else if (name.equalsIgnoreCase("FEED")){
                            // Ends the loop even if more content follows the FEED element.
                            done = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Try-with-resources has already closed the stream when this runs; because the
            // exception propagates, no partial list reaches the caller.
            Log.e("AndroidNews::PullFeedParser", e.getMessage(), e);
            throw new RuntimeException(e);
        } 
		return messages;
	}
	
public String parse_msg() {
	return null;
}

	
}
