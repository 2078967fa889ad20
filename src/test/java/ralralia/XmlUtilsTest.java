/*
 * Checks XmlUtils.createScene on written HTML pages, as well as its null and error cases and the
 * escape helpers. The read helper writes a page and passes one Link as both the link and the
 * referrer.
 */
package ralralia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlUtilsTest {

	@TempDir
	Path dir;

	private Scene read(String html) throws IOException {
		Path page = Files.writeString(dir.resolve("page.html"), html);
		Link link = new Link(page.toString());
		return XmlUtils.createScene(page.toString(), link, link);
	}

	@Test
	void createSceneTakesTheStoryTagsOfAnHtmlPage() throws IOException {
		// Story tags are placed among HTML markup, a comment, nested tags and an inline script.
		// Because the div becomes text, the note is a direct child of the root and is still picked
		// up.
		Scene scene = read("<!DOCTYPE html>\n<html><head><LINK rel=stylesheet href='a.css'>"
				+ "<script>if (a < b && c) { x(\"<p>\"); }</script></head><body>"
				+ "<!-- <action name=\"Hidden\"></action> -->"
				+ "<screen class=\"s\"><p class='x'>A&nbsp;&amp; B</p><br><screen>second</screen></screen>"
				+ "<div><note>Mind <b>this</b></note></div>"
				+ "<action name=\"Go &lt;on&gt;\" link=\"next.html?a=1&b=2\"><test>ok</test><role>User</role></action>"
				+ "<test>page</test></body></html>");
		// The screen body keeps the inner markup and entities as written, and the nested screen is
		// expected to stay out of it.
		assertEquals("<p class='x'>A&nbsp;&amp; B</p><br>", scene.screen.bodyText);
		assertEquals("s", scene.screen.attrs.get("class"));
		assertEquals("Mind <b>this</b>", scene.notes.get(0).bodyText);
		// Only one action, because the commented-out action is removed before parsing.
		assertEquals(1, scene.actions.size());
		SceneTag action = scene.actions.get(0);
		assertEquals("Go &lt;on&gt;", action.attrs.get("name"));
		// The bare "&b" has no ";", so unescapeHtml leaves it. escapeHtml then makes it "&amp;b",
		// and the parser gives "&b" back.
		assertEquals("next.html?a=1&b=2", action.attrs.get("link"));
		assertEquals("ok", action.tests.get(0).bodyText);
		assertEquals("User", action.roles.get(0).bodyText);
		// The test nested in the action belongs to the action, so the scene holds only the
		// page-level one.
		assertEquals(1, scene.tests.size());
		assertEquals("page", scene.tests.get(0).bodyText);
		// Upper-case LINK is lowercased and closed with no end tag, and the single-quoted href is
		// read.
		assertEquals("a.css", scene.links.get(0).attrs.get("href"));
		assertEquals("if (a < b && c) { x(\"<p>\"); }", scene.scripts.get(0).bodyText);
	}

	@Test
	void createSceneEndsOnNoPathAndNamesTheFileItCannotRead() throws IOException {
		Link link = new Link(dir.resolve("story.html").toString());
		// A null path returns null before any file is read.
		assertNull(XmlUtils.createScene(null, link, link));
		String missing = dir.resolve("missing.html").toString();
		assertTrue(assertThrows(StoryException.class, () -> XmlUtils.createScene(missing, link, link)).getMessage()
				.startsWith("ERROR: Failed to read a file '" + missing + "' from '" + dir.resolve("story.html") + "'"));
		// The note is never closed, so the XML parser fails, and the StoryException message names
		// the page.
		assertTrue(assertThrows(StoryException.class, () -> read("<action name=\"a\"><note>x</action>")).getMessage()
				.contains("page.html"));
	}

	@Test
	void escapesAndUnescapesHtml() {
		assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", XmlUtils.escapeHtml("a <b> & \"c\" 'd'"));
		assertEquals("&lt;b&gt; &amp; \"c\"", XmlUtils.escapeBasicHtml("<b> & \"c\""));
		// Each entity is replaced once, so "&amp;lt;" gives "&lt;". Both "&#xe9;" and "&#233;"
		// give "é". The unknown "&copy;" and the out-of-range "&#9999999;" stay as written.
		assertEquals("<b> & &lt; \"c\" 'd' \u00a0 \u00e9\u00e9 &copy; &#9999999;",
				XmlUtils.unescapeHtml("&lt;b&gt; &amp; &amp;lt; &quot;c&quot; &#39;d&apos; &nbsp; &#xe9;&#233; &copy; &#9999999;"));
	}
}
