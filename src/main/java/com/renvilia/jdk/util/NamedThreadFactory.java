package com.renvilia.jdk.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads prefix-1, prefix-2, ... Threads are not daemons; subclasses may change that
 * in newThread.
 */
public class NamedThreadFactory implements ThreadFactory
{
	private final String mPrefix;
	private final AtomicInteger mCounter = new AtomicInteger();

	public NamedThreadFactory(String namePrefix)
	{
		mPrefix = namePrefix;
	}

	@Override
	public Thread newThread(Runnable r)
	{
		Thread t = new Thread(r, mPrefix + "-" + mCounter.incrementAndGet());
		t.setDaemon(false);
		return t;
	}
}
