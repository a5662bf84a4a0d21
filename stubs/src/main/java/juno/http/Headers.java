// Stand-in for the juno library (not on Maven Central): an ordered list of HTTP header name/value pairs.
package juno.http;

import java.util.ArrayList;
import java.util.List;

public class Headers {

    private final List<String[]> items = new ArrayList<>();

    public void add(String name, String value) {
        items.add(new String[]{name, value});
    }

    /**
     * Adds a "Name: value" line.
     */
    public void add(String line) {
        int i = line.indexOf(':');
        if (i > 0) {
            add(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
    }

    public int size() {
        return items.size();
    }

    public String getName(int i) {
        return items.get(i)[0];
    }

    public String getValue(int i) {
        return items.get(i)[1];
    }

    public String getValue(String name, String def) {
        for (String[] item : items) {
            if (item[0].equalsIgnoreCase(name)) {
                return item[1];
            }
        }
        return def;
    }

    public long getContentLength() {
        try {
            return Long.parseLong(getValue("Content-Length", "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getContentType() {
        return getValue("Content-Type", null);
    }

    public String getContentDisposition() {
        return getValue("Content-Disposition", null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String[] item : items) {
            sb.append(item[0]).append(": ").append(item[1]).append('\n');
        }
        return sb.toString();
    }
}
