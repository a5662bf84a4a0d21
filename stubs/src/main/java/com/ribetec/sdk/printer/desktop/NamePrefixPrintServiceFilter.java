// Stand-in for the ribetec printer SDK: keeps the print services whose name starts with one of the given prefixes.
package com.ribetec.sdk.printer.desktop;

import java.util.Arrays;
import java.util.Locale;
import javax.print.PrintService;

/** Prefixes are trimmed and compared without case; blank ones are ignored, and none at all accepts every service. */
public class NamePrefixPrintServiceFilter implements PrintServiceUtils.Filter {

    private final String[] prefixes;

    public NamePrefixPrintServiceFilter(String... prefixes) {
        this.prefixes = Arrays.stream(prefixes).map(p -> p.trim().toLowerCase(Locale.ROOT))
                .filter(p -> !p.isEmpty()).toArray(String[]::new);
    }

    @Override
    public boolean accept(PrintService service) {
        String name = service.getName().toLowerCase(Locale.ROOT);
        return prefixes.length == 0 || Arrays.stream(prefixes).anyMatch(name::startsWith);
    }
}
