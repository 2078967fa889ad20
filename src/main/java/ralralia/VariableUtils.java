/*
 * Fills #{key} placeholders in text from the link's parameters and removes any placeholder left
 * unfilled, while "\#{" stands for a literal "#{".
 */
package ralralia;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableUtils {

    private static final String ESCAPE_START_VAL = "=ESCAPE_START_VAL=";

    private VariableUtils() {
    }

    /**
     * Escaped openings are swapped for a marker before substitution and removal, then restored, so
     * "\#{x}" ends as "#{x}". Keys are trimmed before matching.
     */
    public static String populate(String text, Link link) {
        if (text == null || link == null || link.getParams() == null || link.getParams().isEmpty()) {
            return removeVariables(text);
        }

        Map<String, String> params = link.getParams();
        text = text.replace("\\#{", ESCAPE_START_VAL);

        for (String key : params.keySet()) {
            String v = params.get(key);
            text = text.replace("#{" + key.trim() + "}", v);
        }
        return removeVariables(text).replace(ESCAPE_START_VAL, "#{");
    }

    /**
     * Matches from "#{" to the first "}", so placeholders cannot nest.
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("#\\{[^\\}]*\\}");

    private static String removeVariables(String text) {
        if (text == null) {
            return text;
        }

        // remove variables that are not populated.
        Matcher matcher = VAR_PATTERN.matcher(text);
        return matcher.replaceAll("");
    }
}
