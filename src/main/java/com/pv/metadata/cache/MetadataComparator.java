/*
 * Orders ImageCache2 entries by named string fields, case-insensitively. Each FieldComparator
 * compares one field in "+" or reversed order, and compareEntries asks them in list order,
 * returning the first nonzero result. Both compare methods cast their arguments to ImageCache2, so
 * other types throw ClassCastException.
 */
package com.pv.metadata.cache;

import com.pv.metadata.bitmap.ImageCache2;

import java.util.Comparator;
import java.util.LinkedList;

public class MetadataComparator implements Comparator{

	private static class FieldComparator implements Comparator{
		private String fieldName;
		private String order;

		FieldComparator(String field, String sort)
		{
			fieldName = field;
			order = sort;
		}

		@Override
		public String toString()
		{
			return order + fieldName;
		}
		public int compareField(ImageCache2 e1, ImageCache2 e2)
		{

			int retVal = 0;
			// case insensitive compare; entries without the field sort last

			if(e1 == null || !e1.hasValue(fieldName))
			{
				if(e2 == null || !e2.hasValue(fieldName))
				{
					retVal = 0;
					return retVal;
				}
				retVal = 1;
			}
			else
			{
				if(e2 == null || !e2.hasValue(fieldName))
				{
					retVal = -1;
				}
				else
					retVal = e1.getString(fieldName).compareToIgnoreCase(e2.getString(fieldName));
			}

			// Any order other than "+" flips the sign, so entries lacking the field then come
			// first: e1 missing and e2 present gives 1, which is returned as -1.
			return order.equals("+") ? retVal : -retVal;

		}

		@Override
		public int compare(Object e1, Object e2) {
			return compareField((ImageCache2) e1, (ImageCache2) e2);
		}
	}
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareEntries((ImageCache2) arg0, (ImageCache2) arg1);
	}
	private LinkedList<FieldComparator> entries = new LinkedList<FieldComparator>();

	public MetadataComparator(String field, String order)
	{
		entries.add(new FieldComparator(field,order));
	}
	@Override
	public String toString()
	{
		// Joins each field as its order followed by its name, comma separated, for example
		// "+title".
		String str = new String();
		for (FieldComparator fc: entries)
		{
			if (str.length() > 0) str += ","; 
			str += fc.toString();

		}
		return str;
	}
	public int compareEntries(ImageCache2 e1, ImageCache2 e2){
		for (FieldComparator fc: entries)
		{
			int ret = fc.compareField(e1, e2);
			if(ret != 0)
				return ret;

		}
		return 0;
	}



}
