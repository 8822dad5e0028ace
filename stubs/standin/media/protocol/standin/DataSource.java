/*
 * STAND-IN : remplace la webcam (peripherique de capture video), absente de cette machine.
 * Source de capture pour le vrai Java Media Framework : un PushBufferDataSource qui est aussi un
 * CaptureDevice, avec un FormatControl et deux formats RGB (32 bits, int). Son flux pousse
 * environ quinze images par seconde, une mire mobile calculee a la taille du format courant.
 * JMF la trouve sous <prefixe>.media.protocol.<protocole>.DataSource : prefixe "standin",
 * localisateur standin://0 (voir standin.WebcamLauncher, qui l'enregistre).
 */
package standin.media.protocol.standin;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice {

	public static final Format[] FORMATS = { rgb(320, 240), rgb(160, 120) };

	/** Le peripherique tel que le voit CaptureDeviceManager ("vfw:" pour ImageCapturePanel). */
	public static final CaptureDeviceInfo INFO =
			new CaptureDeviceInfo("vfw:Webcam stand-in", new MediaLocator("standin://0"), FORMATS);

	private static RGBFormat rgb(int w, int h) {
		return new RGBFormat(new Dimension(w, h), w * h, Format.intArray, 15f, 32,
				0xFF0000, 0x00FF00, 0x0000FF, 1, w, Format.FALSE, Format.NOT_SPECIFIED);
	}

	private volatile RGBFormat format = (RGBFormat) FORMATS[0];
	private final Flux flux = new Flux();
	private final Controle controle = new Controle();
	private Thread pousseur = null;

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public void connect() {
	}

	public void disconnect() {
	}

	public synchronized void start() {
		if (pousseur == null) {
			pousseur = new Thread(flux, "webcam stand-in");
			pousseur.setDaemon(true);
			pousseur.start();
		}
	}

	public synchronized void stop() {
		if (pousseur != null) {
			pousseur.interrupt();
			pousseur = null;
		}
	}

	public Object getControl(String nom) {
		try {
			return Class.forName(nom).isInstance(controle) ? controle : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public Object[] getControls() {
		return new Object[] { controle };
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}

	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { flux };
	}

	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return INFO;
	}

	public FormatControl[] getFormatControls() {
		return new FormatControl[] { controle };
	}

	/** Choix du format parmi FORMATS. */
	private final class Controle implements FormatControl {
		public Format getFormat() {
			return format;
		}

		public Format setFormat(Format demande) {
			for (Format f : FORMATS) {
				if (demande != null && f.matches(demande)) {
					format = (RGBFormat) f;
					return f;
				}
			}
			return null;
		}

		public Format[] getSupportedFormats() {
			return FORMATS;
		}

		public boolean isEnabled() {
			return true;
		}

		public void setEnabled(boolean actif) {
		}

		public java.awt.Component getControlComponent() {
			return null;
		}
	}

	/** Flux d'images : une mire dont les bandes et le carre se deplacent a chaque image. */
	private final class Flux implements PushBufferStream, Runnable {
		private BufferTransferHandler handler;
		private long numero = 0;

		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				BufferTransferHandler h = handler;
				if (h != null) {
					h.transferData(this);
				}
				try {
					Thread.sleep(1000 / 15);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		public Format getFormat() {
			return format;
		}

		public void read(Buffer buf) throws IOException {
			RGBFormat f = format;
			int w = f.getSize().width;
			int h = f.getSize().height;
			int[] pixels = new int[w * h];
			int decalage = (int) (numero * 4);
			int carre = h / 4;
			int cx = (int) ((numero * 3) % (w - carre));
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int bande = ((x + decalage) * 8 / w) % 8;
					int rgb = ((bande & 1) != 0 ? 0xFF0000 : 0) | ((bande & 2) != 0 ? 0x00FF00 : 0)
							| ((bande & 4) != 0 ? 0x0000FF : 0);
					if (x >= cx && x < cx + carre && y >= (h - carre) / 2 && y < (h + carre) / 2) {
						rgb = 0xFFFFFF;
					}
					pixels[y * w + x] = rgb;
				}
			}
			buf.setData(pixels);
			buf.setOffset(0);
			buf.setLength(pixels.length);
			buf.setFormat(f);
			buf.setSequenceNumber(numero++);
			buf.setTimeStamp(System.nanoTime());
			buf.setFlags(Buffer.FLAG_NO_SYNC | Buffer.FLAG_KEY_FRAME);
		}

		public void setTransferHandler(BufferTransferHandler th) {
			handler = th;
		}

		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return false;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String nom) {
			return null;
		}
	}
}
