/*
 * Immutable triple of scene id, scenario id and step number.
 */
package ralralia;

public class SceneInfo {
	public final String id;
	public final String scenarioId;
	public final int stepNo;
	
	public SceneInfo(String id, String scenarioId, int stepNo) {
		this.id = id;
		this.scenarioId = scenarioId;
		this.stepNo = stepNo;
	}

	@Override
	public String toString() {
		return "SceneInfo {id=" + id + ", scenarioId=" + scenarioId + ", stepNo=" + stepNo + "}";
	}

}
