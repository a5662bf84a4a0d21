// Stand-in for the juno library (not on Maven Central): Base64 through the JDK's codec.
package juno.util;

public final class Base64 {

    private Base64() {
    }

    public static java.util.Base64.Encoder getEncoder() {
        return java.util.Base64.getEncoder();
    }
}
