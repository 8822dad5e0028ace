package fr.alladex.PhotoClient.dao;

import fr.alladex.PhotoClient.beans.ISimpleLogger;
import fr.alladex.PhotoClient.beans.TicketClient;
import fr.alladex.PhotoClient.exception.PhotoClientException;
import fr.alladex.PhotoClient.exception.TicketException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Classe permettant de realiser les appels au service Web
 */
public class WebServiceClient {
	
	/**
	 * Journal des evenements
	 */
	private ISimpleLogger logger = null;
	
	/**
	 * Constructeur du client du service Web, nécessite un journal pour y placer 
	 * les messages relatif a l'execution.
	 * @param log journal où les évènements seront placés. 
	 */
	public WebServiceClient(ISimpleLogger log){
		this.logger = log;
	}	
	
	/**
	 * Affiche les entetes d'une reponse HTTP.
	 * @param conn connexion HTTP dont les entetes sont affichees
	 */
	protected final void dumpHeaders(HttpURLConnection conn) {
		// Each header line is logged at INFO level as "name = v1 v2 ". The status line comes back
		// with a null key, so it prints as "null = HTTP/1.1 200 OK ".
		Iterator<Map.Entry<String, List<String>>> itHeaders = conn.getHeaderFields().entrySet()
					.iterator();
			while(itHeaders.hasNext()){
				Map.Entry<String, List<String>> me = itHeaders.next();
				String s = me.getKey() + " = "; 
				for (String val : me.getValue()){
					s += val+" ";
				}
				message(ISimpleLogger.INFO, s);
			}
	}

	/**
	 * A null logger is allowed; messages are then dropped silently.
	 */
	private void message(int niveau, String msg){
		if (logger != null) logger.notify(niveau, msg);
	}
	
	/** 
	 * Recupere le fichier associe a une photo
	 * @param url adresse URL de la photo
	 * @param type type objet image en sortie (BufferedImage|byte[])
	 * @return l'objet image de type demandé (BufferedImage|byte[]) ou null si le serveur n'a
	 * 	pas pu accéder à la photo
	 * @throws PhotoClientException 
	 * 	levée lorsque les données n'ont pas pu être récupérées sur le serveur
	 */
	public Object getPhoto(String url, String type)
			throws PhotoClientException {
		// Failures are recorded here and thrown only after the connection has been disconnected,
		// so every path releases it first.
		PhotoClientException pex = null;
		Object resultat = null;

		HttpURLConnection conn = openConnexion(url, "GET");
		if (conn == null){
				throw new PhotoClientException("Impossible d'établir la connexion au serveur de photos.");
		}
		try {
			int codeReponse = conn.getResponseCode();
			if (codeReponse == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				// The type is an exact string match; any other value is logged and ends in an
				// internal-problem exception.
				if (type.equals("BufferedImage")){
					// ImageIO.read returns null when no registered reader accepts the stream, and
					// that also becomes the internal-problem exception below.
					resultat = ImageIO.read(is);
				} else if (type.equals("byte[]")){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Copies the stream in 4096-byte chunks until read returns -1, so the whole
					// body is kept in memory.
					byte[] data = new byte[4096];
					int nbLu = 0;
					while ((nbLu = is.read(data)) != -1) {
						baos.write(data, 0, nbLu);
					}
					baos.flush();
					baos.close();
					resultat = baos.toByteArray();
				} else {
					message(ISimpleLogger.ERROR,"getPhoto - Type de resultat demandé non gere "
							+ type);
					resultat = null;
				}
				is.close();
				if (resultat != null) {
					message(ISimpleLogger.DEBUG,"getPhoto - La recuperation d'une photo s'est terminee avec succes.");
				} else {
					message(ISimpleLogger.ERROR,"Probleme interne - Impossible de traiter la photo recuperee.");
					pex = new PhotoClientException("Problème interne - Impossible de traiter la photo récupérée.");
				}
			} else if (codeReponse == HttpURLConnection.HTTP_NOT_FOUND) {
				message(ISimpleLogger.DEBUG,"getPhoto - Le serveur a indiqué que la photo n'existait pas.");
				resultat = null;
			} else {
				message(ISimpleLogger.ERROR,"getPhoto - Le serveur de photos n'a pas delivre la photo : " + codeReponse
						+ " - " + conn.getResponseMessage());
				pex = new PhotoClientException("Le serveur de photos n'a pas pu delivrer la photo.");
				resultat = null;
			}
			conn.disconnect();
		} catch (IOException exc) {
			message(ISimpleLogger.ERROR,"getPhoto - Erreur sur le flux de l'image :" + exc);
			pex = new PhotoClientException("Erreur au lors de la connexion au serveur de photos.");
		    conn.disconnect();
		}
		if (pex != null){
			throw pex;
		}
		return resultat;
	}
	
	/**
	 * Transmission d'une photo vers un serveur de photos au moyens d'une requete
	 * HTTP PUT sur une URL du serveur de photos.
	 * @param url adresse URL où déposer la photo
	 * @param imageObject objet image dont on souhaite transmettre les données
	 * @throws PhotoClientException levée pour reporter des problemes de communication lors de la transmission 
	 */
	public void putPhoto(String url, Object imageObject)
			throws PhotoClientException {
		// openConnexion has already called connect(). For PUT, doOutput was set there, so
		// getOutputStream is allowed.
		HttpURLConnection conn = openConnexion(url, "PUT");
		if (conn == null){
			throw new PhotoClientException("Impossible d'établir la connexion au serveur de photos.");
		}
		PhotoClientException pex = null;
		OutputStream os = null;
		try {
			boolean ok = false;
			os = conn.getOutputStream();
			if (imageObject instanceof BufferedImage){
				BufferedImage bim = (BufferedImage)imageObject;
				// ImageIO.write returns false when no JPEG writer accepts the image, for example
				// some image types with alpha. That path never reads the response code.
				ok = ImageIO.write(bim, "JPEG", os);
			} else if (imageObject instanceof byte[]){
				byte[] data = (byte[])imageObject;
				os.write(data);
				ok = true;
			} else {
				// A null imageObject fails here with a NullPointerException, which the IOException
				// handler does not catch.
				message(ISimpleLogger.ERROR,"Classe d'image non geree : "+imageObject.getClass());
				ok = false;
			}
			os.flush();
			if (ok){			
				// Reading the response code is what completes the request after the body has been
				// written. Both 201 and 200 count as success.
				int codeReponse = conn.getResponseCode();
				if ((codeReponse == HttpURLConnection.HTTP_CREATED) ||
					(codeReponse == HttpURLConnection.HTTP_OK))
				{
					message(ISimpleLogger.DEBUG,"putPhoto - La photo a ete deposee avec succes");
				} else {
					message(ISimpleLogger.ERROR,"putPhoto - Le serveur de photos a retourne une erreur pour " +
							"la raison suivante :"
							+ codeReponse + " - " + conn.getResponseMessage());
					pex= new PhotoClientException("Le serveur de photo a retourné une erreur lors dépôt.");
				}
			} else {
				message(ISimpleLogger.ERROR,"Erreur pendant l'ecriture de l'image JPEG dans le flux");
				pex = new PhotoClientException("Erreur pendant de la transmission de l'image.");
			}
			os.close();
			conn.disconnect();
		} catch (IOException exc) {
			message(ISimpleLogger.ERROR,"putPhoto - Erreur à l'ecriture de l'image :" + exc);
			pex = new PhotoClientException("Une erreur s'est produite sur la connexion au serveur de photos.");
			// A close failure is ignored so that the first error remains the one reported.
			if (os != null) try{os.close();}catch(IOException ioe){}
			conn.disconnect();
		}
		if (pex != null){
			throw pex;
		}
	}
	/**
	 * Suppression d'une photo sur un serveur a l'adresse indiquee.
	 * @param url la cible de la suppression
	 * @throws PhotoClientException permet de representer les problemes de communication HTTP avec le serveur.
	 */
	public void deletePhoto(String url)
			throws PhotoClientException {
		PhotoClientException pex = null;
		HttpURLConnection conn = openConnexion(url, "DELETE");
		if (conn == null){
			throw new PhotoClientException("Impossible d'établir la connexion au serveur de photos.");
		}
		try{
			int codeReponse =conn.getResponseCode();
			// Only 204 is accepted. A server answering 200 to DELETE is treated as an error.
			if (codeReponse == HttpURLConnection.HTTP_NO_CONTENT){
				message(ISimpleLogger.DEBUG,"putPhoto - La photo a ete supprimmee avec succes");
			} else {
				message(ISimpleLogger.ERROR,"putPhoto - Le serveur de photos a retourné une erreur pour " +
						"la raison suivante :"
						+ codeReponse + " - " + conn.getResponseMessage());
				pex = new PhotoClientException("Le serveur de photo a retourné une erreur lors de la suppression.");
			}
			conn.disconnect();
		} catch(IOException exc){
			conn.disconnect();
			message(ISimpleLogger.ERROR,"Erreur sur la communication HTTP :" + exc);
			pex = new PhotoClientException("Erreur lors de la communication avec le serveur.");
		}
		if (pex != null){
			throw pex;
		}
	}	
	
	/**
	 * Demande l'emission d'un nouveau ticket valide sur le serveur de 
	 * photos a l'adresse URL indiquee.
	 * @param url adresse URL sur laquelle emettre la demande de ticket
	 * @return le ticket emis ou null si le serveur de photos n'as pas pu etre contacté.
	 * @throws PhotoClientException 
	 * 	levée lors d'erreurs durant la communication réseau ou résultant d'une réponse incomprise
	 */
	public TicketClient requestTicket(String url)
			throws PhotoClientException {
		
		// The parser is configured before the connection is opened, so a configuration failure
		// costs no network round trip.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			// Pas de resolution des entites externes dans la reponse du serveur
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException parserEx) {
			message(ISimpleLogger.ERROR,"Impossible d'obtenir un parseur XML : " + parserEx);
			throw new PhotoClientException("Une erreur s'est produite à la création de l'analyseur de réponse.");
		}		
		
		HttpURLConnection conn = openConnexion(url, "GET");
		if (conn == null){
			throw new PhotoClientException("Impossible d'établir une connexion avec le serveur de photos.");
		}
		TicketClient ticket = null;
		PhotoClientException pex = null;
		try {
			int codeReponse = conn.getResponseCode();
			if (codeReponse == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				Document doc = null;
				// Parse errors are only logged here. A null doc, like a response without a ticket
				// element, then becomes the generic retrieval exception below.
				try {
					doc = builder.parse(is);
				} catch (SAXException saxEx){
					message(ISimpleLogger.ERROR,"Erreur de syntaxe XML dans la reponse du serveur " + saxEx);
				} catch (IOException ioEx){
					message(ISimpleLogger.ERROR,"Erreur lors de la lecture des informations du ticket " + ioEx);
				}
				is.close();
				Element infosTicket = (doc == null) ? null : (Element) doc.getElementsByTagName("ticket").item(0);
				if (infosTicket != null){
					ticket = new TicketClient();
					ticket.setCode(infosTicket.getAttribute("code"));
					ticket.setTemoinPriv(infosTicket.getAttribute("priv"));
					try{
						// An "expire" value that TicketClient rejects discards the whole ticket
						// and raises an exception.
						ticket.setExpirationDate(infosTicket.getAttribute("expire"));
					} catch(TicketException e){
						message(ISimpleLogger.ERROR, e.toString());
						pex = new PhotoClientException("La date indiquée dans le ticket est incorrecte.");
						ticket = null;
					}
				} else {
					pex = new PhotoClientException("Une erreur s'est produite lors de la récupération des informations du ticket.");
				}
			} else {
				message(ISimpleLogger.ERROR,"requestTicket - Le serveur de photos n'a pas delivre le ticket pour" +
						" la raison suivante :"
					+ codeReponse + " - " + conn.getResponseMessage());
				ticket = null;
				pex = new PhotoClientException("Le serveur de photos n'a pas délivré de ticket.");
			}
			conn.disconnect();
		} catch (IOException exc) {
			message(ISimpleLogger.ERROR,"requestTicket - Erreur E/S pendant la recuperation du ticket:" + exc);
			conn.disconnect();
		}
		if (pex !=null){
			throw pex;
		}
		return ticket;
	}	
	
	/**
	 * Methode privee pour effectuer la preparation et l'etablissement de la connexion HTTP vers le 
	 * serveur de photos, et assurer la liberation des ressources en cas d'erreur.
	 * @param url adresse d'appel
	 * @param method methode HTTP utilisee
	 * @return la connexion HTTP ou null si une exception s'est produite
	 */
	private HttpURLConnection openConnexion(String url, String method){
		message(ISimpleLogger.DEBUG,"Requête HTTP de type "+method+" sur l'URL '"+url+"'");
		HttpURLConnection conn = null;
		URL adresse = null;
		try {
			adresse = new URL(url);
		} catch (MalformedURLException e) {
			message(ISimpleLogger.ERROR,"L'url d'appel du serveur de photos ("+url+") est invalide  : " + e);
			// Returns null; every caller turns null into a PhotoClientException.
			return conn;
		}
		try{
			conn = (HttpURLConnection) adresse.openConnection();
			conn.setRequestMethod(method);
			// Only PUT and POST send a body. setDoOutput must be called before connect().
			conn.setDoOutput(method.equals("PUT")||method.equals("POST"));
			// connect() throws on network failure, so those errors surface here rather than in the
			// callers.
			conn.connect();
		} catch(IOException e){
			message(ISimpleLogger.ERROR,"Erreur E/S lors de l'etablissement de la connexion HTTP avec le " +
					"serveur de photos" + e);
			if (conn != null){
				conn.disconnect();
				conn = null;
			}	
		}
		return conn;
	}
}
