package fr.alladex.PhotoClient.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import fr.alladex.PhotoClient.Banc;

import java.lang.reflect.Field;

import javax.media.Buffer;
import javax.media.Player;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.VideoFormat;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.WebcamLauncher;

/**
 * La fenetre telle que la demarre la commande du README (WebcamLauncher puis PhotoClientGUI.main).
 */
public class PhotoClientGUITest {

	private static HttpServer serveur;
	private static JFrame fenetre;
	private static PhotoClientGUI gui;
	private static String messageDemarrage;

	@BeforeClass
	public static void demarrer() throws Exception {
		serveur = Banc.demarrerServeur();
		WebcamLauncher.installer();
		fenetre = new JFrame();
		messageDemarrage = Banc.executer(e -> gui = new PhotoClientGUI(fenetre), "", JOptionPane.OK_OPTION, null);
		SwingUtilities.invokeAndWait(() -> {
			fenetre.setContentPane(gui);
			fenetre.pack();
		});
	}

	@AfterClass
	public static void arreter() {
		serveur.stop(0);
		fenetre.dispose();
		ImageCapturePanel.playerclose();
	}

	private static String image() throws Exception {
		return Banc.<JLabel>champ(gui, "labImage").getText();
	}

	/** Attend que le lecteur ait rendu une image de la largeur demandee. */
	private static void attendreImage(int largeur) throws Exception {
		Field champ = ImageCapturePanel.class.getDeclaredField("player");
		champ.setAccessible(true);
		Player player = (Player) champ.get(null);
		FrameGrabbingControl fgc = (FrameGrabbingControl) player.getControl("javax.media.control.FrameGrabbingControl");
		while (true) {
			Buffer buf = fgc.grabFrame();
			if (buf != null && buf.getFormat() instanceof VideoFormat
					&& ((VideoFormat) buf.getFormat()).getSize().width == largeur) {
				return;
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void captureAuxDeuxFormats() throws Exception {
		assertNull(messageDemarrage);
		assertNull(Banc.executer(gui, "WebCam", null, null));
		ImageCapturePanel panneau = (ImageCapturePanel) gui.captureFrame.getContentPane();

		attendreImage(320);
		assertNull(Banc.executer(panneau, "Capture", null, null));
		assertEquals("Image locale (320x240)", image());
		assertFalse(gui.captureFrame.isVisible());

		SwingUtilities.invokeAndWait(() -> Banc.chercher(panneau, JComboBox.class).setSelectedIndex(1));
		attendreImage(160);
		assertNull(Banc.executer(panneau, "Capture", null, null));
		assertEquals("Image locale (160x120)", image());
	}
}
