/*
 * Runs the photo operations of the parent client without the caller handling tickets: each public
 * operation first calls refreshLocalTicket, which requests a ticket for the local host address and
 * keeps it in currentTicket until isValid reports it within securityDelayTicket seconds of expiry.
 * Reads are allowed in any mode, while uploads and deletions go ahead only when the client mode is
 * MODE_PRIVILEGIE and otherwise notify an error and throw. The ticket URL pattern and the resource
 * patterns must be set on the parent before the first operation, or the ticket request or URL
 * building throws.
 */
package fr.alladex.PhotoClient.beans;

import fr.alladex.PhotoClient.exception.PhotoClientException;

import java.awt.image.BufferedImage;
import java.net.Inet4Address;
import java.net.UnknownHostException;

/**
 * Version avancee de PhotoClient gerant automatiquement les tickets.
 *
 * Cette version du client web telecharge automatiquement les nouveaux tickets lorsqu'ils sont expires
 * ou n'ont pas ete initialement obtenus.
 */
public class LocalPhotoClient extends PhotoClient {
    
    /**
     * Null means no ticket has been obtained yet or the last request failed, and either case makes
     * the next refresh request a new one.
     */
    private TicketClient currentTicket = null;
    private String localHost = null;
    /**
     * Safety margin in seconds given to isValid, so that a ticket is renewed before it really
     * expires: with 60 and an expiration at 12:00:00, a call made after 11:59:00 fetches a new
     * ticket.
     */
    private int securityDelayTicket;
    /**
     * Used by getTicket as an index into a two-entry table of mode parameters, so it must be
     * MODE_NORMAL or MODE_PRIVILEGIE.
     */
    private int modeClient;
    /**
     * This value and the next are substituted for %typLim% and %valLim% in every ticket request.
     */
    private String typeLimite;
    private String valeurLimite;
    
    /**
     * Defaults to no usage limit and a 60 second safety margin.
     */
    public LocalPhotoClient(int modeDemande, ISimpleLogger logger) throws PhotoClientException {
        this(modeDemande, "NO_LIMIT", "NONE", 60, logger);
    }
    
    /**
     * No logger is given, so notify drops every message.
     */
    public LocalPhotoClient(int modeDemande, String typLim, String valLim, int secDelay) throws PhotoClientException {
        this(modeDemande, typLim, valLim, secDelay, null);
    }
    
    public LocalPhotoClient(int modeDemande, String typLim, String valLim, int secDelay, ISimpleLogger logger) throws PhotoClientException {
        // The parent constructor must run first; it stores the logger and creates the web service
        // client that ticket requests go through.
        super(logger);
        
        currentTicket = null;
        modeClient = modeDemande;
        typeLimite = typLim;
        valeurLimite = valLim;
        securityDelayTicket = secDelay;
        
        try {
            // Resolved only once here, so every later ticket is requested for this address even if
            // the machine's address changes.
            localHost = Inet4Address.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException e) {
            notify(ERROR,"UnknownHostException : " + e);
            // Construction fails outright, so no instance exists without a local address.
            throw new PhotoClientException("Impossible de déterminer l'adresse IP locale. " + e.getMessage());
        }
    }
    
    /**
     * Read operations need no particular mode and only make sure a current ticket exists before
     * delegating to the ticket-taking version.
     */
    public final byte[] getPhotoBytes(Category category, String code) throws PhotoClientException {
        refreshLocalTicket();
        
        return getPhotoBytes(category,code,currentTicket);
    }
    
    public final byte[] getPhotoBytesByLogin(Category category, String login) throws PhotoClientException {
        refreshLocalTicket();
        
        return getPhotoBytesByLogin(category,login,currentTicket);
    }
    
    public final BufferedImage getPhotoImage(Category category, String code) throws PhotoClientException {
        refreshLocalTicket();
        
        return getPhotoImage(category,code,currentTicket);
    }
    
    public final BufferedImage getPhotoImageByLogin(Category category, String login) throws PhotoClientException {
        refreshLocalTicket();
        
        return getPhotoImageByLogin(category,login,currentTicket);
    }
    
    public final void putPhoto(Category category, String code, BufferedImage newPhoto) throws PhotoClientException {
        // The mode is checked before refreshing, so a client that is not privileged never requests
        // a ticket for a write it will reject.
        if(modeClient == PhotoClient.MODE_PRIVILEGIE) {
            refreshLocalTicket();
            
            putPhoto(category, code, newPhoto, currentTicket);
        }
        else {
            notify(ERROR,"Le client photo n'est pas autorise a déposer une photo");
            throw new PhotoClientException("Le client photo n'est pas autorisé a déposer une photo");
        }
    }
    
    public final void putPhotoByLogin(Category category, String login, BufferedImage newPhoto) throws PhotoClientException {
        if(modeClient == PhotoClient.MODE_PRIVILEGIE) {
            refreshLocalTicket();
            
            putPhotoByLogin(category, login, newPhoto, currentTicket);
        }
        else {
            notify(ERROR,"Le client photo n'est pas autorise a déposer une photo");
            throw new PhotoClientException("Le client photo n'est pas autorisé a déposer une photo");
        }
    }
    
    public final void putPhoto(Category category, String code, byte[] newPhoto) throws PhotoClientException {
        if(modeClient == PhotoClient.MODE_PRIVILEGIE) {
            refreshLocalTicket();
            
            putPhoto(category, code, newPhoto, currentTicket);
        }
        else {
            notify(ERROR,"Le client photo n'est pas autorise a déposer une photo");
            throw new PhotoClientException("Le client photo n'est pas autorisé a déposer une photo");
        }
    }
    
    public final void putPhotoByLogin(Category category, String login, byte[] newPhoto) throws PhotoClientException {
        if(modeClient == PhotoClient.MODE_PRIVILEGIE) {
            refreshLocalTicket();
            
            putPhotoByLogin(category, login, newPhoto, currentTicket);
        }
        else {
            notify(ERROR,"Le client photo n'est pas autorise a déposer une photo");
            throw new PhotoClientException("Le client photo n'est pas autorisé a déposer une photo");
        }
    }
    
    public final void deletePhoto(Category category, String code) throws PhotoClientException {
        if(modeClient == PhotoClient.MODE_PRIVILEGIE) {
            refreshLocalTicket();
            
            deletePhoto(category, code, currentTicket);
        }
        else {
            notify(ERROR,"Le client photo n'est pas autorise a supprimmer une photo");
            throw new PhotoClientException("Le client photo n'est pas autorisé a supprimmer une photo");
        }
    }
    
    public final void deletePhotoByLogin(Category category, String login) throws PhotoClientException {
        if(modeClient == PhotoClient.MODE_PRIVILEGIE) {
            refreshLocalTicket();
            
            deletePhotoByLogin(category, login, currentTicket);
        }
        else {
            notify(ERROR,"Le client photo n'est pas autorise a supprimmer une photo");
            throw new PhotoClientException("Le client photo n'est pas autorisé a supprimmer une photo");
        }
    }
    
    /**
     * Leaves currentTicket non-null and valid for the margin, or null with the exception rethrown;
     * every request uses the log name "NONE".
     */
    private final void refreshLocalTicket() throws PhotoClientException {
        try {
            if(currentTicket == null) {
                //Premier ticket de la session
                
                currentTicket = getTicket(modeClient, localHost, typeLimite, valeurLimite, "NONE");
            }
            else if(!currentTicket.isValid(securityDelayTicket)) {
                //Ticket expire
                
                currentTicket = getTicket(modeClient, localHost, typeLimite, valeurLimite, "NONE");
            }
            //Sinon le dernier ticket est encore bon
        }
        catch(PhotoClientException e) {
            //Remise a zero du dernier ticket s'il y a un probleme pour le récupérer
            currentTicket = null;
            // Rethrowing aborts the caller's operation instead of letting it run with a null
            // ticket.
            throw e;
        }
    }
    
    public int getSecurityDelayTicket() {
        return securityDelayTicket;
    }
    
    /**
     * Only later refreshes use the new margin; the cached ticket is not dropped.
     */
    public void setSecurityDelayTicket(int securityDelayTicket) {
        this.securityDelayTicket = securityDelayTicket;
    }
}
