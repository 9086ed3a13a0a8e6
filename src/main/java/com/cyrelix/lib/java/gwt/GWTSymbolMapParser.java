/*
 * Turns a symbol map of comma-separated lines into a lookup from compiled symbol name to source
 * location, then uses it to rewrite client stack traces as source-level "Caused by" and "at" text.
 * getStackTrace walks paired type and frame lists, and for each pair printStackTrace fetches the
 * map through loadSymbolMap. loadSymbolMap reads the servlet resource once per permutation and
 * caches the parsed result in a static concurrent map. Each load parses with a fresh parser
 * instance, so one instance map is filled by one parse call.
 */
package com.cyrelix.lib.java.gwt;

import com.cyrelix.lib.core.JMLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * Parser for GWT symbolMaps files.
 */

public class GWTSymbolMapParser {
    /**
     * Keyed by the first field of each line; when a key repeats, the later line's symbol replaces
     * the earlier one.
     */
    private final Map<String, GWTSymbol> symbolMap = new HashMap<String, GWTSymbol>();

    public void parse(String lines) {
        int startIdx = 0;
        // Only newline-terminated lines are processed, so any text after the last '\n' is not
        // parsed.
        for (int idx = lines.indexOf('\n', 0); idx != -1; idx = lines.indexOf('\n', startIdx)) {
            processLine(lines.substring(startIdx, idx));
            startIdx = idx + 1;
        }
    }

    public Map<String, GWTSymbol> getSymbolMap() {
        return symbolMap;
    }

    private void processLine(String line) {
        // Each line must be non-empty and, unless it starts with '#', hold at least six fields
        // with an integer sixth field; otherwise an exception escapes parse.
        if (line.charAt(0) == '#') {
            return;
        }
        String[] fields = line.split(",");

        String symbolName = fields[0];
        String sourceName = fields[2];
        String sourceSymbolName = fields[3];
        String fileName = fields[4];
        String sourceLine = fields[5];

        // Keeps the package part of the dotted source name as a folder path, e.g. "com.foo.Bar"
        // gives "com/foo/"; a name without dots gives "".
        String path =
                sourceName.replace('.', '/').substring(0,
                        sourceName.replace('.', '/').lastIndexOf("/") + 1);
        // Keeps the file name after the last '/', so "x/y/Bar.java" combined with the path above
        // yields "com/foo/Bar.java".
        String source = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
        sourceSymbolName = sourceName + "::" + sourceSymbolName;

        GWTSymbol symbol = new GWTSymbol(path + source, Integer.parseInt(sourceLine), sourceSymbolName, fileName);

        symbolMap.put(symbolName, symbol);
    }

    public static String getStackTrace(ServletContext servletContext, String sessionId, String permutationId, List<String> typesList,
            List<StackTraceElement[]> stackList) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < typesList.size(); idx++) {
            // Pairs the two lists by index, so stackList must be at least as long as typesList.
            printStackTrace(servletContext, sb, sessionId, permutationId, typesList.get(idx), stackList.get(idx));
        }
        return sb.toString();
    }

    private static void printStackTrace(ServletContext servletContext, StringBuilder sb, String sessionId, String permutationId,
            String type, StackTraceElement[] stackTraces) {
        // When the map is null because loading failed, nothing is written for this cause, not even
        // its type.
        Map<String, GWTSymbol> symbolMap = loadSymbolMap(servletContext, sessionId, permutationId);
        if (symbolMap != null) {
            sb.append("\nCaused by: " + type);
            for (StackTraceElement stackTrace : stackTraces) {
                // Frames whose method name is not in the map are left out of the output.
                GWTSymbol symbol = symbolMap.get(stackTrace.getMethodName());

                if (symbol != null) {
                    // "::$" becomes ".", so "com.foo.Bar::$run" prints as
                    // "com.foo.Bar.run(Bar.java:12)".
                    sb.append("\n\tat " + symbol.getSourceSymbolName().replace("::$", ".") + "("
                            + symbol.getFileName().substring(symbol.getFileName().lastIndexOf("/") + 1) + ":" + symbol.getSourceLine() + ")");
                }
            }
        }
    }
    /**
     * The cache is keyed by permutationId only, so one loaded map serves every sessionId.
     */
    private static final Map<String, Map<String, GWTSymbol>> symbolMaps = new ConcurrentHashMap<String, Map<String, GWTSymbol>>();

    private static Map<String, GWTSymbol> loadSymbolMap(ServletContext servletContext, String sessionId, String permutationId) {
        Map<String, GWTSymbol> map = symbolMaps.get(permutationId);

        if (map == null) {
            try {
                // A missing resource gives null here, which makes the reader below throw; the
                // catch logs it and null is returned without caching, so the next call tries
                // again.
                InputStream is =
                        servletContext.getResourceAsStream("WEB-INF/deploy/" + sessionId + "/symbolMaps/" + permutationId + ".symbolMap");

                StringBuffer sb = new StringBuffer(1000);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                char[] buffer = new char[1024];
                int read;
                while ((read = br.read(buffer)) != -1) {
                    sb.append(String.valueOf(buffer, 0, read));
                    buffer = new char[1024];
                }
                br.close();
                String content = sb.toString();

                map = parseSymbolMap(content);
                // If two threads miss the cache at once, both parse and the later put replaces the
                // earlier map.
                symbolMaps.put(permutationId, map);
            } catch (Exception ex) {
                JMLog.uex(ex, "Unable to load symbol map: ");
            }
        }
        return map;
    }

    private static Map<String, GWTSymbol> parseSymbolMap(String lines) {
        GWTSymbolMapParser parser = new GWTSymbolMapParser();
        parser.parse(lines);
        return parser.getSymbolMap();
    }
}
