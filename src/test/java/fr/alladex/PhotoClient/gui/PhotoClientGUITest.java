/*
 * Drives the PhotoClientGUI window, built on the Swing thread with the replacement webcam
 * installed, against the in-memory photo server. The window, its PhotoClient and its capture
 * player are shared by all tests, so each test first sets the ticket, identifier or image it
 * needs. Commands go through Banc.executer, which answers any dialog and returns the last message,
 * so null means no dialog appeared. Private widgets are reached by reflection through Banc.champ.
 */
package fr.alladex.PhotoClient.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.alladex.PhotoClient.Banc;
import fr.alladex.PhotoClient.beans.PhotoClient;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Player;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.VideoFormat;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.WebcamLauncher;

/**
 * La fenetre telle que la demarre la commande du README (WebcamLauncher puis PhotoClientGUI.main).
 */
public class PhotoClientGUITest {

	private static HttpServer serveur;
	private static JFrame fenetre;
	private static PhotoClientGUI gui;
	/**
	 * Message of the last dialog shown while the window was being built, or null if none appeared.
	 */
	private static String messageDemarrage;

	@BeforeClass
	public static void demarrer() throws Exception {
		serveur = Banc.demarrerServeur();
		// Same order as WebcamLauncher.main: the capture device and the control-panel filter are
		// installed before the window exists.
		WebcamLauncher.installer();
		fenetre = new JFrame();
		// The constructor runs on the Swing thread through a listener that ignores its command.
		// Any start-up dialog is answered with OK and its text is kept.
		messageDemarrage = Banc.executer(e -> gui = new PhotoClientGUI(fenetre), "", JOptionPane.OK_OPTION, null);
		// executer has already waited for the constructor, so gui is assigned before the content
		// pane is set and packed on the Swing thread.
		SwingUtilities.invokeAndWait(() -> {
			fenetre.setContentPane(gui);
			fenetre.pack();
		});
	}

	@AfterClass
	public static void arreter() {
		serveur.stop(0);
		fenetre.dispose();
		// Releases the capture player, which lives in a static field of ImageCapturePanel and not
		// in the frame.
		ImageCapturePanel.playerclose();
	}

	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	private static String executer(String commande) throws Exception {
		// OK answers any dialog; the result is that dialog's message, or null.
		return Banc.executer(gui, commande, JOptionPane.OK_OPTION, null);
	}

	private static String journal() throws Exception {
		return Banc.<JTextArea>champ(gui, "com").getText();
	}

	private static void ticket(int mode) throws Exception {
		// Index 0 selects normal mode and index 1 privileged mode, as ticketNormalEtPrivilegie
		// checks. Getting a ticket must raise no dialog.
		Banc.<JComboBox<?>>champ(gui, "cbPriv").setSelectedIndex(mode);
		assertNull(executer("getTicket"));
	}

	private static BufferedImage nouvelleImage(int largeur, int hauteur) {
		return new BufferedImage(largeur, hauteur, BufferedImage.TYPE_INT_RGB);
	}

	private static String image() throws Exception {
		// The label text describes the displayed image, for example Image locale (300x400) or Pas
		// d'image locale.
		return Banc.<JLabel>champ(gui, "labImage").getText();
	}

	/** Attend que le lecteur ait rendu une image de la largeur demandee. */
	private static void attendreImage(int largeur) throws Exception {
		// The player field is static, so it is read with a null target.
		Field champ = ImageCapturePanel.class.getDeclaredField("player");
		champ.setAccessible(true);
		Player player = (Player) champ.get(null);
		FrameGrabbingControl fgc = (FrameGrabbingControl) player.getControl("javax.media.control.FrameGrabbingControl");
		while (true) {
			// Polls every 20 ms until a grabbed frame is a VideoFormat of the wanted width; null
			// buffers and other formats are skipped.
			Buffer buf = fgc.grabFrame();
			if (buf != null && buf.getFormat() instanceof VideoFormat
					&& ((VideoFormat) buf.getFormat()).getSize().width == largeur) {
				return;
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void demarrageDepuisLaConfigurationLivree() throws Exception {
		// Building the window raised no dialog, and the CHANGE_SERVER command raises none either.
		assertNull(messageDemarrage);
		assertNull(executer("CHANGE_SERVER"));

		PhotoClient client = Banc.champ(gui, "photoClient");
		// Each pattern must equal the server plus its path, exactly as Banc.configurer sets them
		// for the non-GUI tests.
		assertEquals(Banc.config("server") + Banc.config("ticket-url"), client.getTicketURLPattern());
		assertEquals(Banc.config("server") + Banc.config("ressource-url"), client.getRessourceURLPattern());
		assertEquals(Banc.config("server") + Banc.config("ressource-login-url"), client.getRessourceByLoginURLPattern());
	}

	@Test
	public void ticketNormalEtPrivilegie() throws Exception {
		// The ticket's text is appended to the log and ends with its mode flag, N or O.
		ticket(0);
		assertTrue(journal().endsWith("mode_priv = N)"));
		ticket(1);
		assertTrue(journal().endsWith("mode_priv = O)"));
	}

	@Test
	public void depotLectureSuppressionParCodeEtParLogin() throws Exception {
		ticket(1);
		Banc.<JTextField>champ(gui, "tfIdentifiant").setText("12345");
		String[] modes = { "rbCode", "rbLogin" };
		// Pass 0 uses code with category index 0, and pass 1 uses login with index 1, both under
		// identifier 12345.
		for (int i = 0; i < modes.length; i++) {
			Banc.<JRadioButton>champ(gui, modes[i]).setSelected(true);
			Banc.<JComboBox<?>>champ(gui, "cbCatNames").setSelectedIndex(i);
			gui.setImage(nouvelleImage(300, 400));
			assertNull(executer("PUT"));
			// The local image is replaced with a 10x10 one before GET, so the 300x400 image shown
			// afterwards must have come from the server.
			gui.setImage(nouvelleImage(10, 10));
			assertNull(executer("GET"));
			assertEquals("Image locale (300x400)", image());
			// YES confirms the deletion; the returned text is the confirmation question, since no
			// other dialog follows it.
			assertEquals("Voulez-vous vraiment supprimer la photo 12345",
					Banc.executer(gui, "DELETE", JOptionPane.YES_OPTION, null));
			assertEquals("La photo n'existe pas.", executer("GET"));
		}
	}

	@Test
	public void depotEtSuppressionRefusesAvecUnTicketNormal() throws Exception {
		ticket(0);
		Banc.<JTextField>champ(gui, "tfIdentifiant").setText("12345");
		gui.setImage(nouvelleImage(300, 400));
		// With a normal ticket the server refuses writes. The PUT dialog names the exception, and
		// for DELETE the error message replaces the confirmation as the last dialog.
		assertTrue(executer("PUT").startsWith("PhotoClientException"));
		assertTrue(Banc.executer(gui, "DELETE", JOptionPane.YES_OPTION, null).startsWith("Erreur lors de la suppression"));
	}

	@Test
	public void chargerUneImageLocale() throws Exception {
		File fichier = dossier.newFile("photo.png");
		ImageIO.write(nouvelleImage(300, 400), "png", fichier);
		// The file chooser is approved with the given file; a null answer is enough because no
		// option pane is expected.
		assertNull(Banc.executer(gui, "loadLocalImage", null, fichier));
		assertEquals("Image locale (300x400)", image());

		// Un fichier qui n'est pas une image ne reste pas ouvert
		File texte = dossier.newFile("texte.png");
		Files.writeString(texte.toPath(), "pas une image");
		// Loading a file that is not an image clears the current image.
		assertNull(Banc.executer(gui, "loadLocalImage", null, texte));
		assertEquals("Pas d'image locale", image());
		// On Linux each entry in /proc/self/fd links to an open file. Resolving the entries
		// canonically lets the test check that none of them points at the text file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(texte.getCanonicalFile(), fd.getCanonicalFile());
		}
	}

	@Test
	public void sauverEnJpeg() throws Exception {
		File fichier = new File(dossier.getRoot(), "photo.jpg");
		gui.setImage(nouvelleImage(200, 100));
		// The JPEG format is read from the file's content through the image readers, not from its
		// extension, and the width of 200 must be kept.
		assertNull(Banc.executer(gui, "saveLocalImage", null, fichier));
		assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(fichier)).next().getFormatName());
		assertEquals(200, ImageIO.read(fichier).getWidth());
	}

	@Test
	public void recadrerPuisImagePrecedente() throws Exception {
		ImagePanel panneau = Banc.champ(gui, "pInfo");
		gui.setImage(nouvelleImage(300, 400));
		// A press at (10,10) dragged to (160,10) makes the selection that Cadrage turns into a
		// 240x320 image, which is 3:4 like the 300x400 original.
		panneau.mousePressed(new MouseEvent(panneau, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
		panneau.mouseDragged(new MouseEvent(panneau, MouseEvent.MOUSE_DRAGGED, 0, 0, 160, 10, 0, false));

		assertNull(executer("Cadrage"));
		assertEquals("Image locale (240x320)", image());
		assertNull(executer("Revert"));
		assertEquals("Image locale (300x400)", image());

		// Sans selection, le cadrage garde la plus grande zone 3:4 en haut a gauche, sans deformer
		BufferedImage paysage = nouvelleImage(400, 300);
		// Graphics taken from a BufferedImage paint white by default, so columns 225 to 399 turn
		// white and the rest stays black.
		paysage.getGraphics().fillRect(225, 0, 175, 300);
		gui.setImage(paysage);
		assertNull(executer("Cadrage"));
		// The largest 3:4 area of a 400x300 image is 225x300 at the left, and it is all black.
		// Pixel 239 of the 240-wide result is black only if it comes from that area; stretching
		// the full width would bring in white from the band. The mask drops alpha.
		assertEquals(0, panneau.getCurrentImage().getRGB(239, 0) & 0xFFFFFF);
	}

	@Test
	public void tracageParNiveau() throws Exception {
		JCheckBox tracage = Banc.champ(gui, "cbLog");
		PhotoClient client = Banc.champ(gui, "photoClient");
		// Clears the log so that the expected text starts from empty.
		Banc.<JTextArea>champ(gui, "com").setText("");

		client.notify(PhotoClient.ERROR, "e");
		client.notify(PhotoClient.INFO, "i");
		client.notify(PhotoClient.DEBUG, "d");
		tracage.setSelected(false);
		// With tracing off, even an error adds nothing. The box is then checked again so that
		// later tests still log.
		client.notify(PhotoClient.ERROR, "non");
		tracage.setSelected(true);
		String nl = PhotoClientGUI.NEW_LINE;
		// Levels appear as ERREUR, INFO and DEBUG, and each line ends with the window's NEW_LINE.
		assertEquals("ERREUR - e" + nl + "INFO - i" + nl + "DEBUG - d" + nl, journal());
	}

	@Test
	public void gardesDeLaFenetre() throws Exception {
		JTextField identifiant = Banc.champ(gui, "tfIdentifiant");
		// An empty identifier stops GET, PUT and DELETE with the same message.
		identifiant.setText("");
		assertEquals("Identifiant de ressource absent.", executer("GET"));
		assertEquals("Identifiant de ressource absent.", executer("PUT"));
		assertEquals("Identifiant de ressource absent.", executer("DELETE"));

		identifiant.setText("12345");
		// A null image blocks both upload and save.
		gui.setImage(null);
		assertEquals("Il n'y a pas d'image à déposer.", executer("PUT"));
		assertEquals("Il n'y a pas d'image à sauver.", executer("saveLocalImage"));

		Field ticket = PhotoClientGUI.class.getDeclaredField("tc");
		ticket.setAccessible(true);
		// Clears the private ticket field; tests that need a ticket request one again through
		// ticket().
		ticket.set(gui, null);
		gui.setImage(nouvelleImage(300, 400));
		assertEquals("Il n'y a pas de ticket valide.", executer("GET"));
		assertEquals("Il n'y a pas de ticket.", executer("PUT"));
		assertEquals("Il n'y a pas de ticket.", Banc.executer(gui, "DELETE", JOptionPane.YES_OPTION, null));
		assertEquals("L'effacement a été annulé.", Banc.executer(gui, "DELETE", JOptionPane.NO_OPTION, null));
	}

	@Test
	public void captureAuxDeuxFormats() throws Exception {
		// WebCam opens the capture frame, whose content pane is the ImageCapturePanel that handles
		// Capture.
		assertNull(Banc.executer(gui, "WebCam", null, null));
		ImageCapturePanel panneau = (ImageCapturePanel) gui.captureFrame.getContentPane();

		// The default format is 320x240, so the test waits for a 320-wide frame before capturing.
		attendreImage(320);
		assertNull(Banc.executer(panneau, "Capture", null, null));
		assertEquals("Image locale (320x240)", image());
		// Capturing hides the capture frame.
		assertFalse(gui.captureFrame.isVisible());

		// The second entry of the panel's first combo box selects the 160x120 format, and frames
		// must reach the new width before the capture.
		SwingUtilities.invokeAndWait(() -> Banc.chercher(panneau, JComboBox.class).setSelectedIndex(1));
		attendreImage(160);
		assertNull(Banc.executer(panneau, "Capture", null, null));
		assertEquals("Image locale (160x120)", image());
	}
}
