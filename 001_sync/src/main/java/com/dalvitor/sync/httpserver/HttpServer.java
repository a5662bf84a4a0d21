package com.dalvitor.sync.httpserver;

import com.dalvitor.sync.network.CertificateIdentity;
import com.dalvitor.sync.network.SocketManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import juno.io.IOUtils;
import juno.util.Dates;
import juno.util.Strings;

/**
 * Handles HTTP requests on the sockets accepted by {@link SocketManager}, dispatching them to
 * the configured {@link HttpRoutes} and falling back to serving static files.
 *
 * @see ExecutorService
 */
public class HttpServer extends SocketManager {

	public interface OnRawRequestListener {
		void onRawRequest(Socket socket, byte[] rawRequest) throws Exception;
	}

	/**
	 * Provides the mapping between user requested route & resource(s)
	 */
	public final HttpRoutes routes;

	/**
	 * All global middlewares will be placed here for processing the request before
	 * processing by the processHttpRequest method.
	 */
	public final List<Middleware> middlewares = new ArrayList<>();

	/**
	 * The {@link File} instance of the root directory.
	 */
	public File publicHtml;

	public HttpServer.OnRawRequestListener onRawRequestListener;

	/**
	 * Creates a server with the given identity, routes and executor.
	 *
	 * @param identity        Provides the security and encryption feature
	 * @param routes          Provides the mapping between the URI and the routable interface
	 * @param executorService {@link ExecutorService} instance to handle the {@link HttpServer} request
	 */
	public HttpServer(CertificateIdentity identity, HttpRoutes routes, ExecutorService executorService) {
		super(identity, executorService);
		this.routes = routes;
	}

	/**
	 * An alternative constructor for {@link HttpServer} class
	 *
	 * @param identity Provides the security and encryption feature
	 * @param service  {@link ExecutorService} instance to handle the {@link HttpServer} request
	 */
	public HttpServer(CertificateIdentity identity, ExecutorService service) {
		super(identity, service);
		this.routes = new HttpRoutes();
	}

	/**
	 * Creates a server with the given identity and routes, using the shared executor pool.
	 *
	 * @param identity {@link CertificateIdentity} Provides the security and encryption feature
	 * @param routes   {@link HttpRoutes} Provides the mapping between the URI and the routable interface
	 */
	public HttpServer(CertificateIdentity identity, HttpRoutes routes) {
		super(identity, SocketManager.EXECUTOR_SERVICE_POOL);
		this.routes = routes;
	}

	/**
	 * Creates a server with the default {@link SocketManager} settings and the given routes.
	 *
	 * @param routes {@link HttpRoutes} Provides the mapping between the URI and the routable interface
	 */
	public HttpServer(HttpRoutes routes) {
		super();
		this.routes = routes;
	}

	/**
	 * Creates a server with the default {@link SocketManager} settings and empty {@link HttpRoutes}.
	 */
	public HttpServer() {
		super();
		this.routes = new HttpRoutes();
	}

	/**
	 * Process http request.
	 *
	 * @param socket the socket
	 */
	@Override
	public void handleRequest(Socket socket) {
		try (InputStream in = socket.getInputStream()) {
			try (OutputStream out = socket.getOutputStream()) {
				// process http request
				final HttpRequestIO request = new HttpRequestIO();
				request.extractSocketMetadata(socket);
				final InputStreamWithCapture capture = new InputStreamWithCapture(in);
				final boolean isHttpRequest = request.parseRequest(capture);
				if (isHttpRequest) {
					System.out.println(request.requestLine);
					final HttpResponseIO response = processHttpRequest(request);
					if (response != null && !socket.isClosed()) {
						applyResponseHeaders(request, response);
						System.out.println("HTTP/1.1 " + response.code + " " + response.status + ": " + request.method + " " + request.uri);
						response.writeTo(out);
					}
				} else {
					final ByteArrayOutputStream requestBody = capture.consume();
					if (this.onRawRequestListener != null) {
						onRawRequestListener.onRawRequest(socket, requestBody.toByteArray());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		IOUtils.closeQuietly(socket);
	}

	/**
	 * Processes an incoming HTTP request. Runs the global middlewares, then looks up a
	 * matching route and method; if none is found, the request URI is served as a file
	 * from the root directory, and without a root directory it is not found.
	 *
	 * @param request {@link HttpRequestIO} instance from the client
	 * @return {@link HttpResponseIO} instance as response
	 */
	public HttpResponseIO processHttpRequest(HttpRequestIO request) throws Exception {
		if (request.method == null || request.uri == null) {
			return HttpResponseIO.notFound(); // no method or uri
		}
		for (Middleware middleware : middlewares) {
			if (!middleware.validate(request)) {
				return HttpResponseIO.forbidden("Request blocked by middleware");
			}
		}
		try {
			final HttpRoutes.Resource resource = this.routes.getResource(request.uri);
			if (resource != null) {
				final HttpMethod method = resource.getMethod(request.method);
				if (method != null) { // allowed
					if (method.middleware != null && !method.middleware.validate(request)) {
						return HttpResponseIO.forbidden("Request blocked by middleware");
					}
					return method.handle.call(request);
				} else if ("OPTIONS".equalsIgnoreCase(request.method)) {
					// For CORS preflight request
					return handleCorsPreflightRequest(request, resource);
				}
			}
			// no route found!
			final String requestUri = request.uri.replace('/', File.separatorChar); // absolute path to resource relative from root
			final File src = source(new File(URLDecoder.decode(requestUri)));
			if (this.publicHtml == null || !isInsidePublicHtml(src)) {
				return HttpResponseIO.notFound();
			}
			return renderFile(src, request.uri);
		} catch (Exception e) {
			final Throwable cause = e.getCause();
			if (cause != null) {
				cause.printStackTrace();
				return HttpResponseIO.internalError(cause.getMessage());
			} else {
				e.printStackTrace();
				return HttpResponseIO.internalError(e.getMessage());
			}
		}
	}

	/**
	 * Handles CORS preflight requests.
	 *
	 * @param request  The incoming HTTP request.
	 * @param resource The resource that the request is targeting.
	 * @return An appropriate response for the preflight request.
	 */
	public HttpResponseIO handleCorsPreflightRequest(HttpRequestIO request, HttpRoutes.Resource resource) {
		HttpResponseIO response = new HttpResponseIO(200);
		response.header("Access-Control-Allow-Methods", Strings.join(resource.methods, ", "));
		response.header("Access-Control-Allow-Headers", "Content-Type, Authorization");
		return response;
	}

	/**
	 * Method to apply the common response headers in the HTTP response: Server, Date,
	 * Connection and the CORS headers.
	 *
	 * @param httpRequest  {@link HttpRequestIO} instance received from the client
	 * @param httpResponse {@link HttpResponseIO} instance
	 */
	public void applyResponseHeaders(HttpRequestIO httpRequest, HttpResponseIO httpResponse) {
		httpResponse.header("Server: JavaServer");
		httpResponse.header("Date: " + Dates.format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", new Date()));
		httpResponse.header("Connection: keep-alive");
		httpResponse.header("Access-Control-Allow-Origin: *");
		httpResponse.header("Access-Control-Allow-Credentials: true");
	}

	/**
	 * A utility method to resolve the requested file against the root directory, if one is set.
	 *
	 * @param requestUri {@link File} built from the URI requested by the client
	 * @return the {@link File} instance of the HTTP file
	 */
	public File source(final File requestUri) {
		if (this.publicHtml != null) {
			return new File(this.publicHtml, requestUri.toString());
		}
		return requestUri;
	}

	private boolean isInsidePublicHtml(final File file) throws IOException {
		final String base = new File(this.publicHtml, "").getCanonicalPath();
		final String path = file.getCanonicalPath();
		final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * A utility method for rendering a requested file as {@link HttpResponseIO} object
	 *
	 * @param src {@link File} instance to be processed.
	 * @return {@link HttpResponseIO} the instance of the HTTP response to the client
	 */
	public HttpResponseIO renderFile(File src, String url) throws Exception {
		if (!src.exists()) {
			return HttpResponseIO.notFound(src.toString());
		}
		if (src.isDirectory()) {
			return renderDirectory(src, url);
		}
		String type = URLConnection.guessContentTypeFromName(src.getName());
		try (InputStream stream = new BufferedInputStream(new FileInputStream(src))) {
			if (type == null) {
				type = URLConnection.guessContentTypeFromStream(stream); // read from the file content
				if (type == null) {
					type = "text/html"; // default guess fallback to 'text/html'
				}
			}
			return new HttpResponseIO(200).stream(stream, type);
		}
	}

	/**
	 * A utility method that renders the children of the directory {@code src} as an Html listing,
	 * or renders its index file if one exists.
	 *
	 * @return the {@link HttpResponseIO} instance
	 */
	public HttpResponseIO renderDirectory(final File src, final String url) throws Exception {
		final StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		for (final File it : src.listFiles()) {
			if (it.isFile() && it.getName().startsWith("index.")) {
				return renderFile(it, url);
			}
			final String name = it.getName() + (it.isDirectory() ? "/" : "");
			final String href = url.equals("/") ? ("/" + it.getName()) : (url + "/" + it.getName());
			sb.append("<p><a href='" + href + "'>");
			sb.append(name);
			sb.append("</a></p>");
		}
		sb.append("</html>");
		return new HttpResponseIO(200).html(sb.toString());
	}


}
