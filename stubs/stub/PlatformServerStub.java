/*
 * A stand-in for the platform server, which can't be had here: a small in-memory glossary store serving
 * the REST calls of the glossary commands, /managers/PlatformConfiguration/glossary. Not the real server.
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlatformServerStub {

	private static final String SERVICE_URL = "/managers/PlatformConfiguration/glossary";

	// key (NAME upper-cased, plus "_Draft" for a draft) to the entity version stored under it
	private final JSONObject store;
	private final HttpServer server;

	public PlatformServerStub(int port, JSONObject store) throws IOException {
		this.store = store;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(SERVICE_URL, this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		JSONObject store = args.length > 1
				? new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8))
				: new JSONObject();
		PlatformServerStub stub = new PlatformServerStub(Integer.parseInt(args[0]), store);
		System.out.println("Glossary server stub listening on http://localhost:" + stub.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = StringUtils.split(exchange.getRequestURI().getPath().substring(SERVICE_URL.length()), '/');
		String method = exchange.getRequestMethod();
		try {
			if (method.equals("GET") && path.length == 0) {
				answer(exchange, 200, new JSONArray(store.toMap().values()).toString());
			} else if (method.equals("GET") && path.length == 2) {
				JSONObject version = store.optJSONObject(path[0]);
				if (version == null || !version.getString("name").equals(path[1])) {
					answer(exchange, 404, String.format("Glossary entity %s not found under %s", path[1], path[0]));
				} else {
					answer(exchange, 200, version.toString());
				}
			} else if (method.equals("POST") && path.length == 1 && path[0].equals("import")) {
				importEntity(exchange,
						new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
			} else {
				answer(exchange, 404, "No such service");
			}
		} catch (JSONException e) {
			answer(exchange, 400, e.getMessage());
		}
	}

	// Stores the entity as a v1.0 draft, in the shape the server serves its versions.
	private void importEntity(HttpExchange exchange, JSONObject entity) throws IOException {
		String name = entity.getString("name");
		for (String key : store.keySet()) {
			if (store.getJSONObject(key).getString("name").equalsIgnoreCase(name)) {
				answer(exchange, 409, String.format("Glossary entity %s already exists", name));
				return;
			}
		}
		JSONArray attributes = new JSONArray();
		JSONArray properties = entity.getJSONArray("properties");
		for (int i = 0; i < properties.length(); i++) {
			JSONObject property = properties.getJSONObject(i);
			attributes.put(new JSONObject().put("name", property.getString("name"))
					.put("description", property.getString("description"))
					.put("attributeType", new JSONObject().put("name", property.getString("dataType"))));
		}
		JSONObject version = new JSONObject().put("name", name).put("description", entity.getString("description"))
				.put("schemaDefinition", new JSONObject().put("attributes", attributes));
		store.put(name.toUpperCase() + "_Draft", version);
		answer(exchange, 200, version.toString());
	}

	private void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
