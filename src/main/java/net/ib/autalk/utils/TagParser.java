/*
 * Pulls pieces out of delimited text by index search. extractSegment and parseQuotedFields take
 * the text between a colon and the next at-sign; parseQuotedFields also takes the first
 * double-quoted run, and parseInfoAndIcon takes comma-separated fields ending in purpose=info or
 * purpose=icon. stripDelimiters removes angle brackets, semicolons, carriage returns, double
 * quotes and at-signs from the results of extractSegment and parseInfoAndIcon.
 */
package net.ib.autalk.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class TagParser {
    private static final String[] STRIP_TOKENS = { "<", ">", ";", "\r", "\"", "@" };
    private static final Pattern QUOTED_PATTERN = Pattern.compile("\\\"[a-zA-Z가-힣0-9]{0,}\\\"");
    private static final Pattern COLON_AT_PATTERN = Pattern.compile("\\:\\d{0,}\\@");
    private static final Pattern TAG_PATTERN = Pattern.compile("<[a-zA-Z0-9]{0,}>");

    /**
     * Null or empty input, a missing colon, or no at-sign after it yields null. Example:
     * "<a:123@b>" gives "123".
     */
    public static String extractSegment(String raw) {
        String extracted = null;
        if (!TextUtils.isEmpty(raw)) {
            int start = raw.indexOf(":");
            if (start >= 0) {
                int end = raw.indexOf("@", start+1);
                if (end > 0) {
                    extracted = stripDelimiters(raw.substring(start+1, end));
                }
            }
        }
        return extracted;
    }

    /**
     * raw must be non-null. result[0] is the first quoted run; result[1] is the text between the
     * next colon after the closing quote and the following at-sign. Either stays null if not
     * found, and neither is stripped. Example: "\"Team\" <x:42@h>" gives {"Team", "42"}.
     */
    public static String[] parseQuotedFields(String raw) {
        String[] result = new String[2];
        // =========== extract quoted text =============
        int start = 0, end = 0;
        start = raw.indexOf("\"");
        if (start >= 0) {
            end = raw.indexOf("\"", start+1);
            if (end > 0) {
                result[0] = raw.substring(start+1, end);
            }
        }

        // =========== extract id =============
        int cur = end+1;
        start = 0;
        end = 0;
        // With no quotes, end is 0, so the search starts at index 1; with an unclosed quote, end
        // is -1 and the search starts at 0.
        start = raw.indexOf(":", cur);
        if (start >= 0) {
            end = raw.indexOf("@", start+1);
            if (end > 0) {
                result[1] = raw.substring(start+1, end);
            }
        }

        return result;
    }

    /**
     * raw must be non-null. A later field with the same marker overwrites an earlier one. Example:
     * "<i.png>;purpose=icon" fills result[1] with "i.png".
     */
    public static String[] parseInfoAndIcon(String raw) {
        String[] result = new String[2];
        String[] fields = raw.split(",");
        if (fields != null) {
            for (String s : fields) {
                if (s.endsWith("purpose=info")) {
                    result[0] = stripDelimiters(s.replace("purpose=info", ""));
                } else if (s.endsWith("purpose=icon")) {
                    result[1] = stripDelimiters(s.replace("purpose=icon", ""));
                }
            }
        }
        return result;
    }

    /**
     * Null or empty input is returned unchanged; otherwise every occurrence of each token is
     * removed, in array order.
     */
    public static String stripDelimiters(String raw) {
        if (!TextUtils.isEmpty(raw)) {
            for (String token : STRIP_TOKENS) {
                raw = raw.replace(token, "");
            }
        }
        return raw;
    }
}
