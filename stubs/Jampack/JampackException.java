/*
 * Stand-in for the Jampack exception class (see Z): thrown on a division by zero or a singular
 * matrix.
 */
package Jampack;

public class JampackException extends Exception
{
    public JampackException(String message)
    {
        super(message);
    }
}
