/*
 * Callback that receives a byte buffer along with its sample rate.
 */
package com.fennolor;

public interface BufferListener
{
	void onBufferReceived(byte[] buffer, int sampleRate);
}
