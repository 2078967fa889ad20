/*
 * Checks how Link resolves page paths and parameters against the current page, and how
 * VariableUtils fills placeholders from a link's parameters.
 */
package ralralia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkTest {

	@TempDir
	Path dir;

	@Test
	void resolvesLinksFromPageToPage() {
		assertEquals("docs/story.html", new Link("docs/story.html").getPhysicalFullPathWithoutParameters());
		Link link = new Link(dir.resolve("story.html").toString());
		Link next = link.clone();
		// The returned link lists the parameters sorted by name, so "y=1&x=2" comes back as
		// "x=2&y=1".
		assertEquals("sub/a.html?x=2&y=1", next.update("sub/a.html?y=1&x=2"));
		assertEquals(Map.of("x", "2", "y", "1"), next.getParams());
		assertEquals(dir.resolve("sub/a.html").toString(), next.getPhysicalFullPathWithoutParameters());
		// Resolved against the folder of the current page, which is now "sub".
		assertEquals("sub/img/b.png", next.toLink("img/b.png"));
		assertEquals("b.html", next.update("../b.html"));
		// Going above the story folder keeps the ".." steps in the returned path.
		assertEquals("../../out.html", next.update("../../out.html"));
		// Updating the clone leaves the original link at its first page.
		assertEquals("story.html", link.getPath());
	}

	@Test
	void populatesVariablesFromLinkParameters() {
		Link link = new Link("story.html");
		// A variable with no matching parameter is expected as an empty string.
		assertEquals("a ", VariableUtils.populate("a #{id}", link));
		link.update("a.html?id=5");
		// The backslash keeps "#{id}" as literal text, and the unknown "x" becomes empty.
		assertEquals("a 5 #{id} ", VariableUtils.populate("a #{id} \\#{id} #{x}", link));
	}
}
