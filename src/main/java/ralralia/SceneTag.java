/*
 * Snapshot of a DOM element: its name, its attributes, and its body text with variables filled in
 * through VariableUtils using the Link. Child test and role elements become nested SceneTags
 * recursively. A null node gives an empty tag, for which isEmpty is true and whose name attribute
 * is "End of story".
 */
package ralralia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SceneTag {
	public final String tagName;
	public final String bodyText;
	public final Map<String, String> attrs = new HashMap<>();
	public final List<SceneTag> tests;
	public final List<SceneTag> roles;

	public SceneTag(Node tag, Link link) {
		this.tagName = (tag != null) ? tag.getNodeName() : null;
		// getBodyText returns text, tests and roles in that order in one array, and the casts rely
		// on that order.
		Object[] vals = getBodyText(tag, link);
		this.bodyText = (String) vals[0];
		this.tests = (List<SceneTag>) vals[1];
		this.roles = (List<SceneTag>) vals[2];
		if (tag != null) {
			NamedNodeMap attributes = tag.getAttributes();
			for (int i = 0, size = attributes.getLength(); i < size; i++) {
				Attr attr = (Attr) attributes.item(i);
				String key = attr.getName();
				// Every value is decoded and trimmed. "name" is also populated and HTML-escaped,
				// while "test" is only populated.
				String val = XmlUtils.decodeHtmlTags(attr.getValue());
				if ("name".equalsIgnoreCase(key)) {
					val = XmlUtils.escapeHtml(VariableUtils.populate(val, link));
				} else if ("test".equalsIgnoreCase(key)) {
					val = VariableUtils.populate(val, link);
				}
				if (key != null) this.attrs.put(key, val.trim());
			}
		} else {
			this.attrs.put("name", "End of story");
		}
	}
	
	public boolean isEmpty() {
		return this.tagName == null;
	}

	public boolean isNotEmpty() {
		return this.tagName != null;
	}
	
	private static Object[] getBodyText(Node tag, Link link) {
		List<SceneTag> tests = new ArrayList<>();
		List<SceneTag> roles = new ArrayList<>();
		if (tag == null) {
			return new Object[] {null, tests, roles};
		}
		StringBuilder sb = new StringBuilder();
		Node child = tag.getFirstChild();
		while (child != null) {
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				String nodeName = child.getNodeName();
				// Text inside test children stays out of the body, while role text is added in
				// document order. Any other element and its text are skipped.
				if ("test".equals(nodeName)) {
					tests.add(new SceneTag(child, link));
				} else if ("role".equals(nodeName)) {
					SceneTag role = new SceneTag(child, link);
					roles.add(role);
					if (role.bodyText != null) sb.append(role.bodyText);
				}
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				String value = child.getNodeValue();
				if (value != null) sb.append(value);
				break;
			}
			child = child.getNextSibling();
		}
		// The collected text is trimmed, then populated, and the result is decoded.
		String text = VariableUtils.populate(sb.toString().trim(), link);
		return new Object[] {XmlUtils.decodeHtmlTags(text), tests, roles};
	}
	
	@Override
	public String toString() {
		return "SceneTag {tag=" + tagName + ", attrs=" + attrs + ", body=" + bodyText + "}";
	}

}
