package net.galnevan.zos;

import io.utils.Utils;

import java.util.GregorianCalendar;

import net.galnevan.Platform;

public class ZOSTools {
	
	/**
	 * On Android the config file sits directly in the base storage directory; elsewhere it is
	 * under zendemicobjectstore/.
	 */
	public static String getcfgpath(Platform platform)
	{
		String returnvalue = platform.getbasestoragedirectory();
		
		if (!platform.isandroid())
		{
			returnvalue = returnvalue + ZOSDefs.DISK_ZOS_PATH;
		}
		
		return returnvalue + ZOSDefs.ZOS_CONFIG;		
	}
	
	public static String getzospath(Platform platform)
	{
		return platform.getbasestoragedirectory() + ZOSDefs.DISK_ZOS_PATH;
	}
	
	public static GregorianCalendar stringtocalendar_default(final String text, final long timeinmilliseconds)
	{
		// tries to create the time, if this fails, will return the time passed in instead.
		GregorianCalendar result = stringtocalendar(text);
		if (result == null)
		{
			result = new GregorianCalendar();
			result.setTimeInMillis(timeinmilliseconds);
		}
		return result;
	}
	
	public static GregorianCalendar stringtocalendar(final String text)
	{
		if (text == null)
		{
			return null;
		}
		// too short to hold a time string
		if (text.length() < 17)
		{
			return null;
		}
		return Utils.createtimeofstring(text);
	}
	
	public static String calendartostring(final GregorianCalendar cal)
	{
		if (cal == null)
		{
			return null;
		}
		return Utils.createstringoftime(cal);
	}

	// used to create the individual paths when a hash is saved to disk.
	public static String getpathfromhashanddepth(final String hash, final int depth)
	{
		if (hash.length() < depth)
		{
			return "/";
		}
		
		String returnvalue = "";
		
		for (int counter = 0; counter < depth; counter++)
		{
			String hashpathpiece = hash.substring(counter, counter+1);
			returnvalue += hashpathpiece;
			returnvalue = Utils.addslash(returnvalue);			
		}
		
		return returnvalue;
	}
	
	
	
}
