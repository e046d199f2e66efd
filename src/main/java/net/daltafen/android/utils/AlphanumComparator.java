package net.daltafen.android.utils;

import java.util.Comparator;

/**
 * Compares strings so that runs of digits are ordered numerically.
 *
 * To use this class:
 * Use the static "sort" method from the java.util.Collections class:
 *   Collections.sort(your list, new AlphanumComparator());
 */
public class AlphanumComparator implements Comparator<String>
{
    /**
     * Only ASCII '0' to '9' (48 to 57) count as digits, so Arabic-Indic digits are compared as
     * ordinary text.
     */
    private final boolean isDigit(char ch) {
        return ch >= 48 && ch <= 57;
    }

    /** Length of string is passed in for improved efficiency (only need to calculate it once) **/
    private final String getChunk(String s, int slength, int marker)
    {
        StringBuilder chunk = new StringBuilder();
        // The caller must pass marker < slength. The chunk always holds at least one character, so
        // the markers in compare always advance.
        char           c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c))
        {
            while (marker < slength)
            {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        } else
        {
            while (marker < slength)
            {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    public int compare(String s1, String s2)
    {
        int    thisMarker = 0;
        int   thatMarker = 0;
        final int  s1Length = s1.length();
        final int s2Length = s2.length();

        while (thisMarker < s1Length && thatMarker < s2Length)
        {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            // Digit runs are never parsed, so numbers of any length compare correctly and cannot
            // overflow an int.
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0)))
            {
                // Simple chunk comparison by length.
                int ruptureLSpaceCount = thisChunk.length();
                // A longer digit run is the larger number, so "12" vs "9" gives 2 - 1 = 1. Leading
                // zeros count toward the length, so "007" sorts after "10".
                result = ruptureLSpaceCount - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0)
                {
                    for (int i = 0; i < ruptureLSpaceCount; i++)
                    {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0)
                        {
                            return result;
                        }
                    }
                }
            } else
            {
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
                return result;
        }

        // All compared chunks were equal, so the shorter string sorts first, e.g. "a1" before
        // "a1b".
        return s1Length - s2Length;
    }
}
