package com.dalvitor.sync.print;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Test stand-ins for printers: a raw TCP listener on 127.0.0.1 (a network printer) and a print
 * queue registered with javax.print (a driver printer). Each keeps the bytes of every job.
 */
public final class FakePrinters {

	private FakePrinters() {
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Next job as ISO-8859-1 text (one char per byte), or null after 10 s. */
	public static String next(BlockingQueue<byte[]> jobs) throws InterruptedException {
		byte[] job = jobs.poll(10, TimeUnit.SECONDS);
		return job == null ? null : new String(job, StandardCharsets.ISO_8859_1);
	}

	/** One job per TCP connection. */
	public static final class NetPrinter implements AutoCloseable {
		public final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();
		private final ServerSocket server;

		public NetPrinter() throws IOException {
			server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread thread = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						jobs.add(s.getInputStream().readAllBytes());
					} catch (IOException ignored) {
					}
				}
			});
			thread.setDaemon(true);
			thread.start();
		}

		/** host:port, as NetPrinter(uid) takes it. */
		public String address() {
			return "127.0.0.1:" + server.getLocalPort();
		}

		public int port() {
			return server.getLocalPort();
		}

		@Override
		public void close() throws IOException {
			server.close();
		}
	}

	/** Registers a queue named name with PrintServiceLookup; its jobs' bytes land in the returned queue. */
	public static BlockingQueue<byte[]> registerDriverPrinter(String name) {
		BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();
		ClassLoader loader = FakePrinters.class.getClassLoader();
		PrintService[] self = new PrintService[1];
		self[0] = (PrintService) Proxy.newProxyInstance(loader, new Class<?>[]{PrintService.class}, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getName":
				case "toString":
					return name;
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				case "isDocFlavorSupported":
					return true;
				case "getSupportedDocFlavors":
					return new DocFlavor[]{DocFlavor.BYTE_ARRAY.AUTOSENSE};
				case "createPrintJob":
					return Proxy.newProxyInstance(loader, new Class<?>[]{DocPrintJob.class}, (p, jm, jargs) -> {
						if (jm.getName().equals("print")) {
							jobs.add((byte[]) ((Doc) jargs[0]).getPrintData());
						}
						return jm.getName().equals("getPrintService") ? self[0] : null;
					});
				default:
					return m.getReturnType() == boolean.class ? false : null;
			}
		});
		PrintServiceLookup.registerService(self[0]);
		return jobs;
	}
}
