/*
 * Stand-in for the Siemens handset API class com.siemens.mp.MIDlet (not available outside Siemens
 * phones). Only the member MainMidlet calls is here: getCommandLine, which on a Siemens phone hands
 * the MIDlet the arguments it was launched with; element 1 is the file to open.
 *
 * Here the launch arguments come from the system property "com.siemens.mp.commandLine", separated
 * by '|', e.g. -Dcom.siemens.mp.commandLine="ebookviewer|c/MyStuff/ebooks/book.prc".
 * Without the property getCommandLine returns null.
 */
package com.siemens.mp;

import java.util.Vector;

public class MIDlet {
    public static final String PROPERTY = "com.siemens.mp.commandLine";

    public static String[] getCommandLine() {
        String line = System.getProperty(PROPERTY);
        if (line == null) {
            return null;
        }
        Vector args = new Vector();
        int start = 0;
        int end;
        while ((end = line.indexOf('|', start)) != -1) {
            args.addElement(line.substring(start, end));
            start = end + 1;
        }
        args.addElement(line.substring(start));
        String[] result = new String[args.size()];
        args.copyInto(result);
        return result;
    }
}
