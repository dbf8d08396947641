package com.melrerel.connection;

/**
 * Thrown when the service is not available.
 *  
 * @ingroup Connection
 *
 */
public class ServiceNotAvailableException extends Exception 
{

	/**
	 * 
	 * Constructor set up.
	 * 
	 * @param info the error message
	 */
    public ServiceNotAvailableException(String info) 
	{
        super(info);
    }

    /**
     * 
     * Custom error information. 
     * 
     * @param c the JSONServerClient context
     * @param info Error information to display
     */
    public ServiceNotAvailableException(JSONServerClient c, String info) 
	{
        super(c.toString() + " " + info);
    }
}
