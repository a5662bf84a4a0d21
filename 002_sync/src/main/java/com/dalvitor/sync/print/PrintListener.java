package com.dalvitor.sync.print;

import com.ribetec.sdk.printer.PrinterSocket;

/**
 * Hooks around one PrintJob. onBeforePrint returning false cancels the job silently.
 */
public interface PrintListener {

    boolean onBeforePrint(PrintListener.Event evt) throws Exception;

    boolean onAfterPrint(PrintListener.Event evt) throws Exception;

    void onError(PrintListener.ErrorEvent evt);

    /**
     * The printers of the job and its whole payload as Base64.
     */
    class Event {
        public final PrinterSocket[] sockets;
        public final String contentBase64;

        public Event(PrinterSocket[] sockets, String contentBase64) {
            this.sockets = sockets;
            this.contentBase64 = contentBase64;
        }
    }

    class ErrorEvent extends Event {
        public final Exception error;

        public ErrorEvent(Event evt, Exception error) {
            super(evt.sockets, evt.contentBase64);
            this.error = error;
        }
    }
}
