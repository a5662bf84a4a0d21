/*
 * Parses print job text that carries embedded command lines, pulls those commands out, and keeps
 * the remaining text for printing. parse runs three extractors in a fixed order. Each one takes
 * the text left by the previous one and adds printers or resize steps to its list. The resulting
 * PrintScript holds the stripped text and both lists, and compileOutput then scales the stripped
 * text by the last collected resize.
 */
package com.dalvitor.sync.print;

import com.dalvitor.sync.utils.Log;
import com.dalvitor.sync.utils.Utils;
import com.ribetec.sdk.printer.NetPrinter;
import com.ribetec.sdk.printer.PrinterSocket;
import com.dalvitor.sync.print.printer.DriverPrinter;
import com.ribetec.sdk.zpl.ZplResize;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import juno.util.Convert;
import juno.util.Lists;

/*
 * Рабочие команды для DALVITOR SYNC:  
 *   PRINTERNAME: имя или IP
 *   IP, PORT на следующей строке
 *   RESIZE
*/

public class PrintScript {

	/**
	 * Matches the keyword in all lower or all upper case together with the rest of its line, since
	 * . does not cross a line break.
	 */
	private static final Pattern PATTERN_PRINTER_NAME = Pattern.compile("(printername|PRINTERNAME):.+");
	/**
	 * Four dotted octets of 0 to 255, then a CRLF or LF line break, then the port digits on the
	 * next line.
	 */
	private static final Pattern PATTERN_IP_PORT = Pattern.compile("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b((\\r\\n)|(\\n))(\\d+)");
	private static final Pattern PATTERN_RESIZE = Pattern.compile("RESIZE +([0-9]+).([0-9]+)");
	private static final Pattern PATTERN_LABEL_FORMAT = Pattern.compile("(labelformat|LABELFORMAT):.+");
	/**
	 * Job text with every recognised command line removed; compileOutput scales this, not the raw
	 * input.
	 */
	public final String content;
	public final List<PrinterSocket> printers;
	public final List<ZplResize> zplResizes;

	public PrintScript(String content, List<PrinterSocket> printers, List<ZplResize> zplResizes) {
		this.content = content;
		this.printers = printers;
		this.zplResizes = zplResizes;
	}	
	
	public static PrintScript parse(String content) {
		List<PrinterSocket> printers = new ArrayList<>();
		List<ZplResize> zplResizes = new ArrayList<>();
		
		// Each step receives the text already stripped by the step before it.
		content = extractPrinterNames(content, printers);
		content = extractPrinterByIp(content, printers);
		content = extractResizeCommands(content, zplResizes);	
		 
		return new PrintScript(content, printers, zplResizes);
	}

	public static PrintScript parse(CharSequence content) {
		return parse(content.toString());
	}
	
	public static String extractPrinterNames(String content, List<PrinterSocket> out) {
		Matcher matcher = PATTERN_PRINTER_NAME.matcher(content);

		while (matcher.find()) {
			String printername = matcher.group();
			// Strips the keyword in any case plus at most one space, so both 'printername: X' and
			// 'PRINTERNAME:X' yield X.
			String name = printername.replaceFirst("(?i)printername: ?", "");
			// An IP value becomes a network printer on fixed port 9100; any other value is treated
			// as an installed driver printer name.
			out.add(Utils.isIP(name) ? new NetPrinter(name, 9100) : new DriverPrinter(name));
			// replace removes every identical copy of the line while the matcher keeps scanning
			// the unmodified input, so a repeated line still adds one printer per occurrence.
			content = content.replace(printername, "");
		}
		
		return content;
	}

	public static String extractPrinterByIp(String content, List<PrinterSocket> out) {
		Matcher matcher = PATTERN_IP_PORT.matcher(content);
		
		// Only the first IP-and-port block is taken; any later ones stay in the text.
		if (matcher.find()) {
			String ipAndPort = matcher.group();
			
			Matcher ipMatcher = Utils.IP_PATTERN.matcher(ipAndPort);
			
			if (ipMatcher.find()) {
				Matcher portMatcher = Pattern.compile("\\d+$").matcher(ipAndPort);
				
				if (portMatcher.find()) {
					// The port is the trailing digit run, e.g. a second line of 9101 gives port
					// 9101; 9100 is passed to Convert as the fallback.
					int port = Convert.toInt(portMatcher.group(), 9100);
					out.add(new NetPrinter(ipMatcher.group(), port));
				}
			}
			
			// The block is removed from the text even when no printer was added for it.
			content = content.replace(ipAndPort, "");
		}
		
		return content;
	}

	public static String extractResizeCommands(String content, List<ZplResize> out) {
		Matcher matcher = PATTERN_RESIZE.matcher(content);
		
		while (matcher.find()) {
			String resize = matcher.group();
			// 'RESIZE 1.5' leaves '1.5', giving a factor of 1.5.
			float factor = Convert.toFloat(resize.replace("RESIZE ", ""));
			ZplResize zplResize = new ZplResize();
			zplResize.factor = factor;
			out.add(zplResize);
			content = content.replace(resize, "");
		}
		
		return content;
	}
	
	public String compileOutput() throws Exception {
		Log.d("PrintScript.compileOutput");
		
		String newContent = content;
		
		// apply only last resize
		ZplResize lastResize = Lists.getLast(zplResizes);
		
		// With no RESIZE command the stripped content is returned unscaled.
		if (lastResize != null) {
			Log.d("PrintScript.apply: resize:" + lastResize.factor);
			newContent = lastResize.scale(newContent);
		}
		
		return newContent;
	}
}
