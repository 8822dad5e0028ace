package fr.alladex.PhotoClient.gui;

import fr.alladex.PhotoClient.tools.OutilsImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

/**
 *	Objet responsable de l'affichage de l'image en cours sur la partie centrale de l'interface graphique.
 *	Ce panel permet aussi de gérer le cadrage : en sélectionnant une zone avec la souris, seule cette 
 *	zone de l'image est stockée.
 */

class ImagePanel extends JPanel implements MouseInputListener{
	private static final long serialVersionUID = -6625531560072006923L;
	
	private BufferedImage currentImage = null;
	private BufferedImage previousImage = null;
	private JFrame owner;
	/**
	 * Rectangle utilisé pour la zone de sélection
	 */
	private Rectangle selection;
	
	
	/**
	 * Constructeur
	 * @param ownerFrame fenetre contenant le panel, reajustee a chaque changement d'image
	 * @param dims dimensions initiales du panel
	 */
	public ImagePanel(JFrame ownerFrame, Dimension dims){
		// Null layout: the panel size comes only from preferredSize, which setImage keeps equal to
		// the image size.
		setLayout(null);
		setPreferredSize(dims);
		owner = ownerFrame;
		
		addMouseListener(this);
		addMouseMotionListener(this);

		// On cree le rectangle pour la zone de selection
		selection = new Rectangle();
			
		currentImage = null;
		previousImage =  null;
	}

	public void setImage(BufferedImage img){

		// Only one level of undo is kept: each new image pushes out the older previous one.
		previousImage = currentImage;
		currentImage = img;

		int w = 0;
		int h = 0;

		if (img != null){
			w = img.getWidth(null);
			h = img.getHeight(null);
			Dimension dims = getPreferredSize();
			if ((w != dims.getWidth()) || (h != dims.getHeight())){
				setPreferredSize(new Dimension(w, h));
			}
		}

		// The selection is reset to the largest 3:4 zone at the top left of the image, or to an
		// empty rectangle when img is null.
		selection.x = 0;
		selection.y = 0;
		selection.width = Math.min(w, (int)(h / 4.0 * 3.0));
		selection.height = (int)(selection.width / 3.0 * 4.0);

		// Repacks the owner so the frame follows the new preferred size.
		owner.pack();
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (currentImage != null){
			g.drawImage(currentImage,0,0,this);
			
			g.setColor(Color.RED);
			g.drawRect(selection.x, selection.y, selection.width, selection.height);
		} else {
			g.setColor(Color.DARK_GRAY);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.WHITE);
			g.drawString("Pas d'image", 50, 50);
		}
	}

	/**
	 * Methode permettant la gestion des MouseEvent
	 */
	public void mouseClicked(MouseEvent evt) {	}

	/**
	 * Detecte la souris lorsque le client appuie 
	 */
	public void mousePressed(MouseEvent evt) {
		// Recupere les coordonnees du clic
		// - Point de depart de la selection-
		selection.x = evt.getX();
		selection.y = evt.getY();
		Dimension dims = getPreferredSize();
		// On bloque cette position si on depasse en largeur le panel 
		if (selection.x + selection.width > dims.getWidth()){
			selection.width = (int) dims.getWidth() - selection.x;
			selection.height = (int)(selection.width / 3.0 * 4.0);
		}
		// On bloque cette position si on depasse en hauteur
		if (selection.y + selection.height > dims.getHeight()){
			selection.height = (int) dims.getHeight() - selection.y;
			selection.width = (int)(selection.height / 4.0 * 3.0);
		}
		// On relance la fonction paint() 
		repaint();
	}
	/**
	 * Detecte la souris lorsque le client relache
	 */
	public void mouseReleased(MouseEvent evt) { }

	/**
	 * Detecte la souris lorsque le client rentre
	 */
	public void mouseEntered(MouseEvent evt) { }

	/**
	 * Detecte la souris lorsque le client sort
	 */
	public void mouseExited(MouseEvent evt) { }

	/**
	 * Detecte le drag de la souris par le client
	 */
	public void mouseDragged(MouseEvent evt) {
		
		Dimension dims = getPreferredSize();
		int nx = evt.getX();
		// The width follows the drag with height = width*4/3. Dragging left of the start gives a
		// negative width, which cadrage then ignores.
		if (nx <= dims.getWidth()){
			selection.width = nx - selection.x;
			selection.height = (int)(selection.width / 3.0 * 4.0);
			// On bloque ce point dessous si on depasse en hauteur
			if (selection.y + selection.height > dims.getHeight()){
				selection.height = (int) dims.getHeight() - selection.y;
				selection.width = (int)(selection.height / 4.0 * 3.0);
			}
			repaint();
		} else
			System.out.println("out");
	}

	/**
	 * Detecte la souris lorsque sa position bouge
	 */
	public void mouseMoved(MouseEvent evt) { }
	
	/**
	 * Fonction qui permet le cadrage de l'image selectionnée
	 */
	public void cadrage(){
		BufferedImage zoomed;
		// A zero or negative selection does nothing. getSubimage throws if the rectangle goes past
		// the image edges.
		if ((currentImage != null) && (selection.width > 0) && (selection.height > 0)){
			zoomed = currentImage.getSubimage(
					selection.x,
					selection.y, 
					selection.width, 
					selection.height);
			// The crop is always rescaled to 240x320, the same 3:4 ratio the selection enforces.
			Image scaled = zoomed.getScaledInstance(240,320, Image.SCALE_SMOOTH);
			// Goes through setImage, so the uncropped image becomes the previous image and the
			// crop can be undone.
			setImage(OutilsImage.getBufferedImage(scaled));
		}
	}
	
	/**
	 * Methode permettant la verification de la presence d'une image
	 * @return true si l'image n'est pas null
	 */
	public boolean hasImage(){
		if (currentImage != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Fonction qui permet de retourner l'image selectionnée
	 * @return l'image à position courante
	 */
	public BufferedImage getCurrentImage(){
		return currentImage;
	}
	
	/** 
	 * Permet de revenir a l'image precedente s'il y en a une
	 */
	public void revertImage(){
		if (previousImage != null) {
			// setImage moves the current image into previousImage, so it is cleared right after;
			// no redo is kept.
			setImage(previousImage);
			previousImage = null;
		}
	}
	
	/**
	 * Permet d'avoir la description de l'image
	 * @return Une chaine de caractere decrivant l'image
	 */
	public String describeImage(){
		if (currentImage == null)
			return "Pas d'image locale";
		StringBuffer imageDesc = new StringBuffer();
		imageDesc.append("Image locale (");
		imageDesc.append(currentImage.getWidth());
		imageDesc.append("x");
		imageDesc.append(currentImage.getHeight());
		imageDesc.append(")");
		return imageDesc.toString();
	}
}
