package com.cyrelix.lib.java.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Java输出流
 *
 */
public class JavaPrintStream extends PrintStream {

    public JavaPrintStream(String filename) throws FileNotFoundException, UnsupportedEncodingException {
        // Auto-flush is on and text is encoded as UTF-8.
        super(new FileOutputStream(filename), true, "UTF-8");
    }

    public JavaPrintStream(OutputStream outs) throws FileNotFoundException, UnsupportedEncodingException {
        super(outs, true, "UTF-8");
    }

    /**
     * tabIndent indicates the tab count before each printed line.
     */
    private int mTabIndent = 0;

    /**
     * Print line function, format input string like below<br/>
     * 1. If begin with '}', reduce the tab to indent<br/>
     * 2. If contains '{', add the tab to indent for the following lines,
     *    unless it also contains '}' without beginning with it<br/>
     * 3. print the indented string with "\n" at end
     */
    public PrintStream prfln(String format, Object... args) {
        // e.g. "if (x) {", "a();", "} else {", "}" print at depths 0, 1, 0, 0. "{ a(); }" leaves
        // the depth unchanged.
        boolean isCurIndent = false;
        if (format.trim().startsWith("}")) {
            isCurIndent = true;
            // Not floored at zero. An unmatched '}' makes the depth negative, and lines print
            // without indent until it recovers.
            --mTabIndent;
        }

        String indentString = "";
        for (int i = 0; i < mTabIndent; ++i) {
            indentString += "\t";
        }

        if (format.contains("{")) {
            ++mTabIndent;
            if (format.contains("}") && !isCurIndent) {
                --mTabIndent;
            }
        }
        // format is a printf pattern, so a literal '%' must be written as "%%". Lines end with
        // "\n", not the platform separator.
        return super.printf(indentString + format + "\n", args);
    }

}
