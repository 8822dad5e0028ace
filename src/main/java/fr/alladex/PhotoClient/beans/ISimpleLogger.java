package fr.alladex.PhotoClient.beans;

/**
 * Interface de notification simple. Utilisee pour recevoir les messages correspondant aux erreurs diverses ou de trace. 
 */
public interface ISimpleLogger {
    /**
     * These are the levels passed to notify; PhotoClient itself sends ERROR and DEBUG.
     */
    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    
    public void notify(int niveau, String message);
}
