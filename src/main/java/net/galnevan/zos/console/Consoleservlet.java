package net.galnevan.zos.console;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnevan.Platform;
import net.galnevan.PlatformJava;
import net.galnevan.zos.ZOSServerMain;

/**
 * Single entry point for GET and POST. It decodes the state carried through the page, runs the
 * ajax handlers and then the main functions, and finally includes either one JSP section or the
 * base page with a sub page.
 */
public class Consoleservlet extends HttpServlet implements Servlet 
{
	static final long serialVersionUID = 1L;
	public static boolean debugmode = false;
    
    /*************************************************************************************************
     * Do get request
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        // Exceptions are only logged; the client gets whatever output was already written.
        try
        {
            process(request, response);
        }
        catch (Exception ex)
        {
            Ret.r(ZOSServerMain.log, "Unable to process request: " + ex.getMessage()); 
        }
    }

    /*************************************************************************************************
     * Do post request
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        try
        {
            process(request, response);
        }
        catch (Exception ex)
        {
            Ret.r(ZOSServerMain.log, "Unable to process request: " + ex.getMessage()); 
        }
    }
    
    /*************************************************************************************************
     * The processing routine. This is a master router that takes in all requests and decides 
     * what to do with them. It also sets up the dynamic templates as well as handle errors.
     * @param request the http request
     * @param response the http response
     */
    private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        IOLogger logger = ZOSServerMain.log;
        // process_params fills this list in a fixed order: inputs, state, state string, command.
        // The casts below read it in that same order.
        ArrayList<Object> params = new ArrayList<Object>();
        process_params(request, logger, params);
        int n = 0;
        HashMap<String,String> inputs = (HashMap<String,String>)params.get(n++);
        HashMap<String,String> state = (HashMap<String,String>)params.get(n++);
        String state_string = (String)params.get(n++);
        String cmd = (String)params.get(n++);
        String sourceip = request.getRemoteAddr();
        logger.info("Incoming request from: " + sourceip);
        
        Platform p = new PlatformJava(logger);
        
        try
        {
        	
        	// An absent command arrives as "" and selects the main page.
        	if (cmd.length() == 0)
        		cmd = ConsoleDefs.CMD_MAIN;

        	
        	// do ajax ops
    		Ret ret = AjaxHandlers.process(p, request, response, inputs, logger, cmd, state);
        	// A non-null Ret from the ajax step includes only the error section and returns. The
        	// main functions and the state output are skipped.
        	if (ret != null)
            {
            	// an error occurred, show the error section.

            	String section = ConsoleDefs.JSP_ERRORSECTION;
            	logger.debug("Including jsp section: " + section);
                RequestDispatcher dispatcher = request.getSession().getServletContext().getRequestDispatcher("/" + section);
                dispatcher.include(request, response);
                logger.debug("Back from include jsp section.");
            	return;
            }
            	

            // process main server operations here.
            ret = MainFunctions.process(p, request, inputs, logger, cmd, state);
            	
        	// show error page if one occured	
            if (ret != null)
            {
            	// errorpage only sets attributes and points the sub page at the error JSP, so
            	// rendering continues below.
            	errorpage(request, logger, state, ret);
            }
            	
            // show requests
            request.setAttribute(ConsoleDefs.OUTTOJSP_STATESTR, State.encodestate(state));
            request.setAttribute(ConsoleDefs.OUTTOJSP_STATE, state);
            
            
            //  show page requested
            
        	// get section, if set (typically ajax) and then quit without rendering JSP.
        	String section = state.get(ConsoleDefs.OUTPUT_SECTION);
        	// The section name comes from browser-returned state. Names that fail isincludable are
        	// dropped, and the base page is shown instead. JSP_NONE is exempt because it is a
        	// sentinel, not a path.
        	if (section != null && section.compareTo(ConsoleDefs.JSP_NONE) != 0 && !isincludable(section))
        	{
        		logger.error("Ignoring jsp section outside of the page area: " + section);
        		section = null;
        	}
        	// A section takes precedence over the sub page: only that JSP is included, without the
        	// base page around it.
        	if (section != null)
        	{
        		// section was set - this is a special case where only an ajax operation
        		// was done and a section output was generated.
        		if (section.compareTo(ConsoleDefs.JSP_NONE) == 0)
        		{
        			logger.debug("Not forwarding to jsp.");
        		   	return;
        		}
        		logger.debug("Including jsp section: " + section);
                RequestDispatcher dispatcher = request.getSession().getServletContext().getRequestDispatcher("/" + section);
                dispatcher.include(request, response);
                logger.debug("Back from include jsp section.");
            	return;
        	}
        	
            // some main menu operation - show header, menu, content
        	String basepage = ConsoleDefs.JSP_BASEPAGE;
        	String requestedsubpage = ConsoleDefs.SUBPAGE_MAIN;
        	String page =  state.get(ConsoleDefs.OUTPUT_SUBPAGE);
        	if (page != null)
        	{
        		// non-ajax request was made to generate something other than the main page
        		if (page.compareTo(ConsoleDefs.JSP_NONE) == 0)
        		{
        			logger.debug("Not forwarding to jsp.");
        		   	return;
        		}
        		// A rejected sub page falls back to the main sub page rather than failing the
        		// request.
        		if (isincludable(page))
        			requestedsubpage = page;
        		else
        			logger.error("Ignoring sub page outside of the page area: " + page);
        	}
        	// The base page reads this attribute to pick its content JSP.
        	request.setAttribute(ConsoleDefs.OUTPUT_SUBPAGE, requestedsubpage);
        	page = "/" + basepage;
        	logger.debug("showing sub page to: " + page + " " + requestedsubpage);
            RequestDispatcher dispatcher = request.getSession().getServletContext().getRequestDispatcher(page);
            dispatcher.include(request, response);         
            
        }
        catch (Throwable ex)
        {
        	// we should never get here, because all runtime errors should be caught
        	// in the sub-routines. But we have here for failsafes/belt and suspenders.
        	//we still want to show exceptions properly to caller as much as possible.
        	String str = "FATAL ERROR. Somebody didn't catch something. stack trace: " + Utils.getstacktrace(ex);
        	safelogger(logger, str);
        	
        	// The error page is shown in the base page, as the main path does.
        	errorpage(request, logger, state, Ret.r(logger, "Fatal Internal Error: " + ex.getMessage()));
        	request.setAttribute(ConsoleDefs.OUTPUT_SUBPAGE, ConsoleDefs.JSP_ERROR);
        	request.getSession().getServletContext().getRequestDispatcher("/" + ConsoleDefs.JSP_BASEPAGE).include(request, response);
        	return;
        }
        finally
        {
            if (logger != null)
            	logger.info("process_request ending");
        }
    }
    
    /*************************************************************************************************
     * Look through incoming parameters and process them one by one. They may be POST or GET.
     * @param request the request.
     * @param logger the logger.
     * @param params filled with the inputs, the decoded state, the state string and the command.
     */
    public static void process_params(HttpServletRequest request, IOLogger logger, ArrayList<Object> params)
    {
        // When on, every header and request attribute is logged along with its value.
        if (debugmode)
        {
            Enumeration<String> headers = request.getHeaderNames();
            logger.debug("Headers: ");
            while (headers.hasMoreElements()) 
            {
                String key = headers.nextElement();
                String value = request.getHeader(key);
                logger.debug("Header in: " + key + " = [" + value + "]");
            }
            
            Enumeration<String> attribs = request.getAttributeNames();
            logger.debug("Attributes: ");
            while (attribs.hasMoreElements())
            {
                String attr = attribs.nextElement();
                String value = request.getAttribute(attr).toString();
                logger.debug("Attribute in: " + attr + " = [" + value + "]");
            }

        }
        
        String conttype = request.getContentType();
        logger.debug("request content type: " + conttype);
        HashMap<String,String> inputs = new HashMap<String,String>();
        String cmd = null;
        HashMap<String,String> state = new HashMap<String,String>();

        // work with the params and values as raw strings.
        Enumeration<String> eparams = request.getParameterNames();
        while (eparams.hasMoreElements())
        {
        	String key = eparams.nextElement();
        	// For a repeated parameter name, getParameter gives only the first value.
        	Object value = request.getParameter(key);
            if (value instanceof String )
            {
            	String v = (String)value;
            	// Only the log line is shortened, and inputs keep the full value. A 150-character
            	// value logs as its first 99 characters.
            	if (v.length()>100)
            		v = v.substring(0, 99);
            	logger.debug("Param in: " + key + " = [" + v + "]");
            } 
            inputs.put(key, (String)value);
        }

        
        // keep a copy of the current input state that we can send forward so that
        // user input isn't lost when we need to return results to the user.
        String state_string = inputs.get(ConsoleDefs.INFROMJSP_STATESTR);

        // button stuff
        if (request != null)
        {
	        cmd = inputs.get(ConsoleDefs.INFROMJSP_CMD);
        }
        // Never null past this point; process maps "" to CMD_MAIN.
        if (cmd == null) cmd = "";

        // the state string is Base64 encoded.
        if (state_string != null) 
        	state = State.decodestate(state_string);

        // The order must match the reads in process. state is never null: it is an empty map when
        // no state string arrives or the string fails to decode.
        params.clear();
        params.add(inputs);
        params.add(state);
        params.add(state_string);
        params.add(cmd);
    }

    /*************************************************************************************************
     * Set up error page to forward to for a given return structure.
     * @param request the request.
     * @param logger the logger.
     * @param state the system state
     * @param ret the results of the failed operation.
     */
    private void errorpage(HttpServletRequest request, IOLogger logger, HashMap<String, String> state, Ret ret)
    {
    	safelogger(logger, "Rendering error page: " + ret.getappmsg() + "/" + ret.geterrmsg());
 
    	request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING,  ret.getappmsg());
		// This entry is what makes process render the error page. A section set in state still
		// takes precedence over it.
		state.put(ConsoleDefs.OUTPUT_SUBPAGE, ConsoleDefs.JSP_ERROR);  
    }
    
    /*************************************************************************************************
     * Check that a page name stays inside the web application and outside its protected folders.
     */
    private static boolean isincludable(String name)
    {
    	// Any percent sign is refused, so encoded separators or dots cannot get past the segment
    	// check below.
    	if (name.indexOf('%') >= 0)
    		return false;
    	String first = null;
    	// Backslashes count as slashes, and each segment loses any ";" path parameter before
    	// comparison, so "..;x" is treated as "..".
    	for (String seg : name.replace('\\', '/').split("/"))
    	{
    		int semi = seg.indexOf(';');
    		String s = (semi >= 0) ? seg.substring(0, semi) : seg;
    		if (s.equals(".."))
    			return false;
    		// The first segment that is neither empty nor "." is the top folder. For example,
    		// "./web-inf/x.jsp" gives WEB-INF and is refused.
    		if (first == null && s.length() > 0 && !s.equals("."))
    			first = s.toUpperCase(Locale.ROOT);
    	}
    	// A name with no real segment, such as "" or "/./", is refused.
    	return first != null && !first.equals("WEB-INF") && !first.equals("META-INF");
    }

    /*************************************************************************************************
     * Safe logger funct.
     */
    private void safelogger(IOLogger logger, String str)
    {
    	if (logger == null)
    	{
    		// Falls back to standard error when no logger exists, so the message is not lost.
    		System.err.println(str);
    		return;
    	}
    	logger.error(str);
    }
    
    /*************************************************************************************************
     * Set up the system to show an error to the user if calling page doesnt do anything else.
     * @param str the message to show the user.
     */
    public static void showerror(HttpServletRequest request, String str)
    {
    	// Only sets the attribute; whether it is shown depends on the page.
    	request.setAttribute(ConsoleDefs.OUTTOJSP_ERRORSTRING, str);
    }

    /*************************************************************************************************
     * Set up the system to show a message to the user if calling page doesnt do anything else.
     * @param str the message to show the user.
     */
    public static void showmessage(HttpServletRequest request, String str)
    {
    	request.setAttribute(ConsoleDefs.OUTTOJSP_MESSAGESTRING, str);
    }

} //class
