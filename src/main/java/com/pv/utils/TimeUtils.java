/*
 * Converts between "h:m:s" duration strings and whole seconds.
 */
package com.pv.utils;

import java.util.regex.PatternSyntaxException;

public class TimeUtils {
	public static int parseDuration(String duration) {
		int total=0;
		int m=3600;
		
		if(duration != null) {
			int index;
			
			index = duration.indexOf('.');
			if(index != -1)
				duration=duration.substring(0, index);
		}
		
		if(duration != null && duration.length() > 0) {
			try {
				for(String chunk : duration.split(":")) {
					// Chunks are weighted 3600, 60 and then 1, so "01:02:03.5" gives 3723 and
					// "2:30" gives 9000. Null or empty input gives 0, and a non-numeric chunk
					// gives -1.
					total+=(Integer.parseInt(chunk) * m);
					m = m/60;
				}
			} catch(NumberFormatException ex) {
				total = -1;
			} catch(PatternSyntaxException ex) {
				total = -1;
			}
		}
		
		return total;
	}
	public static String formatDuration(int duration,int maxHours) {
		int hours;
		int minutes;
		int seconds;
		
		// With maxHours 24, 90000 seconds formats as "01:00:00"; a maxHours of zero throws
		// ArithmeticException.
		hours = ((duration/3600) % maxHours);
		minutes = (duration/60)%60;
		seconds = duration % 60;
		
		return (hours<10?"0"+hours:hours)+":"+(minutes<10?"0"+minutes:minutes)+":"+(seconds<10?"0"+seconds:seconds);
	}
}
