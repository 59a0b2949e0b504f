package com.melnerio.app.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event bus. Objects board and leave it from any thread; events are delivered on the
 * main thread: at once when hailed there, else as soon as the main thread is free.
 */
public class SpaceShip
{
	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static void board(Object passenger)
	{
		BUS.register(passenger);
	}

	/**
	 * Unregistering an object that is not registered is ignored.
	 */
	public static void disembark(Object passenger)
	{
		try
		{
			BUS.unregister(passenger);
		}
		catch (IllegalArgumentException e)
		{
			Logger.log(android.util.Log.DEBUG, "SpaceShip", "disembark(): not on board", e);
		}
	}

	public static void hail(final Object event)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			BUS.post(event);
		}
		else
		{
			MAIN.post(new Runnable() {
				@Override
				public void run()
				{
					BUS.post(event);
				}
			});
		}
	}
}
