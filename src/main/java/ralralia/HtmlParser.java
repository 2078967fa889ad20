/*
 * Preprocesses an HTML fragment. parse first expands variables through VariableUtils, then
 * protects ampersands, flattens newlines, rewrites "<?" to "<" and wraps the text in a div. The
 * result goes to the Swing HTML parser, whose ParseHTML callback rebuilds tags and text into a
 * buffer and rewrites src attributes through Link. Finally the text between the first "<div>" and
 * the last "</div>" is returned. Comments and parser errors are discarded, and the callback's html
 * field is filled only when the parser reports an end-of-line string.
 */
package ralralia;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * HTMLの前処理を行います。
 *
 * <ul>
 *   <li>変数展開
 *   <li>src 属性のリンク変換
 * </ul>
 */
public class HtmlParser {

	/**
	 * Placeholder for "&" so the Swing parser leaves entities undecoded; handleEndOfLineString
	 * turns it back into "&".
	 */
	private static final String HTML_AMP = "=#HTML_AMP#=";
	/**
	 * Void elements that are never pushed onto the body stack.
	 */
	private static final Set<String> SIMPLE_TAGS = new HashSet<String>();
	static {
		SIMPLE_TAGS.add("area");
		SIMPLE_TAGS.add("base");
		SIMPLE_TAGS.add("br");
		SIMPLE_TAGS.add("col");
		SIMPLE_TAGS.add("embed");
		SIMPLE_TAGS.add("hr");
		SIMPLE_TAGS.add("img");
		SIMPLE_TAGS.add("input");
		SIMPLE_TAGS.add("link");
		SIMPLE_TAGS.add("meta");
		SIMPLE_TAGS.add("param");
		SIMPLE_TAGS.add("source");
		SIMPLE_TAGS.add("track");
		SIMPLE_TAGS.add("wbr");
		SIMPLE_TAGS.add("command");
		SIMPLE_TAGS.add("keygen");
		SIMPLE_TAGS.add("menuitem");
	}

	private static class ParseHTML extends HTMLEditorKit.ParserCallback {

		public Link link = null;
		public String html = "";
		private StringBuilder buff = new StringBuilder();
		/**
		 * Output is suppressed while this stack is non-empty. Because pushBodyStack adds nothing,
		 * it stays empty and every tag and text is appended.
		 */
		private Stack<String> bodyStack = new Stack<String>();

		@Override public void flush() { }

		@Override
		public void handleComment(char[] data, int pos) { }

		@Override
		public void handleEndOfLineString(String eol) {
			// Takes the snapshot that parse reads, with the placeholder turned back into "&".
			html = buff.toString().replaceAll(HTML_AMP, "&");
		}

		@Override
		public void handleEndTag(HTML.Tag tag, int pos) {
			popBodyStack();
			appendHtml("</" + tag.toString() + ">");
		}

		@Override
		public void handleError(String errorMsg, int pos) { }

		@Override
		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet set, int pos) {
			String tagName = tag.toString();
			// A simple tag carrying endtag="true" is written as a closing tag.
			if (hasTrueAttribute(set, "endtag")) {
				popBodyStack();
				appendHtml("</" + tagName + ">");
			} else {
				// Simple tags are written in the "<br>" form, with no self-closing slash.
				boolean isSimple = SIMPLE_TAGS.contains(tagName.toLowerCase());
				if (isAppendable()) {
					appendHtml("<" + tagName + toAttrsString(set) + ">");
				}
				if (!isSimple) {
					pushBodyStack(tag, set);
				}
			}
		}

		@Override
		public void handleStartTag(HTML.Tag tag, MutableAttributeSet set, int pos) {
			if (isAppendable()) {
				appendHtml("<" + tag.toString() + toAttrsString(set) + ">");
			}
			pushBodyStack(tag, set);
		}

		@Override
		public void handleText(char[] data, int pos) {
			appendText(data);
		}

		private String toAttrsString(MutableAttributeSet set) {
			return toAttrsString(set, null);
		}

		private String toAttrsString(MutableAttributeSet set, String value) {
			if (set == null) return "";
			StringBuilder sb = new StringBuilder();
			Enumeration<?> attrNames = set.getAttributeNames();
			while (attrNames.hasMoreElements()) {
				Object keyObj = attrNames.nextElement();
				String key = keyObj != null ? keyObj.toString() : "";
				// Skips the marker Swing adds to tags it infers on its own.
				if ("_implied_".equals(key)) continue;
				Object valueObj = set.getAttribute(keyObj);
				String valueStr = valueObj != null ? valueObj.toString() : "";
				// The override replaces the first value attribute; if none exists it is appended
				// after the others.
				if (value != null && "value".equalsIgnoreCase(key)) {
					valueStr = value;
					value = null;
				}
				// For example, an img src is passed through link.toLink before it is written.
				if (link != null && "src".equalsIgnoreCase(key)) {
					valueStr = link.toLink(valueStr);
				}
				sb.append(" " + key + "=\"" + valueStr + "\"");
			}
			if (value != null) {
				sb.append(" value=\"" + value + "\"");
			}
			return sb.toString();
		}

		private boolean isAppendable() {
			return bodyStack.isEmpty();
		}

		private void appendHtml(String html) {
			if (bodyStack.isEmpty()) {
				buff.append(html);
			}
		}

		private void appendText(char[] data) {
			if (bodyStack.isEmpty()) {
				buff.append(data);
			}
		}

		private void pushBodyStack(HTML.Tag tag, MutableAttributeSet set) {
			// 何もしない (bodyStack には積まない)
		}

		private void popBodyStack() {
			if (bodyStack.isEmpty()) return;
			// Emits the popped body only once the stack is empty again.
			String body = bodyStack.pop();
			if (bodyStack.isEmpty()) {
				buff.append(body);
			}
		}

		private boolean hasTrueAttribute(MutableAttributeSet set, String name) {
			if (set == null) return false;
			Enumeration<?> attrNames = set.getAttributeNames();
			while (attrNames.hasMoreElements()) {
				Object keyObj = attrNames.nextElement();
				Object value = set.getAttribute(keyObj);
				// The name and the value "true" are both compared without regard to case.
				if (keyObj.toString().equalsIgnoreCase(name) && value != null
							&& value.toString().equalsIgnoreCase("true")) {
					return true;
				}
			}
			return false;
		}

	}

	public static String parse(String html, Link link) {
		html = VariableUtils.populate(html, link);
		ParseHTML callback = new ParseHTML();
		callback.link = link;
		// "&" is replaced first so entities survive parsing; newlines become spaces and "<?"
		// becomes "<".
		String src = html.replaceAll("&", HTML_AMP)
				   .replaceAll("\n", " ")
				   .replaceAll("<\\?", "<");
		// The wrapper gives the parser one root, and extractDivBody strips it off afterwards.
		src = "<div>" + trimSpaces(src) + "</div>";
		try (InputStreamReader r = new InputStreamReader(
					new ByteArrayInputStream(src.getBytes("UTF8")), "UTF8")) {
			// The third argument tells the parser to ignore any charset declared in the markup.
			new ParserDelegator().parse(r, callback, true);
		} catch (IOException e) {
			throw new StoryException("Failed to parse HTML. html=(" + html + ")", e);
		}
		return extractDivBody(callback.html);
	}

	private static String trimSpaces(String src) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(
							new ByteArrayInputStream(src.getBytes("UTF8")), "UTF8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// After newlines are replaced only "\r" can still split lines, so pieces are
				// trimmed at their ends and joined with no separator.
				sb.append(line.trim());
			}
		} catch (IOException e) {
			throw new StoryException("Failed to pre-process HTML. html=(" + src + ")", e);
		}
		return sb.toString();
	}

	private static String extractDivBody(String html) {
		if (html == null) return null;
		int start = html.indexOf("<div>");
		// 5 is the length of "<div>"; when a marker is missing the string's own bounds are used,
		// so "<div>a</div>" gives "a".
		start = start != -1 ? start + 5 : 0;
		int end = html.lastIndexOf("</div>");
		end = end != -1 ? end : html.length();
		return html.substring(start, end);
	}

}
