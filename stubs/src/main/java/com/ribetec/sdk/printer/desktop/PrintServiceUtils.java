// Stand-in for the ribetec printer SDK: look-ups of the operating system's print services (javax.print).
package com.ribetec.sdk.printer.desktop;

import java.util.Arrays;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JComboBox;

public final class PrintServiceUtils {

    private PrintServiceUtils() {
    }

    /** Chooses which print services a look-up keeps. */
    public interface Filter {
        boolean accept(PrintService service);

        static Filter acceptAll() {
            return service -> true;
        }
    }

    /** The installed print services the filter accepts, in the system's order. */
    public static PrintService[] lookup(Filter filter) {
        return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .filter(filter::accept).toArray(PrintService[]::new);
    }

    /** The system's default print service, or null when there is none. */
    public static PrintService lookupDefault() {
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    /** Adds the name of every installed print service to the combo. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fill(JComboBox combo) {
        for (PrintService service : lookup(Filter.acceptAll()))
            combo.addItem(service.getName());
    }
}
