/*
 * Starts the program with -consoleonly in a child JVM and tests its web console over HTTP.
 * startconsole copies WebContent into a temporary base directory, picks a free port, writes it to
 * zos.cfg and launches the child with the test's own classpath, then polls the port until it
 * accepts a connection. request sends a GET, or a POST when a body is given, and returns the page
 * text, requiring status 200. Tests check what a page contains and, through debuglines, how many
 * debug lines zos.log holds. stopconsole ends the child and deletes the directory.
 */
package net.galnevan.zos.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.utils.Base64;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program with -consoleonly in a child JVM, on a temporary base directory holding zos.cfg
 * with a free console port and a copy of the shipped WebContent, and drives the console over HTTP.
 */
public class ConsoleTest
{
	private static Path home;
	private static Process proc;
	private static int port;

	@BeforeClass
	public static void startconsole() throws Exception
	{
		home = Files.createTempDirectory("zosconsoletest");
		Path zosdir = home.resolve("zendemicobjectstore");
		Path web = Paths.get("zendemicobjectstore/WebContent");
		Files.createDirectories(zosdir);
		try (Stream<Path> s = Files.walk(web))
		{
			// Files.walk lists the root first and each directory before its contents, so
			// WebContent and its subdirectories exist before files are copied into them
			for (Path f : (Iterable<Path>)s::iterator)
				Files.copy(f, zosdir.resolve("WebContent").resolve(web.relativize(f).toString()));
		}
		// the socket is closed before the child starts so the child can bind the port itself
		try (ServerSocket ss = new ServerSocket(0))
		{
			port = ss.getLocalPort();
		}
		Files.write(zosdir.resolve("zos.cfg"), ("consoleport=" + port + "\n").getBytes(StandardCharsets.US_ASCII));
		// the same java binary and classpath as the test, so the child runs the classes just built
		proc = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dgalnevan.home=" + home, "-cp", System.getProperty("java.class.path"),
				"net.galnevan.zos.ZOSServerMain", "-consoleonly", "-nobrowser")
				.redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
		for (int i = 0; ; i++)
		{
			try (Socket so = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (Exception ex)
			{
				// gives up after about 300 tries of 100 ms, or at once if the child has exited,
				// and shows what it printed
				if (i > 300 || !proc.isAlive())
					throw new Exception("console did not start: " + new String(Files.readAllBytes(home.resolve("out.txt"))));
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopconsole() throws Exception
	{
		if (proc != null)
		{
			proc.destroy();
			// the child gets 10 seconds to exit after destroy before being killed
			if (!proc.waitFor(10, TimeUnit.SECONDS))
				proc.destroyForcibly().waitFor();
		}
		try (Stream<Path> s = Files.walk(home))
		{
			// reverse order deletes each file before the directory that holds it
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private static String request(String path, String post) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		if (post != null)
		{
			// turns the request into a POST carrying the body
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream())
			{
				o.write(post.getBytes(StandardCharsets.US_ASCII));
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream())
		{
			// ISO_8859_1 maps each byte to one char, so any response decodes
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static long debuglines() throws Exception
	{
		try (Stream<String> s = Files.lines(home.resolve("zendemicobjectstore/zos.log"), StandardCharsets.ISO_8859_1))
		{
			return s.filter(l -> l.contains(" DEBUG [")).count();
		}
	}

	private static String state(String s)
	{
		return Base64.encodeString(s + "a_fnordx");
	}

	@Test
	public void mainpage() throws Exception
	{
		String page = request("/zendemicobjectstore/console.jsp", null);
		assertTrue(page, page.contains("Debugging: true"));
		assertTrue(page.contains("name=\"statestringin\" value=\"" + state("ospa_fnordxconsole_main.jsp") + "\""));
		// the console is expected to give the same page under both paths
		assertEquals(page, request("/console.jsp", null));
	}

	@Test
	public void updatedebugging() throws Exception
	{
		try
		{
			assertTrue(request("/zendemicobjectstore/console.jsp", "cmd=ud&dbg=false").contains("Debugging: false"));
			// while debugging is off, a further request must not add a DEBUG line to the log
			long n = debuglines();
			assertTrue(request("/console.jsp", null).contains("Debugging: false"));
			assertEquals(n, debuglines());
		}
		finally
		{
			// switched back on in finally because mainpage expects Debugging: true and test order
			// is not fixed
			assertTrue(request("/zendemicobjectstore/console.jsp", "cmd=ud&dbg=true").contains("Debugging: true"));
		}
		long n = debuglines();
		request("/console.jsp", null);
		// once debugging is on again, one request has to add DEBUG lines
		assertTrue(debuglines() > n);
	}

	@Test
	public void showsomething() throws Exception
	{
		assertTrue(request("/zendemicobjectstore/console.jsp?cmd=ss", null).contains("Debugging: "));
	}

	@Test
	public void pagearea() throws Exception
	{
		for (String s : new String[] { "WEB-INF/web.xml", "../x" })
		{
			// asking for WEB-INF/web.xml or a path outside the page area must still give the
			// console page, and never the file's web-app text
			String page = request("/zendemicobjectstore/console.jsp", "statestringin=" + URLEncoder.encode(state("osa_fnordx" + s), "US-ASCII"));
			assertTrue(page, page.contains("Debugging: "));
			assertFalse(page, page.contains("web-app"));
		}
	}
}
