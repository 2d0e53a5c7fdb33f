/*
 * Supplies ready-made FileFilter instances and combinators that build filters from a file's type,
 * its name or its extension. The and/or helpers wrap their arguments in And/Or, which test the
 * filters in array order and stop at the first one that settles the answer.
 */
package cn.com.solbevel.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

public class FileFilters {

	public static final FileFilter IS_FILE = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	};

	public static final FileFilter IS_DIRECTORY = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	public static FileFilter and(FileFilter a, FileFilter b) {
		return new And(new FileFilter[] { a, b });
	}

	public static FileFilter and(FileFilter a, FileFilter b, FileFilter c) {
		return new And(new FileFilter[] { a, b, c });
	}

	public static FileFilter or(FileFilter a, FileFilter b) {
		return new Or(new FileFilter[] { a, b });
	}

	public static FileFilter or(FileFilter a, FileFilter b, FileFilter c) {
		return new Or(new FileFilter[] { a, b, c });
	}

	public static class Prefix implements FileFilter {
		private final String prefix;

		public Prefix(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File file) {
			// Matches on the bare file name, not the path, and is case-sensitive.
			return file.getName().startsWith(prefix);
		}
	}

	public static class Suffix implements FileFilter {
		private final String suffix;

		public Suffix(String suffix) {
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File file) {
			return file.getName().endsWith(suffix);
		}
	}

	public static class Or implements FileFilter {
		private final FileFilter[] filters;

		public Or(FileFilter[] filters) {
			this.filters = filters;
		}

		@Override
		public boolean accept(File f) {
			// Returns true at the first accepting filter, so later filters are not called; an
			// empty array accepts nothing.
			for (int i = 0; i < filters.length; i++) {
				if (filters[i].accept(f)) return true;
			}
			return false;
		}
	}

	public static class And implements FileFilter {
		private final FileFilter[] filters;

		public And(FileFilter[] filters) {
			this.filters = filters;
		}

		@Override
		public boolean accept(File f) {
			for (int i = 0; i < filters.length; i++) {
				// Stops at the first rejection; an empty array accepts every file.
				if (!filters[i].accept(f)) return false;
			}
			return true;
		}
	}

	public static class ExtensionList implements FileFilter {
		private final Set extensions;

		public ExtensionList(Set extensions) {
			this.extensions = extensions;
		}

		@Override
		public boolean accept(File f) {
			// Accepts a file when the set holds whatever FileUtil.getExtension returns for it.
			return extensions.contains(FileUtil.getExtension(f));
		}
	}
}
