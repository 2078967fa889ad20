/*
 * Link tracks one current link as a path relative to a canonical base directory, which is the
 * parent directory of the starting file, and splits any query string into a name-sorted parameter
 * map held by the nested LinkParams. The constructor fixes base and toBase, then calls update with
 * the starting file name. update replaces the current path and moves ext to that path's directory,
 * so later relative links resolve from there. toLink resolves a path the same way but changes no
 * state. Physical paths put toBase, the prefix as typed, in front of the relative path.
 */
package ralralia;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class Link {
	private String base;
	/**
	 * Prefix of the given path up to and including its last slash, kept as typed rather than
	 * canonical; for example "docs/story/index.html" gives "docs/story/". It is empty when there
	 * is no slash.
	 */
	private String toBase = "";
	/**
	 * Directory of the current path relative to base, either ending in "/" or empty; relative
	 * links resolve against base + ext.
	 */
	private String ext = "";
	private String path = null;
	private LinkParams params = new LinkParams();
	
	private Link() {}
	
	public Link(String fullPath) {
		fullPath = fullPath.replace("\\", "/");
		int idx = fullPath.lastIndexOf('/');
		if (idx > -1) toBase = fullPath.substring(0, idx + 1);
		File dir = new File(fullPath).getAbsoluteFile().getParentFile();
		try {
			// The trailing "/" makes the startsWith(base) tests in update and toLink accept only
			// paths below this directory.
			base = dir.getCanonicalPath().replace("\\", "/") + "/";
		} catch (IOException e) {
			throw new StoryException("Filed to create a canonical path from base path: " + fullPath, e);
		}
		// The starting file itself becomes the first link, relative to base.
		update(fullPath.substring(idx + 1));
	}
	
	public String getBase() {
		return base;
	}

	public String getToBase() {
		return toBase;
	}

	public String getExt() {
		return ext;
	}

	public boolean hasPath() {
		return path != null;
	}
	
	public String getPath() {
		return path;
	}

	public String getFullPathWithParameters() {
		return hasPath() ? path + params : null;
	}

	public String getFullPathWithoutParameters() {
		return hasPath() ? path : null;
	}

	public String getPhysicalFullPathWithoutParameters() {
		if (!hasPath()) return null;
		
		// An absolute path is returned unchanged; a relative one gets toBase in front of it.
		if (FileUtils.isAbsolute(path)) return getFullPathWithoutParameters();
		return toBase + path;
	}

	public Map<String, String> getParams() {
		return params.params;
	}

	/**
	 * @param linkToBase - Base からの相対パスリンク
	 * @return *Base からの相対パスリンク* となるパス文字列
	 */
	public String update(String linkToBase) {
		String retLink;
		// Clearing first means a null argument leaves the link with no path, so hasPath returns
		// false.
		clear();
		if (linkToBase == null) return null;

		// params.path is the text before the first '?', or the whole string when there is none.
		params.update(linkToBase);
		path = params.path;
		
		// An absolute link skips resolution: ext is left as it was, and the return value keeps the
		// original query text.
		if (FileUtils.isAbsolute(linkToBase)) return linkToBase;

		// Example: with base "/w/", ext "a/" and link "../b/c.html", the canonical path is
		// "/w/b/c.html", so path becomes "b/c.html" and ext becomes "b/".
		File linkedFile = new File(base, ext + path);
		String canonicalPath = null;
		try {
			canonicalPath = linkedFile.getCanonicalPath().replace("\\", "/");
		} catch (IOException e) {
			throw new StoryException("Filed to create a canonical path from base path: " + ext + path, e);
		}
		// A target outside base keeps path and ext as given, and the return value uses the
		// unresolved path.
		if (!canonicalPath.startsWith(base)) {
			retLink = path + params;
		} else {
			path = canonicalPath.substring(base.length());
			int idx = path.lastIndexOf('/');
			ext = (idx > -1) ? path.substring(0, idx + 1) : "";
			retLink = path + params;
		}
		return retLink;
	}
	
	/**
	 * @param path - このリンクからみた *linkedFile* からの相対パス
	 * @return Link(get(path)) == get(linkedFile) となるパス文字列
	 */
	public String toLink(String path) {
		String retPath;
		if (path == null) return null;
		if (FileUtils.isAbsolute(path)) return path;

		// This is the same resolution as in update, without touching path or ext. It yields a
		// base-relative path, or the input unchanged when it falls outside base.
		File linkedFile = new File(base, ext + path);
		String canonicalPath = null;
		try {
			canonicalPath = linkedFile.getCanonicalPath().replace("\\", "/");
		} catch (IOException e) {
			throw new StoryException("Filed to create a canonical path from base path: " + ext + path, e);
		}
		if (!canonicalPath.startsWith(base)) {
			retPath = path;
		} else {
			retPath = canonicalPath.substring(base.length());
		}
		return retPath;
	}

	public void clear() {
		this.path = null;
		params.clear();
	}
	
	@Override
	public Link clone() {
		Link link = new Link();
		link.base = base;
		link.toBase = toBase;
		link.ext = ext;
		link.path = path;
		// The clone gets its own parameter map, so later updates to one link do not change the
		// other.
		link.params = params.clone();
		return link;
	}
	
	@Override
	public String toString() {
		return "Link {base=" + base + ", toBase=" + toBase + ", ext=" + ext + ", path=" + path + ", params=" + params + "}";
	}
	
	private static class LinkParams {
		/**
		 * A TreeMap keeps parameters sorted by name, which makes the rebuilt query string
		 * independent of the order they were written in.
		 */
		public final Map<String, String> params = new TreeMap<>();
		public String path = null;
		public String queryString = "";
		
		public LinkParams() {}

		public void update(String decodedPath) {
			clear();
			this.path = decodedPath;
			if (decodedPath == null) return;

			int idx = decodedPath.indexOf('?');
			if (idx == -1) return;

			String queryString = decodedPath.substring(idx + 1);
			this.path = decodedPath.substring(0, idx);
			String[] param_sets = queryString.split("&");
			if (param_sets != null) {
				for (String param_set : param_sets) {
					// "a=b=c" keeps only "b" as the value, and "flag" gets "". A lone "=" splits
					// to an empty array and is skipped. A repeated name keeps its last value.
					String[] param = param_set.split("=");
					if (param.length < 1) continue;
					String name = param[0];
					String vals = (param.length > 1) ? param[1] : "";
					this.params.put(name.trim(), (vals != null) ? vals.trim() : null);
				}
			}
			// The query string is rebuilt from the sorted map, so toString gives a normalized form
			// such as "?a=1&b=2" rather than the original text.
			this.queryString = toParamsString();
		}

		public void clear() {
			this.params.clear();
			this.path = null;
			this.queryString = "";
		}
	
		@Override
		public LinkParams clone() {
			LinkParams params = new LinkParams();
			params.params.putAll(this.params);
			params.path = this.path;
			params.queryString = this.queryString;
			return params;
		}
		
		private String toParamsString() {
			if (this.params.isEmpty()) return "";
			final StringBuilder sb = new StringBuilder();
			this.params.forEach((key, val) -> {
				sb.append((sb.length() == 0) ? '?' : '&');
				sb.append(key + "=" + (val != null ? val : ""));
			});
			return sb.toString();
		}
		
		@Override
		public String toString() {
			return queryString;
		}
	}
}
