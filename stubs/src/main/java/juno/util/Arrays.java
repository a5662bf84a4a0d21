// Stand-in for the juno library (not on Maven Central): array helpers the program calls.
package juno.util;

public final class Arrays {

    private Arrays() {
    }

    public static String[] convertArrayToString(Object[] a) {
        String[] out = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = String.valueOf(a[i]);
        }
        return out;
    }
}
