/*
 * Maps a URI or file path to a MIME type by its extension. It returns null for null input, a URI
 * without a path, or an unlisted extension.
 */
package com.pv.download;

import android.net.Uri;

public class MimeTypes 
{
	public static String getMimeType( String uri )
	{
		if( uri == null ) {
			return null;
		}
		
		Uri url = Uri.parse( uri );
		String path = url.getPath();
		if( path == null ) {
			return null;
		}
		path = path.toLowerCase();
		
		if( path.endsWith( ".mp3" ) ) {
			return "audio/mp3";
			
		} else if( path.endsWith( ".mp4" ) ) {
			return "video/mp4";
			
		} else if( path.endsWith( ".3gp" ) ) {
			return "video/mp4";
			
		} else if( path.endsWith( ".m4v" ) ) {
			return "video/mp4";
			
		} else if( path.endsWith( ".3g2" ) ) {
			return "video/mp4";
			
		} else if( path.endsWith( ".m4a" ) ) {
			return "audio/mp4";
			
		} else if( path.endsWith( ".wmv" ) ) {
			return "video/x-ms-wmv";
			
		} else if( path.endsWith( ".wma" ) ) {
			return "audio/x-ms-wma";
			
		} else if( path.endsWith( ".asf" ) ) {
			return "video/x-ms-asf";
			
		} else if( path.endsWith( ".bmp" ) ) {
			return "image/bmp";
			
		} else if( path.endsWith( ".gif" ) ) {
			return "image/gif";
			
		} else if( path.endsWith( ".jpg" ) ) {
			return "image/jpeg";
			
		} else if( path.endsWith( ".jpeg" ) ) {
			return "image/jpeg";
		
		} else if( path.endsWith( ".png" ) ) {
			return "image/png";
			
		} else if( path.endsWith( ".mov" ) ) {
			return "video/quicktime";
			
		} else if( path.endsWith( ".m3u8" ) ) {
			return "application/x-mpegurl";

		} else if( path.indexOf( ".ism" ) != -1 ) {
			return "video/mpeg";

		} else if( path.indexOf( ".tts" ) != -1 || path.indexOf( ".m2ts" ) != -1 || path.indexOf( ".mts" ) != -1 ) {
			return "video/vnd.dlna.mpeg-tts";
			
		} else if( path.indexOf( ".ts" ) != -1 || path.indexOf( ".m2t" ) != -1 ) {
			return "video/mpeg";
	
		} else if( path.indexOf( ".mkv" ) != -1 ) {
			return "video/x-matroska";
		}
		
		return null;
	}
	
}
