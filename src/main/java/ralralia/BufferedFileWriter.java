/*
 * Collects documentation and test text in memory and writes each to its own UTF-8 file on save.
 * While isException is set, appends go to separate exception buffers, and mergeExceptions later
 * appends those to the main buffers and clears the flag. Every test overload funnels into the
 * five-argument form. That form detects a leading step keyword with a pattern built from the
 * StepClause constants, turns clauses seen before the first When into Given, and rewrites a repeat
 * of the previous clause as And. A per-scenario buffer pair feeds getSingleTestScenario and is
 * reset by initSingleTestScenario, while initStepClause resets the Given/And tracking.
 */
package ralralia;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * RalraLia および StoryTest のドキュメントファイルの内容をバッファリングするクラスです。　
 *
 */
public class BufferedFileWriter {

	private final boolean shouldOutDoc;
	private final boolean shouldOutTest;

	private final StringBuilder docBuff = new StringBuilder();
	private final StringBuilder testBuff = new StringBuilder();
	/**
	 * Filled whether or not shouldOutTest is set, and replaced rather than cleared by
	 * initSingleTestScenario.
	 */
	private StringBuilder singleTestBuff = new StringBuilder();
	private StringBuilder singleExceptionTestBuff = new StringBuilder();
	private StringBuilder exceptionDocBuff = new StringBuilder();
	private StringBuilder exceptionTestBuff = new StringBuilder();
	/**
	 * Chooses the target of every doc and test append: the exception buffers when true, the normal
	 * ones when false.
	 */
	private boolean isException = false;
	/**
	 * Last non-null clause written; the next identical clause is printed as And.
	 */
	private StepClause preStepClause = null;
	/**
	 * Stays true until a When clause is passed in, and until then each passed clause is forced to
	 * Given.
	 */
	private boolean isGiven = true;

	public BufferedFileWriter(boolean shouldOutDoc, boolean shouldOutTest) {
		this.shouldOutDoc = shouldOutDoc;
		this.shouldOutTest = shouldOutTest;
	}

	public boolean isException() {
		return isException;
	}

	public void setIsException(boolean isException) {
		this.isException = isException;
	}

	/**
	 * ドキュメントを出力します。
	 *
	 * @param	text	ドキュメント用テキスト
	 */
	public void doc(String text) {
		if (!shouldOutDoc) return;
		// A null text still produces an empty line.
		if (text == null) text = "";
		(isException ? exceptionDocBuff : docBuff).append(text + "\n");
	}

	/**
	 * テストを出力します。
	 *
	 * @param	text テスト用テキスト
	 */
	public void test(String text) {
		test(null, null, text, true, true);
	}

	/**
	 * テストを出力します。
	 *
	 * @param	text テスト用テキスト
	 * @param	trimLines テストテキストの改行後をインデントし末尾の空白を削除
	 * @param	isSingleTest 単一テストのリストにも追加するか否か
	 */
	public void test(String text, boolean trimLines, boolean isSingleTest) {
		test(null, null, text, trimLines, isSingleTest);
	}

	/**
	 * テストを出力します。
	 *
	 * @param	clause ステップのキーワード 句 (null の場合は句無し)
	 * @param	text テスト用テキスト
	 */
	public void test(StepClause clause, String text) {
		test(clause, null, text, true, true);
	}

	/**
	 * テストを出力します。
	 *
	 * @param	clause ステップのキーワード 句 (null の場合は句無し)
	 * @param	indent テストテキストの先頭へ挿入する文字
	 * @param	text テスト用テキスト
	 */
	public void test(StepClause clause, String indent, String text) {
		test(clause, indent, text, true, true);
	}

	/**
	 * テストを出力します。
	 *
	 * @param	clause ステップのキーワード 句 (null の場合は句無し)
	 * @param	text テスト用テキスト
	 * @param	trimLines テストテキストの改行後をインデントし末尾の空白を削除
	 */
	public void test(StepClause clause, String text, boolean trimLines) {
		test(clause, null, text, trimLines, true);
	}

	/**
	 * テストを出力します。
	 *
	 * @param	clause ステップのキーワード 句 (null の場合は句無し)
	 * @param	indent テストテキストの先頭へ挿入する文字
	 * @param	text テスト用テキスト
	 * @param	trimLines テストテキストの改行後をインデントし末尾の空白を削除
	 * @param	isSingleTest 単一テストのリストにも追加するか否か
	 */
	public void test(StepClause clause, String indent, String text,
			boolean trimLines, boolean isSingleTest) {
		// Empty or null text yields a blank line in the test buffer and always in the single-test
		// buffer, whatever isSingleTest says.
		if (text == null || text.length() == 0) {
			if (shouldOutTest) {
				(isException ? exceptionTestBuff : testBuff).append("\n");
			}
			(isException ? singleExceptionTestBuff : singleTestBuff).append("\n");
			return;
		}
		// Unescaped before the "#" check and the keyword match, so escaped input is recognised.
		text = XmlUtils.unescapeHtml(text);

		// Lines starting with "#" skip clause handling entirely and leave preStepClause unchanged.
		if (!text.trim().startsWith("#")) {
			if (clause != null && clause == StepClause.When) isGiven = false;
			if (clause != null && isGiven) clause = StepClause.Given;
			Object[] clauseStep = updateTextAndClause(text, clause);
			text = (String)clauseStep[0];
			clause = (StepClause)clauseStep[1];
			text = addStepClause(indent, text, clause, preStepClause);
			// Stores the clause before any And substitution, so Given, Given, Given prints as
			// Given, And, And.
			if (clause != null) preStepClause = clause;
		}
		// Continuation lines get seven spaces of indent; RTRIM only strips whitespace at the very
		// end of the whole string.
		if (trimLines) text = rtrim(text.replace("\n", "\n       "));
		if (shouldOutTest) {
			(isException ? exceptionTestBuff : testBuff).append(text + "\n");
		}
		if (isSingleTest) {
			(isException ? singleExceptionTestBuff : singleTestBuff).append(
														text + "\n");
		}
	}

	/**
	 * Returns the pair {text, clause}; without a keyword match both come back unchanged.
	 */
	private static Object[] updateTextAndClause(String text, StepClause clause) {
		Matcher m = testStepClause(text);
		if (m == null) {
			return new Object[] {text, clause};
		}
		String clauseName = normStepClauseName(m.group(2));
		if ("Examples:".equals(clauseName)) return new Object[] {text, null};
		// Drops the leading whitespace and the keyword, then any spaces that follow.
		text = ltrim(text.substring(m.group(1).length() + clauseName.length()));
		return new Object[] {text, StepClause.valueOf(clauseName)};
	}

	/**
	 * Normalises case so valueOf finds the constant, e.g. "GIVEN" becomes "Given".
	 */
	private static String normStepClauseName(String clause) {
		if (clause == null) return clause;
		clause = clause.toLowerCase();
		if (clause.length() > 0) {
			clause = Character.toUpperCase(clause.charAt(0)) + clause.substring(1);
		}
		return clause;
	}

    private String addStepClause(String indent, String text, StepClause clause, StepClause preClause) {
		if (clause == null) {
			return (indent != null ? indent : "") + text;
		}
		// Examples is never collapsed into And, even when repeated.
		if (preClause != null && preClause == clause
							  && preClause != StepClause.Examples) {
			clause = StepClause.And;
		}
		text = insertAfterLeftWhitespaces(text, indent, clause);
		return text;
	}

	/**
	 * Keeps the leading whitespace, then adds the indent, the clause, a space and the rest. For
	 * example "  foo" with indent "> " and Given gives "  > Given foo"; whitespace-only text gets
	 * no clause.
	 */
	private String insertAfterLeftWhitespaces(String text, String indent, StepClause clause) {
		if (text == null) return text;
		StringBuilder sb = new StringBuilder();
		char[] chs = text.toCharArray();
		int len = chs.length;
		for (int i = 0; i < len; i++) {
			char c = chs[i];
			if (Character.isWhitespace(c)) {
				sb.append(c);
			} else {
				// sb holds only the leading whitespace here, so its length is the index where the
				// real text starts.
				int idx = sb.length();
				if (indent != null) {
					sb.append(indent);
				}
				sb.append(clause.toString() + " " + text.substring(idx));
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * 例外用に追加されたドキュメントやテストデータを通常用にマージします。　
	 */
	public void mergeExceptions() {
		// Each exception buffer is merged only when its output is enabled; the flag is cleared in
		// every case and the single-test buffers are left alone.
		if (shouldOutDoc) {
			docBuff.append(exceptionDocBuff);
			exceptionDocBuff = new StringBuilder();
		}
		if (shouldOutTest) {
			testBuff.append(exceptionTestBuff);
			exceptionTestBuff = new StringBuilder();
		}
		setIsException(false);
	}

	/**
	 * 単一テストのリストを初期化します。
	 */
	public void initSingleTestScenario() {
		singleTestBuff = new StringBuilder();
		singleExceptionTestBuff = new StringBuilder();
	}

	/**
	 * Call at the start of each scenario so the first clause becomes Given again and no And
	 * carries over.
	 */
	public void initStepClause() {
		preStepClause = null;
		isGiven = true;
	}

	/**
	 * 単一テストを取得します。
	 *
	 * @return  単一テスト
	 */
	public String getSingleTestScenario() {
		// Normal lines come before exception lines; one trailing newline is dropped, then the
		// result is HTML-escaped.
		String test = singleTestBuff.toString() + singleExceptionTestBuff.toString();
		if (test.endsWith("\n")) test = test.substring(0, test.length() - 1);
		return XmlUtils.escapeBasicHtml(test);
	}

	/**
	 * バッファの内容を、ドキュメントファイル,テストファイルに割り当て出力します。
	 */
	public void save(String docFilePath, String testFilePath) {
		// Each file is written only when its flag is set, and an existing file is overwritten. A
		// failure on the test file comes after the doc file is already written.
		if (shouldOutDoc) {
			try (BufferedWriter bw =
					new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(docFilePath), "UTF-8"))) {
				bw.write(docBuff.toString());
			} catch (IOException e) {
				throw new StoryException("Failed to save ralralia document as '" +
										 docFilePath + "'.", e);
			}
		}
		if (shouldOutTest) {
			try (BufferedWriter bw =
					new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(testFilePath), "UTF-8"))) {
				bw.write(testBuff.toString());
			} catch (IOException e) {
				throw new StoryException("Failed to save storytest document as '" +
										 testFilePath + "'.", e);
			}
		}
	}

	private static final Pattern RTRIM = Pattern.compile("\\s+$");

	private static String rtrim(String s) {
		if (s == null) {
			return s;
		}
		return RTRIM.matcher(s).replaceAll("");
	}

	private static final Pattern LTRIM = Pattern.compile("^\\s+");
	private static Pattern STEP_CLAUSES_PATTERN = null;

	static {
		// Alternation of every StepClause toString, matched case-insensitively at the start after
		// optional whitespace and followed by whitespace or end. Group 1 is the leading whitespace
		// and group 2 the keyword.
		StepClause[] clauses = StepClause.class.getEnumConstants();
		String clausesPatternStr = Arrays.stream(clauses)
							.map(s -> s.toString())
							.collect(Collectors.joining("|"));
		STEP_CLAUSES_PATTERN = Pattern.compile("^(\\s*)(" + clausesPatternStr +
												")($|\\s)",
												Pattern.CASE_INSENSITIVE);
	}

	private static String ltrim(String s) {
		if (s == null) {
			return s;
		}
		return LTRIM.matcher(s).replaceAll("");
	}

	private static Matcher testStepClause(String text) {
		Matcher m = STEP_CLAUSES_PATTERN.matcher(text);
		// Returns the matcher after a successful find so callers can read its groups; otherwise
		// returns null.
		if (m.find() && m.groupCount() >= 2) {
			return m;
		} else {
			return null;
		}
	}

}
