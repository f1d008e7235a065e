/*
 * Output holder for coders: encode fills buffer and records the number of bytes written in
 * bufferLength.
 */
package com.solsatra.android2d.socialnetwork;

abstract class BaseCoder
{
	public int bufferLength;
	public byte[] buffer;
}
