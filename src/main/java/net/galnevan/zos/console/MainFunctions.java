/*
 * Runs the non-ajax console commands for the servlet. It first sets the output sub page in the
 * shared state map to the main console page, then applies the command, where only the debugging
 * update changes anything. Post-processing then puts the debugging flag into a request attribute
 * for the JSP whenever the state still names the main sub page. Every shown path returns null, so
 * the servlet never shows its error page because of this class.
 */
package net.galnevan.zos.console;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.galnevan.Platform;

public class MainFunctions {

	/**************************************************************************************************** 
	 * Process.
	 */
	public static Ret process(Platform p, HttpServletRequest request,
			HashMap<String, String> inputs, IOLogger logger, String cmd,
			HashMap<String, String> state) {
		
		// set up the output page, in case of error. (may noit be used)
		state.put(ConsoleDefs.OUTPUT_SUBPAGE, ConsoleDefs.SUBPAGE_MAIN);

		// Unknown commands match neither branch and go straight to post-processing.
		if (cmd.equals(ConsoleDefs.CMD_MAIN))
		{
			// show main page. do nothing here.
		}	
		else if (cmd.equals(ConsoleDefs.CMD_UPDATE_DEBUGGING))
		{
			updatedebugging(p, request, inputs, state, logger);
		}	
			
    	// do after-processing steps - generic stuff
    	return postprocessing(p, request, inputs, state, logger);
	}
	
	/**************************************************************************************************** 
	 * Post-processing.
	 */
	private static Ret postprocessing(Platform p, HttpServletRequest request,
			HashMap<String, String> inputs, 
			HashMap<String, String> state, IOLogger logger) 
	{
		// The sub page was set to the main page in process, and no shown command changes it, so
		// this check passes for every shown command.
		String subpage = Utils.safetrim(state.get(ConsoleDefs.OUTPUT_SUBPAGE));
		if (subpage.equals(ConsoleDefs.SUBPAGE_MAIN))
		{
			MainFunctions.loadmainpage(p, request, inputs, state, logger);
		}
		return null;
	}
	
	/**************************************************************************************************** 
	 * Load main page
	 */
	private static void loadmainpage(Platform p, HttpServletRequest request,
			HashMap<String, String> inputs, 
			HashMap<String, String> state, IOLogger logger) 
	{	
		request.setAttribute(ConsoleDefs.JSP_DISPLAY_DEBUGGING, Utils.unboolify(p.getdebugging()));
	}
	
	/**************************************************************************************************** 
	 * Update debugging level.
	 */
	private static void updatedebugging(Platform p, HttpServletRequest request,
			HashMap<String, String> inputs, 
			HashMap<String, String> state, IOLogger logger) 
	{
		// Takes the dbg form input, turns it into a boolean and stores it on the platform, so
		// post-processing shows the new value in the same request.
		p.setdebugging((Utils.boolify(Utils.safetrim(inputs.get(ConsoleDefs.TXT_DEBUGGING)))));
	}

}
