package net.galnevan.zos.console;

/**
 * Shared keys for request parameters, request attributes and state-map entries. The servlet, the
 * handlers and the JSPs must all use the same values, so changing a value here means changing the
 * pages too.
 */
public class ConsoleDefs {
    // text elements for config files
    public static final String TXT_LOGFILE = "logfile";
    public static final String TXT_LOGLEVEL = "loglevel";
    
    // text that go TO the jsp page from the servlet, and FROM the servlet to the jsp page.
    public static final String OUTTOJSP_ERRORSTRING = "erst";
    public static final String OUTTOJSP_MESSAGESTRING = "msst";
    
    // stuff for controlling page flow
    public static final String OUTPUT_SUBPAGE = "osp";
    /**
     * OUTPUT_SECTION and OUTPUT_SUBPAGE are read from state that came back from the browser, so
     * the servlet checks them with isincludable before including.
     */
    public static final String OUTPUT_SECTION = "os";
    public static final String JSP_ERROR = "errorpage.jsp";
    public static final String JSP_BASEPAGE = "basepage.jsp";
    /**
     * A sentinel, not a file name. Used as a section or sub page, it makes the servlet render
     * nothing at all.
     */
    public static final String JSP_NONE = "pnone";
    public static final String JSP_ERRORSECTION = "errorsection.jsp";

    // stuff for the content section
    public static final String SUBPAGE_MAIN = "console_main.jsp";
    public static final String JSP_ZEN_INFO = "zeninfo.jsp";
    
    // constants
    public static final String INFROMJSP_STATESTR = "statestringin";
    /**
     * The state leaves under statestringout and returns under statestringin, so the page must copy
     * it from one name to the other.
     */
    public static final String OUTTOJSP_STATESTR = "statestringout";
    public static final String OUTTOJSP_STATE = "state";
    /**
     * TXT_CMD and INFROMJSP_CMD share the value "cmd", as the DAT constants share theirs, so each
     * pair must change together.
     */
    public static final String TXT_CMD = "cmd";
    public static final String TXT_DAT1 = "dat1";
    public static final String TXT_DAT2 = "dat2";
    public static final String TXT_DEFAULT_ENCODING = "ISO-8859-1";
    
    // form text controls from web browser
    public static final String INFROMJSP_CMD = "cmd";
    public static final String INFROMJSP_DAT1 = "dat1";  //for random data.
    public static final String INFROMJSP_DAT2 = "dat2";  //for random data.

    // commands from the jsp page and ajax page
    public static final String CMD_MAIN = "main";	
    public static final String CMD_UPDATE_DEBUGGING = "ud";
    public static final String CMD_SHOWSOMETHING = "ss";  //used as an example for ajax

    // text output to ajax pages
    public static final String JSP_DISPLAY_DEBUGGING = "db";
    
    // text input from html page
    public static final String TXT_DEBUGGING = "dbg";
    
}
