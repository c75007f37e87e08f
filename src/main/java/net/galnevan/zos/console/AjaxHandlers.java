package net.galnevan.zos.console;

import io.utils.IOLogger;
import io.utils.Ret;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnevan.Platform;

/**
 * Runs ajax commands before the main functions. A non-null Ret makes the servlet include the error
 * section and end the request, so a handler returns one only for an error it wants shown.
 */
public class AjaxHandlers {
	/*************************************************************************************************
     * Process method. Call from servlet to process any ajax ops.
     * @param p the platform.
     * @param request servlet request.
     * @param response servlet response.
     * @param inputs inputs.
     * @param logger logger.
     * @param cmd ajax command to process.
     * @param state the state.
     * @return null if no ajax operation was done or it went ok.
     */
    public static Ret process(Platform p,
                              HttpServletRequest request, HttpServletResponse response,
                              HashMap<String,String> inputs, IOLogger logger,
    		                  String cmd, HashMap<String, String>state)
	{
		// cmd must not be null; the servlet turns a missing command into "" and then into "main".
		// Only CMD_SHOWSOMETHING is handled, and every other command returns null so processing
		// falls through to MainFunctions.
		if (cmd.equals(ConsoleDefs.CMD_SHOWSOMETHING)) return loadzenstatusinformation(logger, p, request, state);
		return null;			
    }
    
    /*************************************************************************************************
     * Load status information
     */
    private static Ret loadzenstatusinformation(IOLogger logger, Platform p,
            HttpServletRequest request, HashMap<String, String> state)
    {
        return null;
    }
}
