// Stand-in for the ribetec printer SDK: renders <escpos> XML documents found in a text to ESC/POS bytes.
package com.ribetec.sdk.escpos;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The documents are {@code <escpos charset="IBM437">} elements holding, in order:
 * {@code <text align="left|center|right" bold="true" underline="true" size="1-8">line</text>},
 * {@code <feed lines="n"/>} and {@code <cut/>}. Any other text (ZPL, TSPL, plain) gives no documents.
 */
public class EscPosXmlParse {

    private static final Pattern DOCUMENT = Pattern.compile("<escpos\\b.*?</escpos>", Pattern.DOTALL);

    public final List<Document> documents = new ArrayList<>();

    /** A malformed document is skipped. */
    public static EscPosXmlParse parseXml(String text, boolean strict) {
        EscPosXmlParse parse = new EscPosXmlParse();
        Matcher m = DOCUMENT.matcher(text);
        while (m.find()) {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                builder.setErrorHandler(null); // no "[Fatal Error]" lines on stderr
                parse.documents.add(builder.parse(new ByteArrayInputStream(m.group().getBytes(StandardCharsets.UTF_8))));
            } catch (Exception e) {
            }
        }
        return parse;
    }

    public void writeTo(OutputStream out) throws IOException {
        EscPos escPos = new EscPos(out);
        for (Document doc : documents) {
            Element root = doc.getDocumentElement();
            String charset = root.hasAttribute("charset") ? root.getAttribute("charset") : "IBM437";
            escPos.init();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element e)) continue;
                switch (e.getTagName()) {
                    case "text" -> {
                        String align = e.getAttribute("align");
                        escPos.setJustification(align.equals("center") ? EscPos.Justification.Center
                                : align.equals("right") ? EscPos.Justification.Right : EscPos.Justification.Left);
                        int size = e.hasAttribute("size") ? Integer.parseInt(e.getAttribute("size")) - 1 : 0;
                        out.write(new byte[]{EscPos.ESC, 'E', (byte) (is(e, "bold") ? 1 : 0),
                                EscPos.ESC, '-', (byte) (is(e, "underline") ? 1 : 0), EscPos.GS, '!', (byte) (size << 4 | size)});
                        out.write(e.getTextContent().getBytes(charset));
                        out.write(new byte[]{'\n', EscPos.ESC, 'E', 0, EscPos.ESC, '-', 0, EscPos.GS, '!', 0});
                    }
                    case "feed" -> out.write(new byte[]{EscPos.ESC, 'd',
                            (byte) (e.hasAttribute("lines") ? Integer.parseInt(e.getAttribute("lines")) : 1)});
                    case "cut" -> out.write(new byte[]{EscPos.GS, 'V', 0});
                    default -> {
                    }
                }
            }
        }
    }

    private static boolean is(Element e, String attribute) {
        return Boolean.parseBoolean(e.getAttribute(attribute));
    }
}
