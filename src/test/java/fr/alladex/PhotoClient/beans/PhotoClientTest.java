package fr.alladex.PhotoClient.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.alladex.PhotoClient.Banc;
import fr.alladex.PhotoClient.gui.PhotoClientGUI;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PhotoClientTest {

	private static HttpServer serveur;

	private final StringBuilder journal = new StringBuilder();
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
		assertNotEquals(normal.getCode(), priv.getCode());
	}

	@Test
	public void depotLectureSuppressionParCodeEtParLogin() throws Exception {
		PhotoClient client = Banc.configurer(new PhotoClient(traceur));
		TicketClient ticket = client.getTicket(PhotoClient.MODE_PRIVILEGIE, "", "", "dummy");
		byte[] octets = { 1, 2, 3 };

		client.putPhoto(Category.ETUDIANT, "12345", new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), ticket);
		client.putPhotoByLogin(Category.PERSONNEL, "jdupont", octets, ticket);

		assertEquals(40, client.getPhotoImage(Category.ETUDIANT, "12345", ticket).getHeight());
		assertArrayEquals(octets, client.getPhotoBytesByLogin(Category.PERSONNEL, "jdupont", ticket));
		client.deletePhoto(Category.ETUDIANT, "12345", ticket);
		client.deletePhotoByLogin(Category.PERSONNEL, "jdupont", ticket);
		assertNull(client.getPhotoBytes(Category.ETUDIANT, "12345", ticket));
		assertNull(client.getPhotoImageByLogin(Category.PERSONNEL, "jdupont", ticket));
	}
}
