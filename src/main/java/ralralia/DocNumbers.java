/*
 * Keeps the numbering used while documents are built: the scenario number held by ScenarioNumber,
 * the current step, and the parent scenario id and step captured by nextGeneration. nextChapter
 * returns every value to its start ("M" and 0), while resetStepNo clears only the step.
 */
package ralralia;

/*
 * 番号管理クラス
 *
 */
public class DocNumbers {

	private ScenarioNumber scenarioNumber = new ScenarioNumber();
	private String parentScenarioId = "M"; //親シナリオID
	private int stepNo = 0;						   //ステップ番号
	private int parentStepNo = 0;					   //親ステップ番号

	public String getScenarioId() { return scenarioNumber.getScenarioId(); }
	public String getScenarioNo() { return scenarioNumber.getUnifiedScenarioNo(); }
	public String getParentScenarioId() { return parentScenarioId; }
	public int getStepNo() { return stepNo; }
	public int getParentStepNo() { return parentStepNo; }
	public ScenarioNumber getScenarioNumber() { return scenarioNumber; }

	public void setScenarioNumber(ScenarioNumber scenarioNumber) {
		// Hands the argument to the held instance's setScenarioNumber instead of replacing the
		// field.
		this.scenarioNumber.setScenarioNumber(scenarioNumber);
	}
	public void resetStepNo() { stepNo = 0; }
	public void nextChapter() {
		scenarioNumber.clear();
		parentScenarioId = "M";
		stepNo = 0;
		parentStepNo = 0;
	}

	@Override
	public DocNumbers clone() {
		// The clone builds its own ScenarioNumber through the field initialiser, so it does not
		// hold this object's field reference.
		DocNumbers clone = new DocNumbers();
		clone.scenarioNumber.setScenarioNumber(this.scenarioNumber);
		clone.parentScenarioId = this.parentScenarioId;
		clone.stepNo = this.stepNo;
		clone.parentStepNo = this.parentStepNo;
		return clone;
	}

	public void nextScenario(boolean isForScenario) {
		scenarioNumber.next(isForScenario);
	}

	public void nextStep() {
		stepNo ++;
	}

	/**
	 * Records the current scenario id and step as the parent; stepNo itself keeps counting.
	 */
	public void nextGeneration() {
		parentScenarioId = scenarioNumber.getScenarioId();
		parentStepNo = stepNo;
	}

	@Override
	public String toString() {
		return "DocNumbers {scenarioNumber=" + scenarioNumber
				 + ", parentScenarioId=" + parentScenarioId
				 + ", step=" + stepNo + ", parentStep=" + parentStepNo + "}";
	}
}
