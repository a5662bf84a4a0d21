package com.dalvitor.sync.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

/**
 * Single-instance base: the first process binds a loopback port and serves peers; later launches
 * hand their arguments to it through notifyRunningInstance and then stop.
 */
public abstract class BaseApp {
  /**
   * Non-null before boot so subclasses can query options even when boot has not run.
   */
  protected CommandLine cmd = new CommandLine(){}; // Initialize with an empty CommandLine instance
  private ServerSocket singleInstanceSocket;

  protected void onStart() throws Exception{}
  protected void onStop() {
    // Clean up the single instance socket
    if (singleInstanceSocket != null) {
      try {
        singleInstanceSocket.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void boot(Options options, String... args) throws Exception {
    cmd = (new DefaultParser()).parse(options, args);
    // Get the current Runtime instance
    Runtime runtime = Runtime.getRuntime();
    // Register the emergency shutdown hook
    runtime.addShutdownHook(new Thread(this::onStop)); // Calls onStop() when the JVM exits
    onStart();
  }

  /**
   * Ensures that only one instance of the application is running. If another instance is detected,
   * it connects to the existing instance and sends the provided arguments.
   *
   * @param port the port to listen for single-instance detection.
   * @param options options.
   * @param args the command-line arguments to send to the existing instance.
   * @throws Exception if an unexpected error occurs.
   * @return true if the application is launched as the first instance, false if an existing instance handled the arguments.
   */
  public boolean launchSingleInstance(int port, Options options, String... args) throws Exception {
    try {
      // Attempt to start the single-instance socket
      singleInstanceSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      // Boot runs only after the bind succeeds, so a second instance never calls onStart.
      boot(options, args);
      spawnPeerAcceptLoop(); // is listening for requested based on single instance socket

      return true; // Indicates this is the first instance of the application
    } catch (IOException e) {
      // An IOException thrown by boot or onStart is also caught here; since the socket is then
      // bound, it is rethrown like any non-bind error, so false is returned only after a running
      // instance was notified.
      if (e instanceof BindException && singleInstanceSocket == null)
        connectToRunningInstance(port, args);
      else
        handleUnexpectedIOException(e);
      return false; // Indicates this is not the first instance of the application
    }
  }

  protected abstract void notifyRunningInstance(AppSocket t, String... args) throws IOException;
  protected abstract void handlePeerMessage(AppSocket t, String line) throws IOException;

  /**
   * Three attempts, one second apart; the third failure throws BindException. An interrupt during
   * the pause is ignored and the retries go on.
   */
  private void connectToRunningInstance(int port, String... args) throws IOException {
    int maxRetries = 3; // Maximum number of retries
    int attempts = 0;

    while (attempts < maxRetries) {
      try (Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), port)) {
        notifyRunningInstance(new AppSocket(clientSocket), args);
        return;
      } catch (IOException e) {
        System.err.println("Retry " + (attempts + 1) + ": " + e.getMessage());
        attempts++;
        if (attempts >= maxRetries) {
          throw new BindException("Error connecting to an existing instance on port '" + port + "': " + e.getMessage());
        }
        try {
          Thread.sleep(1000); // Brief pause before retrying
        } catch (InterruptedException ignored) {}
      }
    }
  }

  private void handleUnexpectedIOException(IOException e) throws IOException {
    throw new BindException("An unexpected IO error occurred: " + e.getMessage());
  }

  /**
   * The daemon thread does not keep the JVM alive. Each connection carries one line and is then
   * closed. A failure while handling one connection is logged and the next one is served; the loop
   * ends once the server socket is closed.
   */
  private void spawnPeerAcceptLoop() {
    Thread t = new Thread(() -> {
      try {
        do {
          if(singleInstanceSocket.isClosed())
            break;
          try (Socket clientSocket = singleInstanceSocket.accept()) {
            try (AppSocket appSocket = new AppSocket(clientSocket)) {
              // An empty string arrives when the peer closes without sending anything.
              String line = appSocket.readLine();
              handlePeerMessage(appSocket, line);
            }
          } catch (Exception e) {
            if (!singleInstanceSocket.isClosed())
              System.out.println("Error handling client connection: " + e.getMessage());
            if (singleInstanceSocket.isClosed())
              break;
          }
        } while (true);
      } catch (Exception ignored){
        System.out.println("Single instance socket closed.");
      }
    }, "single-instance-accept-loop");
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  public static class AppSocket implements AutoCloseable {
		public final Socket socket;

		public AppSocket(Socket s) {
			this.socket = s;
		}

		public int getPort() {
			return socket.getPort();
		}

		/**
		 * Default-charset bytes followed by the '\n' terminator that readLine stops on; both ends
		 * must use the same charset.
		 */
		public void sendLine(String v) throws IOException {
			OutputStream out = socket.getOutputStream();
			byte[] data = v.getBytes();
			out.write(data, 0, data.length);
			out.write('\n');
			out.flush();
		}

		public String readLine() throws IOException {
			InputStream is = socket.getInputStream();
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			int bytesRead;
			// Reads until a chunk contains '\n' or the stream ends. Text after the newline in the
			// same chunk stays in the result: "a\nb" is returned as "a\nb". Only outer whitespace
			// is trimmed.
			while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
				t.write(buffer, 0, bytesRead);
				String chunk = new String(buffer, 0, bytesRead);
				if (chunk.contains("\n")) // Ends reading when finds line break
					break;
			}
			return t.toString().trim();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

}
