/*
 * Loads named mime type lists from a bundled XML asset into a per-type map, acting as its own SAX
 * handler. One shared instance parses the asset on the first successful load call, and later calls
 * return the cached map. During parsing, a string element whose name attribute matches a DmrType
 * key opens a capture. Its character data is concatenated, and the closing tag stores the text
 * under that type. Elements with unknown names are read but not stored.
 */
package com.pv.twonkysdk.dmr.impl;

import android.content.Context;
import android.util.Xml;

import com.pv.utils.Logger;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DmrConfiguration implements ContentHandler {

	/**
	 * Each constant carries the name attribute value it is matched against in the XML. toString
	 * returns that key, not the constant name.
	 */
	public static enum DmrType {
		LOCAL_AV("mimetypes_av"), LOCAL_PHOTO("mimetypes_image"), APPLETV("mimetypes_appletv2"), AIRTUNES("mimetypes_airtunes"), APPLETV_NOAIRTUNES("mimetypes_appletv2_no_airtunes");

		private String mXmlKey;

		DmrType(String str) {
			mXmlKey = str;
		}

		@Override
		public String toString() {
			return mXmlKey;
		}

		/**
		 * Scans the constants in order and returns null for an unmatched key, which makes the
		 * parser skip that element.
		 */
		static DmrType fromXmlKey(String xmlKey) {
			DmrType dmrType = null;
			for (DmrType i : values()) {
				if (i.mXmlKey.equals(xmlKey)) {
					dmrType = i;
					break;
				}
			}
			return dmrType;
		}
	}

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static DmrConfiguration instance;
	private boolean loaded = false;
	private Context context;
	private HashMap<DmrType, String> mimeTypesByType = new HashMap<DmrType, String>();
	private DmrType currentType;
	private String currentValue;

	private DmrConfiguration() {
	}

	public static DmrConfiguration getInstance() {
		if (instance == null) {
			instance = new DmrConfiguration();
		}

		return instance;
	}

	/**
	 * A failed parse is logged and leaves loaded false, so the next call retries. Entries stored
	 * before the failure stay in the map.
	 */
	public DmrConfiguration load(Context context) {
		if (!loaded) {
			this.context = context;
			try {
				Xml.parse(this.context.getAssets().open("ldmr_mimetypes.xml"), Xml.Encoding.US_ASCII, this);
				loaded = true;
			} catch (Exception e) {
				Logger.error("DmrConfiguration", "Error loading mimetypes.xml: " + e);
			}
		}

		return this;
	}

	/**
	 * Returns null for a type whose element was absent from the asset or not yet loaded.
	 */
	public String getMimeTypes(DmrType type) {
		return mimeTypesByType.get(type);
	}

	public void setMimeTypes(DmrType type, String aMimeType) {
		mimeTypesByType.put(type, aMimeType);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Both fields are non-null only between a matched start tag and its end tag, so text
		// outside a recognised element is dropped. SAX may deliver one element's text in several
		// chunks, hence the concatenation.
		if ((currentType != null) && (currentValue != null)) {
			currentValue = currentValue + new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Clearing both fields ends the capture, so text is ignored until the next matching start
		// tag.
		if (localName.toLowerCase().equals("string") && (currentType != null)) {
			setMimeTypes(currentType, currentValue);
			currentType = null;
			currentValue = null;
		}
	}

	@Override
	public void endPrefixMapping(String arg0) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException {
	}

	@Override
	public void processingInstruction(String arg0, String arg1) throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator arg0) {
	}

	@Override
	public void skippedEntity(String arg0) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Element and attribute names are compared case-insensitively, but the value must match a
		// key exactly; for example, <String Name="mimetypes_av"> selects LOCAL_AV. If several
		// attributes are called name, the last one wins.
		if (localName.toLowerCase().equals("string") && (atts != null)) {
			for (int i = 0; i < atts.getLength(); i++) {
				String name = atts.getLocalName(i);
				if ((name != null) && name.toLowerCase().equals("name")) {
					String value = atts.getValue(i);
					if (value != null) {
						currentType = DmrType.fromXmlKey(value);
						currentValue = new String();
					}
				}
			}
		}
	}

	@Override
	public void startPrefixMapping(String arg0, String arg1) throws SAXException {
	}

}
