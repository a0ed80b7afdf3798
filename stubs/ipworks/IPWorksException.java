/*
 * Stand-in for the IPWorks exception type (see Udpport).
 */
package ipworks;

public class IPWorksException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holds only a message, unlike IPWorks, whose exception also carries an error code.
	 */
	public IPWorksException(String message)
	{
		super(message);
	}
}
