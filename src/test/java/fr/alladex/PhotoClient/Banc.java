package fr.alladex.PhotoClient;

import fr.alladex.PhotoClient.beans.PhotoClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import standin.PhotoServer;

/**
 * Banc d'essai commun : configuration livree, serveur de photos (stand-in) et dialogues modaux.
 */
public final class Banc {

	private Banc() {
	}

	/**
	 * Parsed once, then cached for every later call; the path is relative, so tests depend on the
	 * working directory.
	 */
	private static Element racine = null;

	/** Texte d'un element de properties/PhotoConfig.xml, lu une seule fois. */
	public static String config(String balise) throws Exception {
		if (racine == null) {
			racine = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse("properties/PhotoConfig.xml").getDocumentElement();
		}
		// Only the first element with this tag counts; a missing tag makes item(0) null and this
		// line throws a NullPointerException.
		return racine.getElementsByTagName(balise).item(0).getTextContent();
	}

	/** Configure le client comme la fenetre le fait pour le premier serveur de la configuration. */
	public static <T extends PhotoClient> T configurer(T client) throws Exception {
		client.setApplicationCode(config("code-photo-app"));
		client.setTicketURLPattern(config("server") + config("ticket-url"));
		client.setRessourceURLPattern(config("server") + config("ressource-url"));
		client.setRessourceByLoginURLPattern(config("server") + config("ressource-login-url"));
		return client;
	}

	/** Demarre le serveur de photos sur le port de la configuration ; a arreter par stop(0). */
	public static HttpServer demarrerServeur() throws Exception {
		return PhotoServer.start(new URL(config("server")).getPort());
	}

	@SuppressWarnings("unchecked")
	public static <T> T champ(Object objet, String nom) throws Exception {
		// getDeclaredField searches only the object's own class, so a field inherited from a
		// superclass is not found.
		Field f = objet.getClass().getDeclaredField(nom);
		f.setAccessible(true);
		return (T) f.get(objet);
	}

	/**
	 * Envoie la commande sur le fil Swing et repond aux dialogues qu'elle ouvre : un JFileChooser
	 * est approuve avec le fichier, un JOptionPane recoit la reponse.
	 * @return le message du dernier JOptionPane, ou null s'il n'y en a pas eu
	 */
	public static String executer(ActionListener cible, String commande, Object reponse, File fichier)
			throws Exception {
		CountDownLatch fin = new CountDownLatch(1);
		String[] message = { null };
		// The command runs later on the Swing thread so that this thread stays free to answer the
		// modal dialogs it opens.
		SwingUtilities.invokeLater(() -> {
			try {
				cible.actionPerformed(new ActionEvent(cible, ActionEvent.ACTION_PERFORMED, commande));
			} finally {
				// Counting down in finally ends the polling loop even when the command throws.
				fin.countDown();
			}
		});
		// A modal dialog pumps Swing events, so invokeAndWait still runs while the command is
		// blocked inside it.
		while (!fin.await(20, TimeUnit.MILLISECONDS)) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// Hidden windows are skipped, so a dialog that is already closed is not
					// answered again.
					if (!(w instanceof JDialog) || !w.isShowing()) {
						continue;
					}
					JOptionPane op = chercher(w, JOptionPane.class);
					JFileChooser fc = chercher(w, JFileChooser.class);
					if (op != null) {
						// Every showing dialog is answered on each pass, and only the last option
						// pane's message is kept.
						message[0] = String.valueOf(op.getMessage());
						op.setValue(reponse);
					} else if (fc != null) {
						fc.setSelectedFile(fichier);
						fc.approveSelection();
					}
				}
			});
		}
		return message[0];
	}

	/** Premier composant du type demande dans l'arbre du conteneur. */
	public static <T> T chercher(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component fils : ((Container) c).getComponents()) {
				T trouve = chercher(fils, type);
				if (trouve != null) {
					return trouve;
				}
			}
		}
		return null;
	}
}
