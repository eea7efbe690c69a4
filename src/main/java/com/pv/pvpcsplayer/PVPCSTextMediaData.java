/*
 * Holds one timed text sample, either a decoded string or a bitmap, rebuilt from a marshalled
 * Parcel byte array. The constructor unmarshals the bytes, and parseParcel reads a header of media
 * type, start time and end time, then a body that depends on the type. A failed parse throws
 * IllegalArgumentException. A media type other than 0 or 1 passes with only the header read, which
 * leaves text and bitmap null.
 */
package com.pv.pvpcsplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class PVPCSTextMediaData implements PlayerInterface.TextMediaData {
	
	private int mediaType;		// 0 string, 1 image
	private String text;
	private Bitmap bitmap;
	private int startTime;
	private int endTime;
	/**
	 * Stays set to the Parcel filled in the constructor and is not used again after parsing.
	 */
	private Parcel parcel;
	
	/** Debug logging for PVPCSPlayer */
	private static void logDebug( String stringValue)
	{	
		boolean debugPVPCSPlayer = true;
		if( debugPVPCSPlayer ) // false for disabled
		{
			Log.i("PVPCSPlayer", stringValue);
		}
	}

	public PVPCSTextMediaData( byte[] byteArray )
	{		
		parcel = Parcel.obtain();
		// Throws NullPointerException on a null array. An empty array unmarshals but fails the
		// dataAvail check below.
		parcel.unmarshall(byteArray, 0, byteArray.length);
		if( parseParcel() == false )
		{
			throw new IllegalArgumentException( "parseParcel() fails" );
		}
	}
	
	/**
	 * @return true successful  
	 */
	private boolean parseParcel()
	{
		// unmarshall leaves the read position at the end of the data, so it must be rewound before
		// reading.
		parcel.setDataPosition(0);
		if (parcel.dataAvail() == 0)
		{
			return false;
		}
		
		mediaType = parcel.readInt();
		startTime = parcel.readInt();
		endTime = parcel.readInt();

		if( mediaType == 0 )
		{
			String charsName = null;
			int charType = parcel.readInt();
			// The char type picks the decoding charset: 0 is UTF8 and 1 is UTF-16. Any other value
			// fails the parse.
			if( charType == 0 )
				charsName = "UTF8";
			else if( charType == 1 )
				charsName = "UTF-16";
			else 
				return false;
			
			// skipped field
			int addSize = parcel.readInt();
			
			// Reads a length-prefixed byte array.
			byte[] subtitleBytes = parcel.createByteArray();
			try
			{	
			    ByteArrayInputStream inputstream = new ByteArrayInputStream(subtitleBytes);
				InputStreamReader isr = new InputStreamReader(inputstream, charsName);
				Reader in = new BufferedReader(isr);
				int ch;
				StringBuffer buffer = new StringBuffer();
				// Reads one char at a time until the reader returns -1. Any decoding or IO failure
				// is caught below and turns into a parse failure.
				while ((ch = in.read()) > -1) 		
				{
					buffer.append((char)ch);
				}
				in.close();
				text = buffer.toString();
			}
			catch( Exception e ) 
			{
				return false;
			}
			logDebug("Parsed TextString: " + text);
		}
		else if( mediaType == 1 ) // image
		{
			// The image body starts with two ints. The first is not used, and the second sets how
			// many bytes are decoded.
			int silly = parcel.readInt();
			int dataLen = parcel.readInt();
			logDebug("Parsing TextImg, dataLen:" + dataLen );
			byte[] imgBytes = parcel.createByteArray();
			if( imgBytes == null)
			{
				logDebug("Error, no image data!" );
				return false;
			}
			logDebug("created Byte Array:" + imgBytes.length );
			// Decodes only the first dataLen bytes of the array. Data that is not a recognized
			// image makes decodeByteArray return null.
			bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, dataLen); 
			if( bitmap == null)
			{
				logDebug("Error creating bitmap" );
				return false;
			}
			logDebug("TextImg bitmap: width:" + bitmap.getWidth() + " height:" + bitmap.getHeight() );
		}
			
		return true; 
	}

	@Override
	public int getTextMediaType() {
		return mediaType;
	}

	@Override
	public int getStartTime() {
		return startTime;
	}

	@Override
	public int getEndTime() {
		return endTime;
	}

	@Override
	public String getTextString() {
		return text;
	}

	@Override
	public Bitmap getBitmap() {
		return bitmap;
	}

}
