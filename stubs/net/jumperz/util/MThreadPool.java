package net.jumperz.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/*
 *  small replacement written for the mock servers
 *  runs each command on one of a fixed number of threads, queueing it while all are busy
 */
public class MThreadPool
{
	private final LinkedList<MCommand> queue = new LinkedList<MCommand>();
	private final Set<MCommand> running = new HashSet<MCommand>();
	private boolean stopped;

	public MThreadPool(int size)
	{
		for(int i = 0; i < size; i++) new Thread(this::work).start();
	}

	public synchronized void addCommand(MCommand command)
	{
		queue.add(command);
		notify();
	}

	// breaks every command still running or waiting and ends the threads
	public synchronized void stop()
	{
		stopped = true;
		for(MCommand command : running) command.breakCommand();
		for(MCommand command : queue) command.breakCommand();
		notifyAll();
	}

	private void work()
	{
		while(true)
		{
			MCommand command;
			synchronized(this)
			{
				while(queue.isEmpty() && !stopped)
				{
					try { wait(); }
					catch(InterruptedException e) { return; }
				}
				if(stopped) return;
				command = queue.removeFirst();
				running.add(command);
			}
			try { command.execute(); }
			finally { synchronized(this) { running.remove(command); } }
		}
	}
}
