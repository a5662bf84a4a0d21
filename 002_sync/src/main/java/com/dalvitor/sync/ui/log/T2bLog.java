/*
 * Keeps an in-memory record of typed log entries and broadcasts each new one. create builds an
 * entry stamped with the current time and appends it to a shared static list. It then sends the
 * entry through a class-wide event manager under the "onListener" event, which addListener
 * subscribes to. Each Type pairs a bracketed prefix, used by toString, with a color that callers
 * can pass to appendToPane. appendToPane writes styled text at the end of a text pane.
 */
package com.dalvitor.sync.ui.log;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import juno.concurrent.EventManager;
import juno.concurrent.OnMessage;
import juno.util.Dates;

public class T2bLog {
    public enum Type {
        LOG("LOG", Color.BLACK), ERROR("ERROR", Color.RED), SUCCESS("SUCCESS", Color.decode("#009688"));

        public final String prefix;
        public final Color color;

        Type(String prefix, Color color) {
            this.prefix = prefix;
            this.color = color;
        }
    }

    /**
     * Every entry made by create is appended to this shared list.
     */
    private static List<T2bLog> objects = new ArrayList<>();
    private static EventManager eventManager = EventManager.get(T2bLog.class);

    public Type type = Type.LOG;
    public String message;
    public Date date = new Date();

    @Override
    public String toString() {
        // Renders as "[ERROR] [<formatted date>] text" plus a newline, so entries appended one
        // after another to a pane each take their own line.
        return "[" + type.prefix + "] [" + Dates.dateTimeFormat(date) + "] " + message + "\n";
    }

    public static T2bLog create(Type type, String message) {
        T2bLog obj = new T2bLog();
        obj.type = type;
        obj.message = message;
        objects.add(obj);
        eventManager.send("onListener", obj);
        return obj;
    }

    /**
     * Listeners share the "onListener" event name with create, so each one receives every entry
     * created after it registers.
     */
    public static void addListener(OnMessage<T2bLog> onMessage) {
        eventManager.on("onListener", onMessage);
    }

    public static void appendToPane(JTextPane tp, String msg, Color c) {
        StyleContext sc = StyleContext.getDefaultStyleContext();
        AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, c);
        aset = sc.addAttribute(aset, StyleConstants.FontFamily, "Lucida Console");
        aset = sc.addAttribute(aset, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);

        // With the caret at the end and no selection, the attributes become the pane's input
        // attributes. replaceSelection then inserts msg there, so the text goes after the existing
        // content.
        int len = tp.getDocument().getLength();
        tp.setCaretPosition(len);
        tp.setCharacterAttributes(aset, false);
        tp.replaceSelection(msg);
    }

}
