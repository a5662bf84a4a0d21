package com.dalvitor.sync.components;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.JTextArea;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * SQL editor with syntax highlighting and the Monokai theme bundled with RSyntaxTextArea.
 */
public class SQLMonokaiEditor {

    private final RSyntaxTextArea editor = new RSyntaxTextArea(20, 60);

    public SQLMonokaiEditor() {
        editor.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
        editor.setCodeFoldingEnabled(true);
        try (InputStream in = getClass().getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/monokai.xml")) {
            Theme.load(in).apply(editor);
        } catch (IOException e) {
            // Without the theme the editor keeps the default colours.
        }
    }

    public RSyntaxTextArea getEditor() {
        return editor;
    }

    /**
     * Wraps the editor in a scroll pane with line numbers.
     */
    public RTextScrollPane getScrollPane(JTextArea textArea) {
        return new RTextScrollPane(textArea, true);
    }
}
