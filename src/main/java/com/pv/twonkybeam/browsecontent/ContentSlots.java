/*
 * Groups six ContentInfo values as public fields, each null until assigned.
 */
package com.pv.twonkybeam.browsecontent;

import com.pv.twonkybeam.browsecontent.list.ContentInfo;

public class ContentSlots {
	public ContentInfo primary, secondary, tertiary, quaternary, quinary, senary;
}
