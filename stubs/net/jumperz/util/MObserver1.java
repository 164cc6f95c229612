package net.jumperz.util;

/*
 *  small replacement written for the mock servers
 */
public interface MObserver1
{
	public void update();
}
