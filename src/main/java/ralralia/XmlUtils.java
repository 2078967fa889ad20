package ralralia;

import java.io.StringReader;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a story page into a Scene. The page is HTML, so it is turned into XML first: the story
 * tags stay elements, and all other markup becomes text that decodeHtmlTags gives back whole.
 */
public class XmlUtils {

	private static final String XML_LT = "=#XML_LT#=";
	private static final String XML_AMP = "=#XML_AMP#=";
	private static final Set<String> STORY_TAGS = Set.of("screen", "action", "note", "test", "role", "link", "script");
	private static final Map<String, String> ENTITIES = Map.of(
			"lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'", "nbsp", "\u00a0");

	private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
	// Group 1 is "/" for an end tag, group 2 the tag name and group 3 the attributes.
	private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z][^\\s/>]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>");
	private static final Pattern ATTR = Pattern.compile("([^\\s=/]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"']+))?");
	private static final Pattern SCRIPT_END = Pattern.compile("</script", Pattern.CASE_INSENSITIVE);
	private static final Pattern ENTITY = Pattern.compile("&([A-Za-z]+|#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6});");

	private XmlUtils() {
	}

	/**
	 * Returns null for a null path, which ends the story. Otherwise the page's story tags are
	 * added in document order; tags inside a story tag belong to it.
	 */
	public static Scene createScene(String path, Link link, Link referLink) {
		if (path == null) return null;
		String html = FileUtils.readFile(path, referLink.getPhysicalFullPathWithoutParameters());
		Node root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(toXml(html)))).getDocumentElement();
		} catch (Exception e) {
			throw new StoryException("ERROR: Failed to parse a file '" + path + "'", e);
		}
		Scene scene = new Scene(link);
		for (Node tag = root.getFirstChild(); tag != null; tag = tag.getNextSibling()) {
			switch (tag.getNodeName()) {
			case "screen": scene.setScreen(tag); break;
			case "action": scene.addAction(tag); break;
			case "note": scene.addNote(tag); break;
			case "test": scene.addTest(tag); break;
			case "link": scene.addLink(tag); break;
			case "script": scene.addScript(tag); break;
			}
		}
		return scene;
	}

	private static String toXml(String html) {
		html = COMMENT.matcher(html).replaceAll("");
		StringBuilder sb = new StringBuilder("<ralralia>");
		Matcher m = TAG.matcher(html);
		int pos = 0;
		while (m.find(pos)) {
			String name = m.group(2).toLowerCase();
			sb.append(toText(html.substring(pos, m.start())));
			pos = m.end();
			if (!STORY_TAGS.contains(name)) {
				sb.append(toText(m.group()));
			} else if (m.group(1).isEmpty()) {
				// <link> has no end tag in HTML.
				boolean closed = m.group(3).trim().endsWith("/") || "link".equals(name);
				sb.append("<" + name + toXmlAttrs(m.group(3)) + (closed ? "/>" : ">"));
				if ("script".equals(name) && !closed) {
					// A script body is raw text up to its end tag, so "a < b" in it is no tag.
					Matcher end = SCRIPT_END.matcher(html);
					int endPos = end.find(pos) ? end.start() : html.length();
					sb.append(toText(html.substring(pos, endPos)));
					pos = endPos;
				}
			} else if (!"link".equals(name)) {
				sb.append("</" + name + ">");
			}
		}
		sb.append(toText(html.substring(pos)));
		return sb.append("</ralralia>").toString();
	}

	private static String toXmlAttrs(String attrs) {
		StringBuilder sb = new StringBuilder();
		Matcher m = ATTR.matcher(attrs);
		while (m.find()) {
			String value = m.group(2) != null ? m.group(2) : "";
			if (value.startsWith("\"") || value.startsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			// The XML parser gives the plain value back.
			sb.append(" " + m.group(1) + "=\"" + escapeHtml(unescapeHtml(value)) + "\"");
		}
		return sb.toString();
	}

	private static String toText(String html) {
		return html.replace("&", XML_AMP).replace("<", XML_LT);
	}

	public static String decodeHtmlTags(String text) {
		if (text == null) return null;
		return text.replace(XML_LT, "<").replace(XML_AMP, "&");
	}

	public static String escapeBasicHtml(String text) {
		if (text == null) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String escapeHtml(String text) {
		if (text == null) return null;
		return escapeBasicHtml(text).replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Named entities other than lt, gt, amp, quot, apos and nbsp are kept as written.
	 */
	public static String unescapeHtml(String text) {
		if (text == null) return null;
		Matcher m = ENTITY.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String name = m.group(1);
			String value = ENTITIES.getOrDefault(name, m.group());
			if (name.startsWith("#")) {
				boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
				int codePoint = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
				if (Character.isValidCodePoint(codePoint)) value = new String(Character.toChars(codePoint));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
