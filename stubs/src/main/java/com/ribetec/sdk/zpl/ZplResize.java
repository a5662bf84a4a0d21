// Stand-in for the ribetec printer SDK: scales the dot-based positions and sizes of a ZPL text by a factor.
package com.ribetec.sdk.zpl;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZplResize {

    public float factor = 1f;

    /** Command (^A stands for every ^Af font command) -> indexes of its comma-separated parameters measured in dots. */
    private static final Map<String, int[]> SCALED = Map.ofEntries(
            Map.entry("FO", new int[]{0, 1}), Map.entry("FT", new int[]{0, 1}), Map.entry("LH", new int[]{0, 1}),
            Map.entry("LT", new int[]{0}), Map.entry("PW", new int[]{0}), Map.entry("LL", new int[]{0}),
            Map.entry("A", new int[]{1, 2}), Map.entry("CF", new int[]{1, 2}), Map.entry("FB", new int[]{0}),
            Map.entry("TB", new int[]{1, 2}), Map.entry("GB", new int[]{0, 1, 2}), Map.entry("GC", new int[]{0, 1}),
            Map.entry("GE", new int[]{0, 1, 2}), Map.entry("GD", new int[]{0, 1, 2}), Map.entry("BY", new int[]{0, 2}),
            Map.entry("BC", new int[]{1}), Map.entry("B3", new int[]{2}), Map.entry("BE", new int[]{1}),
            Map.entry("B2", new int[]{1}), Map.entry("BX", new int[]{1}), Map.entry("BQ", new int[]{2}));

    private static final Pattern COMMAND = Pattern.compile("\\^([A-Z@][A-Z0-9@])([^\\^~]*)");
    private static final Pattern NUMBER = Pattern.compile("^(\\s*)(\\d{1,9})(\\s*)$");

    public String scale(String zpl) {
        Matcher m = COMMAND.matcher(zpl);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String cmd = m.group(1);
            int[] indexes = SCALED.get(cmd.charAt(0) == 'A' ? "A" : cmd);
            String params = m.group(2);
            if (indexes != null) {
                String[] parts = params.split(",", -1);
                for (int i : indexes)
                    if (i < parts.length) parts[i] = scaleNumber(parts[i]);
                params = String.join(",", parts);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement("^" + cmd + params));
        }
        return m.appendTail(sb).toString();
    }

    /** A positive size stays at least 1 dot; anything that is not a plain number is kept. */
    private String scaleNumber(String part) {
        Matcher n = NUMBER.matcher(part);
        if (!n.matches()) return part;
        int v = Integer.parseInt(n.group(2));
        int scaled = Math.round(v * factor);
        return n.group(1) + (v > 0 ? Math.max(1, scaled) : 0) + n.group(3);
    }
}
