package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the payment gateway (a billing service): a small HTTPS server on localhost that
 * answers the SDK's two methods, requestFromMPOSSDK and createChargeslip, from what each request
 * carries. Its certificate is made for this run with the JDK's keytool and trusted through the
 * run's javax.net.ssl.trustStore setting; the SDK's own trust checks stay as they are.
 * Sale rules: a swiped card (cardType 021) with no PIN gets 0001 (ask for a PIN); a chip card
 * (cardType 051) gets issuerData ("issuer authentication data NN response code"); anything else gets 0000.
 */
public class GatewayServer {

	private static final String PASSWORD = "gateway";
	private final HttpsServer server;
	private final AtomicInteger counter = new AtomicInteger();
	/** Every request body received, in order. */
	public final java.util.List<Map<String, String>> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

	public GatewayServer() throws Exception {
		File store = File.createTempFile("gateway", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "gateway", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD)
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		store.deleteOnExit();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		// The run's setting: the JVM's default trust store is this certificate's store.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = answer(parse(body)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	/** The URL the SDK is given with Environment.ANYOTHER. */
	public String url() {
		return "https://localhost:" + server.getAddress().getPort() + "/webaxn/plugin?plugin=ipru&";
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return fields;
	}

	private String answer(Map<String, String> request) {
		requests.add(request);
		System.out.println("[gateway] " + request);
		int n = counter.incrementAndGet();
		JSONObject result = new JSONObject();
		JSONObject reply = new JSONObject();
		try {
			String pin = request.getOrDefault("customField7", "");
			if ("createChargeslip".equals(request.get("method"))) {
				result.put("responseCode", "0000");
				result.put("txnId", request.get("transactionId"));
				result.put("AuthCode", request.get("AuthCode"));
				result.put("MID", request.get("mid"));
				result.put("TID", request.get("tid"));
				result.put("printData", "CHARGE SLIP^TXN " + request.get("transactionId") + "^AUTH " + request.get("AuthCode"));
				pin = request.getOrDefault("pinBlock", "");
			} else {
				String cardType = request.get("cardType");
				String code = "021".equals(cardType) && pin.isEmpty() ? "0001" : "0000";
				result.put("responseCode", code);
				result.put("txnId", String.format("TX%08d", n));
				result.put("AuthCode", String.format("%06d", (n * 7919) % 1000000));
				result.put("MID", request.get("mid"));
				result.put("TID", request.get("tid"));
				result.put("printData", "MID " + request.get("mid") + "^TID " + request.get("tid"));
				if ("051".equals(cardType)) {
					// issuer authentication data (ARPC and response code 00), then "NN" and the response code
					result.put("issuerData", digest(request.get("cardData")) + "3030NN00");
				}
			}
			result.put("imei", "");
			result.put("serialNo", request.getOrDefault("dongleSerialNo", ""));
			result.put("pinBlock", pin);
			reply.put("StatusCode", "0");
			reply.put("StatusMessage", "success message 0");
			reply.put("newToken", "TOKEN" + n);
			reply.put("result", new JSONArray().put(result));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return reply.toString();
	}

	/** Eight bytes, in hex, of the card data's SHA-256: the stand-in's authentication response. */
	private static String digest(String cardData) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(cardData).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			hex.append(String.format("%02X", hash[i]));
		}
		return hex.toString();
	}
}
