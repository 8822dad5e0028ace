/*
 * Receives the webcam frame that ImageCapturePanel grabs when Capture is pressed, just before it
 * hides its window.
 */
package fr.alladex.PhotoClient.gui;

import java.awt.image.BufferedImage;

public interface ImageStore {
	public void setImage(BufferedImage image);
}
