/*
 * Keeps a tile map and a set of sprites drawn into an off-screen image used as a ring buffer, so
 * that scrolling redraws only the newly exposed strips and not the whole view. Callers set up
 * tiles with initTiles and setTile and sprites with allocSprites then addSprite, move the view
 * with setScroll, and draw with render. render first brings the buffer up to date for the current
 * scroll: scrollBuffer finds the exposed strips, redrawRegion splits each strip where it crosses
 * the buffer's wrap edges, and renderTileRegion draws tiles and then sprites into each piece. It
 * then copies the buffer to the canvas. The dirty flag, set by setTile, allocSprites and
 * addSprite, makes the next render redraw the whole buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapLayer {
  private final boolean buffered;
  private final int bufferWidth;
  private final int bufferHeight;
  private final boolean needsClear;
  /**
   * When true, the tile sheet and source coordinates are neither stored nor cleared here, and
   * drawTileCells draws nothing.
   */
  private final boolean tilesShared;
  private int scrollX;
  private int scrollY;
  private Image bufferImage;
  private Graphics bufferGraphics;
  /**
   * Scroll position the buffer contents currently match; scrollBuffer compares it with
   * scrollX/scrollY to find which strips to redraw.
   */
  private int lastScrollX;
  private int lastScrollY;
  private boolean dirty;
  private int columns;
  private int rows;
  /**
   * Row-major cells indexed y * columns + x; only the low 12 bits of a cell are read as its tile
   * number.
   */
  private short[] tiles;
  private char[] spareChars;
  private Image tileSheet;
  /**
   * Top-left pixel in the sheet of each tile, indexed by zero-based tile number.
   */
  private char[] tileSourceX;
  private char[] tileSourceY;
  private int tileWidth;
  private int tileHeight;
  private boolean[] cellFlags;
  private int spriteCount;
  private Sprite[] sprites;
  private short[] offsetsX;
  private short[] offsetsY;
  private short[] widths;
  private short[] heights;
  /**
   * Map position of each sprite's frame rectangle, which is the anchor passed to addSprite plus
   * that frame's offset.
   */
  private short[] spriteLefts;
  private short[] spriteTops;
  private byte[] flips;
  private int[] sortKeys;
  /**
   * Largest sprite extent along the sort axis, so that a sprite starting before the view but
   * reaching into it is still found.
   */
  private int spriteScanMargin;
  private boolean spritesDirty;
  private boolean sortVertically;
  /**
   * Scratch list of sprite ids that overlap the region being drawn, refilled on every drawSprites
   * call.
   */
  private int[] visibleIds;

  public static TileMapLayer createBuffered(int width, int height) {
    return new TileMapLayer(true, false, false, width, height);
  }

  private TileMapLayer(boolean buffered, boolean tilesShared, boolean transparent, int bufferWidth, int bufferHeight) {
    this.buffered = buffered;
    this.bufferWidth = bufferWidth;
    this.bufferHeight = bufferHeight;
    if (buffered && this.bufferImage == null) {
      this.bufferImage = GameCanvas.imageFactory.createImage(bufferWidth, bufferHeight, transparent, 0);
      this.bufferGraphics = this.bufferImage.getGraphics();
    }
    // Only a transparent buffer needs its old pixels cleared before a region is redrawn.
    this.needsClear = buffered && transparent;
    this.tilesShared = tilesShared;
  }

  public void setScroll(int scrollX, int scrollY) {
    this.scrollX = scrollX;
    this.scrollY = scrollY;
  }

  public int getScrollX() {
    return scrollX;
  }

  public int getScrollY() {
    return scrollY;
  }

  public void render(Graphics canvas) {
    if (this.buffered) {
      this.refresh(canvas);
    }

  }

  private void refresh(Graphics canvas) {
    this.scrollBuffer();
    this.drawBuffer(canvas);
  }

  // The buffer wraps around like a ring, so it is copied to the screen in up to four pieces.
  private void drawBuffer(Graphics canvas) {
    // Buffer position of the view's top-left corner. For example, with bufferWidth 176 and scrollX
    // 200, leftX is 24: buffer columns 24..175 go to screen x 0 and columns 0..23 go to screen x
    // 152.
    int leftX = this.scrollX % this.bufferWidth;
    int topY = this.scrollY % this.bufferHeight;
    if (leftX == 0) {
      if (topY == 0) {
        GameCanvas.drawImageRegion(this.bufferImage, 0, 0, this.bufferWidth, this.bufferHeight, canvas, 0, 0);
      } else {
        int region1Height = this.bufferHeight - topY;
        GameCanvas.drawImageRegion(this.bufferImage, 0, topY, this.bufferWidth, region1Height, canvas, 0, 0);
        GameCanvas.drawImageRegion(this.bufferImage, 0, 0, this.bufferWidth, topY, canvas, 0, region1Height);
      }
    } else if (topY == 0) {
      int region1Width = this.bufferWidth - leftX;
      GameCanvas.drawImageRegion(this.bufferImage, leftX, 0, region1Width, this.bufferHeight, canvas, 0, 0);
      GameCanvas.drawImageRegion(this.bufferImage, 0, 0, leftX, this.bufferHeight, canvas, region1Width, 0);
    } else {
      int region2Height = this.bufferHeight - topY;
      int region1Width = this.bufferWidth - leftX;
      GameCanvas.drawImageRegion(this.bufferImage, leftX, topY, region1Width, region2Height, canvas, 0, 0);
      GameCanvas.drawImageRegion(this.bufferImage, 0, topY, leftX, region2Height, canvas, region1Width, 0);
      GameCanvas.drawImageRegion(this.bufferImage, leftX, 0, region1Width, topY, canvas, 0, region2Height);
      GameCanvas.drawImageRegion(this.bufferImage, 0, 0, leftX, topY, canvas, region1Width, region2Height);
    }
  }

  private void scrollBuffer() {
    int updateWidth;
    int updateY;
    if (this.dirty) {
      this.dirty = false;
      // Placing the last position a full buffer away makes both update sizes below equal the
      // buffer size, which forces a full redraw.
      this.lastScrollX = this.scrollX - this.bufferWidth;
      this.lastScrollY = this.scrollY - this.bufferHeight;
    }

    if (this.lastScrollX != this.scrollX || this.lastScrollY != this.scrollY) {
      int updateX = this.scrollX;
      // The strip is as wide as the scroll distance, capped at the buffer. Moving right from 100
      // to 110 with bufferWidth 176 gives a width of 10 and updateX 110 + 166 = 276, the exposed
      // right edge. Moving left keeps updateX at scrollX, the left edge.
      updateWidth = Math.min(this.bufferWidth, Math.abs(this.lastScrollX - this.scrollX));
      if (this.lastScrollX < this.scrollX) {
        updateX += this.bufferWidth - updateWidth;
      }

      this.lastScrollX = this.scrollX;
      updateY = this.scrollY;
      int updateHeight = Math.min(this.bufferHeight, Math.abs(this.lastScrollY - this.scrollY));
      if (this.lastScrollY < this.scrollY) {
        updateY += this.bufferHeight - updateHeight;
      }

      this.lastScrollY = this.scrollY;
      // When both strips cover the whole buffer, one full redraw replaces two overlapping ones.
      if (updateWidth == this.bufferWidth && updateHeight == this.bufferHeight) {
        this.redrawRegion(this.scrollX, this.scrollY, updateWidth, updateHeight);
      } else {
        if (updateWidth > 0) {
          this.redrawRegion(updateX, this.scrollY, updateWidth, this.bufferHeight);
        }

        if (updateHeight > 0) {
          this.redrawRegion(this.scrollX, updateY, this.bufferWidth, updateHeight);
        }
      }
    }

  }

  private void redrawRegion(int startX, int startY, int regionWidth, int regionHeight) {
    int leftX = startX % this.bufferWidth;
    int topY = startY % this.bufferHeight;
    // Positive when the region runs past the buffer's right or bottom edge. For example, with
    // startX 340, width 20 and bufferWidth 176, leftX is 164 and wrappedWidth is 8, so map x
    // 340..351 goes to buffer x 164..175 and map x 352..359 goes to buffer x 0..7.
    int wrappedWidth = leftX + regionWidth - this.bufferWidth;
    int wrappedHeight = topY + regionHeight - this.bufferHeight;
    if (wrappedWidth <= 0) {
      if (wrappedHeight <= 0) {
        this.renderTileRegion(this.bufferGraphics, startX, startY, leftX, topY, regionWidth, regionHeight);
      } else {
        int fittingHeight = regionHeight - wrappedHeight;
        this.renderTileRegion(this.bufferGraphics, startX, startY, leftX, topY, regionWidth, fittingHeight);
        this.renderTileRegion(this.bufferGraphics, startX, startY + fittingHeight, leftX, 0, regionWidth, wrappedHeight);
      }
    } else {
      int fittingWidth = regionWidth - wrappedWidth;
      if (wrappedHeight <= 0) {
        this.renderTileRegion(this.bufferGraphics, startX, startY, leftX, topY, fittingWidth, regionHeight);
        this.renderTileRegion(this.bufferGraphics, startX + fittingWidth, startY, 0, topY, wrappedWidth, regionHeight);
      } else {
        int fittingHeight = regionHeight - wrappedHeight;
        this.renderTileRegion(this.bufferGraphics, startX, startY, leftX, topY, fittingWidth, fittingHeight);
        this.renderTileRegion(this.bufferGraphics, startX, startY + fittingHeight, leftX, 0, fittingWidth, wrappedHeight);
        this.renderTileRegion(this.bufferGraphics, startX + fittingWidth, startY + fittingHeight, 0, 0, wrappedWidth, wrappedHeight);
        this.renderTileRegion(this.bufferGraphics, startX + fittingWidth, startY, 0, topY, wrappedWidth, fittingHeight);
      }
    }

  }

  private void renderTileRegion(Graphics canvas, int mapX, int mapY, int clipX, int clipY, int clipWidth, int clipHeight) {
    // The clip keeps whole tiles and sprites drawn below from spilling outside this piece of the
    // buffer.
    canvas.setClip(clipX, clipY, clipWidth, clipHeight);
    if (this.needsClear) {
      this.clearRegion(canvas, clipX, clipY, clipWidth, clipHeight);
    }

    if (this.tiles != null) {
      drawTileCells(canvas, mapX, mapY, clipX, clipY, clipWidth, clipHeight);
    }

    if (this.spriteCount > 0) {
      this.drawSprites(mapX, mapY, clipX, clipY, clipWidth, clipHeight, canvas);
    }

  }

  private void clearRegion(Graphics canvas, int x, int y, int width, int height) {
  }

  private void drawTileCells(Graphics canvas, int mapX, int mapY, int clipX, int clipY, int clipWidth, int clipHeight) {
    // Cells are found from map pixels. With tileWidth 16, mapX 5 and clipWidth 20, the region
    // spans map x 5..24, so lastColumn is 1, horizontalTiles is 1 (two columns), startX is 5 and
    // tileCursor starts at the bottom-right cell.
    int lastColumn = (mapX + clipWidth - 1) / this.tileWidth;
    int horizontalTiles = lastColumn - mapX / this.tileWidth;
    int lastRow = (mapY + clipHeight - 1) / this.tileHeight;
    int tileCursor = lastColumn + lastRow * this.columns;
    int verticalTiles = lastRow - mapY / this.tileHeight;
    int startX = mapX % this.tileWidth;
    int startY = mapY % this.tileHeight;
    int clippedLeft = startX;
    int clippedTop = startY;
    // Java's remainder takes the sign of the dividend, so this is zero or negative; adding
    // tileWidth gives the pixels of the last tile past the region's right end. In the example
    // above, -(5 + 20) % 16 is -9, and adding 16 gives 7 pixels (map x 25..31) to cut off.
    int clippedRight = -(startX + clipWidth) % this.tileWidth;
    if (clippedRight < 0) {
      clippedRight += this.tileWidth;
    }

    int clippedBottom = -(startY + clipHeight) % this.tileHeight;
    if (clippedBottom < 0) {
      clippedBottom += this.tileHeight;
    }

    // Buffer x of the rightmost cell's left edge. The cell loop moves left from it one tile at a
    // time.
    int drawX = clipX - startX + this.tileWidth * horizontalTiles;
    int drawY = clipY - startY + this.tileHeight * verticalTiles;

    // cells are walked backwards, starting at the bottom-right one
    for (int row = verticalTiles; row >= 0; --row) {
      for (int tile = horizontalTiles; tile >= 0; --tile) {
        // 0 is an empty cell, other values are 1-based indices into the tile sheet
        int tileIndex = this.tiles[tileCursor--] & 4095;
        if (tileIndex > 0) {
          tileIndex--;
          int clipXOffset = 0;
          int clipYOffset = 0;
          int clipXExtra = 0;
          int clipYExtra = 0;
          if (tile == 0) {
            clipXOffset = clippedLeft;
          }

          if (tile == horizontalTiles) {
            clipXExtra = clippedRight;
          }

          if (row == 0) {
            clipYOffset = clippedTop;
          }

          if (row == verticalTiles) {
            clipYExtra = clippedBottom;
          }

          if (!this.tilesShared) {
            // Transform 0 is no transform.
            canvas.drawRegion(this.tileSheet, this.tileSourceX[tileIndex] + clipXOffset, this.tileSourceY[tileIndex] + clipYOffset, this.tileWidth - clipXOffset - clipXExtra, this.tileHeight - clipYOffset - clipYExtra, 0, drawX + clipXOffset, drawY + clipYOffset, Graphics.TOP | Graphics.LEFT);
          }
        }

        drawX -= this.tileWidth;
      }

      // The inner loop stepped back horizontalTiles + 1 cells. Adding that back and subtracting
      // columns lands on the last column of the row above.
      tileCursor += 1 + horizontalTiles - this.columns;
      drawX += this.tileWidth * (horizontalTiles + 1);
      drawY -= this.tileHeight;
    }

  }

  public void initTiles(int columns, int rows, Image tileSheet, int tileWidth, int tileHeight) {
    int sheetWidth = tileSheet.getWidth();
    int sheetHeight = tileSheet.getHeight();

    this.clearTiles();
    this.columns = columns;
    this.rows = rows;
    this.tiles = new short[columns * rows];
    this.spareChars = new char[0];
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    // Only whole tiles count. A 64x32 sheet with 16x16 tiles holds 4 * 2 = 8 tiles, and tile 5
    // sits at (16, 16).
    int totalTiles = sheetWidth / this.tileWidth * (sheetHeight / this.tileHeight);
    int lastTileX = sheetWidth - this.tileWidth;
    int lastTileY = sheetHeight - this.tileHeight;
    if (!this.tilesShared) {
      this.tileSheet = tileSheet;
      this.tileSourceX = new char[totalTiles];
      this.tileSourceY = new char[totalTiles];
      int i = 0;

      // Tiles are numbered row by row, left to right, so the order matches totalTiles and the
      // index used by drawTileCells.
      for (int y = 0; y <= lastTileY; y += this.tileHeight) {
        for (int x = 0; x <= lastTileX; x += this.tileWidth) {
          this.tileSourceX[i] = (char) x;
          this.tileSourceY[i] = (char) y;
          i++;
        }
      }
    }

    this.cellFlags = new boolean[0];
  }

  public void clearTiles() {
    this.tiles = null;
    if (!this.tilesShared) {
      this.tileSheet = null;
      this.tileSourceX = null;
      this.tileSourceY = null;
    }

    this.cellFlags = null;
  }

  public void setTile(int x, int y, int tileIndex) {
    // No bounds check is made beyond the array's own; the tile value is narrowed to a short.
    this.tiles[y * this.columns + x] = (short) tileIndex;
    this.dirty = true;
  }

  public int getColumns() {
    return this.columns;
  }

  public int getRows() {
    return this.rows;
  }

  /**
   * Drops every earlier sprite and sizes the arrays for at most count addSprite calls. A count of
   * zero or less leaves the arrays null, so addSprite would then fail.
   */
  public void allocSprites(int count, boolean sortVertically) {
        this.spriteCount = 0;
        this.sprites = null;
        this.offsetsX = null;
        this.offsetsY = null;
        this.widths = null;
        this.heights = null;
        this.spriteLefts = null;
        this.spriteTops = null;
        this.flips = null;
        this.sortKeys = null;
        this.spriteScanMargin = 0;
        this.spritesDirty = true;
        this.visibleIds = null;
        this.dirty = true;
        if (count > 0) {
            this.sortVertically = sortVertically;
            this.sprites = new Sprite[count];
            this.offsetsX = new short[count];
            this.offsetsY = new short[count];
            this.widths = new short[count];
            this.heights = new short[count];
            this.spriteLefts = new short[count];
            this.spriteTops = new short[count];
            this.flips = new byte[count];
            this.sortKeys = new int[count];
            this.visibleIds = new int[count];
        }

    }

  public void addSprite(Sprite spr, int x, int y, int frame) {
    int offsetX = spr.getX(frame);
    int offsetY = spr.getY(frame);
    int width = spr.getWidth(frame);
    int height = spr.getHeight(frame);
    int left = x + offsetX;
    int top = y + offsetY;
    this.sprites[this.spriteCount] = spr;
    this.offsetsX[this.spriteCount] = (short) offsetX;
    this.offsetsY[this.spriteCount] = (short) offsetY;
    this.widths[this.spriteCount] = (short) width;
    this.heights[this.spriteCount] = (short) height;
    this.spriteLefts[this.spriteCount] = (short) left;
    this.spriteTops[this.spriteCount] = (short) top;
    // The low two bits of frame are kept as the flip passed to paintAt.
    this.flips[this.spriteCount] = (byte) (frame & 3);
    // high 16 bits: position along the sort axis, low 16 bits: sprite index
    this.sortKeys[this.spriteCount] = (this.sortVertically ? top : left) << 16 | this.spriteCount;
    // Tracks the largest extent seen so far, so the scan in drawSprites starts early enough for
    // the widest or tallest sprite.
    this.spriteScanMargin = Math.max(this.spriteScanMargin, this.sortVertically ? height : width);
    this.spriteCount++;
    // The keys need sorting again, and the buffer, which holds the sprites, a redraw.
    this.spritesDirty = true;
    this.dirty = true;
  }

  private void drawSprites(int left, int top, int viewX, int viewY, int viewWidth, int viewHeight, Graphics graphics) {
    if (this.spritesDirty) {
      // Keys are re-sorted only after addSprite has changed them, not on every draw.
      GameCanvas.sortKeys(this.sortKeys, this.spriteCount);
      this.spritesDirty = false;
    }

    int viewX2 = viewWidth + left;
    int viewY2 = viewHeight + top;
    int clipLimit = this.sortVertically ? viewY2 : viewX2;
    int visibleCount = 0;
    // Searches from the view's start minus the scan margin. A sprite whose key lies before this
    // cannot reach into the view.
    int queryValue = ((this.sortVertically ? top : left) - this.spriteScanMargin) << 16;

    int curKey;
    // Stops at the first key whose position reaches the view's far edge, which relies on the keys
    // being in ascending order. The low 16 bits recover the sprite id.
    for (int startIndex = GameCanvas.searchKeys(this.sortKeys, this.spriteCount - 1, queryValue); startIndex < this.spriteCount && (curKey = this.sortKeys[startIndex]) >> 16 < clipLimit; ++startIndex) {
      int id = 65535 & curKey;
      short spriteX = this.spriteLefts[id];
      short spriteY = this.spriteTops[id];
      // Exact rectangle overlap test in map coordinates, since the margin search also returns
      // sprites that end before the view.
      if (spriteX < viewX2 && spriteY < viewY2 && left < spriteX + this.widths[id] && top < spriteY + this.heights[id]) {
        this.visibleIds[visibleCount++] = id;
      }
    }

    // Visible ids are re-sorted so that sprites are painted in order of id, that is, in the order
    // they were added.
    GameCanvas.sortKeys(this.visibleIds, visibleCount);
    // Difference between the map and buffer coordinates of the region. Subtracting it from a map
    // position gives the buffer position, and subtracting the frame offset paints the sprite at
    // the anchor passed to addSprite.
    int drawShiftX = left - viewX;
    int drawShiftY = top - viewY;

    for (int renderIndex = 0; renderIndex < visibleCount; ++renderIndex) {
      int spriteId = this.visibleIds[renderIndex];
      this.sprites[spriteId].paintAt(graphics, this.spriteLefts[spriteId] - this.offsetsX[spriteId] - drawShiftX, this.spriteTops[spriteId] - this.offsetsY[spriteId] - drawShiftY, this.flips[spriteId]);
    }

  }
}
