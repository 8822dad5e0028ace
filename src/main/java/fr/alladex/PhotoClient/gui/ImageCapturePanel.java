package fr.alladex.PhotoClient.gui;

import fr.alladex.PhotoClient.tools.OutilsImage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.control.FormatControl;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.util.BufferToImage;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Panel pour la capture d'image issue de la webcam.
 * Classe qui constitue une partie de l'interface graphique de l'application,
 * utilise les fonctions internes proposees par Java Media Framework (JMF). Comme le choix
 * du périphérique d'acquisition ainsi que son paramétrage est directement pris en charge par
 * le framework, il n'est pas possible de disposer d'une version s'exécutant sur autre chose qu'une 
 * émulation des API Windows.
 *
 */

public final class ImageCapturePanel extends JPanel implements ActionListener {
	/**
	 * Identifiant de serialisation
	 */
	private static final long serialVersionUID = -852713725952374528L;

	/**
	 * Capture de flux
	 */
	private DataSource dataSource = null;
	
	/**
	 * Composant visuel
	 */
	private Component playerComp = null;
	
	/**
	 * Lecteur
	 */
	private static Player player = null;
	
	/**
	 * Bouton de capture
	 */
	private JButton capture = null;
	
	/**
	 * Objet de récupération de l'image
	 */
	private ImageStore imageStore = null;
	
	/**
	 * Formats reconnues pour la capture
	 */
	private Format[] availableVideoFormats;
	
	/**
	 * Description sous forme de chaine de caractères des formats reconnus
	 */
	private String[] availableFormatDesc;
	
	/**
	 * Liste permettant de choisir parmi les formats
	 */
	private JComboBox cbFormat;
	
	/**
	 * Format video accepté
	 */
	private VideoFormat requestedVF = null;
	
	/**
	 * Fenetre parent contenant
	 */
	private JFrame container;
	/**
	 * A single panel per JVM. The player is static, so playerclose() can release the device
	 * without holding the instance.
	 */
	private static ImageCapturePanel singleton = null;
	/**
	 * Constructeur de l'objet panel, nécessite une fenêtre parente (afin d'agir sur sa géometrie
	 * d'affichage) ainsi qu'un objet chargé de recevoir l'image capturée.
	 * @param containerFrame fenêtre hébergeant le composant, permet de l'agrandir.
	 * @param store objet chargé de récupérer l'image à l'issue de l'acquisition.
	 * @throws InstantiationException
	 * 	En cas d'erreur à l'instantiation de l'objet, dans le cas où aucun périphérique vidéo
	 *  n'est reconnue, ou que l'initialisation du périphérique de lecture a échoué.
	 */		
	private ImageCapturePanel(JFrame containerFrame,ImageStore store) throws InstantiationException{
		container = containerFrame;
		imageStore = store;
		CaptureDeviceInfo devInfo = null;
		setLayout(new BorderLayout());
		capture = new JButton("Capture");
		capture.setActionCommand("Capture");
		
		capture.addActionListener(this);
		// Only the first device whose name starts with "vfw:" is used; other capture devices are
		// ignored.
		Vector v = CaptureDeviceManager.getDeviceList(null);
		for (int i=0; i<v.size(); i++){
			CaptureDeviceInfo cdi = (CaptureDeviceInfo)v.elementAt(i);
			String deviceName = cdi.getName();
			if (deviceName.startsWith("vfw:")){
				devInfo = CaptureDeviceManager.getDevice(deviceName);
				break;
			}
		}
		if (devInfo == null) {
			throw new InstantiationException("Impossible de trouver un périphérique Vidéo For Windows.");
		}
		availableVideoFormats = devInfo.getFormats();
		double bestHei = 0;
		double bestWid = 0;
		availableFormatDesc = new String[availableVideoFormats.length];
		// Every format is listed in the combo box, but only RGBFormat entries are candidates for
		// the default choice.
		for (int fi=0; fi<availableVideoFormats.length; fi++){
			VideoFormat vf = (VideoFormat)availableVideoFormats[fi];
			Dimension di = vf.getSize();
			availableFormatDesc[fi] = vf.getEncoding()+" "+di.getWidth()+"x"+di.getHeight();
			// A format replaces the current best if it has more pixels.
			if ((vf instanceof RGBFormat) 
					&& (di.getHeight() * di.getWidth() > bestHei * bestWid)){
				requestedVF = vf;
				bestHei = di.getHeight();
				bestWid = di.getWidth();
			}
		}
		
		MediaLocator mediaLoc = devInfo.getLocator();
		try {
			dataSource = Manager.createDataSource(mediaLoc);
			FormatControl[] formatControls = ((CaptureDevice)dataSource).getFormatControls();
			// If no RGB format was found, requestedVF is still null when passed here. Any failure
			// in this block is wrapped as an InstantiationException.
			formatControls[0].setFormat(requestedVF);
			
			// createRealizedPlayer blocks until the player is realized, so the visual and control
			// components are available right after.
			player = Manager.createRealizedPlayer(dataSource);
			
			player.start();
			playerComp = player.getVisualComponent();
			if (playerComp == null) {
				throw new InstantiationException("Impossible de récupérer le composant visuel pour la vidéo.");
			}
			add(playerComp,BorderLayout.NORTH);
			
			Component controlComp = player.getControlPanelComponent();
			if (controlComp == null){
				throw new InstantiationException("Impossible de récupérer le composant de paramétrage pour la vidéo.");
			}
			add(controlComp,BorderLayout.WEST);
			add(capture,BorderLayout.CENTER);
			cbFormat = new JComboBox(availableFormatDesc);
			add(cbFormat,BorderLayout.SOUTH);
			cbFormat.setActionCommand("Change Format");
			cbFormat.addActionListener(this);
		} catch (Exception e) {
			throw new InstantiationException("Erreur "+e);
		}
	}
	
	/**
	 * Methode statique permettant l'obtention de ce panel
	 * @param containerFrame fenêtre hébergeant le composant, permet de l'agrandir.
	 * @param store objet chargé de récupérer l'image à l'issue de l'acquisition.
	 * @return l'objet demandé, prêt à lire les données du périphérique d'acquisition
	 * @throws InstantiationException En cas d'erreur
	 */		
	public synchronized static ImageCapturePanel getInstance(JFrame containerFrame,ImageStore store) 
		throws InstantiationException{
		// Arguments are used only on the first call. Later calls return the existing panel with
		// its original frame and store.
		if (singleton == null){
			singleton = new ImageCapturePanel(containerFrame,store);
		}
		return singleton;
	}
	
	/**
	 * Methode statique permettant la fermeture du player
	 */	
	public synchronized static void playerclose() {
		
		if (player != null) {
			// The field is reset to null afterwards, so a second call does nothing. After closing,
			// a later capture would fail with player null while the singleton remains.
			player.close();
			player.deallocate();
			System.out.println("Player fermé.");
			player = null;
		}
	}	
	
	/**
	 * Traite la capture d'une image et le changement de format video
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("Capture")){
			FrameGrabbingControl fgc = (FrameGrabbingControl)player.getControl(
					"javax.media.control.FrameGrabbingControl");
			// The frame is grabbed in the format currently set on the device, and BufferToImage is
			// built from that buffer's own format.
			Buffer buf = fgc.grabFrame();
			BufferToImage btoi = new BufferToImage((VideoFormat)buf.getFormat());
			BufferedImage img = OutilsImage.getBufferedImage(btoi.createImage(buf));
			imageStore.setImage(img);
			// Hides the capture window once the image has been handed to the store.
			container.setVisible(false);
		} else if (cmd.equals("Change Format")){
			// The player is stopped while the format changes, and the frame is repacked so it fits
			// the new video size.
			player.stop();
			int reqIdx = cbFormat.getSelectedIndex();
			// The combo index maps one-to-one to availableVideoFormats because both arrays were
			// filled in the same loop.
			requestedVF = (VideoFormat)availableVideoFormats[reqIdx];
			FormatControl[] formatControls = ((CaptureDevice)dataSource).getFormatControls();
			formatControls[0].setFormat(requestedVF);
			container.pack();
			player.start();
		}
	}
}
