/*
 * Checked exception, thrown when a 403 body reports accessNotConfigured; carries only a message.
 */
package solrafen.clouds.google.gs.jets3t;

public class JsonApiDisabledException extends Exception
{
    public JsonApiDisabledException(String pMessage)
    {
        super(pMessage);
    }
}
