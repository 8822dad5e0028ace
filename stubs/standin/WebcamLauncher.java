/*
 * STAND-IN : lanceur de PhotoClientGUI avec la webcam de remplacement
 * (standin.media.protocol.standin.DataSource), enregistree en memoire dans JMF avant le main
 * du programme : prefixe de protocole "standin" et peripherique "vfw:..." (sans commit).
 * Sous Java 9 et plus, com.sun.media.ui.DefaultControlPanel.addNotify appelle
 * Component.getPeer(), qui n'existe plus (NoSuchMethodError au pack()) : le lanceur retire ce
 * panneau de son conteneur des qu'il y est ajoute.
 */
package standin;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.util.Vector;

import javax.media.CaptureDeviceManager;
import javax.media.PackageManager;

import fr.alladex.PhotoClient.gui.PhotoClientGUI;
import standin.media.protocol.standin.DataSource;

public final class WebcamLauncher {

	private WebcamLauncher() {
	}

	/** Enregistre la webcam de remplacement et ecarte le DefaultControlPanel de JMF. */
	@SuppressWarnings("unchecked")
	public static void installer() {
		Vector<String> prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("standin")) {
			prefixes.add("standin");
			PackageManager.setProtocolPrefixList(prefixes);
		}
		CaptureDeviceManager.addDevice(DataSource.INFO);
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			ContainerEvent ce = (ContainerEvent) e;
			if (ce.getID() == ContainerEvent.COMPONENT_ADDED
					&& ce.getChild().getClass().getName().equals("com.sun.media.ui.DefaultControlPanel")) {
				ce.getContainer().remove(ce.getChild());
			}
		}, AWTEvent.CONTAINER_EVENT_MASK);
	}

	public static void main(String[] args) {
		installer();
		PhotoClientGUI.main(args);
	}
}
