/*
 * Strips shared boilerplate from a batch of documents that are read and written through two
 * callbacks. Every unordered pair of documents is compared in the order generateZorderPairs gives,
 * with contents served from an LRU cache of cacheSize entries. The common prefix and suffix of
 * each pair, cut back to a split character, are recorded for both documents. filterByCommonLength
 * then keeps only lengths found often enough, and takes the longest per document. All writes
 * happen after every comparison, so each length is measured on untouched content.
 */
package fi.valnotia.ai.vaadin.cs.crawler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Removes common start and end phrases from the files in a set of files. File pairs are compared in Z-order, and a
 * common prefix or suffix is removed from a file when at least the given minimum number of matches share that length.
 * Matches are based on an exact character match, then backing to the previous split character (space, dot,
 * punctuation etc).
 * <p>
 * The utility does in-memory processing and overwrites the supplied files.
 */
public class CrawlOutputCleaner<T> {

	@FunctionalInterface
	public interface FileSupplier<T> {
		String getFileContent(T filePath) throws IOException;
	}

	@FunctionalInterface
	public interface FileWriter<T> {
		void writeFileContent(T filePath, String content) throws IOException;
	}

	/**
	 * The set bits of the two masks do not overlap, so OR-ing i projected onto one mask with j
	 * projected onto the other interleaves both indices into a single key.
	 */
	private static final long MASK_EVEN_BYTES = 0xAAAAAAAAAAAAAAAAL;
	private static final long MASK_ODD_BYTES = 0x5555555555555555L;

	/**
	 * A prefix cut may also end just after a closing bracket from SPLIT_AT_START, and a suffix cut
	 * may start at an opening bracket from SPLIT_AT_END.
	 */
	private static final Set<Character> SPLIT_AT_COMMON = Set.of(' ', '\n', '\r', '\t', '.', ',', ';', ':', '!', '?', '-', '_', '#', '/',
			'\\', '|', '"', '\'');
	private static final Set<Character> SPLIT_AT_START = Set.of(')', ']', '}', '>');
	private static final Set<Character> SPLIT_AT_END = Set.of('(', '[', '{', '<');

	public static CrawlOutputCleaner<Path> FILE_CLEANER = new CrawlOutputCleaner<>(Files::readString,
			(p, c) -> Files.writeString(p, c));

	private final FileSupplier<T> fileSupplier;
	private final FileWriter<T> fileWriter;

	public CrawlOutputCleaner(FileSupplier<T> fileSupplier, FileWriter<T> fileWriter) {
		this.fileSupplier = fileSupplier;
		this.fileWriter = fileWriter;
	}

	/**
	 * minNumCommon counts directed matches, two per matching pair, so three files that share one
	 * prefix length make six.
	 */
	public void removeCommonStartAndEnd(List<T> files, int minNumCommon, int cacheSize) throws IOException {
		List<FileMatch<T>> prefixMatches = new ArrayList<>();
		List<FileMatch<T>> suffixMatches = new ArrayList<>();
		extractMatchingPairs(files, prefixMatches, suffixMatches, cacheSize);
		var filteredPrefixes = filterByCommonLength(minNumCommon, prefixMatches);
		var filteredSuffixes = filterByCommonLength(minNumCommon, suffixMatches);
		var union = new HashSet<T>(filteredPrefixes.keySet());
		union.addAll(filteredSuffixes.keySet());
		for (var path : union) {
			int pre = filteredPrefixes.getOrDefault(path, 0);
			int suf = filteredSuffixes.getOrDefault(path, 0);
			if (pre == 0 && suf == 0) {
				continue;
			}
			var content = fileSupplier.getFileContent(path);
			// When the prefix and suffix overlap, the file is emptied rather than passing
			// substring a start past its end.
			if (pre + suf >= content.length()) {
				fileWriter.writeFileContent(path, "");
			} else {
				fileWriter.writeFileContent(path, content.substring(pre, content.length() - suf));
			}
		}
	}

	private void extractMatchingPairs(List<T> files, List<FileMatch<T>> outPrefixMatches, List<FileMatch<T>> outSuffixMatches,
			int cacheSize) throws IOException {
		var rows = generateZorderPairs(files.size());
		var cache = new FileContentCache(cacheSize);
		for (int k = 0; k < rows.length; k++) {
			var row = rows[k];
			var f1 = files.get(row.i());
			var f2 = files.get(row.j());
			// Both contents are held in locals, so f2 evicting f1 from a one-entry cache does no
			// harm.
			var f1Content = cache.getOrRead(f1);
			var f2Content = cache.getOrRead(f2);
			int prefixLength = commonPrefixLength(f1Content, f2Content);
			if (prefixLength > 0) {
				outPrefixMatches.add(new FileMatch<>(f1, f2, prefixLength));
				outPrefixMatches.add(new FileMatch<>(f2, f1, prefixLength));
			}
			int suffixLength = commonSuffixLength(f1Content, f2Content);
			if (suffixLength > 0) {
				outSuffixMatches.add(new FileMatch<>(f1, f2, suffixLength));
				outSuffixMatches.add(new FileMatch<>(f2, f1, suffixLength));
			}
		}
	}

	/**
	 * Takes the first mismatch index, then steps back until the character before the cut is a
	 * split character. For 'Hello world' and 'Hello wide' the mismatch is at 7; 'w' at 6 is not a
	 * split character but ' ' at 5 is, so the result is 6. If one string is a prefix of the other,
	 * its whole length is returned.
	 */
	private static int commonPrefixLength(String left, String right) {
		int len = Math.min(left.length(), right.length());
		for (int i = 0; i < len; i++) {
			if (left.charAt(i) == right.charAt(i)) {
				continue;
			}
			if (i != 0) {
				char leftChar = left.charAt(i - 1);
				while (!(SPLIT_AT_COMMON.contains(leftChar) || SPLIT_AT_START.contains(leftChar))) {
					if (--i != 0) {
						leftChar = left.charAt(i - 1);
					} else {
						break;
					}
				}
			}
			return i;
		}
		return len;
	}

	/**
	 * Mirrors commonPrefixLength from the end; left.charAt(left.length() - i) is the first
	 * character of the matched tail. 'x end.' and 'y end.' match 5 characters, and index 1 is a
	 * space, so the result is 5.
	 */
	private static int commonSuffixLength(String left, String right) {
		int len = Math.min(left.length(), right.length());
		for (int i = 0; i < len; i++) {
			if (left.charAt(left.length() - i - 1) == right.charAt(right.length() - i - 1)) {
				continue;
			}
			if (i != 0) {
				char leftChar = left.charAt(left.length() - i);
				while (!(SPLIT_AT_COMMON.contains(leftChar) || SPLIT_AT_END.contains(leftChar))) {
					if (--i != 0) {
						leftChar = left.charAt(left.length() - i);
					} else {
						break;
					}
				}
			}
			return i;
		}
		return len;
	}

	/**
	 * Groups directed matches by exact length and drops groups smaller than minNumCommon, then
	 * maps each base file to its longest surviving length.
	 */
	private static <T> Map<T, Integer> filterByCommonLength(int minNumCommon, List<FileMatch<T>> suffixMatches) {
		return suffixMatches.stream().collect(Collectors.groupingBy(FileMatch::commonLength)).values().stream()
				.filter(e -> e.size() >= minNumCommon).flatMap(Collection::stream)
				.collect(Collectors.toMap(m -> m.base, m -> m.commonLength, Integer::max));
	}

	/**
	 * Sorting by the interleaved key keeps consecutive pairs on nearby indices, so
	 * FileContentCache rereads less. Fewer than two files give an empty array.
	 */
	private static ZOrderPair[] generateZorderPairs(int fileCnt) {
		int totalPairs = (fileCnt * (fileCnt - 1)) / 2;
		var rows = new ZOrderPair[totalPairs];
		int index = 0;
		for (int i = 0; i < fileCnt; i++) {
			long projectedI = projectBitsOntoMask(i, MASK_ODD_BYTES);
			for (int j = i + 1; j < fileCnt; j++) {
				long interleaved = projectedI | projectBitsOntoMask(j, MASK_EVEN_BYTES);
				rows[index++] = new ZOrderPair(interleaved, i, j);
			}
		}
		Arrays.sort(rows, 0, index);
		assert index == totalPairs;
		return rows;
	}

	/**
	 * Places the bits of value, lowest first, into the set bits of mask, lowest first; m & -m
	 * isolates the lowest remaining mask bit and m &= m - 1 clears it. Value 5, binary 101, sets
	 * the first and third lowest mask bits.
	 */
	private static long projectBitsOntoMask(int value, long mask) {
		long result = 0;
		long v = value;
		long m = mask;
		for (; m != 0 && v != 0; v >>>= 1, m &= m - 1) {
			long lowest = m & (-m);
			if ((v & 1) != 0) {
				result |= lowest;
			}
		}
		return result;
	}

	/**
	 * An access-ordered LinkedHashMap, so get refreshes an entry and the least recently used entry
	 * is dropped once size exceeds cacheSize; with cacheSize 0 nothing stays cached.
	 */
	private class FileContentCache extends LinkedHashMap<T, String> {
		private final int cacheSize;

		public FileContentCache(int cacheSize) {
			super(cacheSize, 1.f, true);
			this.cacheSize = cacheSize;
		}

		public String getOrRead(T path) throws IOException {
			var cached = get(path);
			if (cached != null) {
				return cached;
			}
			var content = fileSupplier.getFileContent(path);
			put(path, content);
			return content;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<T, String> eldest) {
			return size() > cacheSize;
		}
	}

	private record FileMatch<T>(T base, T match, int commonLength) {
	}

	private record ZOrderPair(long interleaved, int i, int j) implements Comparable<ZOrderPair> {
		@Override
		public int compareTo(ZOrderPair other) {
			return Long.compare(interleaved, other.interleaved);
		}
	}
}
