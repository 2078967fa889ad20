/*
 * Drives Run.main against a copy of the example story and reads back the files it writes. "-doc"
 * is expected to produce only ralralia.html and "-test" only storytest.txt. An unknown option is
 * reported, and both files are still written. A hand-written page served partly by a local
 * HttpServer checks that styles and scripts are inlined. Argument errors run in a separate JVM, so
 * that the exit status can be read.
 */
package ralralia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the example story, copied into a temp folder, the way the command line does.
 */
class RunTest {

	@TempDir
	Path dir;

	/** The copy lies under target, so that its relative path names a folder and no "..". */
	private static Path copyExample() throws IOException {
		// Each call makes a fresh folder, so tests never see output files left by another test.
		Path docs = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "docs");
		for (String name : new String[] {"story.html", "login.html", "items.html", "style.css"}) {
			Files.copy(Path.of("example", name), docs.resolve(name));
		}
		return docs;
	}

	@Test
	void docWritesTheDocumentOnly() throws IOException {
		Path docs = copyExample();
		Run.main(new String[] {"-doc", docs.resolve("story.html").toString()});
		assertFalse(Files.exists(docs.resolve("storytest.txt")));
		String doc = Files.readString(docs.resolve("ralralia.html"));
		// Fragments that cover escaping of "<" and "&", links between scenarios, and the note and
		// screen markup kept as written.
		for (String part : new String[] {
				"1. [US01] <a href=\"#sdoc_us_US01\">Log in</a>",
				"2. [US02] <a href=\"#sdoc_us_US02\">Browse &lt;items&gt;</a>",
				"class=\"page\" style=\"border:1px solid black; padding:10px; display:inline-block;\"><h2>Shop</h2><p>Tea &amp; cakes</p></div>",
				"<span ralralia=\"note\"  class=\"tip\">Prices include tax.</span>",
				"<h2>Test Scenarios: Preparation</h2>",
				"Main Scenario", "Alternative Scenario 1:</h2> Continued from <a href=\"#sdoc_scene_US01_M_1\">M-1</a>",
				"Exception Scenario 1:</h2> Starts from <a href=\"#sdoc_us_US01\">beginning</a>",
				"<form><input type=\"text\" value=\"alice\"><img src=\"logo.png\"></form>",
				"M-2. Buy", "End of Story", "E1-2. Go back to</h3> <a href=\"#sdoc_scene_US01_M_1\">M-1</a>",
				"A1-2. Go to other Story <a href=\"#sdoc_us_US01\">[US01]</a>",
				"Navigation Map: [US01]", "Test Scenarios: [US02]", "Then count &lt; 3"}) {
			// The fragment is also the failure message, so a miss names the text that was not
			// found.
			assertTrue(doc.contains(part), part);
		}
		// the use case diagram and a navigation map per story
		assertEquals(4, doc.split("<img src=\"data:image/png;base64,").length);
	}

	@Test
	void testWritesTheStepsOnly() throws IOException {
		Path docs = copyExample();
		Run.main(new String[] {"-test", docs.resolve("story.html").toString()});
		assertFalse(Files.exists(docs.resolve("ralralia.html")));
		// The expected text fixes the whole layout: blank lines between blocks, the step prefixes
		// such as "  M-1. ", and lines starting with "#" for jumps.
		assertEquals("Given the shop is open\n\n"
				+ "Story: [US01] Log in\n       Given the customer has an account\n\n"
				+ "Main Scenario:\n       Given the login form shows alice\n  M-1. When Submit\n"
				+ "       Then alice is logged in\n  M-2. When Buy\n       Then the cart holds one item\n\n"
				+ "Alternative Scenario 1: Continued from the M-1\n       Given alice is logged in\n"
				+ "  A1-1. When Log in first\n\n"
				+ "Exception Scenario 1:\n       Given the login form shows alice\n"
				+ "  E1-1. When Submit a wrong password\n       Then count < 3\n #E1-2. Go back to M-1\n\n"
				+ "Story: [US02] Browse <items>\n\n"
				+ "Main Scenario:\n  M-1. When Buy\n       Then the cart holds one item\n\n"
				+ "Alternative Scenario 1:\n  A1-1. When Log in first\n #A1-2. Go to other Story [US01]\n",
				Files.readString(docs.resolve("storytest.txt")));
	}

	@Test
	void noOptionWritesBothAndAnUnknownOptionIsReported() throws IOException {
		Path docs = copyExample();
		// System.out is swapped to capture the error message, and the finally block puts it back
		// even if Run.main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buff, true, StandardCharsets.UTF_8));
		try {
			Run.main(new String[] {"-x", docs.resolve("story.html").toString()});
		} finally {
			System.setOut(out);
		}
		// The bad option is only reported, as the following checks expect both output files.
		assertTrue(buff.toString(StandardCharsets.UTF_8).contains("Error: Invalid option is given: '-x'"));
		assertTrue(Files.exists(docs.resolve("ralralia.html")));
		assertTrue(Files.exists(docs.resolve("storytest.txt")));
	}

	@Test
	void stylesAndScriptsOfTheRootPageAreInlined() throws IOException {
		// Port 0 lets the system pick a free port on the loopback address, and the story reads
		// that port back when it builds the remote URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/remote.css", exchange -> {
			// The "é" checks that the fetched stylesheet is read as UTF-8.
			byte[] body = "p::after { content: \"caf\u00e9\"; }".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Files.writeString(dir.resolve("local.css"), "h1 { margin: 0; }");
			Files.writeString(dir.resolve("app.js"), "start();");
			// A page with one local and one remote stylesheet, a script under lib, an external
			// app.js and an inline script whose "<" and "&&" must survive.
			Files.writeString(dir.resolve("story.html"), "<html><head>"
					+ "<link rel=\"stylesheet\" href=\"local.css\">"
					+ "<link rel=\"stylesheet\" href=\"http://localhost:" + server.getAddress().getPort() + "/remote.css\">"
					+ "<script src=\"lib/ralralia.min.js\"></script><script src=\"app.js\"></script>"
					+ "<script>if (a < b && c) go();</script></head><body></body></html>");
			Run.main(new String[] {"-doc", dir.resolve("story.html").toString()});
		} finally {
			// The server is stopped only after Run.main has returned, since the remote stylesheet
			// is fetched during the run.
			server.stop(0);
		}
		String doc = Files.readString(dir.resolve("ralralia.html"));
		// The local stylesheet comes first and the remote one second, matching their order in the
		// head.
		assertTrue(doc.contains("<style>\nh1 { margin: 0; }\n</style>\n<style>\np::after { content: \"caf\u00e9\"; }\n</style>"), doc);
		// The inline script body is expected unescaped, so "a < b && c" appears as written.
		assertTrue(doc.contains("</script>\n<script>\nstart();\n</script>\n<script>\nif (a < b && c) go();\n</script>"), doc);
	}

	@Test
	void argumentErrorsExitWithOne() throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// One case gives an option with no path, and the other a path without the html extension.
		String[][] cases = {{"-doc"}, {"story.txt"}};
		String[] messages = {"Usage: java -jar ralralia.jar [-doc] [-test] <html-file-path>",
				"Error: Invalid file path is given: 'story.txt'. The file extension must be 'html'."};
		for (int i = 0; i < cases.length; i++) {
			// The child JVM gets this test's class path, so that it can load ralralia.Run.
			ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ralralia.Run");
			builder.command().addAll(List.of(cases[i]));
			// Merging stderr into stdout lets the message be found whichever stream it is printed
			// to.
			Process process = builder.redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// waitFor returns the exit status, which must be 1 for both cases.
			assertEquals(1, process.waitFor(), output);
			assertTrue(output.contains(messages[i]), output);
		}
	}
}
