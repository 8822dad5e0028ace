package fr.alladex.PhotoClient.exception;

/**
 * Represente les exceptions lancees depuis DAO du projet PhotoClient. 
 */

public class PhotoClientException extends Exception {

	/**
	 * Fixed serialization id for this checked exception of the DAO layer.
	 */
	private static final long serialVersionUID = -8200366869032397094L;

	public PhotoClientException(){
		super();
	}
	
	public PhotoClientException(String message){
		super(message);
	}
}
