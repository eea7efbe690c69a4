/*
 * Supplies the title, subtitle and description strings for a label.
 */
package com.pv.twonkybeam.browsecontent.label;

public interface LabelSource {
	String getTitle();
	String getSubtitle();
	String getDescription();
}
