package com.renvilia.ops.job.maint;

import com.renvilia.jdk.util.StringUtil;
import com.renvilia.suite.action.ValidationException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the durations (10s, 5m, 24h, 2d) and file sizes (10b, 100kb, 20mb, 2gb; 1kb = 1024 bytes)
 * given to the file jobs.
 */
public class FileEvaluator {

    private static final Pattern AMOUNT = Pattern.compile("(\\d+)\\s*([a-z]+)");

    /**
     * @return the duration in milliseconds, null for an empty value
     * @throws ValidationException if the value is not a number followed by s, m, h or d
     */
    public static Long durationOf(String value, String paramName) throws ValidationException {
        return evaluate(value, paramName, new String[]{"s", "m", "h", "d"}, new long[]{1000L, 60000L, 3600000L, 86400000L},
                "a duration such as 10s, 5m, 24h or 2d");
    }

    /**
     * @return the size in bytes, null for an empty value
     * @throws ValidationException if the value is not a number followed by b, kb, mb or gb
     */
    public static Long sizeOf(String value, String paramName) throws ValidationException {
        return evaluate(value, paramName, new String[]{"b", "kb", "mb", "gb"}, new long[]{1L, 1024L, 1024L * 1024, 1024L * 1024 * 1024},
                "a file size such as 10b, 100kb, 20mb or 2gb");
    }

    private static Long evaluate(String value, String paramName, String[] units, long[] factors, String expected) throws ValidationException {
        if (StringUtil.isEmpty(value)) {
            return null;
        }
        Matcher matcher = AMOUNT.matcher(value.trim().toLowerCase(Locale.ENGLISH));
        if (matcher.matches()) {
            for (int i = 0; i < units.length; i++) {
                if (units[i].equals(matcher.group(2))) {
                    try {
                        return Math.multiplyExact(Long.parseLong(matcher.group(1)), factors[i]);
                    } catch (ArithmeticException | NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        throw new ValidationException(String.format("Invalid value '%s' for %s: expected %s.", value, paramName, expected));
    }
}
