/*
 * Counter that produces scenario ids: "M" for the main scenario, then "A1", "A2"… for alternatives
 * and "E1", "E2"… for exception scenarios. clear sets scenarioNo to -1, so the first next(false)
 * brings it to 0 and yields "M".
 */
package ralralia;

public class ScenarioNumber {
	private int scenarioNo = 0;
	private int exceptionScenarioNo = 0;
	private String scenarioId = null;

	public ScenarioNumber() {
		clear();
	}

	public int getScenarioNo() {
		// Reports 0 while the counter is still at -1 from clear.
		return Math.max(scenarioNo, 0);
	}

	public int getExceptionScenarioNo() {
		return exceptionScenarioNo;
	}

	public String getScenarioId() {
		return scenarioId;
	}

	public String getUnifiedScenarioNo() {
		// Drops the leading letter, so "A3" gives "3" and "E2" gives "2", while "M" or null gives
		// "0". A and E ids can therefore map to the same number.
		return (scenarioId != null && !"M".equals(scenarioId)) ? scenarioId.substring(1) : "0";
	}
	
	public void setScenarioNumber(ScenarioNumber scenarioNumber) {
		this.scenarioNo = scenarioNumber.scenarioNo;
		this.exceptionScenarioNo = scenarioNumber.exceptionScenarioNo;
		this.scenarioId = scenarioNumber.scenarioId;
	}

	public void next(boolean isExceptionScenario) {
		if (isExceptionScenario) {
			this.exceptionScenarioNo++;
			this.scenarioId = "E" + this.exceptionScenarioNo;
		} else {
			this.scenarioNo++;
			this.scenarioId = (this.scenarioNo > 0) ? "A" + this.scenarioNo : "M";
		}
	}

	public void clear() {
		this.scenarioNo = -1;
		this.exceptionScenarioNo = 0;
		this.scenarioId = "M";
	}
	
	@Override
	public String toString() {
		return "ScenarioNumber {scenario=" + scenarioNo + ", exceptionScenario=" + exceptionScenarioNo + ", scenarioId=" + scenarioId + "}";
	}

}
