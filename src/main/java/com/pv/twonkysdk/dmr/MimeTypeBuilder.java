/*
 * Accumulates two separate protocol strings, one for audio/video and one for images, through
 * chained calls that each return the same builder. Entries are appended exactly as given, with no
 * separator added. The getters return the text collected so far, which is empty if nothing was
 * added.
 */
package com.pv.twonkysdk.dmr;

import com.pv.twonkysdk.Enums;

public class MimeTypeBuilder
{
	private StringBuilder audioVideoTypes = new StringBuilder();
	private StringBuilder imageTypes = new StringBuilder();
	
	public MimeTypeBuilder addAudioVideo(Enums.SupportedAudioVideoProtocols type)
	{
		audioVideoTypes.append(type.toString());
		return this;
	}
	
	public MimeTypeBuilder addAudioVideoString(String string)
	{
		audioVideoTypes.append(string);
		return this;
	}
	
	public MimeTypeBuilder addImage(Enums.SupportedImageProtocols type)
	{
		imageTypes.append(type.toString());
		return this;
	}
	
	public MimeTypeBuilder addImageString(String string)
	{
		imageTypes.append(string);
		return this;
	}
	
	public String getImageTypes()
	{
		return imageTypes.toString();
	}
	
	public String getAudioVideoTypes()
	{
		return audioVideoTypes.toString();
	}

}
