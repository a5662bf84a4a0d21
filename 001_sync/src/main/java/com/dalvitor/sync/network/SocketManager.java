package com.dalvitor.sync.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on one port, plain TCP or TLS when an identity is given, and hands every accepted socket
 * to {@link #handleRequest(Socket)} on the executor. The server socket is bound inside start, so a
 * busy port or a bad certificate is reported to the caller.
 */
public abstract class SocketManager {

	/**
	 * Shared by every server and kept across restarts, so stop never shuts it down. Its threads are
	 * daemons and don't keep the program alive.
	 */
	public static final ExecutorService EXECUTOR_SERVICE_POOL = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "SocketManager-worker");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * null means plain TCP.
	 */
	public final CertificateIdentity identity;

	public final ExecutorService executorService;

	private volatile ServerSocket serverSocket;

	private volatile boolean alive;

	public SocketManager() {
		this(null, EXECUTOR_SERVICE_POOL);
	}

	public SocketManager(CertificateIdentity identity, ExecutorService executorService) {
		this.identity = identity;
		this.executorService = executorService;
	}

	/**
	 * Called on a worker thread for every accepted connection.
	 */
	public abstract void handleRequest(Socket socket);

	/**
	 * Binds the port on every address, then runs the accept loop on its own thread. isAlive is
	 * already true when this returns.
	 */
	public synchronized void start(int port) throws Exception {
		stop();
		final ServerSocket server = identity == null ? new ServerSocket(port)
				: identity.newSSLSocketFactory().createServerSocket(port);
		serverSocket = server;
		alive = true;
		Thread thread = new Thread(() -> acceptLoop(server), "SocketManager:" + port);
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptLoop(ServerSocket server) {
		try {
			while (alive && !server.isClosed()) {
				try {
					final Socket socket = server.accept();
					executorService.submit(() -> handleRequest(socket));
				} catch (IOException e) {
					if (!server.isClosed()) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			if (serverSocket == server) {
				alive = false;
			}
		}
	}

	/**
	 * Closes the server socket, which ends the accept loop. Connections already accepted finish on
	 * their own.
	 */
	public synchronized void stop() {
		alive = false;
		ServerSocket server = serverSocket;
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isAlive() {
		return alive;
	}

	public boolean isPortOpen() {
		ServerSocket server = serverSocket;
		return server != null && server.isBound() && !server.isClosed();
	}

	/**
	 * The bound port, or -1 when not listening.
	 */
	public int getPort() {
		return isPortOpen() ? serverSocket.getLocalPort() : -1;
	}
}
