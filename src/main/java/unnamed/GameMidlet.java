package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet
{
	private GameLoopCanvas g;
	private boolean paused;
	
	public GameMidlet()
	{
		this.paused = false;
		this.g = this.createGame();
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
			this.g.resumeOthers();
		}
		else if (Display.getDisplay(this).getCurrent() == null)
		{
			GameMidlet gameMidlet = this;
			synchronized (gameMidlet)
			{
				Display.getDisplay(this).setCurrent(this.g);
			}
		}
		this.g.startLoop();
	}
	
	public final void destroyApp(boolean unc) throws MIDletStateChangeException
	{
		GameMidlet gameMidlet = this;
		synchronized (gameMidlet)
		{
			try
			{
				// Errors during shutdown are swallowed so destroyApp always completes.
				this.g.exitAndClear();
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
		GameMidlet gameMidlet = this;
		synchronized (gameMidlet)
		{
			try
			{
				if (this.g != null)
				{
					// suspendAll has the loop suspend the live screens (BaseScreen.suspend) before the
					// queued exit stops it; held keys are dropped so nothing stays pressed across the
					// pause.
					this.g.suspendAll();
					this.g.queueExit();
					this.g.clearHeld();
				}
			}
			catch (Throwable _t)
			{
			}
		}
	}
}
