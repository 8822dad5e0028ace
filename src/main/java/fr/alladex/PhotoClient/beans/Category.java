package fr.alladex.PhotoClient.beans;

/**
 * La liste des categories de photos disponibles.
 *
 * @see PhotoClient#getPhotoBytes(Category, String, TicketClient)
 * @see PhotoClient#getPhotoImage(Category, String, TicketClient)
 * @see PhotoClient#putPhoto(Category, String, BufferedImage, TicketClient)
 * @see PhotoClient#putPhoto(Category, String, byte[], TicketClient)
 */
public enum Category {
    ETUDIANT("etu"),
    PERSONNEL("pers");
    
    /**
     * The short name goes into resource URLs and into the request signature, so renaming it
     * changes both.
     */
    private String catName;
    
    private Category(String nomCat) {
        catName = nomCat;
    }
    
    public String getName() {
        return catName;
    }
}
