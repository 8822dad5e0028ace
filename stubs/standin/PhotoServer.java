/*
 * STAND-IN : remplace le service web de stockage des photos, qui n'est pas disponible ici.
 * Petit serveur HTTP (com.sun.net.httpserver du JDK) ecoutant sur localhost seulement, ecrit
 * d'apres ce qu'envoient et attendent dao/WebServiceClient et beans/PhotoClient :
 *   GET /photo/ticket?mode=normal|priv&client=appCode!logName&...  -> <ticket code priv expire/>
 *   GET|PUT|DELETE /photo/{etu|pers}/{code|login}/{id}?ticket=...&chksum=...
 * Les photos sont gardees en memoire tant que le serveur tourne.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PhotoServer {

	/** Duree de validite d'un ticket : bien plus que la marge de 60 s demandee par le client. */
	public static final long VALIDITE_TICKET_MS = 5 * 60 * 1000L;

	/** Ticket emis : mode privilegie, client (appCode!logName) et date d'expiration. */
	private static final class Ticket {
		boolean priv;
		String client;
		long expire;
	}

	private final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();
	private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();

	private PhotoServer() {
	}

	/**
	 * Demarre le serveur sur localhost au port indique.
	 * @param port le port d'ecoute
	 * @return le serveur demarre, a arreter par stop(0)
	 */
	public static HttpServer start(int port) throws IOException {
		PhotoServer ps = new PhotoServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/photo/ticket", ex -> repondre(ex, ps.ticket(ex)));
		server.createContext("/photo/", ex -> repondre(ex, ps.ressource(ex)));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8088;
		start(port);
		System.out.println("Serveur de photos (stand-in) sur http://localhost:" + port);
	}

	/** Reponse : code HTTP et corps eventuel. */
	private static final class Reponse {
		final int code;
		final byte[] corps;

		Reponse(int code, byte[] corps) {
			this.code = code;
			this.corps = corps;
		}
	}

	private static void repondre(HttpExchange ex, Reponse rep) throws IOException {
		ex.getRequestBody().readAllBytes();
		if (rep.corps == null) {
			ex.sendResponseHeaders(rep.code, -1);
		} else {
			ex.sendResponseHeaders(rep.code, rep.corps.length);
			OutputStream os = ex.getResponseBody();
			os.write(rep.corps);
		}
		ex.close();
	}

	private static Map<String, String> parametres(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String p : query.split("&")) {
				int i = p.indexOf('=');
				if (i > 0) {
					params.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private Reponse ticket(HttpExchange ex) {
		Map<String, String> params = parametres(ex);
		String mode = params.get("mode");
		String client = params.get("client");
		if (!"GET".equals(ex.getRequestMethod()) || client == null
				|| !("priv".equals(mode) || "normal".equals(mode))) {
			return new Reponse(400, null);
		}
		Ticket t = new Ticket();
		t.priv = mode.equals("priv");
		t.client = client;
		t.expire = System.currentTimeMillis() + VALIDITE_TICKET_MS;
		String code = UUID.randomUUID().toString().replace("-", "");
		tickets.put(code, t);
		String expire = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(t.expire));
		String xml = "<ticket code=\"" + code + "\" priv=\"" + (t.priv ? "O" : "N") + "\" expire=\"" + expire + "\"/>";
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		return new Reponse(200, xml.getBytes(StandardCharsets.UTF_8));
	}

	private Reponse ressource(HttpExchange ex) throws IOException {
		// /photo/{categorie}/{code|login}/{identifiant}
		String[] chemin = ex.getRequestURI().getPath().split("/");
		if (chemin.length != 5 || !(chemin[2].equals("etu") || chemin[2].equals("pers"))
				|| !(chemin[3].equals("code") || chemin[3].equals("login"))) {
			return new Reponse(404, null);
		}
		Map<String, String> params = parametres(ex);
		Ticket t = tickets.get(String.valueOf(params.get("ticket")));
		if (t == null || t.expire < System.currentTimeMillis()) {
			return new Reponse(403, null);
		}
		// Signature : MD5 de appCode + logName + categorie + code (ou login)
		String attendu = md5(t.client.replaceFirst("!", "") + chemin[2] + chemin[4]);
		if (!attendu.equalsIgnoreCase(params.get("chksum"))) {
			return new Reponse(403, null);
		}
		String clef = chemin[2] + "/" + chemin[3] + "/" + chemin[4];
		String methode = ex.getRequestMethod();
		if (methode.equals("GET")) {
			byte[] photo = photos.get(clef);
			return (photo == null) ? new Reponse(404, null) : new Reponse(200, photo);
		}
		if (!methode.equals("PUT") && !methode.equals("DELETE")) {
			return new Reponse(405, null);
		}
		if (!t.priv) {
			return new Reponse(403, null);
		}
		if (methode.equals("PUT")) {
			photos.put(clef, ex.getRequestBody().readAllBytes());
			return new Reponse(201, null);
		}
		return new Reponse((photos.remove(clef) == null) ? 404 : 204, null);
	}

	private static String md5(String donnees) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(donnees.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
