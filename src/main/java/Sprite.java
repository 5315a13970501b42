import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite consists of animated frames cut from one or more images, with
 * per-frame offsets and timing organized in sequences.
 */
public class Sprite
{
    
    /** The first four bytes of the sprite file format, a magic number telling
     * us we have the new format. */
    static final int MAGIC_NUMBER = 559038736;
    
    /** The new format flag for plain old RGB images. */
    static final int FORMAT_FLAG = 0x1000;
    
    /**
     * Creates a new, empty instance.
     */
    public Sprite()
    {
    }
    
    /**
     * Creates a new, single-image instance.
     * @param image The image to create a sprite from.
     * @param frameWidth The width of a frame.
     * @param frameHeight The height of a frame.
     */
    public Sprite(Image image, int frameWidth, int frameHeight)
    {
        // Column count is how many frames fit across the image; a 64-pixel-wide image with
        // 16-pixel frames gives 4. A zero frameWidth throws ArithmeticException here.
        images = new Image[] { image };
        frameWidths = new int[] { frameWidth };
        frameHeights = new int[] { frameHeight };
        columnCounts = new int[] { image.getWidth() / frameWidth };
        // This constructor sets no sequence data, so loopFlags stays null and update returns at
        // once until initSequences is called.
        sequenceIndex = 0;
        frameCount = 0;
        cellWidth = frameWidth;
        cellHeight = frameHeight;
    }
    
    /**
     * Loads a new Sprite instance.
     * @param engine Reference to the game engine (for resource loading).
     * @param resourceId The image to create a sprite from.
     */
    public static Sprite loadSprite(GameEngine engine, int resourceId)
    {
        Sprite sprite;
        // Starts as null so the finally block has a value to pass even when getting the stream
        // throws.
        InputStream in = null;
        
        try
        {
            in = GameEngine.getResourceStream(resourceId);
            
            // Fallback name is "/_", the resource id in uppercase hex, then ".sex"; id 26 gives
            // "/_1A.sex".
            if(in == null)
                in = "".getClass().getResourceAsStream("/_" +
                Integer.toHexString(resourceId).toUpperCase() + ".sex");
            
            // DataInputStream reads multi-byte fields big-endian, so the file must store them high
            // byte first.
            DataInputStream sprIn = new DataInputStream(in);
            
            int intField;
            
            /* Read the first four bytes; we won't know what kind of sprite */
            /* we're dealing with until we do. */
            intField = sprIn.readInt();
            
            // Old format packs four bytes into this int: image id, cell width, cell height and
            // sequence count, high byte first. An old header that happens to equal MAGIC_NUMBER is
            // read as the new format.
            if(intField != MAGIC_NUMBER)
            {
                /* The old format.  We stuffed everything into the four */
                /* bytes. */
                
                /* Parse fields with bit shifting and masking. */
                sprite = new Sprite(engine.getImage((intField >> 24) & 0xFF), /* Image source. */
                    (intField >> 16) & 0xFF, /* Cell width. */
                    (intField >> 8) & 0xFF); /* Cell height. */
                
                /* The low byte contains the number of sequences. */
                int sequenceCount = intField & 0xFF;
                
                /* Allocate memory for all the sequences. */
                sprite.initSequences(sequenceCount);
                
                /* Load each sequence. */
                for(int s = 0; s < sequenceCount; s++)
                {
                    /* The sequence flag. */
                    sprite.loopFlags[s] = sprIn.readBoolean();
                    
                    /* Number of frames in this sequence. */
                    int frames = sprIn.readByte() & 0xFF;
                    
                    /* Allocate memory for all the frames. */
                    sprite.initFrames(s, frames);
                    
                    /* Load each frame. */
                    for(int frameIdx = 0; frameIdx < frames; frameIdx++)
                    {
                        /* The frame index. */
                        sprite.frameIndices[s][frameIdx] = (short) (sprIn.readByte() & 0xFF);
                        
                        /* The frame duration. */
                        sprite.durations[s][frameIdx] = sprIn.readShort();
                    }
                }
            }
            else
            {
                // Any format value other than FORMAT_FLAG leaves this sprite with no images and no
                // sequences. update then returns at once because loopFlags is null.
                sprite = new Sprite();
                
                /* Read in the format flag, to see what type of file we have. */
                short format = sprIn.readShort();
                
                if(format == FORMAT_FLAG)
                {
                    /* Plain old RGB images. */
                    
                    /* Read the palettized flag. */
                    boolean palettized = sprIn.readBoolean();
                    
                    // The IOException is caught below, so a palettized file makes loadSprite
                    // return null.
                    if(palettized)
                        throw new IOException("Palettized sprites not supported!");
                    
                    /* Read in and discard an unused flag. */
                    sprIn.readBoolean();
                    
                    /* Load the number of images, and allocate memory for them. */
                    int imageCount = sprIn.readByte() & 0xFF;
                    // These four arrays run in parallel and are indexed by the per-frame image
                    // index.
                    sprite.images = new Image[imageCount];
                    sprite.frameWidths = new int[imageCount];
                    sprite.frameHeights = new int[imageCount];
                    sprite.columnCounts = new int[imageCount];
                    
                    /* Load each image. */
                    for(int imgIdx = 0; imgIdx < imageCount; imgIdx++)
                    {
                        // The fields are read in file order: image id, frame width, frame height.
                        // Reordering these reads would misalign the stream.
                        sprite.images[imgIdx] = engine.getImage(sprIn.readByte() & 0xFF);
                        sprite.frameWidths[imgIdx] = sprIn.readByte() & 0xFF;
                        // This uses the width read just above. A zero width throws
                        // ArithmeticException, so loadSprite returns null.
                        sprite.columnCounts[imgIdx] = sprite.images[imgIdx].getWidth() /
                            sprite.frameWidths[imgIdx];
                        sprite.frameHeights[imgIdx] = sprIn.readByte() & 0xFF;
                    }
                    
                    /* Load the number of sequences, and allocate memory for them. */
                    int seqCount = sprIn.readByte() & 0xFF;
                    // Sequences are read the same way as in the old format, except each frame also
                    // carries an image index and offsets.
                    sprite.initSequences(seqCount);
                    
                    /* Load each sequence. */
                    for(int s = 0; s < seqCount; s++)
                    {
                        /* The sequence flag. */
                        sprite.loopFlags[s] = sprIn.readBoolean();
                        
                        /* Number of frames in this sequence. */
                        int frames = sprIn.readByte() & 0xFF;
                        
                        /* Allocate memory for all the frames. */
                        sprite.initFrames(s, frames);
                        
                        /* Load each frame. */
                        for(int frameIdx = 0; frameIdx < frames; frameIdx++)
                        {
                            /* The image index. */
                            sprite.imageIndices[s][frameIdx] = sprIn.readByte();
                            
                            /* The frame index. */
                            sprite.frameIndices[s][frameIdx] = (short) (sprIn.readByte() & 0xFF);
                            
                            /* The frame offsets. */
                            sprite.offsetXs[s][frameIdx] = sprIn.readShort();
                            // The image index is stored as a signed byte; update masks it with
                            // 0xFF, so values 128 to 255 stay positive.
                            sprite.offsetYs[s][frameIdx] = sprIn.readShort();
                            
                            /* The frame duration. */
                            sprite.durations[s][frameIdx] = sprIn.readShort();
                            
                            /* Axis flipping (unused). */
                            sprIn.readBoolean();
                            // Both flip flags are read only to advance the stream; dropping either
                            // read shifts every later field.
                            sprIn.readBoolean();
                        }
                    }
                }
            }
            
            /* Set the frame! */
            sprite.update(0);
        }
        catch(Exception e)
        {
            // Every failure returns null, including EOF, the palettized check, a zero frame width
            // and bad indices. Callers must handle null.
            return null;
        }
        finally
        {
            // Runs on both the normal return and the null return.
            GameEngine.close(in);
        }
        
        return sprite;
    }
    
    /**
     * Must be called before initFrames, which fills the inner arrays. With a zero count, the
     * update(0) in loadSprite indexes past the end, so such a file loads as null.
     */
    void initSequences(int sequences)
    {
        loopFlags = new boolean[sequences];
        imageIndices = new byte[sequences][];
        frameIndices = new short[sequences][];
        offsetXs = new short[sequences][];
        offsetYs = new short[sequences][];
        durations = new short[sequences][];
    }
    
    /**
     * All five arrays get the same length; update takes frameIndices[sequence].length as the frame
     * count for every one of them.
     */
    void initFrames(int sequence, int frames)
    {
        imageIndices[sequence] = new byte[frames];
        frameIndices[sequence] = new short[frames];
        offsetXs[sequence] = new short[frames];
        offsetYs[sequence] = new short[frames];
        durations[sequence] = new short[frames];
    }
    
    /**
     * Creates a new Sprite instance based on an existing Sprite instance.
     * The instances will share the images and sequence data, so these should
     * not be modified.
     *
     * @param source The sprite to copy the images from.
     */
    public Sprite(Sprite source)
    {
        // The arrays are shared, not copied, so a change through either sprite shows in both.
        // Playback state, offsets and visibility start fresh here.
        this.images = source.images;
        this.frameWidths = source.frameWidths;
        this.frameHeights = source.frameHeights;
        this.columnCounts = source.columnCounts;
        
        this.loopFlags = source.loopFlags;
        this.imageIndices = source.imageIndices;
        this.frameIndices = source.frameIndices;
        this.offsetXs = source.offsetXs;
        this.offsetYs = source.offsetYs;
        this.durations = source.durations;
    }
    
    /**
     * Renders the sprite.
     */
    public void paint(Graphics g)
    {
        // isNested is false, so the caller's clip is replaced rather than intersected.
        paintClipped(null, g, 0, 0, false);
    }
    
    /**
     * Renders the sprite.
     */
    public void paintAt(Graphics g, int x, int y)
    {
        paintClipped(null, g, x, y, false);
    }
    
    public void paintWithViewport(GameCanvas parent, Graphics g, int x, int y)
    {
        paintClipped(parent, g, x, y, false);
    }
    
    public void paintWithViewport(GameCanvas parent, Graphics g)
    {
        paintClipped(parent, g, 0, 0, false);
    }
    
    /**
     * Renders the sprite, optionally intersecting with the clip already set
     * on the Graphics object.
     */
    public void paintClipped(GameCanvas parent, Graphics g, int x, int y, boolean isNested)
    {
        /* If the sprite's not visible, nothing more to do. */
        if(!visible)
        {
            return;
        }
        
        /*** Set the clipping rectangle. ***/
        
        /* Store the current clip so we can restore it when done. */
        final int oldClipX = g.getClipX();
        // Saved so the clip can be put back after the frame is drawn.
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        
        /* Get the coordinates to paint at. */
        int paintAtX = x + (offsetX + seqOffsetX);
        // Final position is the caller's point plus the manual offset plus the current frame's
        // sequence offset.
        int paintAtY = y + (offsetY + seqOffsetY);
        
        Image img = images[imageIndex];
        int cw = frameWidths[imageIndex];
        int ch = frameHeights[imageIndex];
        int fx = (frame % columnCounts[imageIndex]) * cw;
        // A frame number maps to a cell row by row. With 4 columns and 16x16 cells, frame 6 is at
        // column 2, row 1, so fx=32 and fy=16.
        int fy = (frame / columnCounts[imageIndex]) * ch;
        
        /* Finally, adjust and paint. */
        
        if(isNested)
        {
            /* Intersect with the clip that is already set. */
            g.clipRect(paintAtX, paintAtY, cw, ch);
        }
        else
        {
            // setClip replaces the caller's clip; only the isNested branch keeps drawing inside
            // it.
            g.setClip(paintAtX, paintAtY, cw, ch);
        }
        
        // The whole image is drawn, shifted so the chosen cell lands at paintAt; the clip hides
        // every other cell.
        g.drawImage(img, paintAtX - fx, paintAtY - fy, Graphics.LEFT |
            Graphics.TOP);
        
        // Restores the caller's clip so later drawing is not confined to this frame.
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
    
    /**
     * Sets the current frame.
     */
    public void setFrame(int frameId)
    {
        this.frame = frameId;
    }
    
    /**
     * Set the offset in pixels.  Added to screen position.
     */
    public void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }
    
    /**
     * Sets the visibility status of the sprite.  If the sprite is not visible,
     * drawing it has no effect.
     *
     * @param flag A boolean indicating if the sprite should be rendered.
     */
    public void setVisible(boolean flag)
    {
        visible = flag;
    }
    
    /**
     * Gets the visibility status of the sprite.
     *
     * @return True if the sprite is visible, false if the sprite is not
     * visible.
     */
    public boolean getVisible()
    {
        return visible;
    }
    
    /**
     * Updates the sprite, based on the amount of elapsed time tracked by the
     * game loop.
     *
     * @param timeDelta The amount of elapsed time tracked by the game loop,
     * in milliseconds.
     */
    public void update(long timeDelta)
    {
        /* If we don't have any sequence data, don't continue. */
        
        if(loopFlags == null)
            return;
        
        /* Note how much time has elapsed since we last checked. */
        
        elapsedTime += timeDelta;
        
        /*** Update by time ***/
        
        /* If enough time has elapsed, switch to the next frame in the
         * sequence.  A frame without a duration holds. */
        
        while(durations[currentSequence][currentFrameInSequence] > 0 &&
            elapsedTime >= durations[currentSequence][currentFrameInSequence])
        {
            // The remainder carries over. At 100 ms per frame, 250 ms elapsed advances two frames
            // and leaves 50.
            elapsedTime -= durations[currentSequence][currentFrameInSequence];
            
            // Frames are counted from frameIndices; the other per-frame arrays have the same
            // length.
            if(++currentFrameInSequence == frameIndices[currentSequence].length)
            {
                // On a non-looping sequence, the while loop keeps subtracting the last frame's
                // duration until elapsedTime drops below it; the frame itself no longer changes.
                if(loopFlags[currentSequence])
                {
                    /* The sequence is set to loop; wrap to its first frame. */
                    
                    currentFrameInSequence %= frameIndices[currentSequence].length;
                }
                else
                {
                    /* This sequence is stopped until its loop flag is
                     * changed.  Stay on the last frame of the sequence.
                     */
                    
                    --currentFrameInSequence;
                }
            }
        }
        
        /* Set the frame! */
        imageIndex = imageIndices[currentSequence][currentFrameInSequence] & 0xFF;
        // Frame, image and offsets are all taken from the same sequence position, so they stay
        // consistent for painting.
        setFrame(frameIndices[currentSequence][currentFrameInSequence]);
        
        /* Set the offset! */
        seqOffsetX = offsetXs[currentSequence][currentFrameInSequence];
        // A zero or negative duration stops the while loop, so that frame holds and elapsedTime
        // keeps growing.
        seqOffsetY = offsetYs[currentSequence][currentFrameInSequence];
    }
    
    /**
     * The collection of images that build the sprite.
     */
    public Image[] images;
    
    public int frameCount;
    
    public int sequenceIndex;
    
    /**
     * The width of a cell.
     */
    public int cellWidth;
    
    /**
     * The height of a cell.
     */
    public int cellHeight;
    
    /**
     * The frame width of each image.
     */
    int[] frameWidths;
    
    /**
     * The frame height of each image.
     */
    int[] frameHeights;
    
    /**
     * The number of columns in each image.  (Used to convert the x and y
     * coordinates of a frame from pixel coordinates to frame coordinates.)
     */
    int[] columnCounts;
    
    /**
     * The currently selected image.
     */
    int imageIndex;
    
    /**
     * The current frame index.
     */
    int frame;
    
    /**
     * The horizontal sprite offset, in pixels.
     */
    int offsetX;
    
    /**
     * The vertical sprite offset, in pixels.
     */
    int offsetY;
    
    /**
     * The current sequence's horizontal offset, in pixels.
     */
    int seqOffsetX;
    
    /**
     * The current sequence's vertical offset, in pixels.
     */
    int seqOffsetY;
    
    /**
     * The loop status of each sequence.
     */
    boolean[] loopFlags;
    
    /**
     * The image index of each frame, per sequence.
     */
    byte[][] imageIndices;
    
    /**
     * The frame index numbers for each sequence.
     */
    short[][] frameIndices;
    
    /**
     * Horizontal offsets for keyframe animations (using pixels as units).
     */
    short[][] offsetXs;
    
    /**
     * Vertical offsets for keyframe animations (using pixels as units).
     */
    short[][] offsetYs;
    
    /**
     * The duration of each frame, in milliseconds.
     */
    short[][] durations;
    
    /**
     * The current sequence.
     */
    int currentSequence;
    
    /**
     * The current frame.
     */
    int currentFrameInSequence;
    
    /**
     * Time accumulated toward the current frame's duration, in milliseconds.
     */
    int elapsedTime = 0;
    
    /**
     * Current visibility status of the sprite.
     */
    boolean visible = true;
    
}
