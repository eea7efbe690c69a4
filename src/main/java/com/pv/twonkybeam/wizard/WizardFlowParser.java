/*
 * Builds a list of WizardFlow objects from an Android XML resource by walking pull-parser events.
 * A "flow" start tag records its attributes and opens a fresh step list. Each later "step" start
 * tag appends its own attributes to that list. The matching "flow" end tag packs both into a
 * WizardFlow. Attributes become name/value entries, with resource references resolved through the
 * Resources given to the constructor.
 */
package com.pv.twonkybeam.wizard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.pv.twonkybeam.download.PortableMapEntry;
import com.pv.twonkybeam.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class WizardFlowParser {
	private static final String LOG_TAG = WizardFlowParser.class.getSimpleName();
	private final Resources resources;
	
	/**
	 * Holds the name of the most recent start or end tag seen by parseFlows.
	 */
	private String currentTag;

	/**
	 * Constructor
	 * @param resources needed to resolve resource identifiers
	 */
	public WizardFlowParser(Resources resources) {
		this.resources = resources;
	}
	
	/**
	 * Parses the XML describing the flows.
	 * In case of a parse or read error, returns null.
	 * @param resourceParser
	 * @return collection of flows
	 */
	public ArrayList<WizardFlow> parseFlows(XmlResourceParser resourceParser) {
		ArrayList<WizardFlow> flows = new ArrayList<WizardFlow>();
		
		// These two carry one flow's data from its start tag to its end tag; a step seen before
		// any flow tag is dropped because the step list is still null.
		ArrayList<Map.Entry<String, ?>> currentFlowAttributes = null;
		ArrayList<ArrayList<Map.Entry<String, ?>>> currentFlowSteps = null;
		
		try {
			// next() runs before the event check, so the initial START_DOCUMENT event is never
			// examined.
			while (resourceParser.next() != XmlResourceParser.END_DOCUMENT) {
				if (resourceParser.getEventType() == XmlResourceParser.START_TAG) {//is start tag
					currentTag = resourceParser.getName();
					if (currentTag != null) {
						Logger.debug(LOG_TAG, "START Tag=" + currentTag);
						if (currentTag.equals("flow")) {
							currentFlowAttributes = parseAttributes(resourceParser);
							Logger.debug(LOG_TAG, "parse, tag=" + currentTag + ", flow: " + currentFlowAttributes);
							currentFlowSteps = new ArrayList<ArrayList<Map.Entry<String, ?>>>();
						} else if (currentTag.equals("step")) {
							ArrayList<Map.Entry<String, ?>> currentStepAttributes = parseStep(resourceParser);
							Logger.debug(LOG_TAG, "parse, tag=" + currentTag + ", step: " + currentStepAttributes);
							if (currentFlowSteps != null) {
								currentFlowSteps.add(currentStepAttributes);
							}
						}
					}
				} else if (resourceParser.getEventType() == XmlResourceParser.END_TAG) {//is end tag
					currentTag = resourceParser.getName();
					if (currentTag != null) {
						Logger.debug(LOG_TAG, "END Tag=" +currentTag);
						if (currentTag.equals("flow")) {
							Logger.debug(LOG_TAG, "flow: " + currentFlowAttributes + ", steps:" + currentFlowSteps.toString());
							flows.add(new WizardFlow(currentFlowAttributes, currentFlowSteps));
						}						
					}	
				}
			}
		} catch (XmlPullParserException e) {
			//Parse error, return null
			flows = null;
		} catch (IOException e) {
			//Read error, return null
			flows = null;
		}
		
		// Null signals a parse or read failure, while a document with no flow tags yields an empty
		// list.
		return flows;
	}	

	private ArrayList<Map.Entry<String, ?>> parseAttributes(XmlResourceParser resourceParser) {
		ArrayList<Map.Entry<String, ?>> attributes = null;
		
		//parse attributes
		if (resourceParser != null) {
			int attributeCount = resourceParser.getAttributeCount();
			// A tag with no attributes yields null rather than an empty list, so WizardFlow may
			// receive null attributes or null steps.
			if (attributeCount != 0) {
				attributes = new ArrayList<Map.Entry<String,?>>();
			} else {
				attributes = null;//no attributes
			}
			for (int i=0; i<attributeCount; i++) {
				// Default 0 means "not a reference": an attribute written as "@string/x" gives its
				// resource id, while a literal like "3" gives 0 and is kept as its raw text.
				int attributeId = resourceParser.getAttributeResourceValue(i, 0);
				if (attributeId != 0) {
					String resourceType = resources.getResourceTypeName(attributeId);
					// References to types other than integer or string are skipped entirely.
					if (resourceType.equals("integer")) {
						int intResval = resources.getInteger(attributeId);
						attributes.add(new PortableMapEntry<String, Integer>(resourceParser.getAttributeName(i), intResval));
					} else if (resourceType.equals("string")) {
						String strResval = resources.getString(attributeId);
						attributes.add(new PortableMapEntry<String, String>(resourceParser.getAttributeName(i), strResval));						
					}
				} else {//plain value, parsing from xml directly
					attributes.add(new PortableMapEntry<String, String>(resourceParser.getAttributeName(i), resourceParser.getAttributeValue(i)));
				}
			}		
		}
		
		return attributes;
	}

	/**
	 * Steps are parsed exactly like flow attributes; this returns null when the parser is null.
	 */
	private ArrayList<Map.Entry<String, ?>> parseStep(XmlResourceParser resourceParser) {
		ArrayList<Map.Entry<String, ?>> attributes = null;
		
		if (resourceParser != null) {
			attributes = parseAttributes(resourceParser);
		}
		
		return attributes;
	}
	
}
