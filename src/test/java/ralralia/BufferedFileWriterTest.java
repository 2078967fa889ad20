/*
 * Checks the step lines that BufferedFileWriter builds from its test calls, by saving them to a
 * temp file and comparing the whole text. A leading Then is expected to become Given and later
 * ones And, while a line without a clause is written as given.
 */
package ralralia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferedFileWriterTest {

	@TempDir
	Path dir;

	@Test
	void writesStepKeywords() throws IOException {
		BufferedFileWriter writer = new BufferedFileWriter(false, true);
		// Expected as "Given" because it opens the steps, while the next Then is expected as
		// "And".
		writer.test(StepClause.Then, "       ", "a user");
		writer.test(StepClause.Then, "       ", "a cart");
		// The "&amp;" in the text is expected back as a plain "&" in the saved file.
		writer.test(StepClause.When, "  M-1. ", "buy &amp; pay");
		writer.test(StepClause.Then, "       ", "paid");
		writer.test(StepClause.Then, "       ", "mailed");
		// A step whose text starts with "but" is expected under the keyword "But" rather than
		// "And".
		writer.test(StepClause.Then, "       ", "but not shipped");
		writer.test(null, " #M-2. Go back to M-1");
		writer.test(StepClause.Then, "       ", "kept");
		// The table row after the newline is expected on its own line with the same prefix as
		// "Examples:".
		writer.test(StepClause.Then, "       ", "Examples:\n| a |");
		// After this reset, the next Then is again expected to print as "Given".
		writer.initStepClause();
		writer.test(StepClause.Then, "       ", "a new user");
		writer.save(null, dir.resolve("storytest.txt").toString());
		assertEquals("       Given a user\n       And a cart\n  M-1. When buy & pay\n       Then paid\n"
				+ "       And mailed\n       But not shipped\n #M-2. Go back to M-1\n       Then kept\n"
				+ "       Examples:\n       | a |\n       Given a new user\n",
				Files.readString(dir.resolve("storytest.txt")));
	}
}
