/*
 * Exercises PhotoClient and LocalPhotoClient end to end against the in-memory photo server that
 * Banc starts once for the class, on the configured port. Each test builds a client through
 * Banc.configurer and gets tickets in normal or privileged mode. The tests then check uploads,
 * reads and deletes by code and by login, plus the errors for missing URL patterns, an unreachable
 * port and non-privileged writes. The logger appends every client message to a per-test journal,
 * which demandesDeTicket scans to count ticket requests.
 */
package fr.alladex.PhotoClient.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.alladex.PhotoClient.Banc;
import fr.alladex.PhotoClient.exception.PhotoClientException;
import fr.alladex.PhotoClient.exception.TicketException;
import fr.alladex.PhotoClient.gui.PhotoClientGUI;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.PhotoServer;

public class PhotoClientTest {

	/**
	 * Shared by every test, so stored photos persist from one test to the next until stop(0) in
	 * arreter.
	 */
	private static HttpServer serveur;

	private final StringBuilder journal = new StringBuilder();
	/**
	 * JUnit creates a new instance for each test method, so each test starts with an empty
	 * journal; each message becomes one line, with its level first.
	 */
	private final ISimpleLogger traceur = (niveau, message) -> journal.append(niveau + " " + message + "\n");

	@BeforeClass
	public static void demarrer() throws Exception {
		serveur = Banc.demarrerServeur();
	}

	@AfterClass
	public static void arreter() {
		serveur.stop(0);
	}

	@Test
	public void ticketNormalEtPrivilegie() throws Exception {
		PhotoClient client = Banc.configurer(new PhotoClient(traceur));

		TicketClient normal = client.getTicket(PhotoClient.MODE_NORMAL, "", "", "dummy");
		TicketClient priv = client.getTicket(PhotoClient.MODE_PRIVILEGIE, "", "", "dummy");

		assertTrue(normal.isValid(PhotoClientGUI.DELAI_TICKET_SEC));
		assertFalse(normal.hasTemoinPriv());
		assertTrue(priv.hasTemoinPriv());
		assertEquals("dummy", priv.getLogName());
		// Ticket codes are random UUIDs issued per request, so the two codes differ.
		assertNotEquals(normal.getCode(), priv.getCode());
	}

	@Test
	public void depotLectureSuppressionParCodeEtParLogin() throws Exception {
		PhotoClient client = Banc.configurer(new PhotoClient(traceur));
		TicketClient ticket = client.getTicket(PhotoClient.MODE_PRIVILEGIE, "", "", "dummy");
		byte[] octets = { 1, 2, 3 };

		// The server keys photos by category, by code-or-login and by identifier, so the ETUDIANT
		// entry stored by code and the PERSONNEL entry stored by login do not collide.
		client.putPhoto(Category.ETUDIANT, "12345", new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), ticket);
		client.putPhotoByLogin(Category.PERSONNEL, "jdupont", octets, ticket);

		// A height of 40 shows that the encoded image survived the round trip, and the raw bytes
		// stored by login must come back unchanged.
		assertEquals(40, client.getPhotoImage(Category.ETUDIANT, "12345", ticket).getHeight());
		assertArrayEquals(octets, client.getPhotoBytesByLogin(Category.PERSONNEL, "jdupont", ticket));
		client.deletePhoto(Category.ETUDIANT, "12345", ticket);
		client.deletePhotoByLogin(Category.PERSONNEL, "jdupont", ticket);
		// After a delete, the server answers 404, which the client reports as null rather than as
		// an exception.
		assertNull(client.getPhotoBytes(Category.ETUDIANT, "12345", ticket));
		assertNull(client.getPhotoImageByLogin(Category.PERSONNEL, "jdupont", ticket));
	}

	@Test
	public void reponsesDuServeurAUnTicketNormal() throws Exception {
		PhotoClient client = Banc.configurer(new PhotoClient(traceur));
		TicketClient normal = client.getTicket(PhotoClient.MODE_NORMAL, "", "", "dummy");

		// A normal ticket may still read, and an unknown identifier gives 404 and so null. PUT and
		// DELETE get 403 and throw.
		assertNull(client.getPhotoImage(Category.ETUDIANT, "inconnu", normal));
		assertThrows(PhotoClientException.class, () -> client.putPhoto(Category.ETUDIANT, "1", new byte[] { 1 }, normal));
		assertThrows(PhotoClientException.class, () -> client.deletePhoto(Category.ETUDIANT, "1", normal));
	}

	@Test
	public void sansServeurNiMotifDURL() throws Exception {
		// No URL pattern is set, so each of the three calls throws PhotoClientException.
		PhotoClient client = new PhotoClient(traceur);
		TicketClient ticket = new TicketClient();
		assertThrows(PhotoClientException.class, () -> client.getTicket(PhotoClient.MODE_NORMAL, "", "", "dummy"));
		assertThrows(PhotoClientException.class, () -> client.getPhotoBytes(Category.ETUDIANT, "1", ticket));
		assertThrows(PhotoClientException.class, () -> client.getPhotoBytesByLogin(Category.ETUDIANT, "a", ticket));

		int port;
		// Binding to port 0 lets the system pick a free loopback port. Closing the socket leaves
		// nothing listening there, so the ticket request cannot connect.
		try (ServerSocket libre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = libre.getLocalPort();
		}
		client.setTicketURLPattern("http://localhost:" + port + "/photo/ticket?mode=%mode%");
		assertThrows(PhotoClientException.class, () -> client.getTicket(PhotoClient.MODE_NORMAL, "", "", "dummy"));
	}

	@Test
	public void validiteDuTicketSelonLeDelai() throws Exception {
		TicketClient ticket = new TicketClient();
		// An empty ticket is invalid even with a zero margin, and its toString shows null fields
		// and mode N.
		assertFalse(ticket.isValid(0));
		assertEquals("Ticket (Code = null, expire = null, mode_priv = N)", ticket.toString());

		ticket.setCode("x");
		// The expiry is one hour ahead, so the ticket is valid with a 60 s margin and invalid with
		// a 7200 s margin, since 3600 < 7200.
		ticket.setExpirationDate(TicketClient.EXPIRATION_DATE_FORMAT.format(new Date(System.currentTimeMillis() + 3600000)));
		assertTrue(ticket.isValid(60));
		assertFalse(ticket.isValid(7200));
		// Text that does not fit EXPIRATION_DATE_FORMAT is rejected with TicketException.
		assertThrows(TicketException.class, () -> ticket.setExpirationDate("demain"));
	}

	private int demandesDeTicket() {
		// Counts how often the ticket path appears in the journal. The limit -1 keeps trailing
		// empty pieces, so a log that ends with the path still counts: "a/photo/ticket" splits
		// into two pieces, which gives 1.
		return journal.toString().split("/photo/ticket", -1).length - 1;
	}

	@Test
	public void clientLocalPrivilegieRenouvelleSonTicket() throws Exception {
		LocalPhotoClient client = Banc.configurer(new LocalPhotoClient(PhotoClient.MODE_PRIVILEGIE, traceur));

		client.putPhoto(Category.ETUDIANT, "777", new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB));
		assertTrue(client.getPhotoBytes(Category.ETUDIANT, "777").length > 0);
		assertEquals(40, client.getPhotoImage(Category.ETUDIANT, "777").getHeight());
		// The three calls share one ticket, so only one request has been made.
		assertEquals(1, demandesDeTicket());

		// Un delai plus long que la validite des tickets : chaque appel en demande un nouveau
		client.setSecurityDelayTicket((int) (PhotoServer.VALIDITE_TICKET_MS / 1000) + 60);
		// With a validity of 300 s the margin is 360 s, so the delete and the following read each
		// fetch a ticket: 1 + 2 = 3.
		client.deletePhoto(Category.ETUDIANT, "777");
		assertNull(client.getPhotoBytes(Category.ETUDIANT, "777"));
		assertEquals(3, demandesDeTicket());
	}

	@Test
	public void clientLocalNormalRefuseDepotEtSuppression() throws Exception {
		LocalPhotoClient client = Banc.configurer(new LocalPhotoClient(PhotoClient.MODE_NORMAL, traceur));

		// A normal-mode local client gets 403 on writes, which throw, while reading a missing
		// photo returns null; all three calls reuse a single ticket.
		assertThrows(PhotoClientException.class, () -> client.putPhotoByLogin(Category.PERSONNEL, "a", new byte[] { 1 }));
		assertThrows(PhotoClientException.class, () -> client.deletePhoto(Category.PERSONNEL, "1"));
		assertNull(client.getPhotoBytesByLogin(Category.PERSONNEL, "a"));
		assertEquals(1, demandesDeTicket());
	}
}
