package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet
{
	private GameLoopCanvas canvas;
	private boolean paused;
	
	public GameMidlet()
	{
		this.paused = false;
		this.canvas = this.createGame();
	}
	
	public abstract GameLoopCanvas createGame();
	
	/**
	 * The first start (nothing shown yet) shows the canvas. A start after pauseApp takes the resume
	 * path instead. Each start then calls startLoop.
	 */
	public final void startApp() throws MIDletStateChangeException
	{
		if (this.paused)
		{
			this.paused = false;
			this.canvas.resumeOthers();
		}
		else if (Display.getDisplay(this).getCurrent() == null)
		{
			synchronized (this)
			{
				Display.getDisplay(this).setCurrent(this.canvas);
			}
		}
		this.canvas.startLoop();
	}
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		synchronized (this)
		{
			try
			{
				// Errors during shutdown are swallowed so destroyApp always completes.
				this.canvas.exitAndClear();
			}
			catch (Throwable _t)
			{
			}
		}
	}
	
	public final void pauseApp()
	{
		if (!this.paused)
		{
			// Makes the next startApp take the resume path.
			this.paused = true;
		}
		synchronized (this)
		{
			try
			{
				if (this.canvas != null)
				{
					// suspendAll has the loop suspend the live screens (BaseScreen.suspend) before the
					// queued exit stops it; held keys are dropped so nothing stays pressed across the
					// pause.
					this.canvas.suspendAll();
					this.canvas.queueExit();
					this.canvas.clearHeld();
				}
			}
			catch (Throwable _t)
			{
			}
		}
	}
}
