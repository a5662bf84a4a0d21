package com.dalvitor.sync.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Small reflection, stream and text helpers.
 */
public final class Utils {

    /**
     * A dotted IPv4 address; not anchored, so find() picks it out of a longer text.
     */
    public static final Pattern IP_PATTERN = Pattern.compile(
            "\\b(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\b");

    private Utils() {
    }

    /**
     * Public method of cls whose parameter types are given by class name.
     */
    public static Method getMethod(Class<?> cls, String name, String... paramTypeNames) throws Exception {
        Class<?>[] types = new Class<?>[paramTypeNames.length];
        for (int i = 0; i < types.length; i++)
            types[i] = Class.forName(paramTypeNames[i]);
        return cls.getMethod(name, types);
    }

    /**
     * Proxy implementing the named interface, every call going to h.
     */
    public static Object newInstance(String interfaceName, InvocationHandler h) throws Exception {
        Class<?> type = Class.forName(interfaceName);
        return Proxy.newProxyInstance(Utils.class.getClassLoader(), new Class<?>[]{type}, h);
    }

    /**
     * Reads the whole stream (platform charset); keepNewLines joins the lines with "\n".
     */
    public static String readLines(InputStream in, boolean keepNewLines) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
        String line;
        while ((line = reader.readLine()) != null) {
            if (keepNewLines && sb.length() > 0)
                sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    public static void writeLine(OutputStream out, String s) throws IOException {
        out.write((s + "\n").getBytes(Charset.defaultCharset()));
        out.flush();
    }

    public static boolean isIP(String s) {
        return s != null && IP_PATTERN.matcher(s.trim()).matches();
    }
}
