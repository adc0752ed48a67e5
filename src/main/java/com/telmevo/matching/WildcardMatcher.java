/*
 * Glob-style matching in which '*' stands for any run of characters, including none, and every
 * other character matches literally. A pattern is split at each '*' into literal pieces. The first
 * piece must be a prefix of the input, and the middle pieces are found left to right, each after
 * the end of the previous match. The last piece, unless the pattern ends with '*', is taken at its
 * final occurrence and must end the input.
 */
package com.telmevo.matching;

import java.util.Vector;

public final class WildcardMatcher {
    /**
     * Returns true at the first pattern that matches; a null or empty vector matches nothing.
     */
    public static boolean matchesAny(Vector wildcards, String stringToMatch) {
        if (wildcards != null) {
            for (int i = 0; i < wildcards.size(); i++) {
                if (matches((String) wildcards.elementAt(i), stringToMatch)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean matches(String stringWithWildcard, String stringToMatch) {
        Vector wildcards = splitWildcard(stringWithWildcard);

        String firstWildcard = (String) wildcards.elementAt(0);

        if (!stringToMatch.startsWith(firstWildcard)) {
            return false;
        }

        int offset = firstWildcard.length();

        for (int i = 1; i < wildcards.size(); i++) {
            String wildcard = (String) wildcards.elementAt(i);

            // Example: "a*b*c" against "abbc" gives pieces "a","b","c"; offset 1, then "b" found
            // at 1 sets offset 2, then last "c" is at 3 (3 >= 2), so offset becomes 4, the input's
            // length, and the input matches.
            int foundAt = ((i == wildcards.size() - 1) && !stringWithWildcard.endsWith("*"))
                ? stringToMatch.lastIndexOf(wildcard)
                : stringToMatch.indexOf(wildcard, offset);

            // -1 (absent) or a hit before the previous piece's end means the pieces cannot appear
            // in order.
            if (foundAt < offset) {
                return false;
            }

            offset = foundAt + wildcard.length();
        }

        // Without a trailing '*', the last piece must end exactly at the input's end: "a*b"
        // rejects "abx" because offset 2 differs from length 3. A pattern with no '*' thus
        // requires exact equality.
        if ((stringWithWildcard.charAt(stringWithWildcard.length() - 1) != '*')
            && (offset != stringToMatch.length())) {
            return false;
        }

        return true;
    }

    private static Vector splitWildcard(String stringToBeSplit) {
        String rootElement = "*";

        if (stringToBeSplit == null) {
            return null;
        }

        Vector<String> result = new Vector<String>();

        int currentPosition = stringToBeSplit.indexOf(rootElement);

        while (currentPosition >= 0) {
            // The text before each '*' becomes a piece, so a leading '*' or adjacent stars give
            // empty pieces, which match anywhere; "*x" yields "" and "x".
            result.addElement(stringToBeSplit.substring(0, currentPosition));

            stringToBeSplit = stringToBeSplit.substring(currentPosition + rootElement.length());

            currentPosition = stringToBeSplit.indexOf(rootElement);
        }

        // The remainder after the last '*' is always added, and it is empty for a trailing '*'; so
        // n stars give n+1 pieces.
        result.addElement(stringToBeSplit);

        return result;
    }
}
