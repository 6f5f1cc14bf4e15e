/*
 * Holds a longitude and latitude pair, which setMapBounds reads as map points, and gives static
 * string helpers for URL text, digit checks, date formatting and splitting.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class DateUtil
{
    /**
     * Integers in millionths of a degree, as setMapBounds divides them by 1000000; the
     * two-argument constructor takes longitude first.
     */
    public int lng;
    public int lat;

    public DateUtil(int x, int y)
    {
        lng = x;
        lat = y;
    }

    public DateUtil()
    {
    }

    public static String urlEncode(String v)
    {
        String s = "";
        if (v == null || v.length() == 0)
        {
            return s;
        }
        for (int i = 0; i < v.length(); i++)
        {
            char ch;
            // Characters outside this list are dropped, not percent-encoded; space, CR and LF
            // become %20, %0D and %0A. Example: "a&b c" gives "ab%20c".
            if (!((ch = v.charAt(i)) >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch == '$' || ch == ' ' || ch == '-' || ch == '_' || ch == '.' || ch == '+' || ch == '!' || ch == '*' || ch == '\'' || ch == '(' || ch == ')' || ch == '\r' || ch == '\n'))
            {
                continue;
            }
            s += ch == ' ' ? "%20" : ch != '\n' ? ch != '\r' ? "" + ch : "%0D" : "%0A";
        }

        return s;
    }

    public static String encodeSpaces(String v)
    {
        String s = "";
        if (v == null || v.length() == 0)
        {
            return s;
        }
        for (int i = 0; i < v.length(); i++)
        {
            char ch;
            if ((ch = v.charAt(i)) == ' ')
            {
                s += "%20";
                continue;
            }
            s += ch;
        }

        return s;
    }

    /**
     * An empty string gives true; a null one throws NullPointerException on length().
     */
    public static boolean isDigits(String v)
    {
        for (int i = 0; i < v.length(); i++)
        {
            char ch;
            if ((ch = v.charAt(i)) < '0' || ch > '9')
            {
                return false;
            }
        }

        return true;
    }

    public static String formatDate(Date d)
    {
        Calendar C = Calendar.getInstance();
        C.setTime(d);
        // Only the month is zero-padded: month 3 gives "03", while day 5 stays "5".
        return "" + C.get(Calendar.YEAR) + '-' + ((C.get(Calendar.MONTH) + 1) < 10 ? "0" : "") + (C.get(Calendar.MONTH) + 1) + '-' + C.get(Calendar.DAY_OF_MONTH);
    }

    public static String[] split(String v, String separator)
    {
        if (v == null || v.length() == 0)
        {
            return null;
        }
        int index = 0;
        Vector tokens = new Vector();
        // Each pass cuts the text before the first separator and keeps the rest, so "a,,b" gives
        // "a", "", "b" and "a," gives "a", "". The separator must be non-empty, since indexOf of
        // an empty string is 0 on every pass.
        for (index = v.indexOf(separator); index >= 0; index = v.indexOf(separator))
        {
            tokens.addElement(v.substring(0, index));
            v = v.substring(index + separator.length());
        }

        tokens.addElement(v);
        String result[] = new String[tokens.size()];
        if (tokens.size() > 0)
        {
            for (int i = 0; i < tokens.size(); i++)
            {
                result[i] = (String)tokens.elementAt(i);
            }

            return result;
        } else
        {
            return result;
        }
    }
}
