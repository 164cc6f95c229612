/*
 * Debug messages reach info, and so standard output, only while the protected debug flag is true.
 */
package beltetor;

/*
 *  base of the mock servers: logs a line to standard output
 */
public class MLogAgent
{
	protected boolean debug;

	protected void info(Object message)
	{
		System.out.println(message);
	}

	protected void debug(Object message)
	{
		if(debug) info(message);
	}
}
