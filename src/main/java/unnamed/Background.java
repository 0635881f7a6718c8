/*
 * Renders and scrolls one content panel on a MIDP Graphics in one of four modes: wrapped text
 * lines scrolled by whole rows, key/value rows and table rows scrolled by pixels, or a selectable
 * list of wrapped items with a cursor and opening animations. A setup call (setText, setLines,
 * setRows, setTable or setItems) stores the content, the bounds arrays ({x, y, width, height}) and
 * the mode. paintMenu then draws from that state each frame. handleInput and handleHeld take a key
 * code in keys[0], where -1 moves up and -2 moves down. The list keeps a window of items
 * firstItem..lastItem whose line total lineSpan may overflow the visible line count by
 * partialLines. The overflow is hidden at the bottom or top according to edgeState. A single
 * shared instance comes from create, and reset drops the content arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Background {
    /**
     * Default track colour of the scroll bar, as a 0xRRGGBB value; black is the default thumb
     * colour.
     */
    private int white = 16777215;
    private int black = 0;
    /**
     * Mode tags compared against mode; each setup method assigns one of them and paintMenu,
     * handleInput and handleHeld branch on it.
     */
    private byte MODE_TEXT = 0;
    private byte MODE_KEY_VALUE = 1;
    private byte MODE_LIST = 2;
    private byte MODE_TABLE = 3;
    /**
     * Text-mode rows, one per screen line; null entries are skipped when painting but still take
     * up a row.
     */
    private String[] lines;
    /**
     * Key/value items: [i][0] holds the key wrapped into lines and [i][1] a one-element array with
     * the value, drawn right-aligned.
     */
    private String[][][] keyValueRows;
    /**
     * Table items: [i][0] holds the wrapped text lines and [i][1] a one-element caption drawn on
     * its own line below them.
     */
    private String[][][] tableRows;
    /**
     * List items, each wrapped to the list width; an item may span several screen lines.
     */
    private String[][] wrappedRows;
    /**
     * Rows to scroll through: text lines in text mode, key lines in key/value mode, and item count
     * plus wrapped lines in table mode (one extra line per caption).
     */
    private int rowCount;
    /**
     * Total wrapped lines over all list items.
     */
    private int lineCount;
    private int visibleRowCount;
    /**
     * List lines that fit in listBounds, capped at lineCount.
     */
    private int visibleLineCount;
    /**
     * Index of the first text line shown in text mode; kept within 0..rowCount-visibleRowCount.
     */
    private int topRow;
    /**
     * Window of list items drawn, both ends inclusive; lineSpan is the sum of their wrapped line
     * counts.
     */
    private int firstItem;
    private int[] viewBounds;
    private int[] listBounds;
    private int lineSpan;
    /**
     * Wrapped lines of all items before firstItem; used as the list scroll bar position.
     */
    private int linesAboveFirst;
    private int lastItem;
    private int cursor;
    /**
     * -1 hides the partialLines overflow at the bottom of lastItem, and -2 hides it at the top of
     * firstItem.
     */
    private int edgeState;
    /**
     * Always lineSpan - visibleLineCount after a window change, so it is zero when the window fits
     * exactly.
     */
    private int partialLines;
    /**
     * Slide-in state: slideItem is the item moving in, and slideX is its current x.
     */
    private boolean slideIn;
    private int slideItem;
    private int slideX;
    /**
     * Highlight opening state: bandHeight is the height of the clip band that reveals the cursor
     * marker.
     */
    private boolean highlightAnimating;
    private int bandHeight;
    /**
     * Scroll bar bounds for text, key/value and table modes; listScrollBounds is used for the
     * list.
     */
    private int[] scrollBarBounds;
    private int[] listScrollBounds;
    private int trackColor = this.white;
    private int thumbColor = this.black;
    /**
     * Index 0 is drawn behind the highlighted line or row, and index 1 beside the first visible
     * line of the cursor item.
     */
    private Sprite2[] markers;
    /**
     * Key/value or table item drawn with the highlight; -1 means none.
     */
    private int highlightedRow;
    /**
     * Extra pixels between lines; one line pitch is font height plus this value.
     */
    private int lineSpacing = 2;
    private boolean centered;
    /**
     * Shared instance handed out by create.
     */
    private static Background instance;
    private GameScreen host;
    private SpriteFont font;
    private byte mode;
    private Sprite2 rowIcon;
    /**
     * Frame index of rowIcon for each table item, drawn on that item's first line.
     */
    private int[] rowIcons;
    /**
     * Pixels kept between the key column and the value or icon column when wrapping keys.
     */
    public int columnGap = 10;
    private int scrollStep = 1;
    /**
     * Pixel offset of key/value and table content, kept within -maxScroll..0; more negative moves
     * the content up.
     */
    private int scrollOffset = 0;
    /**
     * Pixel height of the content that does not fit: hidden rows times the line pitch.
     */
    private int maxScroll = 0;

    /**
     * Private so that instances come only from create; takes the host's font and loads the two
     * marker sprites from it.
     */
    private Background(GameScreen host) {
        this.host = host;
        this.font = this.host.font;
        this.markers = new Sprite2[2];
        this.markers[0] = this.host.loadSprite("sl");
        this.markers[1] = this.host.loadSprite("sa");
    }

    /**
     * Draws only when some rows are hidden, so total - visible is never zero in the division. The
     * thumb height is bounds[3]*visible/total and its offset is
     * bounds[3]*(total-visible)/total*position/(total-visible). Example: height 100, total 20,
     * visible 5, position 15 gives 75*15/15 = 75, so the 25 px thumb ends at the bottom. Position
     * 0 puts it at the top. The previous colour is restored afterwards.
     */
    private void drawScrollBar(Graphics graphics, int[] bounds, int total, int visible, int position) {
        if (visible < total) {
            int savedColor = graphics.getColor();
            graphics.setColor(this.trackColor);
            graphics.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            graphics.setColor(this.thumbColor);
            graphics.fillRect(bounds[0], bounds[1] + bounds[3] * (total - visible) / total * position / (total - visible), bounds[2], bounds[3] * visible / total);
            graphics.setColor(savedColor);
        }
    }

    /**
     * Draws the current mode's content and, when asked, its scroll bar; list mode also advances
     * the slide-in and highlight animations, so each call is one animation frame.
     */
    public final void paintMenu(Graphics graphics, boolean showScrollBar) {
        if (this.mode == this.MODE_TEXT) {
            // Draws visibleRowCount lines starting at topRow, each one line pitch below the last.
            int end = this.topRow + this.visibleRowCount;
            int row = this.topRow;
            while (row < end) {
                if (this.lines[row] != null) {
                    // Centred lines are centred on the whole host screen width, not on viewBounds.
                    if (this.centered) {
                        this.font.draw(graphics, this.lines[row], this.host.getWidth() / 2 - this.font.stringWidth(this.lines[row]) / 2, this.viewBounds[1] + (row - this.topRow) * (this.font.getHeight() + this.lineSpacing));
                    } else {
                        this.font.draw(graphics, this.lines[row], this.viewBounds[0], this.viewBounds[1] + (row - this.topRow) * (this.font.getHeight() + this.lineSpacing));
                    }
                }
                ++row;
            }
            if (showScrollBar) {
                this.drawScrollBar(graphics, this.scrollBarBounds, this.rowCount, this.visibleRowCount, this.topRow);
            }
            return;
        }
        if (this.mode == this.MODE_TABLE) {
            if (this.tableRows != null) {
                // Clips to the view, and starts at its top plus scrollOffset so that negative
                // offsets push earlier rows above the view.
                graphics.setClip(this.viewBounds[0], this.viewBounds[1], this.viewBounds[2], this.viewBounds[3]);
                int lineY = this.viewBounds[1] + this.scrollOffset;
                int item = 0;
                while (item < this.tableRows.length) {
                    if (item == this.highlightedRow) {
                        // The highlighted block covers the item's wrapped lines plus its caption
                        // line, starting lineSpacing above the first line.
                        int blockHeight = (1 + this.tableRows[item][0].length) * (this.font.getHeight() + this.lineSpacing);
                        boolean visible = false;
                        // Narrows the clip to the part of the block inside the view: fully inside,
                        // cut at the top, or cut at the bottom. A block wholly outside stays
                        // undrawn.
                        if (lineY - this.lineSpacing >= this.viewBounds[1] && lineY - this.lineSpacing + blockHeight <= this.viewBounds[1] + this.viewBounds[3]) {
                            graphics.setClip(this.viewBounds[0], lineY - this.lineSpacing, this.viewBounds[2], blockHeight);
                            visible = true;
                        } else if (lineY - this.lineSpacing < this.viewBounds[1] && lineY - this.lineSpacing + blockHeight > this.viewBounds[1]) {
                            graphics.setClip(this.viewBounds[0], this.viewBounds[1], this.viewBounds[2], lineY - this.lineSpacing + blockHeight - this.viewBounds[1]);
                            visible = true;
                        } else if (lineY - this.lineSpacing < this.viewBounds[1] + this.viewBounds[3] && lineY - this.lineSpacing + blockHeight > this.viewBounds[1] + this.viewBounds[3]) {
                            graphics.setClip(this.viewBounds[0], lineY - this.lineSpacing, this.viewBounds[2], this.viewBounds[1] + this.viewBounds[3] - lineY + this.lineSpacing);
                            visible = true;
                        }
                        if (visible) {
                            // tile the highlight marker over the clipped area
                            int offsetY = 0;
                            // Tiles until the offset reaches the clip height, so a 50 px clip with
                            // a 20 px marker paints at offsets 0, 20 and 40.
                            while (offsetY < graphics.getClipHeight()) {
                                this.markers[0].setPosition(this.host.getWidth() / 2 - this.markers[0].width / 2, lineY + offsetY);
                                this.markers[0].paint(graphics);
                                offsetY += this.markers[0].height;
                            }
                        }
                        // Restores the view clip so the item text is clipped only to the view.
                        graphics.setClip(this.viewBounds[0], this.viewBounds[1], this.viewBounds[2], this.viewBounds[3]);
                    }
                    int line = 0;
                    while (line < this.tableRows[item][0].length) {
                        this.font.draw(graphics, this.tableRows[item][0][line], this.viewBounds[0], lineY);
                        // The icon goes on the first line only, right-aligned 5 px inside the
                        // view's right edge, using this item's frame.
                        if (this.rowIcon != null && line == 0) {
                            this.rowIcon.setFrame(this.rowIcons[item]);
                            this.rowIcon.setPosition(this.viewBounds[0] + this.viewBounds[2] - this.rowIcon.width - 5, lineY);
                            this.rowIcon.paint(graphics);
                        }
                        lineY += this.font.getHeight() + this.lineSpacing;
                        ++line;
                    }
                    // Caption line under the wrapped lines; it adds one pitch per item, which
                    // setTable counts in rowCount.
                    this.font.draw(graphics, this.tableRows[item][1][0], this.viewBounds[0], lineY);
                    lineY += this.font.getHeight() + this.lineSpacing;
                    ++item;
                }
                // Resets the clip to the full screen for later drawing.
                graphics.setClip(0, 0, this.host.getWidth(), this.host.getHeight());
            }
            if (showScrollBar && this.rowCount > this.visibleRowCount) {
                if (this.maxScroll != 0) {
                    // Converts the pixel offset to a row position. Example: rowCount 20, visible
                    // 5, bar height 100, maxScroll 150: offset -150 gives 150*20/150 = 20, *75/100
                    // = 15, the last position. The maxScroll check avoids dividing by zero.
                    this.drawScrollBar(graphics, this.scrollBarBounds, this.rowCount, this.visibleRowCount, -this.scrollOffset * this.rowCount / this.maxScroll * (this.scrollBarBounds[3] - this.scrollBarBounds[3] * this.visibleRowCount / this.rowCount) / this.scrollBarBounds[3]);
                } else {
                    this.drawScrollBar(graphics, this.scrollBarBounds, this.rowCount, this.visibleRowCount, 0);
                }
            }
            return;
        }
        if (this.mode == this.MODE_KEY_VALUE) {
            if (this.keyValueRows != null) {
                graphics.setClip(this.viewBounds[0], this.viewBounds[1], this.viewBounds[2], this.viewBounds[3]);
                int lineY = this.viewBounds[1] + this.scrollOffset;
                int item = 0;
                while (item < this.keyValueRows.length) {
                    if (item == this.highlightedRow) {
                        // Marker sits lineSpacing above the row; the size passed to paintClipped
                        // is one line plus two spacings, so only the first line of a multi-line
                        // key gets the highlight.
                        this.markers[0].setPosition((this.host.getWidth() - this.markers[0].width) / 2, lineY - this.lineSpacing);
                        this.markers[0].paintClipped(graphics, 0, 0, this.markers[0].width, this.font.getHeight() + this.lineSpacing * 2);
                    }
                    // Loops over whichever column has more lines so both columns are drawn, with
                    // values right-aligned to the view's right edge. setRows always gives one
                    // value line, so the key branch is the usual one.
                    if (this.keyValueRows[item][0].length > this.keyValueRows[item][1].length) {
                        int line = 0;
                        while (line < this.keyValueRows[item][0].length) {
                            // lineY moves before every line but the first and once more after the
                            // item, so each item takes as many pitches as its longest column.
                            if (line > 0) {
                                lineY += this.font.getHeight() + this.lineSpacing;
                            }
                            this.font.draw(graphics, this.keyValueRows[item][0][line], this.viewBounds[0], lineY);
                            if (line < this.keyValueRows[item][1].length) {
                                this.font.draw(graphics, this.keyValueRows[item][1][line], this.viewBounds[0] + this.viewBounds[2] - this.font.stringWidth(this.keyValueRows[item][1][line]), lineY);
                            }
                            ++line;
                        }
                    } else {
                        int line = 0;
                        while (line < this.keyValueRows[item][1].length) {
                            if (line > 0) {
                                lineY += this.font.getHeight() + this.lineSpacing;
                            }
                            if (line < this.keyValueRows[item][0].length) {
                                this.font.draw(graphics, this.keyValueRows[item][0][line], this.viewBounds[0], lineY);
                            }
                            this.font.draw(graphics, this.keyValueRows[item][1][line], this.viewBounds[0] + this.viewBounds[2] - this.font.stringWidth(this.keyValueRows[item][1][line]), lineY);
                            ++line;
                        }
                    }
                    lineY += this.font.getHeight() + this.lineSpacing;
                    ++item;
                }
            }
            // Resets the clip even when there are no rows.
            graphics.setClip(0, 0, this.host.getWidth(), this.host.getHeight());
            if (showScrollBar && this.rowCount > this.visibleRowCount) {
                if (this.maxScroll != 0) {
                    this.drawScrollBar(graphics, this.scrollBarBounds, this.rowCount, this.visibleRowCount, -this.scrollOffset * this.rowCount / this.maxScroll * (this.scrollBarBounds[3] - this.scrollBarBounds[3] * this.visibleRowCount / this.rowCount) / this.scrollBarBounds[3]);
                } else {
                    this.drawScrollBar(graphics, this.scrollBarBounds, this.rowCount, this.visibleRowCount, 0);
                }
            }
            return;
        }
        if (this.mode == this.MODE_LIST) {
            // lineIndex counts screen lines drawn, so y depends only on the lines shown and not on
            // hidden partial lines.
            int lineIndex = 0;
            int item = this.firstItem;
            while (item <= this.lastItem) {
                int textX;
                // Skips the hidden top lines of firstItem (edgeState -2) or the hidden bottom
                // lines of lastItem (edgeState -1). Example: visible 5, items of 2, 2 and 3 lines,
                // edgeState -1, partialLines 2: the last item draws only its first line, 5 lines
                // in all.
                int start = item == this.firstItem && this.edgeState == -2 ? this.partialLines : 0;
                int end = item == this.lastItem && this.edgeState == -1 ? this.wrappedRows[item].length - this.partialLines : this.wrappedRows[item].length;
                // The side marker is painted once per item, while the bar marker is painted behind
                // every visible line of the cursor item.
                boolean iconDrawn = false;
                int line = start;
                while (line < end) {
                    // No highlight is drawn until the slide-in ends.
                    if (item == this.cursor && !this.slideIn) {
                        if (this.centered) {
                            // Centres marker 0 vertically on the text line and places marker 1 5
                            // px left of the text, or of the list's left edge when not centred, at
                            // marker 0's vertical middle.
                            this.markers[0].setPosition((this.host.getWidth() - this.markers[0].width) / 2, this.listBounds[1] + lineIndex * (this.font.getHeight() + this.lineSpacing) - (this.markers[0].height - this.font.getHeight()) / 2 - 1);
                            this.markers[1].setPosition(this.host.getWidth() / 2 - this.font.stringWidth(this.wrappedRows[item][line]) / 2 - this.markers[1].width - 5, this.markers[0].y + this.markers[0].height / 2 - this.markers[1].height / 2);
                        } else {
                            this.markers[0].setPosition((this.host.getWidth() - this.markers[0].width) / 2, this.listBounds[1] + lineIndex * (this.font.getHeight() + this.lineSpacing) - (this.markers[0].height - this.font.getHeight()) / 2 - 1);
                            this.markers[1].setPosition(this.listBounds[0] - this.markers[1].width - 5, this.markers[0].y + this.markers[0].height / 2 - this.markers[1].height / 2);
                        }
                        // Clip saved so the band clip can be undone after painting.
                        int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
                        if (this.highlightAnimating) {
                            // The opening highlight is shown through a clip band centred on the
                            // marker that grows 3 px per paint. Animation ends once the band is as
                            // tall as the marker. Until then input is ignored and getSelected
                            // returns -1.
                            graphics.setClip(this.listBounds[0] + 2, this.markers[0].y + this.markers[0].height / 2 - this.bandHeight / 2, this.listBounds[2] - 3, this.bandHeight);
                            this.bandHeight += 3;
                        }
                        this.markers[0].paint(graphics);
                        if (!iconDrawn) {
                            this.markers[1].paint(graphics);
                            iconDrawn = true;
                        }
                        if (this.highlightAnimating) {
                            // The animation ends once the band reaches the marker height; for
                            // example a 20 px marker needs 7 paints (0, 3, ..., 18).
                            if (this.bandHeight >= this.markers[0].height) {
                                this.highlightAnimating = false;
                            }
                            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                        }
                    }
                    // Resting x: centred on the screen width, or the list's left edge.
                    textX = this.centered ? this.host.getWidth() / 2 - this.font.stringWidth(this.wrappedRows[item][line]) / 2 : this.listBounds[0];
                    // Items up to slideItem are drawn, and later ones are not drawn at all while
                    // the slide-in runs. The current item moves 50 px per paint until it reaches
                    // its resting x. The next item then starts at minus its own width, just off
                    // the left edge.
                    if (this.slideIn && item <= this.slideItem) {
                        // slide items in from the left one after another
                        if (line == start && item == this.slideItem) {
                            // Example: slideX -60 and textX 10 move to -10 on one paint. On the
                            // next, -10+50 = 40 is not below 10, so x snaps to 10 and the next
                            // item starts.
                            if (this.slideX + 50 < textX) {
                                this.slideX += 50;
                            } else {
                                this.slideX = textX;
                                ++this.slideItem;
                                // When the last windowed item is in place, the slide-in ends and
                                // normal drawing, including the highlight, resumes on the next
                                // paint.
                                if (this.slideItem > this.lastItem) {
                                    this.slideIn = false;
                                } else {
                                    // The next item starts off the left edge by the width of its
                                    // first line.
                                    this.slideX = -this.font.stringWidth(this.wrappedRows[item + 1][0]);
                                }
                            }
                        }
                        // All lines of the moving item share slideX, so a wrapped item
                        // slides as one block.
                        this.font.draw(graphics, this.wrappedRows[item][line], this.slideItem == item ? this.slideX : textX, this.listBounds[1] + lineIndex * (this.font.getHeight() + this.lineSpacing));
                    } else if (!this.slideIn) {
                        // Drawn only when not sliding in; without this, items past slideItem would
                        // appear before their turn.
                        this.font.draw(graphics, this.wrappedRows[item][line], textX, this.listBounds[1] + lineIndex * (this.font.getHeight() + this.lineSpacing));
                    }
                    ++lineIndex;
                    ++line;
                }
                ++item;
            }
            if (showScrollBar) {
                // Position is in lines: lines above firstItem plus the lines hidden at its top.
                this.drawScrollBar(graphics, this.listScrollBounds, this.lineCount, this.visibleLineCount, this.linesAboveFirst + (this.edgeState == -2 ? this.partialLines : 0));
            }
        }
    }

    /**
     * Text mode moves topRow by one row. Key/value and table modes move scrollOffset in pixels.
     * List mode moves the cursor and keeps the window around it.
     */
    public final void handleInput(int[] keys) {
        if (this.mode == this.MODE_TEXT) {
            if (keys[0] == -1) {
                if (this.topRow > 0) {
                    --this.topRow;
                }
            } else if (keys[0] == -2 && this.topRow < this.rowCount - this.visibleRowCount) {
                ++this.topRow;
            }
        } else if(this.mode == this.MODE_KEY_VALUE || this.mode == this.MODE_TABLE) {
            // A fresh press resets the step, so a single press moves just 1 px; handleHeld then
            // speeds it up.
            scrollStep = 1;
            if (keys[0] == -1) {
                scrollOffset += scrollStep;
                if (scrollOffset > 0) scrollOffset = 0;
            } else if (keys[0] == -2) {
                scrollOffset -= scrollStep;
                if (scrollOffset < -maxScroll) scrollOffset = -maxScroll;
            }
        } else if (this.mode == this.MODE_LIST && !this.highlightAnimating) {
            if (keys[0] == -1) {
                // Moves within the window. On reaching firstItem the window is anchored to the
                // top: trailing items are dropped while the rest still fill the view, and the
                // overflow is cut from lastItem.
                if (this.cursor > this.firstItem) {
                    --this.cursor;
                    if (this.cursor == this.firstItem) {
                        // Example: visible 5, window items of 2, 2 and 3 lines (span 7): 7-3 = 4
                        // is less than 5, so nothing is dropped and partialLines becomes 2.
                        while (this.lineSpan > this.visibleLineCount && this.lineSpan - this.wrappedRows[this.lastItem].length >= this.visibleLineCount) {
                            this.lineSpan -= this.wrappedRows[this.lastItem].length;
                            --this.lastItem;
                        }
                        this.edgeState = -1;
                        this.partialLines = this.lineSpan - this.visibleLineCount;
                    }
                } else if (this.cursor == this.firstItem && this.firstItem > 0) {
                    // The cursor is at the top edge with items above, so the window gains the
                    // previous item, linesAboveFirst shrinks by its lines, and the bottom is
                    // trimmed again.
                    --this.firstItem;
                    --this.cursor;
                    this.lineSpan += this.wrappedRows[this.firstItem].length;
                    this.linesAboveFirst -= this.wrappedRows[this.firstItem].length;
                    while (this.lineSpan > this.visibleLineCount && this.lineSpan - this.wrappedRows[this.lastItem].length >= this.visibleLineCount) {
                        this.lineSpan -= this.wrappedRows[this.lastItem].length;
                        --this.lastItem;
                    }
                    this.edgeState = -1;
                    this.partialLines = this.lineSpan - this.visibleLineCount;
                } else {
                    // wrap around to the last item
                    while (this.cursor != this.wrappedRows.length - 1) {
                        this.handleInput(new int[]{-2});
                    }
                }
            } else if (keys[0] == -2) {
                if (this.cursor < this.lastItem) {
                    ++this.cursor;
                    // Mirror of the upward case. The window is anchored to the bottom by dropping
                    // leading items. linesAboveFirst grows by each dropped item's line count, and the
                    // overflow is cut from the top of firstItem (edgeState -2).
                    if (this.cursor == this.lastItem) {
                        while (this.lineSpan > this.visibleLineCount && this.lineSpan - this.wrappedRows[this.firstItem].length >= this.visibleLineCount) {
                            this.lineSpan -= this.wrappedRows[this.firstItem].length;
                            this.linesAboveFirst += this.wrappedRows[this.firstItem].length;
                            ++this.firstItem;
                        }
                        this.edgeState = -2;
                        this.partialLines = this.lineSpan - this.visibleLineCount;
                    }
                } else if (this.cursor == this.lastItem && this.lastItem < this.wrappedRows.length - 1) {
                    ++this.lastItem;
                    ++this.cursor;
                    this.lineSpan += this.wrappedRows[this.lastItem].length;
                    while (this.lineSpan > this.visibleLineCount && this.lineSpan - this.wrappedRows[this.firstItem].length >= this.visibleLineCount) {
                        this.lineSpan -= this.wrappedRows[this.firstItem].length;
                        this.linesAboveFirst += this.wrappedRows[this.firstItem].length;
                        ++this.firstItem;
                    }
                    this.edgeState = -2;
                    this.partialLines = this.lineSpan - this.visibleLineCount;
                } else {
                    // wrap around to the first item
                    while (this.cursor != 0) {
                        this.handleInput(new int[]{-1});
                    }
                }
            }
        }
    }

    /**
     * Called for held keys in key/value and table modes. It moves by the current step and clamps
     * to -maxScroll..0 like handleInput. Example: after a press (step 1), repeats move 1, 10, 11,
     * 12 px and so on.
     */
    public final void handleHeld(int[] keys) {
        if (this.mode == this.MODE_KEY_VALUE || this.mode == this.MODE_TABLE) {
            if(keys[0] == -1) {
                scrollOffset += scrollStep;
                if (scrollOffset > 0) scrollOffset = 0;
            } else if(keys[0] == -2) {
                scrollOffset -= scrollStep;
                if (scrollOffset < -maxScroll) scrollOffset = -maxScroll;
            }
            // After one repeat call the step is at least 10 px, and it then grows by 1 px per
            // call. A fresh press in handleInput resets it to 1.
            scrollStep = Math.max(10, scrollStep + 1);
        }
    }

    /**
     * Builds the instance on first call only; later calls return it and ignore their host
     * argument.
     */
    public static final Background create(GameScreen host) {
		if (instance == null) {
			instance = new Background(host);
		}
		return instance;
	}

    /**
     * True when the list item count differs from visibleLineCount.
     */
    public final boolean canScroll() {
        if (this.wrappedRows.length != this.visibleLineCount) {
            return true;
        }
        return false;
    }

    /**
     * True when the list window does not start at item 0.
     */
    public final boolean canScrollUp() {
        if (this.firstItem != 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares firstItem with the item count minus visibleLineCount.
     */
    public final boolean canScrollDown() {
        if (this.firstItem != this.wrappedRows.length - this.visibleLineCount) {
            return true;
        }
        return false;
    }

    /**
     * -1 while the highlight is opening, otherwise the cursor item index.
     */
    public final int getSelected() {
        if (!this.highlightAnimating) {
            return this.cursor;
        }
        return -1;
    }

    /**
     * Sets the colours drawScrollBar uses for the track and the thumb.
     */
    public final void setScrollBarColors(int trackColor, int thumbColor, int ignored) {
        this.trackColor = trackColor;
        this.thumbColor = thumbColor;
    }

    public final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
        // Recomputes how many rows fit. In list mode the window first grows (downward, then upward
        // at the end of the list) until it fills the new line count, then is trimmed from the
        // bottom against it, as when the cursor reaches the first item.
        if (this.viewBounds != null) {
            // The row count is recomputed only once a view has been set; it is capped at rowCount
            // so short content is not reported as larger.
            this.visibleRowCount = Math.min(this.viewBounds[3] / (this.font.getHeight() + this.lineSpacing), this.rowCount);
        }
        if (this.mode == this.MODE_LIST && this.listBounds != null) {
            this.visibleLineCount = Math.min(this.listBounds[3] / (this.font.getHeight() + this.lineSpacing), this.lineCount);
            // Grows the window while it has fewer lines than fit, adding the next item if there is
            // one, otherwise the item before firstItem, which also reduces linesAboveFirst.
            while (this.lineSpan < this.visibleLineCount) {
                if (this.lastItem < this.wrappedRows.length - 1) {
                    this.lineSpan += this.wrappedRows[++this.lastItem].length;
                } else {
                    this.linesAboveFirst -= this.wrappedRows[--this.firstItem].length;
                    this.lineSpan += this.wrappedRows[this.firstItem].length;
                }
            }
            // Drops trailing items while the rest still fill the view, leaving the overflow on
            // lastItem for edgeState -1.
            while (this.lineSpan > this.visibleLineCount && this.lineSpan - this.wrappedRows[this.lastItem].length >= this.visibleLineCount) {
                this.lineSpan -= this.wrappedRows[this.lastItem].length;
                --this.lastItem;
            }
            this.edgeState = -1;
            this.partialLines = this.lineSpan - this.visibleLineCount;
        }
    }

    /**
     * Wraps every item to the list width, counts lines and fills the first window from item 0. The
     * cursor is set to 0 and animations are turned off; startOpening turns them on.
     */
    public final void setItems(String[] items, int[] bounds, int[] scrollBounds, boolean centered) {
        this.listBounds = bounds;
        this.listScrollBounds = scrollBounds;
        this.centered = centered;
        this.lineCount = 0;
        this.lineSpan = 0;
        this.firstItem = 0;
        this.lastItem = 0;
        this.cursor = 0;
        this.partialLines = 0;
        // Lines that fit in the list height at the current pitch, before capping by lineCount.
        this.visibleLineCount = bounds[3] / (this.font.getHeight() + this.lineSpacing);
        this.wrappedRows = new String[items.length][];
        if (bounds != null && items != null) {
            int i = 0;
            while (i < items.length) {
                this.wrappedRows[i] = this.font.wrap(items[i], bounds[2]);
                this.lineCount += this.wrappedRows[i].length;
                ++i;
            }
            int j = 0;
           while (j < items.length) {
                if (this.lineSpan < this.visibleLineCount) {
                    this.lineSpan += this.wrappedRows[j].length;
                    ++this.lastItem;
                }
                if (this.lineSpan >= this.visibleLineCount) {
                    this.edgeState = -1;
                    this.partialLines = this.lineSpan - this.visibleLineCount;
                    break;
                }
                ++j;
            }
            // lastItem was counted as one past the last added item; this turns it into an
            // inclusive index.
            --this.lastItem;
        }
        // Capped so a list shorter than the view reports its own line count, which the scroll bar
        // and window loops compare against.
        this.visibleLineCount = Math.min(this.visibleLineCount, this.lineCount);
        this.mode = this.MODE_LIST;
        this.slideIn = false;
        this.highlightAnimating = false;
        this.linesAboveFirst = 0;
        // The slide starts from the first item, placed off the left edge by the width of its first
        // line.
        this.slideItem = this.firstItem;
        this.slideX = -this.font.stringWidth(this.wrappedRows[this.firstItem][0]);
    }

    public final void select(int index) {
        // linesAboveFirst is set to the item index, which equals the line offset only when each item
        // wraps to one line.
        this.cursor = index;
        this.linesAboveFirst = index;
    }

    /**
     * Applies only in list mode.
     */
    public final void startOpening(boolean slideIn) {
        if (this.mode == this.MODE_LIST) {
            this.slideIn = slideIn;
            // The slide-in starts again from the first item shown, and the highlight opening
            // always restarts here, whether or not the slide-in is enabled.
            this.slideItem = this.firstItem;
            this.slideX = -this.font.stringWidth(this.wrappedRows[this.firstItem][0]);
            this.highlightAnimating = true;
            this.bandHeight = 0;
        }
    }

    /**
     * Draws one line that scrolls sideways when it is wider than clipWidth, and returns the offset
     * the caller passes back on the next call. The text is drawn at clipX+padding-offset and
     * offset then grows 3 px. Once the text's right end is more than padding left of clipX, offset
     * becomes padding-clipWidth, which puts the next draw at clipX+clipWidth, just past the right
     * edge. Text that fits is drawn at x with the clip unchanged.
     */
    public static final int drawLabel(Graphics graphics, SpriteFont font, String text, int x, int y, int clipX, int clipWidth, int offset, boolean scrolling) {
        if (font.stringWidth(text) > clipWidth) {
            int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
            // Only the horizontal clip changes; the caller's vertical clip is kept, and the whole
            // clip is restored afterwards.
            graphics.setClip(clipX, clip[1], clipWidth, clip[3]);
            // Gap kept ahead of the text: the width of six W characters in this font.
            int padding = font.stringWidth("WWWWWW");
            if (scrolling) {
                font.draw(graphics, text, clipX + padding - offset, y);
                if (font.stringWidth(text) - (offset += 3) < -padding) {
                    offset = padding - clipWidth;
                }
            } else {
                font.draw(graphics, text, clipX, y);
            }
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        } else {
            font.draw(graphics, text, x, y);
        }
        return offset;
    }

    /**
     * Wraps the text to the view width and shows it from the top; visibleRowCount is capped at the
     * line count.
     */
    public final void setText(String text, int[] bounds, int[] scrollBounds, boolean centered) {
        this.viewBounds = bounds;
        this.scrollBarBounds = scrollBounds;
        this.centered = centered;
        this.topRow = 0;
        if (bounds != null) {
            this.lines = this.font.wrap(text, bounds[2]);
        }
        this.rowCount = this.lines.length;
        this.visibleRowCount = Math.min(bounds[3] / (this.font.getHeight() + this.lineSpacing), this.rowCount);
        this.mode = this.MODE_TEXT;
    }

    /**
     * Rewraps new text in the last text bounds and alignment and goes back to the top.
     */
    public final void replaceText(String text) {
        this.setText(text, this.viewBounds, this.scrollBarBounds, this.centered);
    }

    /**
     * Like setText, but the lines are shown as given, with no wrapping.
     */
    public final void setLines(String[] lines, int[] bounds, int[] scrollBounds, boolean centered) {
        this.viewBounds = bounds;
        this.scrollBarBounds = scrollBounds;
        this.centered = centered;
        this.lines = lines;
        this.topRow = 0;
        this.rowCount = this.lines.length;
        this.visibleRowCount = Math.min(bounds[3] / (this.font.getHeight() + this.lineSpacing), this.rowCount);
        this.mode = this.MODE_TEXT;
    }

    /**
     * Keys are wrapped so they never reach the right-aligned value column. Example: width 176,
     * widest value 40, columnGap 10 gives keys 126 px. Only key lines count toward rowCount.
     */
    public final void setRows(String[][] items, int[] bounds, int[] scrollBounds) {
        this.viewBounds = bounds;
        // Hands the previous rows to the host's release helper before they are replaced.
        GameScreen.releaseArrays(this.keyValueRows);
        int valueWidth = 0;
        int i = 0;
        while (i < items.length) {
            int width;
            if ((width = this.font.stringWidth(items[i][1])) > valueWidth) {
                valueWidth = width;
            }
            ++i;
        }
        this.keyValueRows = new String[items.length][2][];
        int j = 0;
        while (j < items.length) {
            this.keyValueRows[j][0] = this.font.wrap(items[j][0], bounds[2] - valueWidth - this.columnGap);
            this.keyValueRows[j][1] = new String[]{items[j][1]};
            ++j;
        }
        this.rowCount = 0;
        int k = 0;
        while (k < this.keyValueRows.length) {
            this.rowCount += this.keyValueRows[k][0].length;
            ++k;
        }
        this.visibleRowCount = Math.min(bounds[3] / (this.font.getHeight() + this.lineSpacing), this.rowCount);
        // Example: 12 key lines with 8 visible at a 14 px pitch give a 56 px scroll range.
        this.maxScroll = (this.rowCount - this.visibleRowCount) * (this.font.getHeight() + this.lineSpacing);
        this.scrollBarBounds = scrollBounds;
        this.mode = this.MODE_KEY_VALUE;
        // No item is highlighted until setHighlightedRow is called.
        this.highlightedRow = -1;
    }

    /**
     * Clamps to the last item of the current mode's rows; values below 0 are stored as given, so
     * -1 clears the highlight.
     */
    public final void setHighlightedRow(int row) {
        if (this.mode == this.MODE_TABLE) {
            this.highlightedRow = Math.min(row, this.tableRows.length - 1);
        } else {
            this.highlightedRow = Math.min(row, this.keyValueRows.length - 1);
        }
    }

    /**
     * Like setRows, but text is wrapped leaving room for the icon column instead of a value
     * column; each caption adds one line to rowCount. Example: items of 2, 1 and 1 lines give 3 +
     * 4 = 7 rows, matching the pitches paintMenu uses.
     */
    public final void setTable(String[][] items, int[] bounds, int[] scrollBounds, Sprite2 icon, int[] icons) {
        GameScreen.releaseArrays(this.tableRows);
        int iconWidth = icon != null ? icon.width : 0;
        this.tableRows = new String[items.length][2][];
        int i = 0;
        while (i < items.length) {
            this.tableRows[i][0] = this.font.wrap(items[i][0], bounds[2] - iconWidth - this.columnGap);
            this.tableRows[i][1] = new String[]{items[i][1]};
            ++i;
        }
        this.viewBounds = bounds;
        this.scrollBarBounds = scrollBounds;
        this.topRow = 0;
        this.rowCount = this.tableRows.length;
        int j = 0;
        while (j < this.tableRows.length) {
            this.rowCount += this.tableRows[j][0].length;
            ++j;
        }
        this.visibleRowCount = Math.min(bounds[3] / (this.font.getHeight() + this.lineSpacing), this.rowCount);
        this.maxScroll = (this.rowCount - this.visibleRowCount) * (this.font.getHeight() + this.lineSpacing);
        this.mode = this.MODE_TABLE;
        this.rowIcon = icon;
        this.rowIcons = icons;
        this.highlightedRow = -1;
    }

    /**
     * Drops all content and bounds and zeroes scrollOffset. Mode, counters and cursor keep their
     * values, so a setup method must give new data before the next paint.
     */
    public final void reset() {
        // Each wrapped item is cleared before the outer array is dropped.
        if (this.wrappedRows != null) {
            int i = 0;
            while (i < this.wrappedRows.length) {
                this.wrappedRows[i] = null;
                ++i;
            }
            this.wrappedRows = null;
        }
        this.lines = null;
        if (this.keyValueRows != null) {
            GameScreen.releaseArrays(this.keyValueRows);
            this.keyValueRows = null;
        }
        this.viewBounds = null;
        this.tableRows = null;
        this.listBounds = null;
        this.scrollBarBounds = null;
        this.listScrollBounds = null;
        this.rowIcon = null;
        this.rowIcons = null;
        this.scrollOffset = 0;
        GameScreen.releaseNestedArrays(this.lines);
        this.lines = null;
        GameScreen.releaseNestedArrays(this.keyValueRows);
        this.keyValueRows = null;
        GameScreen.releaseNestedArrays(this.tableRows);
        this.tableRows = null;
        GameScreen.releaseNestedArrays(this.wrappedRows);
        this.wrappedRows = null;
        this.viewBounds = null;
        this.listBounds = null;
        this.scrollBarBounds = null;
        this.listScrollBounds = null;
        this.rowIcons = null;
    }
}
