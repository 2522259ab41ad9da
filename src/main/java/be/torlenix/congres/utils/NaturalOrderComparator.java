/*
 * Compares two strings in natural order, so embedded numbers compare by value and "file2" sorts
 * before "file10". The static compare walks both strings in alternating runs of non-digits and
 * digits, and moves to the other kind of run after each tie.
 */
package be.torlenix.congres.utils;

public class NaturalOrderComparator {

    public static int compare(final String a, final String b) {
        // An empty string sorts before any non-empty one, and two empty strings are equal.
        if (a.isEmpty() && b.isEmpty()) {
            return 0;
        } else if (a.isEmpty()) {
            return -1;
        } else if (b.isEmpty()) {
            return 1;
        }
        char c1 = a.charAt(0);
        char c2 = b.charAt(0);

        boolean thisMarker = Character.isDigit(c1);
        boolean thatMarker = Character.isDigit(c2);

        // If both start with the same kind of character (digit or not), sort them naturally.
        // If not, they are ordered alphabetically.
        if (!(thisMarker == thatMarker)) {
            return a.compareTo(b);
        }
        int thisLen = a.length();
        int thatLen = b.length();

        int thisPos = 0;
        int thatPos = 0;

        // Tracks the kind of run being compared. Both strings start with the same kind here,
        // because the mixed case has already returned.
        boolean isNumeral = thisMarker;

        while (true) {
            long thisNum;
            long thatNum;
            if (isNumeral) {
                thisNum = 0;
                thatNum = 0;

                // Get the number starting a position for 'this'.
                do {
                    c1 = a.charAt(thisPos);
                    thisMarker = Character.isDigit(c1);
                    if (thisMarker) {
                        // Digits accumulate into a long, so leading zeros make no difference:
                        // "007" and "7" both give 7. The loop leaves thisPos on the first
                        // non-digit or at the end.
                        thisNum = thisNum * 10 + (c1 - '0');
                    }
                } while (thisMarker && ++thisPos < thisLen);

                // Get the number starting a position for 'that'.
                do {
                    c2 = b.charAt(thatPos);
                    thatMarker = Character.isDigit(c2);
                    if (thatMarker) {
                        thatNum = thatNum * 10 + (c2 - '0');
                    }
                } while (thatMarker && ++thatPos < thatLen);

                if (thisNum < thatNum) {
                    return -1;
                } else if (thisNum > thatNum) {
                    return 1;
                } else if (thisPos == thisLen && thatPos == thatLen) {
                    return 0;
                } else if (thisPos == thisLen) {
                    return -1;
                } else if (thatPos == thatLen) {
                    return 1;
                }
            } else {
                do {
                    c1 = a.charAt(thisPos);
                    c2 = b.charAt(thatPos);
                    thisMarker = !Character.isDigit(c1);
                    thatMarker = !Character.isDigit(c2);
                    // Two differing non-digits, or a digit facing a non-digit, decide the result
                    // by char difference; for example, 'a' against 'b' gives -1.
                    if (thisMarker && thatMarker && c1 != c2) {
                        return c1 - c2;
                    } else if (!(thisMarker == thatMarker)) {
                        return c1 - c2;
                    }
                    thisPos++;
                    thatPos++;
                } while (thisMarker && thisPos < thisLen && thatPos < thatLen);

                // Here the loop stopped at the end of one or both strings, and the shorter one
                // sorts first. If both reached digits instead, the code falls through and switches
                // to a numeric run.
                if (thisMarker) {
                    if (thisPos == thisLen && thatPos == thatLen) {
                        return 0;
                    } else if (thisPos == thisLen) {
                        return -1;
                    } else if (thatPos == thatLen) {
                        return 1;
                    }
                }
            }
            // The text loop advanced one past the first digit, so both positions step back onto
            // it; the numeric loop already stops on the non-digit. For "file2" against "file10",
            // the text "file" ties, both step back onto the digits, and 2 < 10 returns -1.
            if (!isNumeral) {
                thisPos--;
                thatPos--;
            }
            isNumeral = !isNumeral;
        }
    }
}
