/*
 * Stand-in for the app's backend shop-api.example and for its image hosts (media.example,
 * app-server.example, app-host.example): one server on 127.0.0.1, HTTP on port 80 and HTTPS on 443
 * with the certificate that the build makes in target/ (surefire's argLine trusts it), that keeps its
 * data in memory, seeded from stubs/datos.json, and computes every answer from that data and from the
 * request. /media/... serves files from stubs/media/; every other path is the API.
 * Paths are relative to the working directory, which is the project root.
 */
package com.renvivex.yujuu.stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ServidorTienda {
	static final String BASE = "https://shop-api.example/", JSON = "application/json; charset=utf-8";
	static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final SecureRandom AZAR = new SecureRandom();
	static final Comparator<JSONObject> RECIENTES = Comparator.comparing((JSONObject o) -> o.optString("date_time_update"))
			.thenComparing(o -> o.optLong("id")).reversed();
	// Robolectric may load this class once per sandbox. The JVM's one server is found through this
	// system-properties entry, and the copy whose arrancar/reiniciar/datos ran last answers.
	static final String ANCLA = ServidorTienda.class.getName() + ".activo";
	static final HttpHandler MANEJADOR = ServidorTienda::atender;
	static volatile JSONObject datos;

	/** Loads the seed (once) and starts the server (once per JVM). */
	@SuppressWarnings("unchecked")
	public static synchronized void arrancar() {
		if (datos == null) datos = cargar();
		AtomicReference<HttpHandler> activo = (AtomicReference<HttpHandler>) System.getProperties().get(ANCLA);
		if (activo != null) {
			activo.set(MANEJADOR);
			return;
		}
		try {
			AtomicReference<HttpHandler> ref = new AtomicReference<>(MANEJADOR);
			HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(contexto()));
			for (HttpServer s : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), tls }) {
				s.createContext("/", ex -> ref.get().handle(ex));
				s.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "ServidorTienda"); t.setDaemon(true); return t; }));
				s.start();
			}
			System.getProperties().put(ANCLA, ref);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("No se pudo abrir 127.0.0.1:80 y 443", e);
		}
	}

	/** TLS with the key and certificate of the store that the JVM trusts (javax.net.ssl.trustStore). */
	static SSLContext contexto() throws IOException, GeneralSecurityException {
		char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			almacen.load(in, clave);
		}
		KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		claves.init(almacen, clave);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(claves.getKeyManagers(), null, null);
		return c;
	}

	/** Reloads the seed: fresh data, no tokens issued. */
	public static synchronized void reiniciar() {
		datos = cargar();
		arrancar();
	}

	/** The live data; change it only while holding synchronized (datos()). */
	public static JSONObject datos() {
		arrancar();
		return datos;
	}

	static JSONObject cargar() {
		try {
			JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/datos.json")), UTF_8));
			d.put("tokens", new JSONObject());
			LocalDateTime ahora = LocalDateTime.now().withNano(0);
			for (JSONObject n : lista(d.getJSONArray("notifications"))) {
				LocalDateTime t = LocalDate.now().minusDays(n.getInt("days_ago")).atTime(LocalTime.parse(n.getString("hour")));
				n.put("date_time_update", (t.isAfter(ahora) ? ahora.minusMinutes(n.getInt("id")) : t).format(FECHA));
			}
			return d;
		} catch (Exception e) {
			throw new IllegalStateException("No se pudo leer stubs/datos.json", e);
		}
	}

	// ---- HTTP ----

	record R(int codigo, Object cuerpo) {}

	@SuppressWarnings("serial")
	static class Fallo extends RuntimeException {
		final R r;
		Fallo(int codigo, Object detalle) {
			super(null, null, false, false);
			r = new R(codigo, detalle instanceof JSONObject ? detalle : obj("detail", detalle));
		}
	}

	static void atender(HttpExchange ex) throws IOException {
		try {
			byte[] cuerpo = ex.getRequestBody().readAllBytes();
			String ruta = ex.getRequestURI().getPath();
			// Credentials travel over TLS only: a plain-HTTP request that carries them is refused.
			if (!(ex instanceof HttpsExchange) && ex.getRequestHeaders().containsKey("Authorization")) {
				enviar(ex, 403, JSON, "{\"detail\": \"Solo por HTTPS.\"}".getBytes(UTF_8));
				return;
			}
			if (ruta.startsWith("/media/")) {
				medio(ex, ruta);
				return;
			}
			R r;
			JSONObject d = datos;
			synchronized (d) {
				try {
					r = api(d, ex.getRequestMethod(), ruta, formulario(ex.getRequestURI().getRawQuery()),
							ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Type"), cuerpo);
				} catch (Fallo f) {
					r = f.r;
				}
			}
			enviar(ex, r.codigo, JSON, ascii(r.cuerpo.toString()).getBytes(UTF_8));
		} catch (Exception e) {
			enviar(ex, 500, JSON, obj("detail", String.valueOf(e)).toString().getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	static void medio(HttpExchange ex, String ruta) throws IOException {
		Path raiz = Paths.get("stubs", "media").toAbsolutePath().normalize();
		Path f = Paths.get("stubs").toAbsolutePath().resolve(ruta.substring(1)).normalize();
		if (!f.startsWith(raiz) || !Files.isRegularFile(f)) {
			enviar(ex, 404, JSON, "{\"detail\": \"No encontrado.\"}".getBytes(UTF_8));
		} else {
			String n = f.getFileName().toString().toLowerCase();
			enviar(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
					: n.endsWith(".gif") ? "image/gif" : "application/octet-stream", Files.readAllBytes(f));
		}
	}

	static void enviar(HttpExchange ex, int codigo, String tipo, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, b.length);
		ex.getResponseBody().write(b);
	}

	// Non-ASCII goes out as \\u escapes, so the answer reads the same whatever charset the client decodes with.
	static String ascii(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}

	static Map<String, String> formulario(String s) {
		Map<String, String> m = new HashMap<>();
		for (String par : s == null ? new String[0] : s.split("&")) {
			int i = par.indexOf('=');
			if (!par.isEmpty()) m.put(decodificar(i < 0 ? par : par.substring(0, i)), i < 0 ? "" : decodificar(par.substring(i + 1)));
		}
		return m;
	}

	static String decodificar(String s) { return URLDecoder.decode(s, UTF_8); }

	static JSONObject json(byte[] cuerpo) {
		try {
			return new JSONObject(new String(cuerpo, UTF_8));
		} catch (Exception e) {
			throw new Fallo(400, "JSON no válido.");
		}
	}

	// ---- API ----

	static R api(JSONObject d, String metodo, String ruta, Map<String, String> q, String auth, String tipo, byte[] cuerpo) throws JSONException {
		String[] s = ruta.replaceAll("^/+|/+$", "").split("/+");
		JSONObject usuario = null;
		if (auth != null && auth.startsWith("Token ")) {
			JSONObject tokens = d.getJSONObject("tokens");
			String t = auth.substring(6).trim();
			usuario = tokens.has(t) ? buscar(d.getJSONArray("users"), tokens.getLong(t)) : null;
			if (usuario == null) throw new Fallo(401, "Token inválido.");
		} else if (s[0].matches("account|favourites|notifications")) {
			throw new Fallo(401, "Esta acción necesita un token de usuario.");
		} else if (auth == null || !auth.startsWith("Basic ")) {
			throw new Fallo(401, "Las credenciales de autenticación no se proveyeron.");
		}
		Map<String, String> form = tipo != null && tipo.startsWith("application/x-www-form-urlencoded") ? formulario(new String(cuerpo, UTF_8)) : Map.of();
		boolean conId = s.length > 1 && s[1].matches("\\d+");
		long id = conId ? Long.parseLong(s[1]) : -1;
		String clave = metodo + " " + s[0] + (s.length > 1 ? "/" + (conId ? "N" : s[1]) : "") + (s.length > 2 ? "/" + s[2] : "");
		switch (clave) {
			case "GET categories": return new R(200, categorias(d, pagina(q)));
			case "GET items": return new R(200, items(d, q));
			case "GET items/N": {
				JSONObject it = buscar(d.getJSONArray("items"), id);
				if (it == null) throw new Fallo(404, "No encontrado.");
				JSONArray imgs = new JSONArray().put(it.getString("image").replaceFirst("^/", ""));
				JSONArray extra = it.optJSONArray("extra_images");
				for (int i = 0; extra != null && i < extra.length(); i++) imgs.put(extra.getString(i));
				return new R(200, item(d, it).put("images", imgs));
			}
			case "GET items/home": return new R(200, home(d));
			case "GET items/deleted": return new R(200, d.getJSONArray("deleted"));
			case "POST api-token-auth": {
				JSONObject u = porEmail(d, form.get("username"));
				if (u == null || !u.getString("password").equals(form.get("password")))
					throw new Fallo(400, obj("non_field_errors", new JSONArray().put("No puede iniciar sesión con las credenciales proporcionadas.")));
				return new R(200, obj("token", token(d, u)));
			}
			case "POST api-createuser-auth": {
				for (String c : new String[] {"username", "password"})
					if (form.getOrDefault(c, "").isEmpty()) throw new Fallo(400, obj(c, new JSONArray().put("Este campo es obligatorio.")));
				if (porEmail(d, form.get("username")) != null) return new R(200, obj("integrity_error", "Ya existe un usuario con ese email"));
				JSONArray us = d.getJSONArray("users");
				String promo = form.getOrDefault("promotion_code", "");
				JSONObject u = obj("id", siguienteId(us)).put("email", form.get("username")).put("password", form.get("password"))
						.put("zipcode", form.getOrDefault("zipcode", "")).put("promotion_code", promo.isEmpty() ? JSONObject.NULL : promo).put("last_use", JSONObject.NULL);
				us.put(u);
				return new R(201, obj("token", token(d, u)));
			}
			case "POST api-remember_password": {
				JSONObject u = porEmail(d, form.get("username"));
				if (u == null) return new R(400, obj("error", "No existe ningún usuario con ese email"));
				u.put("password", aleatorio(8));
				System.out.println("api-remember_password/: nueva contraseña de " + u.getString("email") + ": " + u.getString("password"));
				return new R(200, obj("status", "Contraseña enviada"));
			}
			case "GET account":
				return new R(200, obj("id", usuario.getLong("id")).put("email", usuario.getString("email")).put("zipcode", usuario.getString("zipcode")));
			case "POST account/N/set_last_use":
				propio(usuario, id).put("last_use", ahora());
				return new R(200, obj("status", "ok"));
			case "POST account/N/set_password": {
				String pw = json(cuerpo).optString("password", "");
				if (pw.isEmpty()) throw new Fallo(400, obj("password", new JSONArray().put("Este campo es obligatorio.")));
				propio(usuario, id).put("password", pw);
				return new R(200, obj("status", "ok"));
			}
			case "GET favourites": {
				JSONArray a = new JSONArray();
				for (JSONObject f : filtrar(d.getJSONArray("favourites"), usuario.getLong("id"), false)) a.put(favorito(f));
				return new R(200, a);
			}
			case "POST favourites": {
				JSONObject b = json(cuerpo);
				long item = idDeUrl(b.optString("item", "")), u = usuario.getLong("id");
				if (b.has("user") && idDeUrl(b.optString("user")) != u) throw new Fallo(403, "No puede añadir favoritos de otro usuario.");
				if (buscar(d.getJSONArray("items"), item) == null) throw new Fallo(400, obj("item", new JSONArray().put("El artículo no existe.")));
				for (JSONObject f : filtrar(d.getJSONArray("favourites"), u, false))
					if (f.getLong("item") == item) return new R(200, favorito(f));
				JSONArray fs = d.getJSONArray("favourites");
				JSONObject f = obj("id", siguienteId(fs)).put("user", u).put("item", item).put("date_time_update", ahora());
				fs.put(f);
				return new R(201, favorito(f));
			}
			case "DELETE favourites/N": {
				JSONArray fs = d.getJSONArray("favourites");
				for (int i = 0; i < fs.length(); i++)
					if (fs.getJSONObject(i).getLong("user") == usuario.getLong("id") && fs.getJSONObject(i).getLong("item") == id) {
						fs.remove(i);
						return new R(200, new JSONObject());
					}
				throw new Fallo(404, "No encontrado.");
			}
			case "GET notifications": {
				JSONArray a = new JSONArray();
				for (JSONObject n : filtrar(d.getJSONArray("notifications"), usuario.getLong("id"), true)) a.put(aviso(n));
				return new R(200, a);
			}
			case "GET notifications/N":
				return new R(200, aviso(avisoDe(d, usuario, id)));
			case "PUT notifications/N": {
				JSONObject n = avisoDe(d, usuario, id), b = json(cuerpo);
				if (b.has("user") && idDeUrl(b.optString("user")) != usuario.getLong("id")) throw new Fallo(403, "No puede cambiar avisos de otro usuario.");
				for (String c : new String[] {"is_read", "is_favourite", "deleted"})
					if (b.has(c)) n.put(c, b.optBoolean(c));
				return new R(200, aviso(n));
			}
			default: throw new Fallo(404, "No encontrado.");
		}
	}

	static JSONObject categorias(JSONObject d, int pagina) throws JSONException {
		List<JSONObject> l = lista(d.getJSONArray("categories"));
		l.sort(Comparator.comparing(c -> c.optLong("id")));
		JSONArray r = new JSONArray();
		for (JSONObject c : trozo(l, pagina))
			r.put(obj("id", c.getLong("id")).put("title", c.getString("title")).put("order", c.optInt("order"))
					.put("parent", c.isNull("parent") ? JSONObject.NULL : BASE + "categories/" + c.getLong("parent") + "/"));
		return obj("count", l.size()).put("next", pagina * 10 < l.size() ? BASE + "categories/?page=" + (pagina + 1) : JSONObject.NULL).put("results", r);
	}

	static JSONObject items(JSONObject d, Map<String, String> q) throws JSONException {
		List<JSONObject> l = visibles(d);
		// Most recently updated first: the app's sync stops at the first unchanged item.
		l.sort(RECIENTES);
		String t = q.containsKey("q") ? q.get("q").toLowerCase() : null;
		if (t != null) l.removeIf(it -> !it.optString("title").toLowerCase().contains(t) && (it.isNull("text") || !it.optString("text").toLowerCase().contains(t)));
		int pagina = t == null ? pagina(q) : 1;
		JSONArray r = new JSONArray();
		for (JSONObject it : t == null ? trozo(l, pagina) : l) r.put(item(d, it));
		return obj("count", l.size()).put("next", t == null && pagina * 10 < l.size() ? "?page=" + (pagina + 1) : JSONObject.NULL).put("results", r);
	}

	static JSONObject home(JSONObject d) throws JSONException {
		List<JSONObject> vis = visibles(d);
		vis.sort(Comparator.comparing((JSONObject it) -> -it.optLong("id"))); // newest (highest id) first
		JSONArray nuevos = new JSONArray(), favs = new JSONArray(), avs = new JSONArray();
		for (JSONObject it : vis.subList(0, Math.min(8, vis.size()))) nuevos.put(item(d, it));
		Map<Long, Integer> veces = new HashMap<>();
		for (JSONObject f : lista(d.getJSONArray("favourites"))) veces.merge(f.getLong("item"), 1, Integer::sum);
		List<JSONObject> conFav = new ArrayList<>(vis); // newest first, so ties stay newest first
		conFav.removeIf(it -> !veces.containsKey(it.optLong("id")));
		conFav.sort(Comparator.comparing((JSONObject it) -> -veces.get(it.optLong("id"))));
		for (JSONObject it : conFav) favs.put(item(d, it));
		List<JSONObject> ns = lista(d.getJSONArray("notifications"));
		ns.removeIf(n -> n.optBoolean("deleted") || n.isNull("item"));
		ns.sort(RECIENTES);
		LinkedHashSet<Long> ids = new LinkedHashSet<>();
		for (JSONObject n : ns) ids.add(n.getLong("item"));
		for (long i : ids)
			for (JSONObject it : vis)
				if (it.getLong("id") == i) avs.put(item(d, it));
		return obj("new", nuevos).put("favourites", favs).put("notifications", avs);
	}

	static JSONObject item(JSONObject d, JSONObject it) throws JSONException {
		JSONObject c = it.isNull("category") ? null : buscar(d.getJSONArray("categories"), it.getLong("category"));
		JSONObject b = buscar(d.getJSONArray("brands"), it.getLong("brand"));
		return obj("id", it.getLong("id")).put("title", it.getString("title")).put("text", valor(it, "text"))
				.put("date_time_add", it.getString("date_time_add")).put("date_time_update", it.getString("date_time_update"))
				.put("category", c == null ? JSONObject.NULL : obj("id", c.getLong("id")).put("title", c.getString("title")))
				.put("brand", obj("id", b.getLong("id")).put("title", b.getString("title")).put("image", b.getString("image")).put("web", b.getString("web")))
				.put("image", it.getString("image")).put("price", valor(it, "price"));
	}

	static JSONObject favorito(JSONObject f) throws JSONException {
		return obj("id", f.getLong("id")).put("user", BASE + "account/" + f.getLong("user") + "/")
				.put("item", BASE + "items/" + f.getLong("item") + "/").put("date_time_update", f.getString("date_time_update"));
	}

	static JSONObject aviso(JSONObject n) throws JSONException {
		return obj("id", n.getLong("id")).put("url", BASE + "notifications/" + n.getLong("id") + "/").put("title", n.getString("title"))
				.put("text", n.getString("text")).put("date_time_update", n.getString("date_time_update"))
				.put("user", BASE + "account/" + n.getLong("user") + "/").put("is_read", n.optBoolean("is_read"))
				.put("is_favourite", n.optBoolean("is_favourite")).put("deleted", n.optBoolean("deleted"))
				.put("item", n.isNull("item") ? JSONObject.NULL : BASE + "items/" + n.getLong("item") + "/").put("image", valor(n, "image"));
	}

	static JSONObject avisoDe(JSONObject d, JSONObject usuario, long id) throws JSONException {
		JSONObject n = buscar(d.getJSONArray("notifications"), id);
		if (n == null || n.getLong("user") != usuario.getLong("id") || n.optBoolean("deleted")) throw new Fallo(404, "No encontrado.");
		return n;
	}

	static JSONObject propio(JSONObject usuario, long id) {
		if (usuario.optLong("id") != id) throw new Fallo(403, "No tiene permiso para realizar esta acción.");
		return usuario;
	}

	// ---- small helpers ----

	/** Items not listed in "deleted". */
	static List<JSONObject> visibles(JSONObject d) throws JSONException {
		Set<Long> borrados = new HashSet<>();
		JSONArray del = d.getJSONArray("deleted");
		for (int i = 0; i < del.length(); i++) borrados.add(del.getLong(i));
		List<JSONObject> l = lista(d.getJSONArray("items"));
		l.removeIf(it -> borrados.contains(it.optLong("id")));
		return l;
	}
	static int pagina(Map<String, String> q) {
		String p = q.getOrDefault("page", "1");
		if (!p.matches("0*[1-9]\\d{0,8}")) throw new Fallo(404, "Página inválida.");
		return Integer.parseInt(p);
	}
	static List<JSONObject> trozo(List<JSONObject> l, int pagina) {
		if (pagina > 1 && (pagina - 1) * 10 >= l.size()) throw new Fallo(404, "Página inválida.");
		return l.subList(Math.min((pagina - 1) * 10, l.size()), Math.min(pagina * 10, l.size()));
	}
	/** The user's favourites or (non-deleted) notifications, newest first. */
	static List<JSONObject> filtrar(JSONArray a, long usuario, boolean sinBorrados) throws JSONException {
		List<JSONObject> l = lista(a);
		l.removeIf(o -> o.optLong("user") != usuario || sinBorrados && o.optBoolean("deleted"));
		l.sort(RECIENTES);
		return l;
	}
	static List<JSONObject> lista(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}
	static JSONObject buscar(JSONArray a, long id) throws JSONException { return lista(a).stream().filter(o -> o.optLong("id") == id).findFirst().orElse(null); }
	static JSONObject porEmail(JSONObject d, String email) throws JSONException {
		return lista(d.getJSONArray("users")).stream().filter(u -> email != null && u.optString("email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
	}
	static String token(JSONObject d, JSONObject u) throws JSONException {
		String t = aleatorio(40);
		d.getJSONObject("tokens").put(t, u.getLong("id"));
		return t;
	}
	static String aleatorio(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(AZAR.nextInt(32)));
		return b.toString();
	}
	static long siguienteId(JSONArray a) throws JSONException { return lista(a).stream().mapToLong(o -> o.optLong("id")).max().orElse(0) + 1; }
	/** The number after the last slash of a URL such as https://shop-api.example/items/7/, or -1. */
	static long idDeUrl(String url) {
		String[] p = url.replaceAll("/+$", "").split("/");
		return p[p.length - 1].matches("\\d{1,18}") ? Long.parseLong(p[p.length - 1]) : -1;
	}
	static Object valor(JSONObject o, String k) throws JSONException { return o.isNull(k) ? JSONObject.NULL : o.get(k); }
	public static String ahora() { return LocalDateTime.now().format(FECHA); }
	static JSONObject obj(String k, Object v) {
		try {
			return new JSONObject().put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
