/*
 * Wraps a decoded image either as a plain image (kind 0) or as an LCDUI Sprite cut into equal
 * frames (kind 1), and sends painting, framing, flipping and positioning to whichever one it
 * holds. The load methods decode the bytes and return null on any failure. The static clip bounds
 * set by setClipBounds limit how far right paintClipped draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprite2
{
	private byte kind;
	public int x;
	public int y;
	public int width;
	public int height;
	public int frame;
	public boolean mirrored;
	private static int clipMaxX;
	private static int clipMaxY;
	private Image image;
	private Sprite sprite;
	private int savedClipX;
	private int savedClipY;
	private int savedClipW;
	private int savedClipH;
	
	private Sprite2(Image image, int columns, int rows) throws Exception
	{
		this.kind = 0;
		this.mirrored = false;
		this.savedClipX = 0;
		this.savedClipY = 0;
		this.savedClipW = Sprite2.clipMaxX;
		this.savedClipH = Sprite2.clipMaxY;
		// Zero or negative counts keep the whole image as a single frame.
		if ((columns > 0) && (rows > 0))
		{
			// columns and rows are counts, not pixels. E.g. a 96x32 image
			// with 3, 1 gives 32x32 frames.
			this.width = image.getWidth() / columns;
			this.height = image.getHeight() / rows;
			this.sprite = new Sprite(image, this.width, this.height);
			this.kind = 1;
		}
		else
		{
			this.kind = 0;
			this.image = image;
			this.width = image.getWidth();
			this.height = image.getHeight();
		}
	}
	
	public static final Sprite2 load(byte[] data)
	{
		return Sprite2.load(data, 0, 0);
	}
	
	public static final Sprite2 load(byte[] data, int columns, int rows)
	{
		Sprite2 sprite2;
		try
		{
			// A failure in either step becomes null, for example undecodable bytes, or a frame
			// size that does not divide the image (100 pixels wide with 3 columns gives 33).
			sprite2 = new Sprite2(Image.createImage(data, 0, data.length), columns, rows);
		}
		catch (Exception _ex)
		{
			sprite2 = null;
		}
		return sprite2;
	}
	
	public static final void setClipBounds(int maxX, int maxY)
	{
		Sprite2.clipMaxX = maxX;
		Sprite2.clipMaxY = maxY;
	}
	
	public final void paint(Graphics g)
	{
		if (this.kind == 1)
		{
			this.sprite.paint(g);
		}
		else
		{
			// Anchor 20 is TOP|LEFT. Kind 1 instead draws at the Sprite's own position.
			g.drawImage(this.image, this.x, this.y, 20);
		}
	}
	
	public final void paintClipped(Graphics g, int offsetX, int offsetY, int clipWidth, int clipHeight)
	{
		// The current clip is saved so it can be restored at the end, because clipRect only
		// narrows it.
		this.savedClipX = g.getClipX();
		this.savedClipY = g.getClipY();
		this.savedClipW = g.getClipWidth();
		this.savedClipH = g.getClipHeight();
		int drawWidth = clipWidth;
		// The window is cut off at clipMaxX. For example, x 200, clipWidth 50 and clipMaxX 240
		// give drawWidth 40.
		if (this.x + clipWidth > Sprite2.clipMaxX)
		{
			drawWidth = Sprite2.clipMaxX - this.x;
		}
		g.clipRect(this.x, this.y, drawWidth, clipHeight);
		if (this.kind == 0)
		{
			// The image is shifted so that its point (offsetX, offsetY) lands at x, y.
			g.drawImage(this.image, this.x - offsetX, this.y - offsetY, 20);
		}
		else
		{
			if (this.mirrored)
			{
				// Mirrored, the offset counts from the right edge, so the window still shows frame
				// columns offsetX to offsetX+clipWidth-1, flipped. For example, width 32, x 100,
				// offsetX 8 and clipWidth 16 put the Sprite at 92.
				this.sprite.setPosition(this.x - this.sprite.getWidth() + offsetX + clipWidth, this.y - offsetY);
			}
			else
			{
				this.sprite.setPosition(this.x - offsetX, this.y - offsetY);
			}
			this.sprite.paint(g);
		}
		g.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
	}
	
	/**
	 * Kind 0 has no frames, so the call does nothing there.
	 */
	public final void setFrame(int frame)
	{
		if (this.kind == 1)
		{
			this.frame = frame;
			this.sprite.setFrame(frame);
		}
	}
	
	public final void setFlipped(boolean flipped)
	{
		this.mirrored = flipped;
		if (this.kind == 1)
		{
			// 2 is Sprite.TRANS_MIRROR. A plain image only records the flag.
			this.sprite.setTransform(flipped ? 2 : 0);
		}
	}
	
	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		// paintClipped moves the inner Sprite, and this call puts it back at x, y.
		if (this.kind == 1)
		{
			this.sprite.setPosition(x, y);
		}
	}
	
	public final void release()
	{
		this.image = null;
		this.sprite = null;
	}
}
