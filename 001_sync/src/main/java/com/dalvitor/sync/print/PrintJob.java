/*
 * Sends one print payload to one or more printer sockets and reports the outcome through global
 * Events and an optional PrintListener. A Builder gathers the printers and content chunks, and
 * build freezes them into arrays. execute joins the chunk bytes into one array and Base64-encodes
 * it for the listener events. It lets the listener cancel, then opens, writes and closes each
 * printer in turn. Any error is reported to Events and the listener and then rethrown.
 * printCompiled first runs the text through PrintScript and an ESC/POS XML parser, and sends
 * binary ESC/POS output when the parser finds documents, otherwise the compiled text in the given
 * charset.
 */
package com.dalvitor.sync.print;

import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.service.FileWatcherError;
import com.dalvitor.sync.utils.CharsetUtil;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Log;
import com.ribetec.sdk.escpos.EscPosXmlParse;
import com.ribetec.sdk.printer.OutputStreamPrinter;
import com.ribetec.sdk.printer.PrinterSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import juno.util.Base64;
import juno.util.Strings;

public class PrintJob {

    public final PrinterSocket[] printers;
    private final PrintListener printListener;
    // Store the parsed Print chunks
    private final PrintChunk[] chunks;

    /**
     * Captures the ^PQ command and up to three optional comma-separated fields; for "^PQ1,0,1,Y"
     * the groups are "1", "0", "1" and "Y".
     */
    public static final Pattern PQ_PATTERN = Pattern.compile("\\^PQ(\\d+)(?:,(\\d+))?(?:,(\\d+))?(?:,([Y|N]))?");

    /**
     * toArray builds new arrays, so later changes to the builder's lists do not alter a built job.
     */
    public PrintJob(Builder b) {
        this.printers = b.printers.toArray(new PrinterSocket[0]);
        this.printListener = b.printListener;
        this.chunks = b.chunks.toArray(new PrintChunk[0]);
    }

    /**
     * With no listener the print always proceeds; otherwise the listener's boolean decides, and
     * false cancels the job in execute.
     */
    private boolean notifyBeforePrint(PrintListener.Event evt) throws Exception {
        Log.d("PrintJob.onBeforePrint:\n\tcontent: %s\n\tprinter: '%s'", evt.contentBase64, Strings.join(evt.sockets, socket -> socket.getId()));
        if (this.printListener != null)
            return printListener.onBeforePrint(evt);
        return true;
    }

    private boolean notifyAfterPrint(PrintListener.Event evt) throws Exception {
        Events.notifySuccess(Lang.get("job.printed.successfully.in", Strings.join(evt.sockets, socket -> socket.getId())));
        Events.notifyLog(evt.contentBase64);
        if (this.printListener != null)
            return this.printListener.onAfterPrint(evt);
        return true;
    }

    /**
     * Two separate error events are posted: one wrapping the exception, one carrying the Base64
     * payload so the failed content can be inspected.
     */
    private void notifyOnError(PrintListener.ErrorEvent evt) {
        Events.notifyError(new FileWatcherError(evt.error));
        Events.notifyError(new FileWatcherError(evt.contentBase64));
        if (this.printListener != null)
            this.printListener.onError(evt);
    }

    public void execute() throws Exception {
        // An empty job returns before any listener or Events call, so nothing is reported at all.
        if (this.chunks.length == 0) {
            Log.d("PrintJob.execute: no chunks to print.");
            return;
        }

        // Concatenate all parsed chunks directly into a byte array
        byte[] all = concatAllBytes(this.chunks);
        // The Base64 form is only for logging and listener events; the raw bytes in all are what
        // reach the printers.
        String sBase64 = Base64.getEncoder().encodeToString(all);
        PrintListener.Event evt = new PrintListener.Event(this.printers, sBase64);

        // Exceptions thrown by the listener callbacks land in the same catch as send failures, so
        // they also trigger onError before propagating.
        try {
            if (!notifyBeforePrint(evt)) {
                Log.d("PrintJob.execute: Print canceled, skipping execution.");
                return;
            }

            // **ONE connection per PrinterSocket only**
            sendToPrintersBatch(all, this.printers);
            notifyAfterPrint(evt);
        } catch (Exception err) {
            notifyOnError(new PrintListener.ErrorEvent(evt, err));
            throw err;
        }
    }

    private static byte[] concatAllBytes(PrintChunk[] chunks) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            for (PrintChunk c : chunks)
                baos.write(c.toBytes());
            return baos.toByteArray();
        }
    }

    /**
     * An empty printer array sends nothing and throws nothing.
     */
    private static void sendToPrintersBatch(byte[] content, PrinterSocket[] printers) throws Exception {
        // fast path
        if (printers.length == 1) {
            sendContent(content, printers[0]);
            return;
        }

        List<Throwable> errors = new ArrayList<>();

        // A failing printer does not stop delivery to the rest; for three printers where two fail,
        // the third still prints and one IOException joining both errors with "; " is thrown.
        for (PrinterSocket socket : printers) {
            try {
                sendContent(content, socket);
            } catch (Exception error) {
                errors.add(error);
            }
        }

        // if there was an error in any printer, throw it so it can be notified to the listeners
        if (!errors.isEmpty()) {
            throw new IOException(Strings.join(errors, "; "));
        }
    }

    private static void sendContent(byte[] content, PrinterSocket printer) throws Exception {
        try {
            // A failed open is rethrown at once and close is never called for it, since the
            // finally below only guards the write.
            printer.open(4000L);
        } catch (Exception e) {
            throw new IOException("Could not connect to the printer '" + printer.getId() + "': " + e.getMessage(), e);
        }
        try {
            printer.write(content);
        } catch (Exception e) {
            throw new IOException("Error sending information to the printer '" + printer.getId() + "': " + e.getMessage(), e);
        } finally {
            // Closes with the socket's own disconnectionTimeout, whether or not the write
            // succeeded.
            printer.close(printer.disconnectionTimeout);
        }
    }

    /**
     * Printers named inside the script are added after the passed sockets, so both receive the
     * job. When the ESC/POS parse yields documents, their binary output is sent and charset is not
     * used.
     */
    public static void printCompiled(String compiledZPL, String charset, PrinterSocket... sockets) throws Exception {
        Objects.requireNonNull(sockets, "sockets");
        Objects.requireNonNull(compiledZPL, "content");
        PrintScript script = PrintScript.parse(compiledZPL);
        String compiledZPL2 = script.compileOutput();
        EscPosXmlParse epp = EscPosXmlParse.parseXml(compiledZPL2, false);
        Builder b = new Builder().addPrinters(sockets).addPrinters(script.printers);
        if (!epp.documents.isEmpty()) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                epp.writeTo(baos);
                b.addContent(baos.toByteArray());
            }
        } else
            b.addContent(compiledZPL2, charset);
        b.build().execute();
    }

    /**
     * Same flow as the varargs overload, for a Collection of sockets.
     */
    public static void printCompiled(String compiledZPL, String charset, Collection<PrinterSocket> sockets) throws Exception {
        Objects.requireNonNull(sockets, "sockets");
        Objects.requireNonNull(compiledZPL, "content");
        PrintScript script = PrintScript.parse(compiledZPL);
        String compiledZPL2 = script.compileOutput();
        EscPosXmlParse epp = EscPosXmlParse.parseXml(compiledZPL2, false);
        Builder b = new Builder().addPrinters(sockets).addPrinters(script.printers);
        if (!epp.documents.isEmpty()) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                epp.writeTo(baos);
                b.addContent(baos.toByteArray());
            }
        } else
            b.addContent(compiledZPL2, charset);
        b.build().execute();
    }

    /**
     * Sends the bytes unchanged, with no script or ESC/POS parsing.
     */
    public static void printByteArray(byte[] data, PrinterSocket... sockets) throws Exception {
        Objects.requireNonNull(sockets, "sockets");
        Objects.requireNonNull(data, "content");
        Builder b = new Builder().addPrinters(sockets).addContent(data);
        b.build().execute();
    }

    public static void printByteArray(byte[] data, Collection<PrinterSocket> sockets) throws Exception {
        Objects.requireNonNull(sockets, "sockets");
        Objects.requireNonNull(data, "content");
        Builder b = new Builder().addPrinters(sockets).addContent(data);
        b.build().execute();
    }

    /**
     * Runs a sample ZPL label through PrintScript and writes the UTF-8 result to standard output
     * through an OutputStreamPrinter instead of a network printer.
     */
    public static void main(String[] args) throws Exception {

        PrinterSocket defaultPrinter = new OutputStreamPrinter(System.out);

        String fullLabel = """
                ^XA
                ^MNN
                ^PW609
                ^LL403
                ^PON
                ^CI28
                ^FO38,30^GB545,349,5^FS
                ^FO85,60^A0N,33,33^FH^FD@INPUT('text','Ingresa un texto')^FS
                ^FO170,100^A0N,33,33^FH^FD$ Dollar - \u20ac Euro^FS
                ^FO170,130^A0N,33,33^FH^FDL Lambda - ¥ Yen^FS
                ^FO150,180^A0N,33,33^FH^FDSpecial characters: ^FS
                ^FO150,210^A0N,33,33^FH^FDñ á é í ó ú characters^FS
                ^BY2,2,44^FO90,280^BCN,,Y,N
                ^FD123456789012^FS
                ^FO465,20^BQN,2,4
                ^FH\\^FDLA,123456789012^FS
                ^PQ1,0,1,Y
                ^XZ
                """;

        PrintScript labelContent = PrintScript.parse(fullLabel);

        PrintJob job = new PrintJob.Builder()
                .addPrinter(defaultPrinter)
                .addPrinters(labelContent.printers)
                .addContent(labelContent.compileOutput(), "UTF-8")
                .build();

        job.execute();
    }

    /**
     * Printers keep insertion order and duplicates are not removed, so a printer added twice is
     * opened and written twice.
     */
    public static final class Builder {
        private final List<PrinterSocket> printers = new ArrayList<>();
        private final List<PrintChunk> chunks = new ArrayList<>();
        private PrintListener printListener;

        public Builder addPrinter(PrinterSocket printer) {
            if (printer == null) throw new IllegalArgumentException("printer is null");
            printers.add(printer);
            return this;
        }

        /**
         * A null collection is ignored, but a null element throws after the elements before it
         * have already been added.
         */
        public Builder addPrinters(Collection<? extends PrinterSocket> printers) {
            if (printers == null)
                return this;
            for (PrinterSocket p : printers) {
                if (p == null) throw new IllegalArgumentException("printers contains null");
                this.printers.add(p);
            }
            return this;
        }

        public Builder addPrinters(PrinterSocket... printers) {
            if (printers == null)
                return this;
            for (PrinterSocket p : printers) {
                if (p == null) throw new IllegalArgumentException("printers contains null");
                this.printers.add(p);
            }
            return this;
        }

        /**
         * The charset is stored as given, null included, and only applied when the chunk is turned
         * into bytes.
         */
        public Builder addContent(String content, String charset) {
            if (content == null) throw new IllegalArgumentException("content is null");
            this.chunks.add(new StringChunk(content, charset));
            return this;
        }

        public Builder addContent(byte[] content) {
            if (content == null) throw new IllegalArgumentException("content is null");
            this.chunks.add(new BytesChunk(content));
            return this;
        }

        public Builder listener(PrintListener printListener) {
            this.printListener = printListener;
            return this;
        }

        public PrintJob build() {
            return new PrintJob(this);
        }
    }

    /**
     * Each chunk turns into bytes independently, and execute concatenates them in the order they
     * were added.
     */
    private sealed interface PrintChunk permits StringChunk, BytesChunk {
        byte[] toBytes();

        String toPreviewString();

        boolean isZplLike();
    }

    private static final class StringChunk implements PrintChunk {
        private final String content;
        private final String charset;

        private StringChunk(String content, String charset) {
            this.content = Objects.requireNonNull(content, "content");
            this.charset = charset;
        }

        @Override
        public byte[] toBytes() {
            // Encoding happens at execute time, not when the chunk is added.
            return CharsetUtil.toBytes(content, charset);
        }

        @Override
        public String toPreviewString() {
            return content;
        }

        @Override
        public boolean isZplLike() {
            // True if any one marker appears, for example text with "^XA" but no "^XZ".
            return content.contains("^XA") || content.contains("^XZ") || content.contains("^PQ");
        }

        public String charset() {
            return charset;
        }
    }

    private static final class BytesChunk implements PrintChunk {
        private final byte[] content;

        private BytesChunk(byte[] content) {
            this.content = Objects.requireNonNull(content, "content");
        }

        @Override
        public byte[] toBytes() {
            // Returns the caller's array itself, so changes made to it after addContent and before
            // execute show up in the printed bytes.
            return content;
        }

        @Override
        public String toPreviewString() {
            // treat as latin1 just for preview/logging
            return CharsetUtil.toString(content, "ISO-8859-1");
        }

        @Override
        public boolean isZplLike() {
            // Raw bytes are never inspected for ZPL markers.
            return false;
        }
    }


}
