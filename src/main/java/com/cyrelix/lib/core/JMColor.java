/*
 * Keeps a color both as four separate channel values and as one packed 32-bit ARGB int, built from
 * them at construction and printed in decimal or hex.
 */
package com.cyrelix.lib.core;

public class JMColor
{
	private	int	mARGB;
	private	int mAlpha;
	private	int mRed;
	private	int mGreen;
	private	int mBlue;
	
	public JMColor(int argb)
	{
		// Masking each shifted value with 0xff keeps one byte, so 0x80FF0000 gives alpha 0x80
		// rather than a sign-extended negative.
		this((argb >> 24) & 0xff, (argb >> 16) & 0xff, (argb >> 8) & 0xff, (argb >> 0) & 0xff);
	}
	
	public JMColor(int red, int green, int blue)
	{
		this(255, red, green, blue);
	}

	public JMColor(int alpha, int red, int green, int blue)
	{
		mAlpha	= alpha;
		mRed	= red;
		mGreen	= green;
		mBlue	= blue;
		
		// Packs alpha into the top byte and blue into the lowest byte.
		mARGB = mAlpha;
		mARGB <<= 8;
		mARGB |= mRed;
		mARGB <<= 8;
		mARGB |= mGreen;
		mARGB <<= 8;
		mARGB |= mBlue;
	}

	public int getARGB(){ return mARGB; }
	
	@Override
	public String toString(){ return Integer.toString(mARGB); }

	public String toHexString(){ return Integer.toHexString(mARGB); }
}
