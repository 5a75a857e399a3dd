/*
 * Turns a chosen list of exclusions into a shorter one. It drops later equal entries and any entry
 * whose path lies strictly under a recursive, non-wildcard exclusion. On Windows, paths are
 * compared after turning backslashes into slashes and lowercasing them.
 */
package com.dalralin.backup.server.filebrowser.selection;

import com.dalralin.backup.server.facade.FileExclusion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reduces selected exclusions to a minimal set: no duplicates and nothing under a recursive exclusion.
 */
public class ExcludeUtil {

	private ExcludeUtil() {
	}

	public static ArrayList<FileExclusion> compileSelectedExclusions(List<FileExclusion> selected, boolean windows) {
		ArrayList<FileExclusion> out = new ArrayList<FileExclusion>();
		if (selected == null) {
			return out;
		}
		for (FileExclusion e : selected) {
			if (!out.contains(e) && !covered(e, selected, windows)) {
				out.add(e);
			}
		}
		return out;
	}

	private static boolean covered(FileExclusion e, List<FileExclusion> all, boolean windows) {
		String path = normalize(e.getPath(), windows);
		for (FileExclusion other : all) {
			if (other == e || !other.isRecursive() || other.isWildcard()) {
				continue;
			}
			String parent = normalize(other.getPath(), windows);
			// Appending "/" keeps sibling names out; on Windows, "C:\Users" covers "c:/users/bob"
			// but not "c:/usersx" or "C:\Users" itself.
			if (path.startsWith(parent.endsWith("/") ? parent : parent + "/")) {
				return true;
			}
		}
		return false;
	}

	private static String normalize(String path, boolean windows) {
		String p = windows ? path.replace('\\', '/').toLowerCase(Locale.ROOT) : path;
		return p;
	}
}
