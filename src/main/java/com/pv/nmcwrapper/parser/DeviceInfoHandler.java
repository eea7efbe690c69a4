/*
 * SAX handler that finds, inside the root tag, the first device entry whose match fields all fit
 * the given item. It copies that entry's info fields into the item and loads its icon from assets.
 * Each device element re-arms inDevice, and each failed match field clears it. Once the info block
 * of a still-matching entry closes, or the root tag closes, it ends parsing by throwing a
 * SAXException that wraps a CancellationException, so callers must treat that as normal
 * completion.
 */
package com.pv.nmcwrapper.parser;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pv.metadata.bitmap.ImageCache2;
import com.pv.utils.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DeviceInfoHandler implements ContentHandler
{
	/**
	 * The item read for matching and written with the fields of the matched entry.
	 */
	ImageCache2 deviceInfo;

	String rootTag;
	String currentTag;
	/**
	 * Name of the attribute set to "true" on the current match field, which selects the comparison
	 * mode.
	 */
	String matchAttribute;

	AssetManager assets;


	public DeviceInfoHandler(ImageCache2 item, String rootTag, AssetManager assets)
	{
		deviceInfo = item;
		this.assets = assets;
		this.rootTag = rootTag;
	}


	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {}

	boolean inDevice = false, inRoot = false;
	/**
	 * Set when an iconname file decodes; reads through getIcon.
	 */
	Bitmap icon = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Tag names are compared case-insensitively against the root tag and the known element
		// names.
		String tag = localName.toLowerCase();

		if( tag.equals(rootTag.toLowerCase()) )
			inRoot = true;
		else if( inRoot )
		{
			if( tag.equals("device") )
				inDevice = true;
			else if( tag.equals("match") )
				inMatch = true;
			else if( tag.equals("info") )
				inInfo = true;
			else if( inMatch )
				for(int i = 0; i < attributes.getLength(); i++)
				{
					String name = attributes.getLocalName(i);
					String value = attributes.getValue(i);

					if( value.toLowerCase().equals("true") )
						matchAttribute = name;
				}
		}

		// Stored with its original case, because it becomes the key written into the item.
		currentTag = localName;
	}

	boolean inInfo = false, inMatch = false;


	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void skippedEntity(String name) throws SAXException {}

	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {}


	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if( inRoot )
		{
			String tag = localName.toLowerCase();

			// Closing the root tag always ends the parse, even when no device matched.
			if( tag.equals(rootTag.toLowerCase()) )
				throw new SAXException("Parsing complete.", new CancellationException());
			else if( tag.equals("match") )
				inMatch = false;
			else if( tag.equals("info") )
			{
				inInfo = false;
				// The parse ends only when the entry is still matched; otherwise it continues to
				// the next device entry.
				if( inDevice )
					throw new SAXException("Parsing complete.", new CancellationException());
			}
		}

		// Both are cleared at every end tag, so text after a nested end tag is ignored and a match
		// mode covers only its own element.
		currentTag = null;
		matchAttribute = null;
	}

	@Override
	public void endDocument() throws SAXException {}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		String value = new String(ch, start, length).trim();
		if( inRoot && currentTag != null && value.length() > 0 )
		{
			String tag = currentTag.toLowerCase();

			// Every match field must hold: one that fails rejects the entry.
			if( inMatch )
			{
				// Each field ANDs into inDevice, so one mismatch or a missing item value rejects
				// the entry until the next device element re-arms it.
				if( tag.equals("devicename") )
					inDevice &= matches(matchAttribute, deviceInfo.getString("friendlyName"), value);
				else if( tag.equals("manufacturer") )
					inDevice &= matches(matchAttribute, deviceInfo.getString("manufacturer"), value);
				else if( tag.equals("modelname") )
					inDevice &= matches(matchAttribute, deviceInfo.getString("modelName"), value);
				else if( tag.equals("modelnumber") )
					inDevice &= matches(matchAttribute, deviceInfo.getString("modelNumber"), value);
				else if( tag.equals("modeldescription") )
					inDevice &= matches(matchAttribute, deviceInfo.getString("modelDescription"), value);
				else if( tag.equals("islocal") )
					inDevice &= matches(matchAttribute, deviceInfo.getString("isLocalDevice"), value);
				else if( tag.equals("isremotedevice") )
					inDevice &= matches(matchAttribute, deviceInfo.getString("isRemoteDevice"), value);
			}
			else if( inDevice && inInfo )
			{
				// Every non-empty info field of the matched entry is copied into the item under
				// its tag name.
				deviceInfo.setValue(currentTag, value);

				// If icon file exists in assets folder...
				if( tag.endsWith("iconname") )
				{
					// For an iconname of "TV" this looks for "tv.png" at the assets root and then
					// in "defaults".
					String file = resolveAssetPath(assets, value.toLowerCase() + ".png");

					try {
						InputStream input = assets.open(file);
						BufferedInputStream buffer = new BufferedInputStream(input, 1024);
						icon = BitmapFactory.decodeStream(buffer);
						buffer.close();
						input.close();
					} catch(Throwable ex) {
						Logger.error("DeviceInfoParser", "Error opening icon file " + file);
					}

					// Clearing inDevice stops the closing info tag from ending the parse, so a
					// later entry can still match.
					if( icon == null )
						this.inDevice = false; // fallback to next loop
				}
			}
		}
	}


	/**
	 * Finds the existing path of an asset file, looking first in the
	 * root of the assets and then in the "defaults" folder. Returns
	 * null if the file is found in neither.
	 */
	public static String resolveAssetPath(AssetManager assets, String file)
	{
		// A null folder stands for the assets root, so the root is searched before "defaults".
		for(String folder : new String[]{ null, "defaults" })
		{
			String path;
			InputStream input;
			try {
				path = (folder != null ? folder + "/" : "") + file;
				input = assets.open(path);
				if( input == null )
					return path;
			} catch(Throwable ex) {
				// An open that throws means the file is absent here, so the next folder is tried.
				continue;
			}

			try {
				input.close();
			} catch(Throwable ex) {}
			return path;
		}
		return null;
	}

	private boolean matches(String matchType, String match1, String match2)
	{
		boolean result = false;

		if( match1 != null && match2 != null )
		{
			// str1 is the pattern from the XML and str2 the device value, both lower-cased. With
			// mode "startswith", device "living room tv" and pattern "living" the result is true.
			// Null or unknown modes use equality, and a null value on either side gives false.
			String str1 = match2.toLowerCase(), str2 = match1.toLowerCase();
			if( matchType != null ) matchType = matchType.toLowerCase();

			if( matchType != null && matchType.equals("regex") )
				result = str2.matches(str1);
			else if( matchType != null && (matchType.equals("includes") || matchType.equals("contains")) )
				result = str2.contains(str1);
			else if( matchType != null && matchType.equals("startswith") )
				result = str2.startsWith(str1);
			else
				result = str2.equals(str1);
		}

		return result;
	}


	public Bitmap getIcon()
	{
		return icon;
	}
}
