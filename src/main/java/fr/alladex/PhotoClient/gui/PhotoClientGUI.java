/*
 * A Swing panel that drives a photo server client: tickets, photos fetched, stored and deleted by
 * identifier, and local image editing. The constructor first reads server base URLs, URL suffixes,
 * the webcam flag and the application code from an XML file. That step must come before any widget
 * is built, because the server combo is filled from serverUrl and selectServer needs photoClient.
 * Every button and the server combo send an action command to actionPerformed, which dispatches on
 * the string. A ticket kept in tc must pass isValid(DELAI_TICKET_SEC) before GET, PUT or DELETE
 * reaches photoClient.
 */
package fr.alladex.PhotoClient.gui;

import fr.alladex.PhotoClient.beans.Category;
import fr.alladex.PhotoClient.beans.ISimpleLogger;
import fr.alladex.PhotoClient.beans.PhotoClient;
import fr.alladex.PhotoClient.beans.TicketClient;
import fr.alladex.PhotoClient.exception.PhotoClientException;
import fr.alladex.PhotoClient.tools.OutilsImage;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Serves as the listener for every control it creates, as the logger whose notify writes to the
 * trace area, and as the object passed to the capture panel.
 */
public class PhotoClientGUI extends JPanel implements ActionListener,ISimpleLogger,ImageStore {

	private static final long serialVersionUID = 1L;

	/**
	 * Platform line separator, appended after each trace line in notify so entries stay one per
	 * line.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Seconds passed to tc.isValid before each GET, PUT and DELETE request.
     */
    public static final int DELAI_TICKET_SEC = 60;

    private ImagePanel pInfo;

    /**
     * Maps a server display name to its base URL, filled from the server elements of the config;
     * its keys become the combo entries, in HashMap iteration order rather than file order.
     */
    private Map<String,String> serverUrl = null;
    /**
     * Path suffixes from the config; selectServer appends each one to the selected base URL.
     */
    private String ticketURL = null;
    private String ressourceURL = null;
    private String ressourceLoginURL = null;

    private JTextField tfIdentifiant;
    private JTextArea com;

    /**
     * Stays null until a ticket request succeeds; a failed request leaves the previous ticket in
     * place.
     */
    private TicketClient tc;

    private JTextField tfTypLim;
    private JTextField tfValLim;

    private JComboBox cbPriv;
    private JComboBox cbServer;
    private JCheckBox cbLog;

    private JComboBox cbCatNames;

    private JLabel labImage;

    private PhotoClient photoClient;

    /**
     * Stays null unless the webcam is enabled in the config and the capture panel could be
     * created.
     */
    JFrame captureFrame = null;
	
	/**
	 * Set from the config, then reset to false if the capture device or its library is missing;
	 * the WebCam action checks it again before showing captureFrame.
	 */
	boolean webCam = false;

    public int imgNum = 0;

    private JRadioButton rbCode;
    private JRadioButton rbLogin;

	private JTextField tfLogName;

    public PhotoClientGUI(JFrame ownerFrame) {
        super();

        serverUrl = new HashMap<String,String>();
        ticketURL = null;
        ressourceURL = null;
        ressourceLoginURL = null;

        // Must run before cbServer is built, since it fills serverUrl and creates photoClient.
        configurePhotoClient();

        tc = null;

		setLayout(new BorderLayout());
        pInfo = new ImagePanel(ownerFrame,new Dimension(200,200));
        JPanel panneauImageCentrage = new JPanel(new GridBagLayout());
        panneauImageCentrage.add(pInfo,new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        add(panneauImageCentrage,BorderLayout.CENTER);

        JPanel serverPanel = new JPanel();
        serverPanel.add(new JLabel("Serveur de photos"));
        cbServer = new JComboBox(serverUrl.keySet().toArray());
        serverPanel.add(cbServer);
        cbServer.addActionListener(this);
        cbServer.setActionCommand("CHANGE_SERVER");
        // Called once here so the URL patterns match the initially selected entry; later changes
        // arrive as CHANGE_SERVER events.
        selectServer();

        JPanel ticketPanel = new JPanel();

        ticketPanel.add(new JLabel("Ticket"));

        // The selected index, 0 for normal or 1 for privileged, is passed as an int to getTicket.
        String[] priv = {"Normal","Privilégié"};
        cbPriv = new JComboBox(priv);
        ticketPanel.add(cbPriv);
        ticketPanel.add(new JLabel("Login utilisateur"));

        tfLogName = new JTextField("dummy",10);
        ticketPanel.add(tfLogName);

        createButton("Nouveau ticket","Demande un nouveau ticket sur le serveur","getTicket",this,ticketPanel,true);

        ticketPanel.add(new JLabel("Type lim"));
        tfTypLim = new JTextField("",8);
        ticketPanel.add(tfTypLim);

        ticketPanel.add(new JLabel("Val lim"));
        tfValLim = new JTextField("",10);
        ticketPanel.add(tfValLim);

        JPanel ressourcePanel = new JPanel();

        ressourcePanel.add(new JLabel("Ressource"));

        ressourcePanel.add(new JLabel("Catégorie :"));
        // The selected index is used as Category.values()[index], so this order must match the
        // enum order; an entry past the enum length would throw ArrayIndexOutOfBoundsException.
        String[] catNames = {"Etudiant","Personnel"};
        cbCatNames = new JComboBox(catNames);
        ressourcePanel.add(cbCatNames);

        ressourcePanel.add(new JLabel("Identifiant :"));
        tfIdentifiant = new JTextField("",9);
        ressourcePanel.add(tfIdentifiant);

        rbCode = new JRadioButton("par code");
        rbCode.setSelected(true);

        ressourcePanel.add(rbCode);

        rbLogin = new JRadioButton("par login");
        ressourcePanel.add(rbLogin);

        // The group keeps the two radio buttons exclusive, and rbCode starts selected, so one of
        // the two lookup modes is always chosen.
        ButtonGroup group = new ButtonGroup();
        group.add(rbCode);
        group.add(rbLogin);

        createButton("GET","Demande de photo","GET",this,ressourcePanel,true);
		createButton("PUT","Dépôt de photo","PUT",this,ressourcePanel,true);
		createButton("DELETE","Suppression de photo","DELETE",this,ressourcePanel,true);

        JPanel localImagePanel = new JPanel();

        labImage = new JLabel("Image locale");
		localImagePanel.add(labImage);

		createButton("Charger","Ouvre une image locale","loadLocalImage",this,localImagePanel,true);
		createButton("Sauver","Sauve une image locale","saveLocalImage",this,localImagePanel,true);
		// Enabled only from the config flag as read at this point, before the capture setup below
		// runs.
		createButton("Capturer","Capture d'image","WebCam",this,localImagePanel,webCam);
		createButton("Recadrer","Recadre l'image courante","Cadrage",this,localImagePanel,true);
		createButton("Image précédente","Annule les modifications","Revert",this,localImagePanel,true);

        JPanel miscPanel = new JPanel();
		cbLog = new JCheckBox("Tracage",true);
		miscPanel.add(cbLog);

        JPanel cmdPanel = new JPanel();

        // Five rows, one per sub-panel added below.
        cmdPanel.setLayout(new GridLayout(5,1));

        cmdPanel.add(serverPanel);
        cmdPanel.add(ticketPanel);
        cmdPanel.add(ressourcePanel);
        cmdPanel.add(localImagePanel);
        cmdPanel.add(miscPanel);

		add(cmdPanel,BorderLayout.NORTH);

		com = new JTextArea(10,40);

		add(new JScrollPane(com,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			BorderLayout.SOUTH);

		// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch for when
		// the media library is absent at runtime.
		try {
			// Instanciation d'un panneau de capture d'image par VFW.
			// L'appel à la méthode getInstance de la classe ImageCapturePanel
			// à l'intérieur d'un bloc try {} permet d'attraper l'exception
			// InstantiationException si le
			// périphérique de capture vidéo n'est pas disponible.
			if (webCam) {
				captureFrame = new JFrame("Capture d'image");
				ImageCapturePanel cf = ImageCapturePanel.getInstance(captureFrame,this);
				captureFrame.setContentPane(cf);
				captureFrame.pack();
				// windowClosed fires only when the frame is disposed; a plain window close just
				// hides it, and the WebCam action shows the same frame again.
				captureFrame.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						ImageCapturePanel.playerclose();
					}
				});
			}
		} catch (InstantiationException ex) {
			error("Pas de périphérique de capture vidéo (VFW) disponible.");
			System.err.println("Aucun périphérique VFW trouvé: " + ex);
			webCam = false;
			captureFrame = null;
		} catch (NoClassDefFoundError ex) { // Si on n'a pas le Java Media Framework
			error("Pas de support Java Media Framework disponible.");
			System.err.println("Classe introuvable : " + ex);
			webCam = false;
			captureFrame = null;
		}
	}

	/**
	 * Builds a button with tooltip, listener and command string and adds it to the container; the
	 * return value lets callers keep a reference.
	 */
	public JButton createButton(String caption,String desc,String actionCommand,ActionListener alistener,
										Container cont,boolean enabled) {
		JButton bt = new JButton(caption);

		bt.setToolTipText(desc);

		bt.addActionListener(alistener);
		bt.setActionCommand(actionCommand);
		bt.setEnabled(enabled);

		cont.add(bt);

		return bt;
	}

    /**
     * Any failure in parsing or reading the config ends the JVM with status -1, so the panel is
     * never built with partial settings.
     */
    private void configurePhotoClient() {
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        DocumentBuilder builder=null;
        try {
            builder=factory.newDocumentBuilder();
        } catch(ParserConfigurationException parserEx) {
            System.err.println("Erreur fatale : impossible d'obtenir un analyseur XML : "+parserEx);
            System.exit(-1);
        }

        Document doc=null;
        try {
            // Relative path, resolved against the directory the program is started from.
            doc=builder.parse("properties/PhotoConfig.xml");
        } catch(SAXException e) {
            System.err.println("Erreur fatale : Echec lors de l'analyse du fichier de configuration : "+e);
            System.exit(-1);
        } catch(IOException e) {
            System.err.println("Erreur fatale : Echec lors la lecture du fichier de configuration : "+e);
            System.exit(-1);
        }

        try {
            Element root=doc.getDocumentElement();

            Element serveurElt=null;
            // Each server element adds its name attribute mapped to its text; when two elements
            // share a name, the later one wins.
            NodeList nl = root.getElementsByTagName("server");
            for (int i=0;i<nl.getLength();i++) {
                serveurElt=(Element)nl.item(i);
                serverUrl.put(serveurElt.getAttribute("name"),serveurElt.getTextContent());
            }
            // A missing element makes item(0) return null, and the resulting NullPointerException
            // reaches the generic catch below, which exits.
            ticketURL = root.getElementsByTagName("ticket-url").item(0).getTextContent();
            ressourceURL = root.getElementsByTagName("ressource-url").item(0).getTextContent();
            ressourceLoginURL = root.getElementsByTagName("ressource-login-url").item(0).getTextContent();

            NodeList webCams=root.getElementsByTagName("webcam");
            // getAttribute returns an empty string when the attribute is absent, so only an exact
            // "Y" turns the webcam on.
            if (webCams.getLength()>0)
                webCam = ((Element)webCams.item(0)).getAttribute("active").equals("Y");
            else
                System.out.println("Pas de webcam configurée");

            String codeApp=root.getElementsByTagName("code-photo-app").item(0).getTextContent();
            // The client is handed this panel, which implements ISimpleLogger.
            photoClient = new PhotoClient(this);
            photoClient.setApplicationCode(codeApp);
        } catch(Exception e){
            System.err.println("Erreur fatale : Configuration incorrecte : "+e);
            System.exit(-1);
        }
    }

    /**
     * Builds the three URL patterns by plain concatenation: with a base of B and a ticket suffix
     * of /t, the ticket pattern is B/t.
     */
    public void selectServer() {
        String selectedServer = (String) cbServer.getSelectedItem();

        photoClient.setTicketURLPattern(serverUrl.get(selectedServer)+ticketURL);
        photoClient.setRessourceURLPattern(serverUrl.get(selectedServer)+ressourceURL);
        photoClient.setRessourceByLoginURLPattern(serverUrl.get(selectedServer)+ressourceLoginURL);
    }

	public void actionPerformed(ActionEvent e) {

		// Commands are the strings set on each control in the constructor; an unknown command
		// matches no branch and is ignored.
		String commande = e.getActionCommand();

        if (commande.equals("CHANGE_SERVER")) {
            selectServer();
        } else if (commande.equals("getTicket")) {
            try {
                // The privilege index and the limit type, limit value and login texts are passed
                // exactly as entered, empty fields included.
                tc = photoClient.getTicket(cbPriv.getSelectedIndex(),tfTypLim.getText(),tfValLim.getText(),tfLogName.getText());
                // The ticket's text goes to the trace area even when tracing is unchecked, since
                // this bypasses notify.
                com.append(tc.toString());
            } catch (PhotoClientException e1) {
                error("Impossible d'obtenir un ticket. Cause "+e1);
            }
		} else if (commande.equals("WebCam")) {
			if (webCam) {
				captureFrame.setVisible(true);
			}
		} else if (commande.equals("Cadrage")) {
			pInfo.cadrage();
			labImage.setText(pInfo.describeImage());
		} else if (commande.equals("Revert")) {
			pInfo.revertImage();
			labImage.setText(pInfo.describeImage());
		} else if (commande.equals("loadLocalImage")) {
			// Recherche d'un fichier IMAGE 
			JFileChooser chooser = new JFileChooser(".");
			// Only an approved choice loads a file; cancelling leaves the current image untouched.
			int resultat = chooser.showOpenDialog(this);
			if (resultat == JFileChooser.APPROVE_OPTION) {
                // The loaded image goes straight to setImage, which also refreshes the label.
                setImage(OutilsImage.loadImage(chooser.getSelectedFile()));
			}
		} else if (commande.equals("saveLocalImage")) {
			if (pInfo.hasImage()) {
				// Sauvegarde de l'image en format JPEG
				// L'utilisateur est invité à choisir un nom et un emplacement
				// pour sa sauvegarde
				JFileChooser chooser = new JFileChooser(".");
				int resultat = chooser.showSaveDialog(this);
				if (resultat == JFileChooser.APPROVE_OPTION) {
					// Always written in JPG format whatever extension the user types; a false
					// result is reported in a dialog.
					boolean res = OutilsImage.saveImage(pInfo.getCurrentImage(),chooser.getSelectedFile(),"JPG");
					if (!res)
						JOptionPane.showMessageDialog(null,"Une erreur s'est produite pendant la sauvegarde du fichier",
										"Erreur",JOptionPane.ERROR_MESSAGE);
				}
			} else error("Il n'y a pas d'image à sauver.");
        } else if (commande.equals("GET")) {
            String identifiantRessource = tfIdentifiant.getText();
            // Checks run in a fixed order (identifier, then ticket) so each failure gives its own
            // message before any server call.
            if (!identifiantRessource.equals("")) {
                if ((tc!=null) && (tc.isValid(DELAI_TICKET_SEC))) {
                    try {
                        int selCat = cbCatNames.getSelectedIndex();
                        BufferedImage img = null;
                        if (rbCode.isSelected()) {
                            // The category comes from the combo index, mapped onto the Category
                            // enum in declaration order.
                            img = photoClient.getPhotoImage(Category.values()[selCat],identifiantRessource,tc);
                        } else if (rbLogin.isSelected()) {
                            img = photoClient.getPhotoImageByLogin(Category.values()[selCat],identifiantRessource,tc);
                        } else error("Type d'identifiant non choisi.");
                        // A null image with no exception is treated as a photo that does not exist
                        // on the server.
                        if (img!=null)
                            setImage(img);
                        else error("La photo n'existe pas.");
                    } catch (PhotoClientException e1) {
                        error("Exception lors de la récupération de la photo :"+e1);
                    }
                } else error("Il n'y a pas de ticket valide.");
            } else error("Identifiant de ressource absent.");
        } else if (commande.equals("PUT")) {
            String identifiantRessource = tfIdentifiant.getText();
            if (!identifiantRessource.equals("")) {
                // Uploads whatever pInfo currently shows, including any cropping applied with
                // Recadrer.
                BufferedImage img = pInfo.getCurrentImage();
                if (img!=null) {
                    if ((tc!=null) && (tc.isValid(DELAI_TICKET_SEC))) {
                        try {
                            int selCat = cbCatNames.getSelectedIndex();
                            if (rbCode.isSelected()) {
                                photoClient.putPhoto(Category.values()[selCat],identifiantRessource,img,tc);
                            } else if (rbLogin.isSelected()) {
                                photoClient.putPhotoByLogin(Category.values()[selCat],identifiantRessource,img,tc);
                            } else error("Type d'identifiant non choisi.");
                        } catch (PhotoClientException e1) {
                            error("PhotoClientException "+e1);
                        }
                    } else error("Il n'y a pas de ticket.");
                } else error("Il n'y a pas d'image à déposer.");
            } else error("Identifiant de ressource absent.");
        } else if (commande.equals("DELETE")) {
            String identifiantRessource = tfIdentifiant.getText();
            if (!identifiantRessource.equals("")) {
                // The confirmation is asked before the ticket check, so a confirmed delete can
                // still stop for lack of a valid ticket.
                int res=JOptionPane.showConfirmDialog(this,"Voulez-vous vraiment supprimer la photo " + identifiantRessource,"Confirmation",JOptionPane.YES_NO_OPTION);
                if (res==JOptionPane.YES_OPTION) {
                    if ((tc!=null) && (tc.isValid(DELAI_TICKET_SEC))) {
                        try {
                            int selCat = cbCatNames.getSelectedIndex();
                            if (rbCode.isSelected()) {
                                photoClient.deletePhoto(Category.values()[selCat],identifiantRessource,tc);
                            } else if (rbLogin.isSelected()) {
                                photoClient.deletePhotoByLogin(Category.values()[selCat],identifiantRessource,tc);
                            } else error("Type d'identifiant non choisi.");
                        } catch(PhotoClientException e2) {
                            error("Erreur lors de la suppression " + e2);
                        }
                    } else error("Il n'y a pas de ticket.");
                } else error("L'effacement a été annulé.");
            } else error("Identifiant de ressource absent.");
        }
    }

	/**
	 * Shows a modal dialog that blocks until dismissed; it is also called from the constructor
	 * when capture setup fails.
	 */
	public void error(String msg) {
		JOptionPane.showMessageDialog(this,msg,"Erreur",JOptionPane.ERROR_MESSAGE);
	}

    /**
     * Keeps the label in step with the panel's image description after every image change.
     */
    public void setImage(BufferedImage img) {
        pInfo.setImage(img);
        labImage.setText(pInfo.describeImage());
    }

	// niveau : 0 = erreur, 1 = info, autre = debug
	public void notify(int niveau,String message) {
		// When tracing is unchecked, messages are dropped rather than buffered, so unchecking and
		// rechecking loses the lines sent in between.
		if (cbLog.isSelected()) {
			if (niveau==ISimpleLogger.ERROR) {
				com.append("ERREUR - "+message);
				com.append(NEW_LINE);
				} else if (niveau==ISimpleLogger.INFO) {
					com.append("INFO - "+message);
					com.append(NEW_LINE);
				} else {
					com.append("DEBUG - "+message);
					com.append(NEW_LINE);
			}
		}
	}

	/**
	 * Building the panel can end the JVM on a bad config before the frame ever appears; pack then
	 * sizes the frame from the panels' preferred sizes.
	 */
	public static void main(String[] args) {
		 JFrame mainFrame = new JFrame("Simple client pour le Serveur de Photos");
		 PhotoClientGUI cf = new PhotoClientGUI(mainFrame);

		 mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		 mainFrame.setContentPane(cf);
		 mainFrame.pack();
		 mainFrame.setVisible(true);
	}
}
