/*
 * Plays frame animations assembled from cached Sprite2 images and a table of frames, parts and
 * source rectangles loaded by name. setLoader must run before the first Sprite is built, since the
 * constructor loads missing images and data through loader. Images and tables sit in static caches
 * shared by every Sprite. advance moves through the current sequence one call at a time, and draw
 * paints each part of the current frame from its source rectangle, while clearCaches releases what
 * the caches hold.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    /**
     * Shared by every instance and keyed by image name plus index, so entries outlive any one
     * Sprite.
     */
    private static Hashtable spriteCache = null;
    /**
     * Frame tables keyed by data file name; each is converted once and then shared.
     */
    private static Hashtable dataCache = null;
    private static GameScreen loader = null;

    private Sprite2[] frameSprites = null;  //array containing the frame sprites of the complete animation

    private Sprite2[] flippedSprites = null;

    /**
     * frameInfo[sequence][frame]: [0] parts list, [1] duration in calls, [2] and [3] draw offset,
     * [4] and [5] returned by getOffsetX and getOffsetY, [6] mirror flag.
     */
    private int[][][] frameInfo = null;
    /**
     * parts[list][i]: [0] rect index, [1] and [2] offset from the frame position, [3] mirror flag.
     */
    private int[][][] parts = null;
    /**
     * rects[r]: source x, y, width and height, with y counted down through the images as if
     * stacked one below another.
     */
    private int[][] rects = null;

    public byte sequence = 0;
    private byte frame = 0;
    private byte tick = -1;
    public boolean finished = false;

    private boolean loop = true;

    public int x = 0;
    public int y = 0;

    private boolean mirrored = false;

    private boolean useFlippedSprites = false;

    public static final void setLoader( GameScreen gs )
    {
        loader = gs;
    }

    public Sprite( String imageName, String dataName, byte sequence, boolean loop, int imageCount )
    {
        loadSprites( imageName, imageCount );
        loadFrameData( dataName );
        setAnimation( sequence, loop );
    }

    private void loadSprites( String imageName, int count )
    {
        if( spriteCache == null )
        {
            spriteCache = new Hashtable();
        }
        Sprite2 sprite = null;
        frameSprites = new Sprite2[count];
        for( int i = 0; i < count; i++ )
        {
            // A name with count 3 looks up the keys name0, name1 and name2.
            String imageToFind = imageName + i;
            if( !spriteCache.containsKey( imageToFind ))
            {
                sprite = loader.loadSpriteAt( imageToFind, 1, 1 );
                spriteCache.put( imageToFind, sprite );
            }
            else
            {
                sprite = (Sprite2)spriteCache.get( imageToFind );
            }
            frameSprites[i] = sprite;
        }
    }//End of method

    /**
     * Keys a single image by filename alone and a series by filename plus index. Any Sprite2
     * already under the key is released before it is replaced.
     */
    public static final void cacheSprite( String filename, int count, int index, Sprite2 spr  )
    {
        if( spriteCache == null )
        {
            spriteCache = new Hashtable();
        }
        String imageToFind = filename;
        if( count > 1 )
        {
            imageToFind = new StringBuffer().append(imageToFind).append(index).toString();
        }
        if( spriteCache.containsKey(imageToFind) )
        {
            Sprite2 s2 = (Sprite2)spriteCache.remove(imageToFind);
            s2.release();
        }
        spriteCache.put(imageToFind, spr);
    }

    private void loadFrameData( String dataName )
    {
        if( dataCache == null )
        {
            dataCache = new Hashtable();
        }

        int[][][][] data = null;
        boolean cached = false;
        // cached decides whether the duration conversion below runs; because tables are shared,
        // converting a cached one again would rescale them for every Sprite using it.
        if( !( cached = dataCache.containsKey(dataName) ) )
        {
            data = GameScreen.readIntGrid4( loader.readRawFile( dataName ));
            dataCache.put( dataName, data );
        }
        else
        {
            data = (int[][][][])dataCache.get(dataName);
        }

        // data[0][0] holds the rects, data[1] the parts lists and data[2] the frames of each
        // sequence.
        frameInfo = data[2];
        parts = data[1];
        rects = data[0][0];

        if( !cached )
        {
            for( int j=0; j<frameInfo.length; j++ )
            {
                for( int k=0; k<frameInfo[j].length; k++ )
                {
                    // Durations are scaled by 15 / 1000 in integer arithmetic: 200 becomes 3, and
                    // anything below 67 becomes 0, which means one call per frame.
                    frameInfo[j][k][1] = (frameInfo[j][k][1] * 15) / 1000;
                }
            }
        }
    }//End of method

    //Public
    public final void advance()
    {
        finished = false;
        // A frame lasts its duration plus one calls. After setAnimation, tick starts at -1, which
        // gives the first frame one more call. Because tick is a byte, it never matches a duration
        // above 127.
        if( tick == frameInfo[sequence][frame][1] )
        {
            tick = 0;
            frame++;
        }
        else
            tick++;

        // finished is true only on a call that steps past the last frame. A looping animation
        // restarts at 0; a non-looping one stays on the last frame and reports finished again each
        // time that frame's duration runs out.
        if( frame == frameInfo[sequence].length )
        {
            finished = true;
            if( loop )
                frame = 0;
            else
                frame = (byte)(frameInfo[sequence].length - 1);
        }
    }

    /**
     * Jumps straight to frame f and starts its duration from 0, leaving sequence and finished
     * unchanged.
     */
    public final void setFrame( int f )
    {
        frame = (byte)f;
        tick = 0;
    }

    public final int getOffsetX()
    {
        return frameInfo[sequence][frame][4];
    }

    public final int getOffsetY()
    {
        return frameInfo[sequence][frame][5];
    }

    /**
     * Size of the first image only; draw also uses this height to pick the image for each rect.
     */
    public final int width()
    {
        return frameSprites[0].width;
    }

    public final int height()
    {
        return frameSprites[0].height;
    }

    public final void setAnimation( byte sequence, boolean loop )
    {
        finished = false;
        this.sequence = sequence;
        tick = -1;
        frame = 0;
        this.loop = loop;
    }

    //Public
    public final void draw( Graphics g, byte filter )
    {
        int px = x + frameInfo[sequence][frame][2];
        int py = y + frameInfo[sequence][frame][3];
        int shift = 0;
        int image = 0;
        for( int i = 0; i < parts[frameInfo[sequence][frame][0]].length; i++ )
        {
            //Actual source-frame determination
            image = (rects[parts[frameInfo[sequence][frame][0]][i][0]][1] + rects[parts[frameInfo[sequence][frame][0]][i][0]][3] - 1) / frameSprites[0].height;

            // image is the stacked image holding the rect's bottom row. With height 64, a rect at
            // y 70 with height 20 gives (70 + 19) / 64 = 1, and the shift of -64 turns y 70 into 6
            // inside that image.
            shift = -image * frameSprites[0].height;
            //Do actual drawing

            mirrored = ( ( frameInfo[sequence][frame][6] == 1 ) ^ ( parts[frameInfo[sequence][frame][0]][i][3] == 1 ) );
            // Filter 1 draws only mirrored parts and filter 2 only unmirrored ones; any other
            // value draws all.
            if( ( filter == 1 && !mirrored ) || ( filter == 2 && mirrored ) )
                continue;

            if( !useFlippedSprites )
            {
                // setFlipped is called only when the image's state differs, and the state then
                // stays for the next part drawn from the same image.
                if( ( frameSprites[image].mirrored ^ mirrored ) )frameSprites[image].setFlipped(mirrored);

                frameSprites[image].setPosition(px + parts[frameInfo[sequence][frame][0]][i][1], py + parts[frameInfo[sequence][frame][0]][i][2] );
                frameSprites[image].paintClipped( g, rects[parts[frameInfo[sequence][frame][0]][i][0]][0], rects[parts[frameInfo[sequence][frame][0]][i][0]][1] + shift, rects[parts[frameInfo[sequence][frame][0]][i][0]][2], rects[parts[frameInfo[sequence][frame][0]][i][0]][3] );
            }
            else
            {
                // With flipped copies, the flipped image is drawn instead of changing the state of
                // the shared one.
                if( ( frameSprites[image].mirrored ^ mirrored ) )
                {
                    flippedSprites[image].setPosition(px + parts[frameInfo[sequence][frame][0]][i][1], py + parts[frameInfo[sequence][frame][0]][i][2] );
                    flippedSprites[image].paintClipped( g, rects[parts[frameInfo[sequence][frame][0]][i][0]][0], rects[parts[frameInfo[sequence][frame][0]][i][0]][1] + shift, rects[parts[frameInfo[sequence][frame][0]][i][0]][2], rects[parts[frameInfo[sequence][frame][0]][i][0]][3] );
                }
                else
                {
                    frameSprites[image].setPosition(px + parts[frameInfo[sequence][frame][0]][i][1], py + parts[frameInfo[sequence][frame][0]][i][2] );
                    frameSprites[image].paintClipped( g, rects[parts[frameInfo[sequence][frame][0]][i][0]][0], rects[parts[frameInfo[sequence][frame][0]][i][0]][1] + shift, rects[parts[frameInfo[sequence][frame][0]][i][0]][2], rects[parts[frameInfo[sequence][frame][0]][i][0]][3] );
                }
            }
        }
    }

    /**
     * Drops only this instance's references; the cached images and tables stay for other Sprites
     * until clearCaches.
     */
    public final void release()
    {
        frameInfo = null;
        parts = null;
        rects = null;
        frameSprites = null;
    }

    /**
     * Takes a fresh key enumeration for each removal so the table can be emptied while it is being
     * read, releasing each Sprite2 and data table as it goes. Both caches must already exist.
     */
    public static final void clearCaches()
    {
        Sprite2 s2 = null;
        while( spriteCache.keys().hasMoreElements() )
        {
            s2 = (Sprite2)spriteCache.remove(spriteCache.keys().nextElement());
            s2.release();
        }
        spriteCache.clear();
        while( dataCache.keys().hasMoreElements() )
        {
            GameScreen.releaseArrays(dataCache.remove(dataCache.keys().nextElement()));
        }
        dataCache.clear();
    }
}
