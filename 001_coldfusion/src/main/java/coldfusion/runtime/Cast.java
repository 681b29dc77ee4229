/*
 * Converts runtime values to strings, booleans and numbers. _boolean and _double fall back to
 * parsing the _String form of the value, and _int truncates _double.
 */
package coldfusion.runtime;

/**
 * Conversions between the runtime's values.
 */
public final class Cast {
    private Cast() {
    }

    public static String _String(Object o) {
        if (o == null)
            return "";
        // Whole doubles and floats below 1e15 print without a fraction. For example, 3.0 gives
        // "3", while 2.5 stays "2.5" and 1e20 stays "1.0E20". NaN fails the rint test and prints
        // as "NaN".
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
                return String.valueOf((long) d);
        }
        return o.toString();
    }

    public static String _String(double d) {
        return _String(Double.valueOf(d));
    }

    public static String _String(boolean b) {
        return String.valueOf(b);
    }

    public static boolean _boolean(Object o) {
        if (o instanceof Boolean)
            return (Boolean) o;
        if (o instanceof Number)
            return ((Number) o).doubleValue() != 0;
        // Trimmed text such as " YES " gives true. A numeric string is true when nonzero, so "0.0"
        // gives false, and null becomes "" and throws ApplicationException.
        String s = _String(o).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
            return false;
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            throw new ApplicationException("The value " + s + " cannot be converted to a boolean.");
        }
    }

    public static double _double(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o instanceof Boolean)
            return (Boolean) o ? 1 : 0;
        try {
            return Double.parseDouble(_String(o).trim());
        } catch (NumberFormatException e) {
            throw new ApplicationException("The value " + _String(o) + " cannot be converted to a number.");
        }
    }

    public static int _int(Object o) {
        // The narrowing cast truncates toward zero, so "2.9" gives 2 and -2.9 gives -2. Values
        // beyond int's range clamp to its limits.
        return (int) _double(o);
    }
}
