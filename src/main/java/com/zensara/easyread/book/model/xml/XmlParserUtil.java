/*
 * Static helpers for the pull parser that replace missing text or attributes with empty strings,
 * plus a file opener for parsing.
 */
package com.zensara.easyread.book.model.xml;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;

public class XmlParserUtil {
	static public String getText(XmlPullParser xParser) {
        String text = xParser.getText();
        if (text == null) {
        	text = "";
        }
        
        return text;
	}
	
	/**
	 * Looks the attribute up with an empty namespace and returns an empty string when it is
	 * absent.
	 */
	static public String attribute(XmlPullParser xParser, String attrName) {
        String attrValue = xParser.getAttributeValue("", attrName);
        if (attrValue == null) {
        	attrValue = "";
        }
        
        return attrValue;
	}
	
	/**
	 * Returns null when the file cannot be opened; if reading the first character fails, the
	 * reader is returned as it stands.
	 */
	static public Reader getXmlReader(String fileName) {
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(fileName));
			char[] buffer = new char[2];
			reader.read(buffer, 0, 1);
			// a leading character other than '<' stays skipped; otherwise reopen from the start
			if (buffer[0] == '<') {
				reader.close();
				reader = new BufferedReader(new FileReader(fileName));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
	        e.printStackTrace();
        }
		
		return reader;
	}
}
