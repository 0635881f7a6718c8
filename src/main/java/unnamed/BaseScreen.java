package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen run by the game loop. state holds one of the state constants.
 */
public abstract class BaseScreen
{
	public String name;
	public String leftLabel;
	public String rightLabel;
	public GameLoopCanvas canvas;
	public static byte STARTING;
	public static byte ACTIVE;
	public static byte SUSPENDED;
	public static byte VISIBLE;
	public static byte CLOSED;
	public static byte STATE_DEAD;
	public byte state;
	public byte layer;
	public boolean usesMappedKeys;
	/**
	 * Volatile so other threads see the value set by the init thread.
	 */
	public volatile int loadProgress;
	public boolean suspendRequested;
	public boolean resumeRequested;
	
	static
	{
		STARTING = 1;
		ACTIVE = 2;
		SUSPENDED = 3;
		VISIBLE = 4;
		CLOSED = 6;
		STATE_DEAD = 8;
	}
	
	public BaseScreen(String name, String leftLabel, String rightLabel, GameLoopCanvas canvas)
	{
		this.usesMappedKeys = true;
		this.name = name;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.canvas = canvas;
		this.state = STARTING;
	}
	
	public int getLoadProgress()
	{
		return this.loadProgress;
	}
	
	public final void setSoftKeys(String leftLabel, String rightLabel)
	{
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
	}
	
	// Without sync, setup() runs on a new thread that waits until the game shows the full loading bar.
	public final void enter(boolean sync)
	{
		this.canvas.enteringScreen = this;
		this.state = ACTIVE;
		if (sync)
		{
			this.setup();
			// 101 means init has finished and loading is done. The threaded path sets 100
			// after init and 101 only once the game sets fullBarShown.
			this.loadProgress = 101;
			return;
		}
		new Thread()
		{
			public final void run()
			{
				BaseScreen.this.setup();
				BaseScreen.this.loadProgress = 100;
				// Yields in a loop until the game sets fullBarShown. loadProgress stays 100 meanwhile.
				while (!BaseScreen.this.canvas.fullBarShown)
				{
					Thread.yield();
				}
				BaseScreen.this.loadProgress = 101;
			}
		}.start();
	}
	
	public void onSuspend()
	{
	}
	
	public void onResume()
	{
	}
	
	// Called when the game is interrupted (pauseApp): the screen is suspended and onSuspend runs.
	public final void suspend()
	{
		this.state = SUSPENDED;
		this.onSuspend();
	}
	
	// Called when the game returns (startApp); the loop then makes the screen ACTIVE again.
	public final void resume()
	{
		this.onResume();
	}
	
	public void requestClose()
	{
		this.state = CLOSED;
	}
	
	public abstract void updateState();
	
	public abstract void setup();
	
	public abstract void dispose();
	
	public abstract void paint(Graphics g);
	
	public abstract void onKeyPressed(int[] keys);
	
	public abstract void onKeyReleased(int[] keys);
	
	public abstract void onKeyHeld(int[] keys);
	
	public abstract void onCommand(int key, String label);
	
	public abstract void onEvent(Event event);
}
