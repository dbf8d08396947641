package com.melrerel;

/**
 * The Class MelrerelClientException.
 * 
 * Thrown when a client operation fails.
 */
@SuppressWarnings("serial")
public class MelrerelClientException extends Exception {

}
