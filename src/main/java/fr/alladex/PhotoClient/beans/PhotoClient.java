package fr.alladex.PhotoClient.beans;

import fr.alladex.PhotoClient.dao.WebServiceClient;
import fr.alladex.PhotoClient.exception.PhotoClientException;
import fr.alladex.PhotoClient.tools.HexTools;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Point d'entree des fonctions client du systeme de photos.
 */
public class PhotoClient implements ISimpleLogger {
    /**
     * Constante designant le mode normal d'utilisation du socle de stockage des photos. Dans ce mode, le
     * client ne peut que recuperer les photos presentes.
     */
    public static final int MODE_NORMAL = 0;
    
    /**
     * Constante designant le mode privilegie d'utilisation du socle de stockage des photos. Dans ce mode, le
     * client peut recuperer et deposer les photos.
     */
    public static final int MODE_PRIVILEGIE = 1;
    
    /**
     * Tableau de correspondance Mode client -> Parametre URL Ticket
     */
    private static final String[] MODE_PARAMETER_VALUE = {"normal","priv"};
    
    /**
     * Composant interceptant les messages de notification et d'erreurs. Le message peut etre soit une trace, soit une
     * notification d'erreur. Le niveau d'erreur permet de distinguer le type de message.
     */
    private ISimpleLogger traceur = null;
    
    /**
     * Composant utilise pour interagir avec le socle de stockage distant.
     */
    private WebServiceClient webService = null;
    
    /**
     * Motif de l'URL de demande de ticket. Le motif suivant peut etre utilise :
     * %ip% la localisation de la machine demandant un ticket
     * %typLim% le type de contrainte declarant l'utilisation du ticket
     * %valLim% la valeur de la contrainte limitant l'utilisation du ticket
     * %mode% le mode d'utilisation des tickets
     * %client% identification du l'application faisant la demande
     */
    private String ticketURLPattern = null;
    
    /**
     * Motif de l'URL de demande de ressource. Le motif suivant peut etre utilise :
     * %category% le type de ressource
     * %code% la clef designant la ressource
     * %ticket% le ticket obtenu via le service de fourniture de tickets
     * %chksum% le MD5 de controle des elements de la requete
     */
    private String ressourceURLPattern = null;
    
    /**
     * Motif de l'URL de demande de ressource par login. Le motif suivant peut etre utilise :
     * %category% le type de ressource
     * %login% le login designant la ressource
     * %ticket% le ticket obtenu via le service de fourniture de tickets
     * %chksum% le MD5 de controle des elements de la requete
     */
    private String ressourceByLoginURLPattern = null;
    
    /**
     * Code de l'application 
     */
    private String appCode;
    
    /**
     * Without a logger, notify discards every message.
     */
    public PhotoClient() {
        this(null);
    }
    
    public PhotoClient(ISimpleLogger logger) {
        traceur = logger;
        // Built once per client and reused by every request method.
        webService = new WebServiceClient(this);
        // Default application code. It goes into every ticket request and every signature until
        // setApplicationCode replaces it.
        appCode = "NONE";
    }
    
    /**
     * Notification generique d'evenements internes. Deleguee au ISimpleLogger fourni a la creation de l'objet.
     * 
     * @param niveau le niveau de notification (erreur ou trace)
     * @param message le message a notifier
     */
    public final void notify(int niveau, String message) {
        // With a null logger this does nothing, so errors then surface only through the exceptions
        // thrown alongside.
        if(traceur != null) traceur.notify(niveau, message);
    }
    
    /**
     * Retourne le motif d'URL de demande de tickets connu par ce client.
     *
     * @return le motif d'URL de demande de tickets
     *
     * @see #setTicketURLPattern(String)
     * @see TicketClient
     */
    public final String getTicketURLPattern() {
        return ticketURLPattern;
    }
    
    /**
     * Indique le motif d'URL de demande de tickets a utiliser pour obtenir un de ces tickets auprès du web
     *
     * @param ticketPattern Le motif d'URL de demande de tickets
     *
     * @see #getTicketURLPattern()
     * @see TicketClient
     */
    public final void setTicketURLPattern(String ticketPattern) {
        // A placeholder absent from the pattern is simply not substituted. No check is made that
        // the expected placeholders are present.
        this.ticketURLPattern = ticketPattern;
    }
    
    /**
     * Retourne le motif d'URL de des ressources connu par ce client.
     *
     * @return le motif d'URL des ressources
     *
     * @see #setRessourceURLPattern(String)
     */
    public final String getRessourceURLPattern() {
        return ressourceURLPattern;
    }
    
    /**
     * Indique le motif d'URL de des ressources a utiliser pour obtenir une ressource auprès du web
     *
     * @param ressourcePattern Le motif d'URL des demande de ressource
     *
     * @see #getRessourceURLPattern()
     */
    public final void setRessourceURLPattern(String ressourcePattern) {
        this.ressourceURLPattern = ressourcePattern;
    }
    
    /**
     * Retourne le motif d'URL des ressources par login connu par ce client.
     *
     * @return le motif d'URL des ressources par login
     *
     * @see #setRessourceByLoginURLPattern(String)
     */
    public final String getRessourceByLoginURLPattern() {
        return ressourceByLoginURLPattern;
    }
    
    /**
     * Indique le motif d'URL d'obtention de la ressource identifiee par son login.
     *
     * @param ressourcePattern Le motif d'URL des demandes de ressource par login
     *
     * @see #getRessourceByLoginURLPattern()
     */
    public final void setRessourceByLoginURLPattern(String ressourcePattern) {
        this.ressourceByLoginURLPattern = ressourcePattern;
    }
    
    /**
     * Construire l'URL correspondant a une categorie et un code d'entite.
     *
     * @param category la categorie de ressource dont on souhaite l'URL
     * @param code le code de la ressource demandee (sa clef naturelle)
     * @return l'URL de la ressource
     */
    public String computeURLforCode(Category category, String code, TicketClient ticket) throws PhotoClientException {
        String url = null;
        
        // The pattern stays null until setRessourceURLPattern is called. The ticket must not be
        // null, because its login and code are read below without checks.
        if(ressourceURLPattern == null) {
            notify(PhotoClient.ERROR,"Motif d'URL des ressources non specifie (null).");
            throw new PhotoClientException("Le motif des URL de ressource n'a pas été spécifié.");
        }
        
        // The signed string is appCode, the ticket login, the category short name and the code,
        // joined without separators. With the default codes, ETUDIANT and code 12345, it is
        // NONENONEetu12345.
        String signature = computeSignature(appCode+ticket.getLogName()+category.getName()+code);
        
        // replaceAll reads its arguments as regular-expression syntax; the category short names
        // and the hex signature contain no '$' or '\'. The code and the ticket code go through
        // replace, which inserts them literally, and a null value there throws
        // NullPointerException.
        url = ressourceURLPattern.replaceAll("%category%",category.getName())
                                    .replace("%code%",code)
                                    .replace("%ticket%",ticket.getCode())
                                    .replaceAll("%chksum%",signature);
        
        return url;
    }
    
    /**
     * Construire l'URL correspondant a une categorie et un login d'entite.
     *
     * @param category la categorie de ressource dont on souhaite l'URL
     * @param login le login de la ressource demandee
     * @return l'URL de la ressource
     */
    public String computeURLforLogin(Category category, String login, TicketClient ticket) throws PhotoClientException {
        String url = null;
        
        if(ressourceByLoginURLPattern == null) {
            notify(PhotoClient.ERROR,"Motif d'URL des ressources par login non specifie (null).");
            throw new PhotoClientException("Le motif des URL de ressource par login n'a pas été spécifié.");
        }
        
        // Same signature as for codes, with the login in place of the code.
        String signature = computeSignature(appCode+ticket.getLogName()+category.getName()+login);
        
        // Built like computeURLforCode, but from the by-login pattern with %login% in place of
        // %code%.
        url = ressourceByLoginURLPattern.replaceAll("%category%",category.getName())
                                        .replace("%login%",login)
                                        .replace("%ticket%",ticket.getCode())
                                        .replaceAll("%chksum%",signature);
        
        return url;
    }
    
    /**
     * Permet d'obtenir le contenu binaire de la photo designee par les paramètres categorie/code, sous forme de tableau d'octets.
     *
     * @param category la categorie de l'entite ou l'on souhaite trouver une photo
     * @param code la clef naturelle de l'entite dont on souhaite la photo
     * @param ticket un ticket valide permettant d'appeler getPhoto
     * @return La photo telle que representée par l'entite conservant les photos.
     *
     * @see TicketClient
     * @see WebServiceClient#getPhoto(String, String)
     */
    public final byte[] getPhotoBytes(Category category, String code, TicketClient ticket) throws PhotoClientException {
        // getPhoto returns an Object. A result of any other type makes this cast throw
        // ClassCastException.
        return (byte[]) webService.getPhoto(computeURLforCode(category, code, ticket), "byte[]");
    }
    
    /**
     * Permet d'obtenir le contenu binaire de la photo designee par les paramètres categorie/login, sous forme de tableau d'octets.
     *
     * @param category la categorie de l'entite ou l'on souhaite trouver une photo
     * @param login le login de l'entite dont on souhaite la photo
     * @param ticket un ticket valide permettant d'appeler getPhoto
     * @return La photo telle que representée par l'entite conservant les photos.
     *
     * @see TicketClient
     * @see WebServiceClient#getPhoto(String, String)
     */
    public final byte[] getPhotoBytesByLogin(Category category, String login, TicketClient ticket) throws PhotoClientException {
        return (byte[]) webService.getPhoto(computeURLforLogin(category, login, ticket), "byte[]");
    }
    
    /**
     * Permet d'obtenir le contenu binaire de la photo designee par les paramètres categorie/code, sous forme d'objet image.
     *
     * @param category la categorie de l'entite ou l'on souhaite trouver une photo
     * @param code la clef naturelle de l'entite dont on souhaite la photo
     * @param ticket un ticket valide permettant d'appeler getPhoto
     * @return La photo telle que representée par l'entite conservant les photos.
     *
     * @see TicketClient
     * @see WebServiceClient#getPhoto(String, String)
     */
    public final BufferedImage getPhotoImage(Category category, String code, TicketClient ticket) throws PhotoClientException {
        // Same as getPhotoBytes, with the result cast to BufferedImage.
        return (BufferedImage) webService.getPhoto(computeURLforCode(category, code, ticket), "BufferedImage");
    }
    
    /**
     * Permet d'obtenir le contenu binaire de la photo designee par les paramètres categorie/login, sous forme d'objet image.
     *
     * @param category la categorie de l'entite ou l'on souhaite trouver une photo
     * @param login le login de l'entite dont on souhaite la photo
     * @param ticket un ticket valide permettant d'appeler getPhoto
     * @return La photo telle que representée par l'entite conservant les photos.
     *
     * @see TicketClient
     * @see WebServiceClient#getPhoto(String, String)
     */
    public final BufferedImage getPhotoImageByLogin(Category category, String login, TicketClient ticket) throws PhotoClientException {
        return (BufferedImage) webService.getPhoto(computeURLforLogin(category, login, ticket), "BufferedImage");
    }
    
    /**
     * Uploader une nouvelle image. L'image represente la photo d'une personne 
     *
     * @param category la categorie de la photo consideree (etudiant, personnel, laboratoire...)
     * @param code la clef naturelle de l'entite dont on fournit la photo
     * @param newPhoto L'image a enregistrer
     * @param ticket un ticket valide permettant d'appeler putPhoto
     *
     * @see TicketClient
     * @see WebServiceClient#putPhoto
     */
    public final void putPhoto(Category category, String code, BufferedImage newPhoto, TicketClient ticket) throws PhotoClientException {
        // No mode check is made here; LocalPhotoClient checks its own mode before it calls these
        // upload methods.
        webService.putPhoto(computeURLforCode(category, code, ticket), newPhoto);
    }
    
    /**
     * Uploader une nouvelle image. L'image represente la photo d'une personne 
     *
     * @param category la categorie de la photo consideree (etudiant, personnel, laboratoire...)
     * @param login le login de l'entite dont on fournit la photo
     * @param newPhoto L'image a enregistrer
     * @param ticket un ticket valide permettant d'appeler putPhoto
     *
     * @see TicketClient
     * @see WebServiceClient#putPhoto
     */
    public final void putPhotoByLogin(Category category, String login, BufferedImage newPhoto, TicketClient ticket) throws PhotoClientException {
        webService.putPhoto(computeURLforLogin(category, login, ticket), newPhoto);
    }
    
    /**
     * Uploader une nouvelle image. L'image represente la photo d'une personne 
     *
     * @param category la categorie de la photo consideree (etudiant, personnel, laboratoire...)
     * @param code la clef naturelle de l'entite dont on fournit la photo
     * @param newPhoto L'image a enregistrer
     * @param ticket un ticket valide permettant d'appeler putPhoto
     *
     * @see TicketClient
     * @see WebServiceClient#putPhoto
     */
    public final void putPhoto(Category category, String code, byte[] newPhoto, TicketClient ticket) throws PhotoClientException {
        webService.putPhoto(computeURLforCode(category, code, ticket), newPhoto);
    }
    
    /**
     * Uploader une nouvelle image. L'image represente la photo d'une personne 
     *
     * @param category la categorie de la photo consideree (etudiant, personnel, laboratoire...)
     * @param login le login de l'entite dont on fournit la photo
     * @param newPhoto L'image a enregistrer
     * @param ticket un ticket valide permettant d'appeler putPhoto
     *
     * @see TicketClient
     * @see WebServiceClient#putPhoto
     */
    public final void putPhotoByLogin(Category category, String login, byte[] newPhoto, TicketClient ticket) throws PhotoClientException {
        webService.putPhoto(computeURLforLogin(category, login, ticket), newPhoto);
    }
    
    /**
     * Permet de supprimer une image.
     *
     * @param category la categorie de la photo consideree (etudiant, personnel, laboratoire...)
     * @param code la clef naturelle de l'entite dont on fournit la photo
     * @param ticket un ticket valide permettant d'appeler deletePhoto
     *
     * @see TicketClient
     * @see WebServiceClient#deletePhoto(String)
     */
    public final void deletePhoto(Category category, String code, TicketClient ticket) throws PhotoClientException {
        // Like uploads, deletion carries the ticket and signature in the URL, and no mode check is
        // made in this class.
        webService.deletePhoto(computeURLforCode(category, code, ticket));
    }
    
    /**
     * Permet de supprimer une image.
     *
     * @param category la categorie de la photo consideree (etudiant, personnel, laboratoire...)
     * @param login le login de l'entite dont on fournit la photo
     * @param ticket un ticket valide permettant d'appeler deletePhoto
     *
     * @see TicketClient
     * @see WebServiceClient#deletePhoto(String)
     */
    public final void deletePhotoByLogin(Category category, String login, TicketClient ticket) throws PhotoClientException {
        webService.deletePhoto(computeURLforLogin(category, login, ticket));
    }
    
    /**
     * Obtenir un ticket donnant la possibilite d'obtenir des photos pour l'adresse locale de la machine.
     * L'echec de l'obtention du ticket se traduit par une exception.
     *
     * @param mode qui declare si le ticket est utilisable en consultation seule (MODE_NORMAL) ou
     *             dans tous les cas (MODE_PRIVILEGIE)
     * @param typLim le type de la limite de validite du ticket indique par la servlet a appeler
     * @param valLim la valeur de la limite de validite du ticket indique par la servlet a appeler
     * @param logName le login de la personne qui entretient avec le systeme
     * @return Le ticket obtenu via la servlet specifiee dans le ticketURLPattern.
     *
     * @see #computeURLforCode(Category, String, TicketClient)
     * @see WebServiceClient#requestTicket(String)
     */
    public final TicketClient getTicket(int mode, String typLim, String valLim, String logName) throws PhotoClientException {
        String ip = "";
        
        try {
            // Resolved again on every call, unlike LocalPhotoClient, which resolves the address
            // once.
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            // The cause of the failure reaches only the logger. The exception thrown below carries
            // a fixed message.
            notify(PhotoClient.ERROR,"UnknownHostException : " + e.toString());
            throw new PhotoClientException("Impossible de déterminer l'adresse IP locale.");
        }
        
        return getTicket(mode,ip,typLim,valLim,logName);
    }
    
    /**
     * Obtenir un ticket donnant la possibilite d'obtenir des photos suivant le type identifie par le mode.
     * L'echec de l'obtention du ticket se traduit par une exception.
     *
     * @param mode qui declare si le ticket est utilisable en consultation seule (MODE_NORMAL) ou
     *             dans tous les cas (MODE_PRIVILEGIE)
     * @param ipAdress l'adresse IP de la machine demandant un ticket. L'ip devrait correspondre a l'adresse web courante.
     * @param typLim le type de la limite de validite du ticket indique par la servlet a appeler
     * @param valLim la valeur de la limite de validite du ticket indique par la servlet a appeler
     * @param logName le login de la personne qui interroge le service web.
     * @return Le ticket obtenu via la servlet specifiee dans le ticketURLPattern.
     *
     * @see #computeURLforCode(Category, String, TicketClient)
     * @see WebServiceClient#requestTicket(String)
     */
    public final TicketClient getTicket(int mode, String ipAdress, String typLim, String valLim, String logName) throws PhotoClientException {
        TicketClient tik = null;
        
        // Checked before anything is built: the pattern stays null until setTicketURLPattern is
        // called.
        if(ticketURLPattern == null) {
            notify(PhotoClient.ERROR,"Motif d'URL des demandes de tickets non specifie (null).");
            throw new PhotoClientException("Le motif des URL des demandes de tickets n'a pas été spécifié.");
        }
        
        String url = null;
        // mode indexes MODE_PARAMETER_VALUE: 0 gives normal, 1 gives priv, and any other value
        // throws ArrayIndexOutOfBoundsException. A null ipAdress, typLim or valLim makes replace
        // throw NullPointerException. %client% becomes appCode!logName, for example NONE!NONE with
        // the defaults.
        url = ticketURLPattern.replace("%ip%",ipAdress)
                              .replaceAll("%mode%",MODE_PARAMETER_VALUE[mode])
                              .replace("%typLim%",typLim)
                              .replace("%valLim%",valLim)
                              .replace("%client%",appCode+"!"+logName);
        
        // A null result is turned into an exception below, so callers never receive a null ticket.
        tik = webService.requestTicket(url);
        
        if(tik == null) {
            throw new PhotoClientException("Impossible d'obtenir un ticket. Consultez les logs pour plus d'informations.");
        }
        else {
            // The login is set on the ticket here, not read from the reply. The URL builders sign
            // with it, so it is the same login that was sent in %client%.
            tik.setLogName(logName);
        }
        
        return tik;
    }
    
    /**
     * Construire un checksum MD5 pour la requete specifiee.
     * Le checksum est calcule a partie de appcode + login + category + code/login
     *
     * @return le MD5 calcule pour les informations appcode + login + category + code/login
     *
     * @throws PhotoClientException Si ce checksum n'a pas pu etre genere.
     */
    private String computeSignature(String data) throws PhotoClientException {
        String chksum = null;
        
        try {
            // MD5 yields a 16-byte digest, which is written as hex into %chksum%.
            MessageDigest md = MessageDigest.getInstance("MD5");
            
            // At DEBUG level the full signed string, including the login, reaches the logger.
            notify(DEBUG,"computeCheckSum - data : " + data);
            
            // getBytes uses the platform default charset. ASCII input encodes the same way in the
            // common charsets, but other characters may not.
            chksum = HexTools.bufferToHexString(md.digest(data.getBytes()), null);
        }
        catch (NoSuchAlgorithmException e) {
            notify(PhotoClient.ERROR,"computeCheckSum - Erreur a la creation du Message Digest : Algorithme SHA-1 Indisponible");
            throw new PhotoClientException("Impossible de calculer le checksum de la requete - Algorithme SHA-1 indisponible");
        }
        
        return chksum;
    }

    /**
     * Used both in ticket requests and in every later signature, so set it before requesting
     * tickets. Tickets obtained earlier were requested under the previous code but are then signed
     * with the new one.
     */
    public void setApplicationCode(String appCode) {
        this.appCode = appCode;
    }
}
