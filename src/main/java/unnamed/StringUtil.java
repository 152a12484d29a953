/*
 * Static string helpers: pattern replacement, splitting on one character, an ASCII-digit check and
 * lenient int parsing.
 */
package unnamed;

public final class StringUtil
{
    private StringUtil() {}
    
    /**
     * Replaces non-overlapping matches from left to right, so "aaa" with "aa" replaced by "b"
     * gives "ba". An empty pattern returns the input unchanged.
     */
    public static final String replaceAll(String str, String pattern, String replace)
    {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int pos = 0;
        int len = pattern.length();
        if (len == 0)
        {
            return str;
        }
        while ((pos = str.indexOf(pattern, start)) >= 0)
        {
            if (pos > start)
            {
                sb.append(str.substring(start, pos));
            }
            sb.append(replace);
            start = pos + len;
        }
        sb.append(str.substring(start));
        return sb.toString();
    }
    
    /**
     * Counts separators first so the array has count + 1 slots, and empty pieces are kept. "a,,b,"
     * gives "a", "", "b", "".
     */
    public static final String[] split(String str, char c)
    {
        int count = 0;
        int strLength = str.length();
        
        int i = 0;
        for (; i < strLength; i++)
        {
            if (str.charAt(i) == c)
            {
                count++;
            }
        }
        String[] strings = new String[count + 1];
        
        int prevIndex = 0;
        i = 0;
        for (; i < count; i++)
        {
            int index = str.indexOf(c, prevIndex);
            if (index > prevIndex)
            {
                strings[i] = str.substring(prevIndex, index);
            }
            else
            {
                strings[i] = "";
            }
            prevIndex = index + 1;
        }
        if (prevIndex < strLength)
        {
            strings[count] = str.substring(prevIndex);
        }
        else
        {
            strings[count] = "";
        }
        return strings;
    }
    
    /**
     * No sign or spaces are allowed, and an empty string is false.
     */
    public static boolean isNumeric(String str)
    {
        if (str.length() == 0)
        {
            return false;
        }
        int i = 0;
        for (; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if ((c < '0') || (c > '9'))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns 0 for an empty string, a sign or other non-digit, or a value too large for an int:
     * "-5" and "99999999999" both give 0.
     */
    public static int parseIntOrZero(String str)
    {
        if (isNumeric(str))
        {
            try
            {
                return Integer.parseInt(str);
            }
            catch (NumberFormatException e)
            {
                // more digits than an int holds
            }
        }
        return 0;
    }
}
