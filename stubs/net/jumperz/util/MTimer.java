package net.jumperz.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 *  small replacement written for the mock servers
 *  updates each registered observer once a second until it is broken
 */
public class MTimer implements MCommand
{
	private final List<MObserver1> observerList = new CopyOnWriteArrayList<MObserver1>();
	private volatile boolean terminated;

	public void register1(MObserver1 observer)
	{
		observerList.add(observer);
	}

	public void execute()
	{
		for(MSystemUtil.sleep(1000); !terminated; MSystemUtil.sleep(1000))
		{
			for(MObserver1 observer : observerList) observer.update();
		}
	}

	public void breakCommand()
	{
		terminated = true;
	}
}
