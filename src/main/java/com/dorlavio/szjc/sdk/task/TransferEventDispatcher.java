/*
 * Lazily created single dispatcher that handles each BookUpdateTask event by calling the task's
 * own process method.
 */
package com.dorlavio.szjc.sdk.task;

import com.velvalix.frame.core.dispatch.BaseDispatcher;

public final class TransferEventDispatcher extends BaseDispatcher<BookUpdateTask>
{
	private static TransferEventDispatcher instance;

	public static TransferEventDispatcher getInstance()
	{
		if (instance == null)
		{
			synchronized (TransferEventDispatcher.class)
			{
				if (instance == null)
					instance = new TransferEventDispatcher();
			}
		}
		return instance;
	}

	private TransferEventDispatcher()
	{
	}

	@Override
	public void dispatchEvent(BookUpdateTask task)
	{
		task.process();
	}

}
