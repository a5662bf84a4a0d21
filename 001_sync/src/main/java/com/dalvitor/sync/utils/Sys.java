/*
 * Runs external commands, opens URLs and files through the desktop, and reports the OS and its
 * charset. exec turns any arguments into strings and starts the process. run and executeWithSudo
 * read its output through captureCommandOutput before waiting for exit. captureCommandOutput
 * drains stderr on a second thread, so the command can't block on a full pipe. runWithSudoPrompt
 * wraps executeWithSudo in a password dialog loop. The open methods come in pairs: one rethrows
 * failures as RuntimeException, the other only prints the message.
 */
package com.dalvitor.sync.utils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import juno.util.Arrays;
import juno.util.Strings;

import org.apache.commons.lang3.SystemUtils;

public final class Sys {
	private Sys() { }

	public static Process exec(Object ...args) throws IOException {
		// Each argument becomes a string and is passed to Runtime.exec as an array, so the first
		// is the program and no shell splits arguments. The joined text is built only when debug
		// logging is on.
		String[] sargs = Arrays.convertArrayToString(args);
		if (Log.isDebug()) {
			StringJoiner joiner = new StringJoiner(" ");
			for(String arg : sargs)
				joiner.add(arg);
			Log.d("Sys.exec: %s", joiner.toString());
		}
		Runtime runtime = Runtime.getRuntime();
		return runtime.exec(sargs);
	}

	public static String run(Object ...args) throws IOException {
		Process process = exec(args);			
		// Output is read before waitFor, so a command that writes a lot cannot stall while this
		// thread waits.
		String output = captureCommandOutput(process);
		int exitCode;
		try {
			exitCode = process.waitFor();
		}
		catch(InterruptedException e) {
			throw new IOException(e.getMessage(), e);
		}
		// A non-zero exit raises IOException carrying the captured output, which is stderr when
		// stdout was empty.
		if (exitCode!=0)
			throw new IOException(output);
		return output;
	}

	public static String captureCommandOutput(Process process) throws IOException {
		// The error stream is read alongside, so a full error pipe never blocks the command.
		FutureTask<String> errorTask = new FutureTask<>(() -> Utils.readLines(process.getErrorStream(), true));
		new Thread(errorTask).start();
		//Captures the normal command output
		String output = Utils.readLines(process.getInputStream(), true);
		// Any stdout text wins; stderr is then not read here, though its thread keeps draining it.
		if (Strings.isNotEmpty(output))
			return output;

		//Captures command error
		String error;
		try {
			error = errorTask.get();
		}
		catch(InterruptedException | ExecutionException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (Strings.isNotEmpty(error))
			return error;

		// Both streams empty gives an empty string, never null.
		return "";
	}

	public static CommandResult runWithSudoPrompt(Object ...args) {
		// Loops until a command succeeds. A failed run or an exception shows the message and asks
		// again, while Cancel or closing the dialog throws SecurityException.
		while(true) {
			JPasswordField passwordField = new JPasswordField();
			Object[] message = {"Enter administrator password:", passwordField};
			int option = JOptionPane.showConfirmDialog(null, message, "Authentication Required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (option==JOptionPane.OK_OPTION) {
				try {
					String passwordStr = new String(passwordField.getPassword());
					CommandResult result = executeWithSudo(args, passwordStr);
					if (!result.isSuccess) {
						JOptionPane.showMessageDialog(null, result.output, "Error entering password", JOptionPane.ERROR_MESSAGE);
					}
					else {
						return result;
					}
				}
				catch(Exception e) {
					JOptionPane.showMessageDialog(null, e.getMessage(), "Unexpected error", JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				throw new SecurityException("This option requires permissions");
			}
		}
	}

	/**
	 * Defaults describe a failed run with exit code -1 and empty output until executeWithSudo
	 * fills them in.
	 */
	public static final class CommandResult {
		public boolean isSuccess = false;
		public int exitCode = -1;
		public String output = "";
	}

	public static CommandResult executeWithSudo(Object[] args, String psw) throws IOException, InterruptedException {
		System.out.println("Sys.executeWithSudo: "+Strings.join(args, " "));

		ArrayList<String> command = new ArrayList<>();
		command.add("sudo");
		// -S makes sudo read the password from standard input instead of the terminal.
		command.add("-S");
		for (Object arg : args) {
			command.add(arg.toString());
		}

		CommandResult result = new CommandResult();

		Process process = exec(command.toArray());
		// Closing the stream right after the password line gives the command end of input, so it
		// cannot wait for more.
		try (OutputStream os = process.getOutputStream()) {
			System.out.println("Sys: write psw");
			Utils.writeLine(os, psw);
		}

		result.output = captureCommandOutput(process);

		// Wait for the process to finish
		System.out.println("Sys: wait for the process to finish");
		process.waitFor();
		result.exitCode = process.exitValue();
		// Exit code 0 is the only success.
		result.isSuccess = (result.exitCode==0);

		System.out.println(result.output);
		System.out.println("exit code: "+result.exitCode);

		return result;
	}

	/**
	 * Abre un enlace en el navegador predeterminado del sistema utilizando la clase Desktop.
	 * 
	 * @param url la URL del enlace a abrir.
	 */
	public static void openUrlException(String url) {
		Log.d("Sys.openUrlException: '%s'", url);
		Desktop desktop = Desktop.getDesktop();
		// Checked failures, including a malformed URL, are rethrown as RuntimeException with the
		// same message.
		try {
			desktop.browse(new URI(url));
		}
		catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Abre un enlace en el navegador predeterminado del sistema utilizando la clase Desktop.
	 * 
	 * @param url la URL del enlace a abrir.
	 */
	public static void openUrl(String url) {
		try {
			// Any failure is printed to standard error and swallowed, so callers continue without
			// an exception.
			openUrlException(url);
		}
		catch(Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Abre un fichero utilizando la clase Desktop.
	 * 
	 * @param file Fichero a abrir.
	 */
	public static void openFileException(File file) {
		Log.d("Sys.openFileException: '%s'", file);
		Desktop desktop = Desktop.getDesktop();
		try {
			desktop.open(file);
		}
		catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}


	/**
	 * Abre un fichero utilizando la clase Desktop.
	 * 
	 * @param file Fichero a abrir.
	 */
	public static void openFile(File file) {
		// Any failure is printed to standard error and swallowed, so callers continue without an
		// exception.
		try {
			openFileException(file);
		}
		catch(Exception e) {
			System.err.println(e.getMessage());
		}
	}

	public static String platform() {
		// Checks run in order Windows, macOS, Linux; any other OS yields "unknown".
		if (SystemUtils.IS_OS_WINDOWS)
			return "windows";
		if (SystemUtils.IS_OS_MAC)
			return "macos";
		if (SystemUtils.IS_OS_LINUX)
			return "linux";
		return "unknown";
	}

	public static String getCharsetByOS() {
		// Windows gets windows-1252; every other OS, macOS included, gets UTF-8.
		if (SystemUtils.IS_OS_WINDOWS) {
			return "windows-1252";
		} else if (SystemUtils.IS_OS_MAC_OSX) {
			return "UTF-8";
		} else {
			// Os.Linux y otros sistemas operativos
			return "UTF-8";
		}
	}

	public static void main(String[] args) throws IOException {
		// Runs ipconfig and prints its output; run throws IOException if it exits non-zero.
		String commandOutput = Sys.run("ipconfig");
		System.out.println(commandOutput);
	}

}
