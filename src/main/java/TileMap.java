import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a grid of byte cells from one tile sheet inside a fixed-size view, skipping empty cells.
 */
public class TileMap
{
    /** Horizontal scroll offset, in pixels. */
    int offsetX;
    
    /** Vertical scroll offset, in pixels. */
    int offsetY;
    
    int tileWidth;
    int tileHeight;
    /**
     * Tiles per row in the tile sheet, used to turn a tile id into a sheet position.
     */
    int columns;
    int rows;
    boolean visible = true;
    
    /** Image containing all possible tiles. */
    public Image tileImage;
    
    /** Map tile width, in tiles. */
    int mapWidth;
    
    /** Map tile height, in tiles. */
    int mapHeight;
    
    /** The contents of the map; each element is an index into the tile image, plus one (zero means empty). */
    byte[] cells;
    
    /** The width of the tile map view, in pixels. */
    int viewWidth;
    
    /** The height of the tile map view, in pixels. */
    int viewHeight;
    
    
    /**
     * cells must be row-major with at least mapWidth * mapHeight entries. A zero tileWidth or
     * tileHeight throws ArithmeticException.
     */
    public TileMap(int mapWidth, int mapHeight, Image tileImage, int tileWidth, int tileHeight, byte[] cells, int viewWidth, int viewHeight)
    {
        this.tileImage = tileImage;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = tileImage.getWidth() / tileWidth;
        this.rows = tileImage.getHeight() / tileHeight;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        
        // Allocate empty map cells if none were given.
        if(cells == null)
        {
            // A new byte array is all zeros, which means every cell is empty.
            cells = new byte[this.mapHeight * this.mapWidth];
        }
        this.cells = cells;
        
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }
    
    
    /**
     * Set the scroll offset in pixels.
     */
    public void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }
    
    /**
     * Sets the visibility status of the map.
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
    
    /**
     * Gets the visibility status of the map.
     */
    public boolean getVisible()
    {
        return visible;
    }
    
    
    /**
     * The pixel width of the map, for clipping or viewport movement.
     */
    public int getPixelWidth()
    {
        return this.tileWidth * this.mapWidth;
    }
    
    /**
     * The pixel height of the map, for clipping or viewport movement.
     */
    public int getPixelHeight()
    {
        return this.tileHeight * this.mapHeight;
    }
    
    
    /**
     * Renders the map.
     */
    public void paint(Graphics g)
    {
        paintAt(g, 0, 0);
    }
    
    /**
     * Renders the map.
     */
    public void paintAt(Graphics g, int x, int y)
    {
        try
        {
            // Apply offset.
            int paintX = x + offsetX;
            int paintY = y + offsetY;
            
            // Determine the tile to paint at the upper left corner of the tile map, as well as the 
            // clipping offset of that tile.
            int tileX = -paintX / tileWidth;
            int tileY = -paintY / tileHeight;
            // Java's / and % truncate toward zero. paintX=-40 with 16-pixel tiles gives tileX=2
            // and startX=-8. paintX=24 gives tileX=-1 and startX=8, so the skipped column -1 still
            // advances drawX and tile 0 lands at 24.
            int startX = paintX % tileWidth;
            int startY = paintY % tileHeight;
            
            // Store clipping rectangle so we can restore it when done.
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();

            // Render map.
            
            int tileId;
            // Stops at the bottom of the view or the last map row, whichever comes first.
            for(int drawY = startY; drawY < viewHeight && tileY < mapHeight; drawY += tileHeight, tileY++)
            {
                // continue still runs the loop's step, so rows above the map use up their screen
                // space.
                if(tileY < 0)
                {
                    continue;
                }
    
                for(int drawX = startX, tileCol = tileX; drawX < viewWidth && tileCol < mapWidth; drawX += tileWidth, tileCol++)
                {
                    if(tileCol < 0)
                    {
                        continue;
                    }

                    // Row-major lookup. Masking makes stored 1 to 255 into tile ids 0 to 254, and
                    // 0 into -1 (empty).
                    tileId = (cells[tileY * mapWidth + tileCol] & 0xFF) - 1;
                    
                    if(tileId == -1)
                    {
                        continue;
                    }
                    
                    // Limits drawing to this one cell; the sheet offset below then selects the
                    // tile. Tile 5 with 4 columns and 16-pixel tiles shifts the sheet by 16 and
                    // 16.
                    g.setClip(drawX, drawY, tileWidth, tileHeight);
                    g.drawImage(tileImage, drawX - (tileId % columns) * tileWidth, drawY - (tileId / columns) * tileHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
            
            // Restore clipping rectangle.
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            
        }
        catch(Exception e)
        {
            // If we got some kind of bogus coordinate when trying to read from the tilemap array,
            // just ignore the exception and don't try to paint for this loop.
        }
    }
    
}
