package net.jumperz.net;

/*
 *  small replacement written for the mock servers
 */
public class MAbstractParameter
{
	private final String name;
	private final String value;

	public MAbstractParameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
}
