/*
 * Two string-keyed tables, of integer offsets and of lengths, both starting empty; Hashtable
 * rejects null keys and null values.
 */
package com.solsatra.android2d.socialnetwork;

import java.util.Hashtable;

public final class FileIndex
{
	Hashtable<String, Integer> fileOffsets = new Hashtable<String, Integer>();
	Hashtable<String, Integer> fileLengths = new Hashtable<String, Integer>();
}
