package com.dalvitor.sync.service;

import static com.dalvitor.sync.print.FakePrinters.next;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.json.JsonDB;
import com.dalvitor.sync.model.PrinterModel;
import com.dalvitor.sync.print.FakePrinters;
import com.dalvitor.sync.storage.AppData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The web-print server started by WebPrintService on the AppData ports, called over real HTTP and
 * HTTPS on 127.0.0.1. A TCP listener stands in for a network printer, a registered PrintService for
 * a driver printer.
 */
@Timeout(60)
class WebPrintServiceTest {

	/**
	 * Origin that request puts on every call; the origin test shows that a subdomain like this one
	 * passes the caller check.
	 */
	static final String ORIGIN = "https://app.dalvitor.com";
	/**
	 * Multipart delimiter written by multipart and repeated in each Content-Type header; the
	 * writeBlob call sends it quoted, so both header forms are exercised.
	 */
	static final String BOUNDARY = "----p2boundary";
	/**
	 * Listener saved below as the PrinterModel named Shipping, so /available reports it by its
	 * address with that name.
	 */
	static FakePrinters.NetPrinter net;
	/**
	 * Listener with no stored record; only the PrintScript header in the write test addresses it,
	 * by its port.
	 */
	static FakePrinters.NetPrinter extra;
	/**
	 * Receives each job sent to the registered driver printer; tests take jobs from it with next.
	 */
	static BlockingQueue<byte[]> driver;
	/**
	 * Kept so that stop deletes the same record that start saved.
	 */
	static PrinterModel saved;
	/**
	 * Plain HTTP port, chosen by freePort and written into AppData before the server starts.
	 */
	static int port;
	/**
	 * TLS port, set the same way; only send with the https scheme talks to it.
	 */
	static int sport;

	@BeforeAll
	static void start() throws Exception {
		net = new FakePrinters.NetPrinter();
		extra = new FakePrinters.NetPrinter();
		// Registering returns the queue through which the tests see what was printed to this
		// driver.
		driver = FakePrinters.registerDriverPrinter("P2 Label Driver");
		saved = new PrinterModel();
		saved.name = "Shipping";
		saved.address = net.address();
		// Saved before the server starts, so the listener's address is a stored printer with a
		// name when /available is asked.
		JsonDB.getDao(PrinterModel.class).save(saved);

		AppData appData = AppData.get();
		appData.webPrintPort = port = FakePrinters.freePort();
		appData.webPrintSafetyPort = sport = FakePrinters.freePort();
		// An empty printer filter and the UTF-8 code page; the first write test depends on the
		// code page, because it expects the UTF-8 bytes of é at the printer.
		appData.webFilterPrinter = "";
		appData.webCodePage = "UTF-8";
		appData.webIsHardwareAcceleration = false;
		// Must come after the AppData writes, because the server takes its ports and options from
		// AppData.
		WebPrintService.getInstance().start();
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the shared server before the listeners close; AppData.load then rereads the stored
		// settings, so the ports and options from start are discarded.
		WebPrintService.getInstance().stop();
		JsonDB.getDao(PrinterModel.class).delete(saved);
		net.close();
		extra.close();
		AppData.load();
	}

	/**
	 * Builds a fresh HTTP/1.1 client for each call; for https it trusts only the certificates in
	 * the bundled PKCS12 resource, which lets it accept the server's certificate on 127.0.0.1.
	 */
	static HttpResponse<String> send(String scheme, int port, HttpRequest.Builder request) throws Exception {
		HttpClient.Builder client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
		if (scheme.equals("https")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(WebPrintServiceTest.class.getResourceAsStream("/com/dalvitor/sync/assets/ssl/domain.p12"), "YOUR_P12_PASSWORD".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			client.sslContext(ssl);
		}
		return client.build().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Always targets the plain HTTP port and sets the allowed Origin, so calls pass the caller
	 * check that /config enforces.
	 */
	static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Origin", ORIGIN);
	}

	/**
	 * Fails the test with the response body as its message when the status is not 200, so callers
	 * only ever parse an accepted JSON reply.
	 */
	static JSONObject post(String path, String contentType, byte[] body) throws Exception {
		HttpResponse<String> response = send("http", port, request(path).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)));
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	/** multipart/form-data: the text part name=value first, then the binary part. */
	static byte[] multipart(String textName, String text, String binaryName, byte[] binary) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each part header ends in a blank line (CRLF CRLF); the second part has a filename and an
		// octet-stream type, so form-data treats it as a file and not as a text field.
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + textName + "\"\r\n\r\n" + text + "\r\n--"
				+ BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + binaryName + "\"; filename=\"blob\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(binary);
		// The CRLF ends the binary content, and the boundary followed by -- closes the whole body.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	/**
	 * Target printer as a JSON string with uid and connection; tests wrap it in a JSONObject or
	 * send it as a text part.
	 */
	static String device(String uid, String connection) {
		return new JSONObject().put("uid", uid).put("connection", connection).toString();
	}

	@Test
	void serverAnswersOnTheAppDataPortsAndAdmitsOnlyAllowedCallers() throws Exception {
		// The root path echoes the request back, with query parameters under params and the HTTP
		// method, on either port.
		HttpResponse<String> echo = send("http", port, HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/?x=1")));
		assertEquals(200, echo.statusCode());
		assertEquals("1", new JSONObject(echo.body()).getJSONObject("params").getString("x"));
		HttpResponse<String> secure = send("https", sport, HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + sport + "/")));
		assertEquals("GET", new JSONObject(secure.body()).getString("method"));

		URI config = URI.create("http://127.0.0.1:" + port + "/config");
		// /config is refused with 403 when the Origin is missing or foreign, and when the
		// Access-Token is wrong.
		assertEquals(403, send("http", port, HttpRequest.newBuilder(config)).statusCode());
		assertEquals(403, send("http", port, HttpRequest.newBuilder(config).header("Origin", "https://example.org")).statusCode());
		assertEquals(403, send("http", port, HttpRequest.newBuilder(config).header("Access-Token", "wrong")).statusCode());
		// The correct Access-Token admits a caller that sends no Origin; the reply reports
		// apiLevel 4.
		HttpResponse<String> withToken = send("https", sport, HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + sport + "/config"))
				.header("Access-Token", "YOUR_ACCESS_TOKEN"));
		assertEquals(4, new JSONObject(withToken.body()).getJSONObject("application").getInt("apiLevel"));

		// The reply lists the driver queue by its name with connection driver, and the saved
		// listener by its address with the stored name.
		JSONArray printers = new JSONObject(send("http", port, request("/available")).body()).getJSONArray("printer");
		String list = printers.toString();
		assertTrue(list.contains("\"uid\":\"P2 Label Driver\""), list);
		assertTrue(list.contains("\"uid\":\"" + net.address() + "\""), list);
		for (int i = 0; i < printers.length(); i++) {
			JSONObject p = printers.getJSONObject(i);
			if (p.getString("uid").equals("P2 Label Driver")) assertEquals("driver", p.getString("connection"));
			if (p.getString("uid").equals(net.address())) assertEquals("Shipping", p.getString("name"));
		}

		HttpResponse<String> def = send("http", port, request("/default"));
		assertEquals(200, def.statusCode());
		new JSONObject(def.body());
		// /read answers a POST that has no body with a printer status text.
		HttpResponse<String> read = send("http", port, request("/read").POST(HttpRequest.BodyPublishers.noBody()));
		assertTrue(read.body().contains("PRINTER STATUS"));
	}

	@Test
	void writeSendsTextAndBytesToNetworkDriverAndScriptPrinters() throws Exception {
		// é is one char but two UTF-8 bytes; with the UTF-8 code page both bytes reach the
		// listener, and the assertion compares them as an ISO-8859-1 string.
		String zpl = "^XA^FO20,20^A0N,30,30^FDCaf\u00e9^FS^XZ";
		// The body is JSON even though it is declared text/plain, so the server parses JSON
		// whatever type the caller declares.
		JSONObject result = post("/write", "text/plain;charset=UTF-8", new JSONObject()
				.put("device", new JSONObject(device(net.address(), "network"))).put("data", zpl).toString().getBytes(StandardCharsets.UTF_8));
		assertTrue(result.getBoolean("result"), result.toString());
		assertEquals(new String(zpl.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), next(net.jobs));

		// A PrintScript header names more printers: a driver queue and an address with its port
		String script = "PRINTERNAME: P2 Label Driver\n127.0.0.1\n" + extra.port() + "\n^XA^FDScript^FS^XZ";
		// One request reaches three printers: the device named in the body and the two named in
		// the header. Each of them receives the label with the header lines stripped.
		result = post("/write", "application/json", new JSONObject()
				.put("device", new JSONObject(device(net.address(), "network"))).put("data", script).toString().getBytes(StandardCharsets.UTF_8));
		assertTrue(result.getBoolean("result"), result.toString());
		for (String job : new String[]{next(net.jobs), next(extra.jobs), next(driver)}) {
			assertNotNull(job);
			assertTrue(job.contains("^XA^FDScript^FS^XZ"), job);
			assertFalse(job.contains("PRINTERNAME") || job.contains("127.0.0.1"), job);
		}

		// Bytes outside printable ASCII, such as 0xFF and the trailing NUL, show that the
		// multipart blob reaches the driver byte for byte.
		byte[] raw = {0x1B, 0x40, 'H', 'i', (byte) 0xFF, '\r', '\n', 0x00};
		result = post("/write", "multipart/form-data; boundary=" + BOUNDARY,
				multipart("json", new JSONObject().put("device", new JSONObject(device("P2 Label Driver", "driver"))).toString(), "blob", raw));
		assertTrue(result.getBoolean("result"), result.toString());
		assertEquals(new String(raw, StandardCharsets.ISO_8859_1), next(driver));

		// /writeBlob names its parts device and data, and the boundary in this header is quoted.
		result = post("/writeBlob", "multipart/form-data; boundary=\"" + BOUNDARY + "\"", multipart("device", device(net.address(), "network"), "data", raw));
		assertTrue(result.getBoolean("result"), result.toString());
		assertEquals(new String(raw, StandardCharsets.ISO_8859_1), next(net.jobs));

		// An unknown driver queue still gets a 200, but with result false and a message that names
		// the queue.
		result = post("/write", "application/json", new JSONObject()
				.put("device", new JSONObject(device("No Such Queue", "driver"))).put("data", "^XA^XZ").toString().getBytes(StandardCharsets.UTF_8));
		assertFalse(result.getBoolean("result"));
		assertTrue(result.getString("message").contains("No Such Queue"), result.toString());
	}

	@Test
	void convertTurnsAPngIntoPrinterLanguagesAndReturnsPrintsOrStoresIt() throws Exception {
		// A 16×8 image whose left 8×8 half is set white, while the rest keeps the TYPE_INT_RGB
		// default of black, so the bitmap has both colours.
		BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				image.setRGB(x, y, 0xFFFFFF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);

		// Each pair holds a target format and a marker its decoded output must contain: the ZPL
		// start, the ESC-POS initialise sequence and the TSPL bitmap command.
		String[][] formats = {{"zpl", "^XA"}, {"esc-pos", "\u001B@"}, {"tspl", "BITMAP"}};
		for (String[] format : formats) {
			JSONObject options = new JSONObject().put("toFormat", format[0]);
			JSONObject result = post("/convert", "multipart/form-data; boundary=" + BOUNDARY,
					multipart("json", new JSONObject().put("options", options).toString(), "blob", png.toByteArray()));
			// The converted job comes back Base64-encoded in data, and width echoes the image's 16
			// pixels.
			String data = new String(Base64.getDecoder().decode(result.getString("data")), StandardCharsets.ISO_8859_1);
			assertTrue(data.contains(format[1]), format[0] + ": " + data);
			assertEquals(16, result.getInt("width"));
		}

		// action print also sends the converted job to the device, and the bytes the listener
		// receives equal the returned data.
		JSONObject print = new JSONObject().put("options", new JSONObject().put("toFormat", "zpl").put("action", "print"))
				.put("device", new JSONObject(device(net.address(), "network")));
		JSONObject printed = post("/convert", "multipart/form-data; boundary=" + BOUNDARY, multipart("json", print.toString(), "blob", png.toByteArray()));
		assertEquals(new String(Base64.getDecoder().decode(printed.getString("data")), StandardCharsets.ISO_8859_1), next(net.jobs));

		// A relative name in the working directory, made unique by the port, is accepted for
		// store; the file gets exactly the returned bytes, and its path comes back as filename.
		File file = new File("label-" + port + ".tspl");
		file.deleteOnExit();
		JSONObject store = new JSONObject().put("options", new JSONObject().put("toFormat", "tspl").put("action", "store").put("storageName", file.getPath()));
		JSONObject stored = post("/convert", "multipart/form-data; boundary=" + BOUNDARY, multipart("json", store.toString(), "blob", png.toByteArray()));
		assertArrayEquals(Base64.getDecoder().decode(stored.getString("data")), Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), stored.getString("filename"));

		// A storage name outside the working directory is refused and nothing is written there
		File outside = new File(Files.createTempDirectory("store").toFile(), "label.tspl");
		outside.getParentFile().deleteOnExit();
		JSONObject away = new JSONObject().put("options", new JSONObject().put("toFormat", "tspl").put("action", "store").put("storageName", outside.getPath()));
		HttpResponse<String> refused = send("http", port, request("/convert").header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
				.POST(HttpRequest.BodyPublishers.ofByteArray(multipart("json", away.toString(), "blob", png.toByteArray()))));
		// The refusal comes back as HTTP 500, not as a JSON result.
		assertEquals(500, refused.statusCode());
		assertFalse(outside.exists());
	}

	@Test
	void unmatchedPathIsNotServedFromTheFileSystem() throws Exception {
		// Requests a real file's absolute path to show that the server does not map unmatched
		// paths onto the disk: the reply is 404 and holds none of the file's text.
		File file = File.createTempFile("page", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> response = send("http", port, request(file.toURI().getRawPath()));
		assertEquals(404, response.statusCode());
		assertFalse(response.body().contains("hello"));
	}

	@Test
	void onlyDalvitorHostsPassTheOriginCheck() throws Exception {
		// No Access-Token is sent, so Origin alone decides. The host itself, a subdomain and
		// another top-level name with a port pass, while names that merely share a prefix or embed
		// the host in another domain are refused.
		for (String origin : new String[]{"https://dalvitor.com", "https://app.dalvitor.com", "http://dalvitor.app:8080"})
			assertEquals(200, send("http", port, HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/config")).header("Origin", origin)).statusCode(), origin);
		for (String origin : new String[]{"https://mydalvitor.com", "https://dalvitor.com.example.org", "https://dalvitor.application.net"})
			assertEquals(403, send("http", port, HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/config")).header("Origin", origin)).statusCode(), origin);
	}

	@Test
	void textAndNonAsciiBodiesArriveAsSent() throws Exception {
		HttpResponse<String> read = send("http", port, request("/read").POST(HttpRequest.BodyPublishers.noBody()));
		// The /read reply is labelled text/plain.
		assertTrue(read.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"), read.headers().toString());
		// Percent-encoded UTF-8 in the query (é and the euro sign) must be decoded as UTF-8 in the
		// echoed params.
		HttpResponse<String> echo = send("http", port, HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/?x=Caf%C3%A9%20%E2%82%AC")));
		assertEquals("Caf\u00e9 \u20ac", new JSONObject(echo.body()).getJSONObject("params").getString("x"));
	}
}
