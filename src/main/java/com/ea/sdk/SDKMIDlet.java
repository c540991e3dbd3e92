/*
 * Starts the game once and then drives it. The first startApp builds and shows the canvas, then
 * starts a thread that loops while running is set. Each pass dispatches input, advances the engine
 * by the real milliseconds since the last pass unless it is stopped, repaints synchronously and
 * sleeps. Any later startApp only resumes, and pause, resume, quitApp and getProperty all go
 * through the static instance.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameEngine;
import unnamed.ImageUtil;

// The MIDlet named in the manifest: starts the canvas and runs the game loop
public class SDKMIDlet extends MIDlet implements Runnable
{
	/**
	 * This is the sleep after each frame, so a frame lasts this long plus the time for update and
	 * paint.
	 */
	private static final int FRAME_TIME = 40;

	public static SDKMIDlet instance;

	public long startTime;
	public boolean paused;

	private GameCanvas canvas;
	private volatile boolean running;

	protected void startApp()
	{
		if (instance != null)
		{
			resume();
			return;
		}

		instance = this;
		startTime = System.currentTimeMillis();
		ImageUtil.midlet = this;

		canvas = new GameCanvas();
		canvas.initGame();
		Display.getDisplay(this).setCurrent(canvas);

		running = true;
		new Thread(this).start();
	}

	protected void pauseApp()
	{
		pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		running = false;
	}

	public void run()
	{
		long last = System.currentTimeMillis();

		while (running)
		{
			long now = System.currentTimeMillis();

			canvas.dispatchEvents();

			if (!canvas.game.engine.stopped)
			{
				canvas.game.engine.update((int) (now - last));
			}

			// The next update gets the whole previous pass, sleep included: 40 ms of sleep plus 5
			// ms of work passes 45.
			last = now;
			canvas.repaint();
			canvas.serviceRepaints();

			try
			{
				Thread.sleep(FRAME_TIME);
			}
			catch (InterruptedException e)	{}
		}
	}

	public void pause()
	{
		paused = true;
		GameEngine.get().pause();
	}

	public void resume()
	{
		paused = false;
		GameEngine.get().resume();
	}

	public static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public static String getProperty(String name)
	{
		return instance.getAppProperty(name);
	}
}
