/*
 * Command-line entry point: the arguments become an options map, which must hold a path ending in
 * ".html" in any letter case. That path is passed to StoryUtils.processRoot together with the doc
 * and test flags. -doc and -test are matched case-insensitively, and when neither is given both
 * are turned on.
 */
package ralralia;

import java.util.HashMap;
import java.util.Map;

public class Run {
	
	public static void main(String[] args) {

		// 引数処理
		Map<String, String> options = toParams(args);
		if (!options.containsKey("path")) {
			System.out.println("Usage: java -jar ralralia.jar [-doc] [-test] <html-file-path>");
			System.out.println("Error: html file path is missing.");
			System.exit(1);
		}
		
		// HTML処理
		String path = options.get("path");
		if (path == null || !path.toLowerCase().endsWith(".html")) {
			System.out.println("Error: Invalid file path is given: '" + path + "'. The file extension must be 'html'.");
			System.exit(1);
		}
		StoryUtils.processRoot(path, options.containsKey("doc"), options.containsKey("test"));
    }

	private static Map<String, String> toParams(String[] args) {
		Map<String, String> options = new HashMap<>();
		if (args == null) return options;
		// Stays true unless -doc or -test appears, so plain invocation enables both outputs.
		boolean optForAll = true;
		for (String arg : args) {
			if (arg == null) continue;
			arg = arg.trim();
			if (arg.startsWith("-")) {
				String argOpt = arg.toLowerCase();
				if ("-doc".equals(argOpt)) {
					options.put("doc", "true");
					optForAll = false;
				} else if ("-test".equals(argOpt)) {
					options.put("test", "true");
					optForAll = false;
				} else {
					// An unknown option is only reported; processing continues and optForAll is
					// unaffected.
					System.out.println("Error: Invalid option is given: '" + arg + "'");
				}
			} else {
				// Every non-option argument overwrites "path", so the last one wins.
				options.put("path", arg);
			}
		}
		if (optForAll) {
			options.put("doc", "true");
			options.put("test", "true");
		}
		return options;
	}
	
}
