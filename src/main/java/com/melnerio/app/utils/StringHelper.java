/*
 * Static string and string-array helpers: null-or-empty checks, last- and first-character tests
 * and trims, array append and substring search, whole-word replacement and a brute-force longest
 * common substring.
 */
package com.melnerio.app.utils;

public final class StringHelper {

	/**
	 * Utility class -- Never allow instances of this class to be created.
	 * Its purpose is purely statically held methods.
	 */
	private StringHelper() {
	}

	public static boolean isNullOrEmpty(final String string) {
		return string == null || string.isEmpty();
	}

	public static boolean isNullOrEmpty(final CharSequence filterConstraint) {
		return filterConstraint == null
				|| filterConstraint.toString().isEmpty();
	}

	/**
	 * Check if the last string char is zero.
	 * 
	 * @param str
	 *            The string to test.
	 * @return True if is zero. False otherwise.
	 */
	public static boolean isLastCharZero(final String str) {
		boolean result = false;
		if (!isNullOrEmpty(str)) {
			final int len = str.length();
			result = str.subSequence(len - 1, len).equals("0");
		}

		return result;
	}

	/**
	 * Check if the last string char is a dot.
	 * 
	 * @param str
	 *            The string to test.
	 * @return True if is a dot. False otherwise.
	 */
	public static boolean isLastCharDot(final String str) {
		boolean result = false;
		if (!isNullOrEmpty(str)) {
			final int len = str.length();
			result = str.subSequence(len - 1, len).equals(".");
		}

		return result;
	}

	/**
	 * Null or empty input gives "", otherwise charsCount characters are dropped from the end, so
	 * "12.50" with 1 gives "12.5". A charsCount above the length throws.
	 */
	public static String removeLastChars(final String str, final int charsCount) {
		String result = "";
		if (!isNullOrEmpty(str)) {
			result = str.substring(0, str.length() - charsCount);
		}

		return result;
	}

	/**
	 * Removes only one leading zero, so "007" becomes "07". Null or empty input is returned as it
	 * is.
	 */
	public static String removeFirstIndexIfZero(final String str) {
		String result = str;
		if (!isNullOrEmpty(str)) {
			if (str.length() > 0) {
				if (str.substring(0, 1).equals("0")) {
					result = (String) str.subSequence(1, str.length());
				}
			}
		}

		return result;
	}

	/**
	 * Copies into an array one element longer and puts item last; a null array gives a one-item
	 * array.
	 */
	public static final String[] arrayAppend(final String[] array,
			final String item) {

		String[] newArray;
		if (array == null) {
			newArray = new String[1];
		} else {
			newArray = new String[array.length + 1];
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		newArray[newArray.length - 1] = item;
		return newArray;
	}

	/**
	 * Matches substrings, not whole items, so {"Hello"} contains "ell". Null items are skipped,
	 * and a null array or phrase gives false.
	 */
	public static final boolean arrayContains(final String[] arr,
			final String phrase, final boolean ignoreCase) {
		boolean isFound = false;
		boolean hasInvalidParams = false;

		if (arr == null || phrase == null) {
			hasInvalidParams = true;
		}

		if (hasInvalidParams == false) {
			String itemPhrase;
			if (ignoreCase) {
				itemPhrase = phrase.toLowerCase();
			} else {
				itemPhrase = phrase;
			}

			for (final String string : arr) {
				if (string != null) {
					String item;
					if (ignoreCase) {
						item = string.toLowerCase();
					} else {
						item = string;
					}

					if (item.contains(itemPhrase)) {
						isFound = true;
						break;
					}
				}
			}
		}

		return isFound;
	}

	/**
	 * Replaces one whole-word match, trying the whole string first, then the start, the end and
	 * the middle. For example, "a cat sat" with cat replaced by dog gives "a dog sat", and with no
	 * match str comes back unchanged.
	 */
	public static final String replaceWord(final String str, final String search,
			final String replace) {
		String result = str;

		if (str.equals(search)) {
			result = replace;
		} else if (str.startsWith(search + " ")) {
			result = replace + str.substring(search.length());
		} else if (str.endsWith(" " + search)) {
			result = str.substring(0, str.length() - search.length()) + replace;
		} else if (str.contains(" " + search + " ")) {
			final int replacePos = str.indexOf(" " + search + " ") + 1;
			result = str.substring(0, replacePos) + replace
					+ str.substring(replacePos + search.length());
		}

		return result;
	}

	/**
	 * Tries every pair of start positions and extends while the characters match. The first
	 * longest run wins, since only a strictly longer one replaces it: "abcd" and "xbcy" give "bc".
	 * An empty input gives "".
	 */
	public static String getLongestCommonSubstring(String s1, String s2) {
		int start = 0;
		int max = 0;
		for (int i = 0; i < s1.length(); i++) {
			for (int j = 0; j < s2.length(); j++) {
				int x = 0;
				while (s1.charAt(i + x) == s2.charAt(j + x)) {
					x++;
					if (((i + x) >= s1.length()) || ((j + x) >= s2.length()))
						break;
				}
				if (x > max) {
					max = x;
					start = i;
				}
			}
		}
		return s1.substring(start, (start + max));
	}

	/**
	 * Runs the same scan as above but returns only the run length, for example 2 for "abcd" and
	 * "xbcy".
	 */
	public static int getLongestCommonSubstringLength(String s1, String s2) {
		int max = 0;
		int l1 = s1.length();
		int l2 = s2.length();
		for (int i = 0; i < l1; i++) {
			for (int j = 0; j < l2; j++) {
				int x = 0;
				while (s1.charAt(i + x) == s2.charAt(j + x)) {
					x++;
					if (((i + x) >= l1) || ((j + x) >= l2))
						break;
				}
				if (x > max) {
					max = x;
				}
			}
		}
		return max;
	}
}
