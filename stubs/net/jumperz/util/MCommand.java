package net.jumperz.util;

/*
 *  small replacement written for the mock servers
 */
public interface MCommand
{
	public void execute();
	public void breakCommand();
}
