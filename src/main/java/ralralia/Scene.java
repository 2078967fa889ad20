/*
 * Collects the tags of one scene, each wrapped as a SceneTag resolved with this scene's Link.
 * screen starts as an empty placeholder whose tagName is null and whose name attribute is "End of
 * story".
 */
package ralralia;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Scene {
	public SceneTag screen = new SceneTag(null, null);
	public final List<SceneTag> actions = new ArrayList<>();
	public final List<SceneTag> notes = new ArrayList<>();
	public final List<SceneTag> tests = new ArrayList<>();
	public final List<SceneTag> links = new ArrayList<>();
	public final List<SceneTag> scripts = new ArrayList<>();
	public final Link link;

	public Scene(Link link) {
		this.link = link;
	}

	public void setScreen(Node tag) {
		// Only the first screen tag is kept; later calls are ignored.
		if (this.screen.isEmpty()) {
			this.screen = new SceneTag(tag, this.link);
		}
	}

	public void addAction(Node tag) {
		this.actions.add(new SceneTag(tag, this.link));
	}

	/**
	 * This overload stores an already built tag without resolving it against link.
	 */
	public void addAction(SceneTag tag) {
		this.actions.add(tag);
	}

	public void addNote(Node tag) {
		this.notes.add(new SceneTag(tag, this.link));
	}

	public void addTest(Node tag) {
		this.tests.add(new SceneTag(tag, this.link));
	}

	public void addLink(Node tag) {
		this.links.add(new SceneTag(tag, this.link));
	}
	
	public void addScript(Node tag) {
		this.scripts.add(new SceneTag(tag, this.link));
	}
	
	@Override
	public String toString() {
		// links and scripts are left out of the text.
		return "Scene {screen=" + screen + ", actions=" + actions + ", notes=" + notes + ", tests=" + tests + "}";
	}

}
