/*
 * Static helpers that classify paths, read a whole local file or HTTP GET response as UTF-8 text,
 * and delete files. Each read returns every line followed by "\n" and wraps any failure in a
 * StoryException that names the path and, when given, the referring path.
 */
package ralralia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * File 入出力のユーティリティクラス
 *
 */
public class FileUtils {

	private FileUtils() {
	}

	public static boolean isAbsolute(String path) {
		if (path == null) return false;
		if (new File(path.trim()).isAbsolute()) return true;
		path = path.trim().replace("\\", "/").toLowerCase();
		return path.startsWith("/") || path.startsWith("~") || path.startsWith("http:")
									|| path.startsWith("https:") || path.startsWith("file:");
	}

	public static boolean isLocal(String path) {
		if (path == null) return false;
		path = path.trim().toLowerCase();
		// Anything that is not http or https counts as local, including "file:" paths.
		return !path.startsWith("http:") && !path.startsWith("https:");
	}

	public static String readFile(String filePath) {
		return readFile(filePath, null);
	}

	public static String readFile(String filePath, String referPath) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(
						new InputStreamReader(new FileInputStream(filePath), "UTF8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				// readLine drops "\r\n", "\r" or "\n", so the result always uses "\n" and ends
				// with one; an empty file gives "".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			String referPathInfo = referPath != null ? (" from '" + referPath + "'") : "";
			throw new StoryException("ERROR: Failed to read a file '" + filePath + "'" +
									 referPathInfo, e);
		}
		return sb.toString();
	}

	public static String readHttpContents(String urlPath) {
		return readHttpContents(urlPath, null);
	}

	public static String readHttpContents(String urlPath, String referPath) {
		StringBuilder sb = new StringBuilder();
		try {
			HttpURLConnection httpConn = (HttpURLConnection)(new URL(urlPath).openConnection());
			httpConn.setRequestMethod("GET");
            try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpConn.getInputStream(), "UTF8"))) {
                String lineStr;
                while ((lineStr = reader.readLine()) != null) {
					sb.append(lineStr + "\n");
				}
			}
		} catch (Exception e) {
			String referPathInfo = referPath != null ? (" from '" + referPath + "'") : "";
			throw new StoryException("Failed to fetch contents from '" +
							urlPath + "'" + referPathInfo, e);
        }
		return sb.toString();
	}

	public static boolean deleteFile(String path) {
		// Reports failure as false rather than throwing.
		return (new File(path)).delete();
	}

}
