/*
 * Holds one ticket returned by the ticket service: its code, its expiration date parsed from the
 * day/month/year hour:minute:second text, a privilege flag read and written as "O" or "N", and the
 * log name that PhotoClient sets after the request. isValid checks the ticket against the current
 * time plus a margin, and a ticket with no code or no date is never valid.
 */
package fr.alladex.PhotoClient.beans;

import fr.alladex.PhotoClient.exception.TicketException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * L'entite client ticket.
 *
 * Permet de representer le ticket obtenu aupres de la serlet d'obtention des tickets.
 *
 * @see PhotoClient
 */
public class TicketClient {
    /**
     * Le FormatDate correspondant au format de la date d'expiration renvoyee lors de l'obtention d'un ticket.
     */
    public static final DateFormat EXPIRATION_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    
    /**
     * Stays null until setCode is called, and isValid returns false while it is null.
     */
    private String code;
    /**
     * Null until a date parses; a failed parse throws and leaves any earlier date in place.
     */
    private Date dateExpiration;
    private boolean temoinPriv;
    /**
     * PhotoClient.getTicket overwrites this default, and the value enters the request signature.
     */
    private String logName;
    
    public TicketClient() {
        logName = "NONE";
    }
    
    public final void setCode(String codeValue) {
        this.code = codeValue;
    }
    
    public final String getCode() {
        return code;
    }
    
    public void setExpirationDate(String chaineDate) throws TicketException {
        try {
            this.dateExpiration = EXPIRATION_DATE_FORMAT.parse(chaineDate);
        }
        catch (ParseException e) {
            throw new TicketException("La date d'expiration du ticket est invalide "+chaineDate);
        }
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("Ticket (Code = ");
        sb.append(this.code);
        sb.append(", expire = ");
        // The null check avoids calling format on a missing date.
        sb.append(this.dateExpiration == null ? null : EXPIRATION_DATE_FORMAT.format(this.dateExpiration));
        sb.append(", mode_priv = ");
        sb.append(this.getTemoinPriv());
        sb.append(")");
        
        return sb.toString();
    }
    
    /**
     * Shifts the current time forward by delaySec and rejects the ticket if that moment is after
     * the expiration: at 11:59:30 with a delay of 60, the compared time is 12:00:30, so a ticket
     * expiring at 12:00:00 is refused.
     */
    public boolean isValid(int delaySec) {
        if ((code==null)||(dateExpiration==null)) {
            return false;
        }else{
            GregorianCalendar currentCal = new GregorianCalendar();
            currentCal.add(Calendar.SECOND,delaySec);
            
            Date dateCourante = currentCal.getTime();
            
            //Reponse : true si la date d'expiration n'est pas anterieure a la date de comparaison. False sinon.
            if (dateCourante.after(dateExpiration)) {
                return false;
            }else{
                return true;
            }
        }
    }
    
    public void setTemoinPriv(String valeur) {
        // Only the exact string "O" sets the flag, so null, "o" or any other text give false.
        this.temoinPriv = (valeur==null) ? false : valeur.equals("O"); 
    }
    
    public String getTemoinPriv() {
        return this.temoinPriv ? "O" : "N"; 
    }
    
    public boolean hasTemoinPriv() {
        return this.temoinPriv; 
    }
    
    public void setLogName(String logName) {
        this.logName = logName;
    }
    
    public String getLogName() {
        return this.logName;
    }
}
