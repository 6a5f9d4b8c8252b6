/*
 * Reads little-endian ints, shorts and zero-terminated strings from a byte array at offsets the
 * caller gives. It returns 0 or null instead of throwing when the array is null or the offset
 * falls outside it. AsrEngine uses it to decode the engine's detail buffer.
 */
package com.fennolor;

public class ByteArrayReader
{
	private static final String TAG = "b";

	private byte[] data;
	public ByteArrayReader(byte[] data) { this.data = data; }
	public int size() { return data == null ? 0 : data.length; }
	public int readInt(int offset)
	{
		if (data == null || offset < 0 || offset + 4 > data.length)
			return 0;

		// The bytes 01 02 00 00 give 0x0201, which is 513.
		return ((data[offset + 0] & 0xff) << 0) +
				((data[offset + 1] & 0xff) << 8) +
				((data[offset + 2] & 0xff) << 16) +
				((data[offset + 3] & 0xff) << 24);
	}

	public short readShort(int offset)
	{
		if (data == null || offset < 0 || offset + 2 > data.length)
			return 0;

		return (short)(((data[offset + 0] & 0xff) << 0) + ((data[offset + 1] & 0xff) << 8));
	}

	/**
	 * Returns the length up to the first zero byte; it returns 0 both when no terminator exists
	 * and when the terminator sits at offset.
	 */
	public int findStringEnd(int offset)
	{
		int nLen = 0;
		int dlen = data == null ? 0 : data.length;

		for (int i = offset; i < dlen; i++)
		{
			if (data[i] == 0)
			{
				nLen = i - offset;
				break;
			}
		}

		return nLen;
	}

	public String readString(int offset, int length)
	{
		int dlen = data == null ? 0 : data.length;

		length = Math.min(length, dlen - offset);
		if (length <= 0)
			return null;

		String result = null;
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = data[offset + i];

		// The bytes are decoded with the platform default charset.
		result = new String(bytes);

		return result;
	}
}
