package com.pv.playready;

/**
 * The PVUuid class represents a UUID and its binary representation.
 */
public class PVUuid {
    /*
     * Internal storage classes for the members variables
     */
    public long lowBits = 0;  /* uint32 used */
    public char midBits = 0;  /* uint16 used */
    public char highBits = 0; /* uint16 used */
    public char tailChars[] = new char[8]; /* uint8 used */
	
	/**
	 * Utility method to get the size in bytes of the binary
	 * representation of a UUID.
	 */
	public static int getSize() 
	{
		return 16;
	}
	
	/**
	 * Utility method to get the binary presentation of a UUID. 
	 */
	public byte[] toBytes() 
	{
		// The first three fields are written least-significant byte first, followed by the eight
		// tail bytes in order. For example, lowBits 0x12345678 becomes 78 56 34 12.
		byte [] bytes = new byte[getSize()];
		
		//Handle the low bits (32 bits)
		bytes[0] = (byte)(lowBits & 0xFF);
		bytes[1] = (byte)((lowBits & 0xFF00) >> 8);
		bytes[2] = (byte)((lowBits & 0xFF0000) >> 16);
		// 0xFF000000 is a negative int widened to long, so this mask also keeps bits above 31, but
		// the byte cast drops them.
		bytes[3] = (byte)((lowBits & 0xFF000000) >> 24);
    
	    //Handle the mid bits (16 bits max)
	    bytes[4] = (byte)(midBits & 0xFF);
	    bytes[5] = (byte)((midBits & 0xFF00) >> 8);
    
	    //Handle the high bits (16 bits max)
	    bytes[6] = (byte)(highBits & 0xFF);
	    bytes[7] = (byte)((highBits & 0xFF00) >> 8);

		//Handle the remaining bytes (64 bits max)
		if (null != this.tailChars)
		{
			// Only the low 8 bits of each char are kept. If the array is shorter than 8, the
			// remaining bytes stay 0.
			for (int i = 0; i < 8 && i < this.tailChars.length; ++i)
			{
				bytes[8 + i] = (byte)(this.tailChars[i] & 0xFF);
			}
		}
              
	    return bytes;
	}
}
