/*
 * Gherkin step keywords; toString gives the keyword text, with "Examples:" including its colon.
 */
package ralralia;

public enum StepClause {
	Given("Given"),
	When("When"),
	Then("Then"),
	And("And"),
	But("But"),
	Examples("Examples:");

	private String text;
	private StepClause(String text) { this.text = text; }

	@Override
	public String toString() { return text; }
}
