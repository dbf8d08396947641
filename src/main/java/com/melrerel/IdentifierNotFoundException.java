/*
 * Checked exception that carries the missing identifier and its type along with the message.
 */
package com.melrerel;

public class IdentifierNotFoundException extends Exception{
	
	public String id; // The identifier that was invalid
	public String type; // The identifier type
	
	public IdentifierNotFoundException(String msg, String id, String type){
		super(msg);
		this.id = id;
		this.type = type;
	}

}
