/*
 * Builds an Accept-Language header value from the default locale and adds en-US as a fallback. For
 * Locale("iw","IL") the result is "he-IL, en-US"; for Locale.US it is just "en-US".
 */
package com.pv.twonkybeam.common;

import java.util.Locale;

public class LocaleHeaders {

    private static final String logTag = LocaleHeaders.class.getSimpleName();
    
    public static String getAcceptLanguage() {
    	
    	Locale defaultLoc = Locale.getDefault();
    	
    	StringBuilder defaultFormattedLocLanguage = new StringBuilder();
    	LocaleHeaders.appendLocale(defaultFormattedLocLanguage, defaultLoc);
    	
    	// Locale.US is read through the instance. The comparison skips the fallback when it would
    	// duplicate the first entry.
    	if(!defaultLoc.US.equals(defaultLoc)) {
    		// The length check avoids a leading separator when appendLocale wrote nothing.
    		if(defaultFormattedLocLanguage.length() > 0)
    			defaultFormattedLocLanguage.append(", ");
    		defaultFormattedLocLanguage.append("en-US");
    	}
    	
    	return defaultFormattedLocLanguage.toString();
    }
	
    // Maps obsolete ISO 639 language codes to their current forms.
    private static String normalizeLanguage(String lang) {
        String result = null;
        if (lang == null) {
            // Nothing to do...
        } else if ("iw".equals(lang)) {
            result = "he";
        } else if ("in".equals(lang)) {
            result = "id";
        } else if ("ji".equals(lang)) {
            result = "yi";
        } else {
            result = lang;
        }
        return result;
    }
	
	private static void appendLocale(StringBuilder value, 
	        Locale locale) {
		// The country is added only when present, so Locale("fr") gives "fr".
		String lang = normalizeLanguage(locale.getLanguage());
		if (lang != null) {
			value.append(lang);
			String country = locale.getCountry();
			if (country.length() > 0) {
				value.append("-");
				value.append(country);
			}
		}
	}

}
