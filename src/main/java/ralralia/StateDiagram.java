/*
 * Builds a PlantUML state diagram from transitions between html pages. add maps each page path or
 * scenario id to a short name (S1, S2…) in stateNames and records a "from --> to : desc" line,
 * with a start arrow before the first one. toUmlString declares each state, then lists the
 * transitions, and toImgTag renders that text through UmlUtils as an inline base64 PNG.
 */
package ralralia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateDiagram {
	private final List<String> links = new ArrayList<>();
	private final Map<String, String> stateNames = new HashMap<>();
	private String prevState = null;
	
	public boolean isEmpty() {
		return links.isEmpty();
	}

	public void add(String fromPath, String toPath, String gotoScenarioId, String description) {
		String fromState = toStateName(fromPath);
		// A goto scenario becomes a state labelled "[id]", for example "[A1]".
		String toState = (gotoScenarioId != null)
				? toShortStateName("[" + gotoScenarioId.trim() + "]")
				: toStateName(toPath);
		// A path without ".html" maps to null, so that transition is silently skipped.
		if (fromState == null || toState == null) return;
		
		// prevState is null only before the first recorded transition, so the start arrow is added
		// once.
		if (prevState == null) links.add("[*] --> " + fromState);
		
		String desc = "";
		if (description != null) {
			desc = XmlUtils.unescapeHtml(description).replace("\n", "\\n").trim();
			// Newlines become a literal "\n". Text over 100 characters is cut to its first 50 plus
			// "...".
			if (desc.length() > 100) desc = desc.substring(0, 50).trim() + "...";
			desc = " : " + desc;
		}
		links.add(fromState + " --> " + toState + desc);
		prevState = toState;
	}
	
	public String toUmlString() {
		if (this.isEmpty()) return "";
		final StringBuilder sb = new StringBuilder("@startuml\n");
		sb.append("hide empty description\n");
		// HashMap order, so the order of the declarations is unspecified.
		stateNames.keySet().forEach((description) -> {
			String stateName = stateNames.get(description);
			sb.append("state \"" + description + "\" as " + stateName + "\n");
		});
		links.forEach((link) -> {
			sb.append(link + "\n");
		});
		sb.append("@enduml");
		return sb.toString();
	}

	public String toImgTag() {
		if (this.isEmpty()) return "";
		String imgData = UmlUtils.generateImageData(toUmlString());
		return "<img src=\"data:image/png;base64," + imgData + "\">";
	}

	private String toStateName(String htmlPath) {
		// A null path stands for the "[*]" pseudo-state and is not registered in stateNames.
		if (htmlPath == null) return "[*]";
		int idx;
		if ((idx = htmlPath.toLowerCase().indexOf(".html")) == -1) return null;
		// Example: "pages/login.html?x=1" becomes "login", then "Login", which is S1 if it is the
		// first state registered.
		String desc = htmlPath.substring(0, idx).replace("\\", "/");
		if ((idx = desc.lastIndexOf('/')) > -1) desc = desc.substring(idx + 1);
		if (desc.length() > 0) desc = Character.toUpperCase(desc.charAt(0)) + desc.substring(1);
		return toShortStateName(desc);
	}
	
	private String toShortStateName(String description) {
		if (description == null) return null;
		if (stateNames.containsKey(description)) return stateNames.get(description);

		// Names are numbered in registration order, and the same description always maps to the
		// same name.
		String stateName = "S" + (stateNames.size() + 1);
		stateNames.put(description, stateName);
		return stateName;
	}
}
