package fr.alladex.PhotoClient.tools;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

/**
 * Classe permetant de charger, sauver et modifier des images
 */
public final class OutilsImage {

	/**
	 * Classe qui ne doit pas être instanciée
	 */
	private OutilsImage() {
	}

	/**
	 * Permet de récupérer une image sous forme de BufferedImage depuis une Image
	 * @param img L'image à convertir
	 * @return BufferedImage : L'image sous forme de BufferedImage
	 */
	public static BufferedImage getBufferedImage(Image img) {
		// A null observer means the size must already be known: an image still loading reports -1
		// and the BufferedImage constructor rejects it. TYPE_INT_RGB keeps no alpha channel.
		BufferedImage bi = new BufferedImage(img.getWidth(null),
				img.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		// A null transform draws the image unscaled at the origin, so it fills the buffer exactly.
		g2.drawImage(img, null, null);
		return bi;
	}

	/**
	 * Permet de charger une image depuis un fichier
	 * @param fichier Le fichier contenant l'image
	 * @return BufferedImage : L'image
	 */
	public static BufferedImage loadImage(final File fichier) {
		BufferedImage bim = null;
		try {
			FileImageInputStream fis = new FileImageInputStream(fichier);
			// ImageIO.read returns null when no reader recognises the content, so callers get null
			// both for that case and for an I/O error.
			bim = ImageIO.read(fis);
			// ImageIO.read ne ferme le flux que s'il a lu une image
			if (bim == null) {
				fis.close();
			}
		} catch (IOException exc) {
			System.out
					.println("Erreur lors de la lecture de l'image :" + exc);
		}
		return bim;
	}

	/**
	 * Permet d'enregistrer une image dans un fichier
	 * @param image L'image
	 * @param file Le fichier permettant d'enregistrer l'image
	 * @param type Le typ de l'image
	 * @return boolean : Si l'enregistrement a réussi
	 * @see OutilsImage#loadImage(File)
	 */
	public static boolean saveImage(BufferedImage image, final File file,
			final String type) {
		boolean ok = true;

		// Only the first writer registered for the format name is used. An unknown name reaches
		// the else branch.
		Iterator it = ImageIO.getImageWritersByFormatName(type);
		if (it.hasNext()) {
			ImageWriter iw = (ImageWriter) it.next();
			// On veux écrire dans un fichier
			try (FileImageOutputStream fios = new FileImageOutputStream(file)) {
				// On associe le FileImageOutputStream au ImageWriter
				iw.setOutput(fios);
				// On écrit l'image
				try {
					// This exception is caught here so the stream is still flushed and closed and
					// false is returned.
					iw.write(image);
				} catch (IllegalArgumentException iae) {
					System.err
							.println("Un problème s'est produit à l'écriture de l'image : "
									+ iae);
					ok = false;
				}
				fios.flush();
			} catch (IOException e) {
				System.err
						.println("Erreur E/S lors de l'écriture dans le fichier : "
								+ e);
				ok = false;
			} finally {
				iw.dispose();
			}

		} else {
			System.out.println("Impossible de trouver un écrivain pour le format " + type + " demandé");
			ok = false;
		}

		return ok;

	}

}
