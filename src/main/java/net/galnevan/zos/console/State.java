/*
 * Turns the console state map into one Base64 string that makes the round trip through the page,
 * and parses it back. Each key and each value is followed by the delimiter, so {cmd=ud} becomes
 * "cmda_fnordxuda_fnordx" before encoding. A key or value that contains the delimiter text is
 * split at it.
 */
package net.galnevan.zos.console;

import io.utils.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class State 
{
	private final static String delimeter = "a_fnordx";

	/*************************************************************************************************
	 * Encode a state map as delimited key/value pairs in Base64.
	 * return the encoded string.
	 */
	public static String encodestate(HashMap<String, String> state)
	{
		Iterator<Map.Entry<String, String>> i = state.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (i.hasNext())
		{
			Map.Entry<String, String> entry = i.next();
			String key = entry.getKey();
			String val = entry.getValue();
			sb.append(key); sb.append(delimeter);
			sb.append(val); sb.append(delimeter);
		}
		// An empty map gives the encoding of an empty string, which decodes back to an empty map.
		return Base64.encodeString(sb.toString());
	}

	/*************************************************************************************************
	 * Decode a state string made by encodestate.
	 * return the hashmap, or the empty map.
	 */
	public static HashMap<String, String> decodestate(String encoded_object)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		String intermediate_object;
		String key,val;
		try
		{
			intermediate_object = Base64.decodeString(encoded_object);
		}
		catch (Exception ex)
		{
			// A string that cannot be decoded gives an empty state instead of an error.
			return ret;
		}
		int startpos = 0;
		int endpos = startpos;
		while ((endpos = intermediate_object.indexOf(delimeter, startpos)) != -1)
		{
			key = intermediate_object.substring(startpos, endpos);
			startpos = endpos + delimeter.length();
			endpos = intermediate_object.indexOf(delimeter, startpos);
			// A key with no delimiter after its value is dropped, and parsing stops there.
			if (endpos == -1) break;
			val = intermediate_object.substring(startpos, endpos);
			startpos = endpos + delimeter.length();
			endpos = startpos;
			ret.put(key, val);
		}
		return ret;
	}
}
