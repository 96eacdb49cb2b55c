package com.welnolin.idcheckio.sdk.utils

object StringUtils {
    /**
     * Compares a region of two CharSequences, optionally ignoring the case.
     */
    private fun regionMatches(
        cs: CharSequence,
        ignoreCase: Boolean,
        thisStart: Int,
        substring: CharSequence,
        start: Int,
        length: Int
    ): Boolean {
        // Strings use the built-in comparison. Other CharSequence types go char by char below,
        // with no bounds check, so out-of-range indexes throw.
        if (cs is String && substring is String) {
            return cs.regionMatches(thisStart, substring, start, length, ignoreCase)
        }
        var index1 = thisStart
        var index2 = start
        var tmpLen = length
        while (tmpLen-- > 0) {
            val c1 = cs[index1++]
            val c2 = substring[index2++]
            if (c1 == c2) {
                continue
            }
            if (!ignoreCase) {
                return false
            }
            // Like String.regionMatches, this compares both upper- and lower-case forms, since
            // some characters only match after one of the two mappings.
            if (Character.toUpperCase(c1) != Character.toUpperCase(c2)
                && Character.toLowerCase(c1) != Character.toLowerCase(c2)
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Convert a byte in hexa with ":" between into a string formated byte.
     *
     * @param arr Array of Byte The bytes to convert into string
     *
     * @return String The string value
     */
    fun byte2HexFormatted(arr: ByteArray): String {
        // Sized for two chars per byte; the ':' separators make the builder grow as needed.
        val sb = StringBuilder(arr.size * 2)
        var hex: String
        for (i in arr.indices) {
            // A negative byte sign-extends, so -1 gives "ffffffff" and only the last two digits
            // are kept. 0x0A gives "a", padded to "0A". The bytes {0x0A, -1} give "0A:FF".
            hex = Integer.toHexString(arr[i].toInt())
            val hexLen = hex.length
            if (hexLen == 1) hex = "0$hex"
            if (hexLen > 2) hex = hex.substring(hexLen - 2, hexLen)
            hex = hex.uppercase()
            sb.append(hex)
            if (i < arr.size - 1) sb.append(':')
        }
        return sb.toString()
    }

    /**
     * <p>Checks if CharSequence contains a search CharSequence irrespective of case,
     * handling `null`. Case-insensitivity is defined as by
     * [String.equalsIgnoreCase].
     *
     * <p>A `null` CharSequence will return `false`.</p>
     *
     * <pre>
     * StringUtils.containsIgnoreCase(null, *) = false
     * StringUtils.containsIgnoreCase(*, null) = false
     * StringUtils.containsIgnoreCase("", "") = true
     * StringUtils.containsIgnoreCase("abc", "") = true
     * StringUtils.containsIgnoreCase("abc", "a") = true
     * StringUtils.containsIgnoreCase("abc", "z") = false
     * StringUtils.containsIgnoreCase("abc", "A") = true
     * StringUtils.containsIgnoreCase("abc", "Z") = false
    </pre> *
     *
     * @param str  the CharSequence to check, may be null
     * @param searchStr the CharSequence to find, may be null
     * @return true if the CharSequence contains the search CharSequence irrespective of
     * case or false if not or `null` string input
     */
    fun containsIgnoreCase(str: CharSequence?, searchStr: CharSequence?): Boolean {
        if (str == null || searchStr == null) {
            return false
        }
        val len = searchStr.length
        // When searchStr is longer than str, max is negative and the loop is skipped, so the
        // result is false. An empty searchStr matches at index 0.
        val max = str.length - len
        for (i in 0..max) {
            if (regionMatches(str, true, i, searchStr, 0, len)) {
                return true
            }
        }
        return false
    }

    /**
     *
     *
     * Removes control characters (char &lteq; 32) from both
     * ends of this String, handling `null` by returning
     * an empty String ("").
     *
     * <pre>
     * StringUtils.trimToEmpty(null)          = ""
     * StringUtils.trimToEmpty("")            = ""
     * StringUtils.trimToEmpty("abc")         = "abc"
    </pre> *
     *
     * @param str the String to clean, may be null
     * @return the trimmed text, never `null`
     * @see String.trim
     */
    fun trimToEmpty(str: String?): String {
        var strLen = 0
        // strLen is set inside the condition through also(), and only when str is non-null.
        if (str == null || str.length.also { strLen = it } == 0) {
            return ""
        }
        var start = 0
        var end = strLen - 1
        var startFound = false
        // Advances start past chars <= ' ' first, then moves end back. If every char is <= ' ',
        // start passes end and the result is empty. For example, "  ab \n" gives "ab".
        while (start <= end) {
            val index = if (startFound) end else start
            val match = str[index] <= ' '
            if (!startFound) {
                if (!match) {
                    startFound = true
                } else {
                    start++
                }
            } else {
                if (!match) {
                    break
                }
                end--
            }
        }
        // end + 1 because subSequence excludes its end index.
        return str.subSequence(start, end + 1).toString()
    }
}
