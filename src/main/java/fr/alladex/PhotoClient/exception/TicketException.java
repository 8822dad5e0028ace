package fr.alladex.PhotoClient.exception;

/**
 * Represente les exceptions liees au ticket
 */

public class TicketException extends Exception {

	/**
	 * Fixed serialization id for ticket errors.
	 */
	private static final long serialVersionUID = -1983045379991851526L;

	public TicketException(String message){
		super(message);
	}
}
