package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen shown as the game's overlay. state holds one of the STATE_ values.
 */
public abstract class BaseScreen
{
	public String name;
	public String label;
	public String hint;
	public GameLoopCanvas game;
	public static byte STATE_IDLE;
	public static byte STATE_ACTIVE;
	public static byte STATE_PAUSED;
	public static byte STATE_DONE;
	public static byte STATE_CLOSING;
	public static byte STATE_DEAD;
	public byte state;
	public byte previousState;
	public boolean visible;
	/**
	 * Volatile so other threads see the value set by the init thread.
	 */
	public volatile int result;
	public boolean busy;
	public boolean locked;
	
	static
	{
		STATE_IDLE = 1;
		STATE_ACTIVE = 2;
		STATE_PAUSED = 3;
		STATE_DONE = 4;
		STATE_CLOSING = 6;
		STATE_DEAD = 8;
	}
	
	public BaseScreen(String name, String label, String hint, GameLoopCanvas game)
	{
		this.visible = true;
		this.name = name;
		this.label = label;
		this.hint = hint;
		this.game = game;
		this.state = STATE_IDLE;
	}
	
	public int getResult()
	{
		return this.result;
	}
	
	public final void setLabels(String label, String hint)
	{
		this.label = label;
		this.hint = hint;
	}
	
	// Without sync, init() runs on a new thread that waits until the game reports the overlay done.
	public final void start3(boolean sync)
	{
		this.game.overlay = this;
		this.state = STATE_ACTIVE;
		if (sync)
		{
			this.init();
			// 101 means init has finished and the overlay is done. The threaded path sets 100
			// after init and 101 only once the game sets overlayDone.
			this.result = 101;
			return;
		}
		new Thread()
		{
			public final void run()
			{
				BaseScreen.this.init();
				BaseScreen.this.result = 100;
				// Yields in a loop until the game sets overlayDone. result stays 100 meanwhile.
				while (!BaseScreen.this.game.overlayDone)
				{
					Thread.yield();
				}
				BaseScreen.this.result = 101;
			}
		}.start();
	}
	
	public void onEnter()
	{
	}
	
	public void requestClose()
	{
		this.state = STATE_CLOSING;
	}
	
	public abstract void update();
	
	public abstract void init();
	
	public abstract void onReset();
	
	public abstract void paint(Graphics g);
	
	public abstract void onPressed(int[] keys);
	
	public abstract void onReleased(int[] keys);
	
	public abstract void onHeld(int[] keys);
	
	public abstract void onMessage(int id, String message);
	
	public abstract void onText(Event event);
}
