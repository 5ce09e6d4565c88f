/*
 * Draws and runs a connect-N board game on an AWT canvas against a computer opponent. The int grid
 * board holds -1 for empty, 0 for the player and 1 for the computer. mouseDown puts the player's
 * piece in the clicked cell and then picks the computer's reply at once, using IsMoveFound in
 * probing mode and otherwise the empty cell nearest the centre. paint redraws everything into an
 * offscreen image and, while doing so, calls IsMoveFound in checking mode to decide win, loss or
 * tie, which is the only place message is set; mouseDown also sets gameover when the player's
 * piece completes a line, so that the computer does not reply. In demo mode paint shows sample
 * winning lines of length magicnumber instead, and clicks are ignored.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.util.Vector;

/**
 * The grid is drawn with a 5-pixel margin on the left and top, so cell (r, c) has its top-left
 * corner at (c * cellWidth + 5, r * cellHeight + 5); paint and mouseDown both rely on this same
 * mapping.
 */
class nconnectcanvas extends Canvas
{
    /**
     * Back buffer that every paint draws into before copying it to the screen in one drawImage,
     * which avoids flicker; it is created lazily on the first paint call.
     */
    Image offscreenImage;
    Graphics offscreenGraphics = null;

    boolean registered = false;
    /**
     * Set while the pointer is over the canvas and cleared when it leaves; paint shows the corner
     * notice only while this is true and registered is false.
     */
    boolean showCopyright = false;

    Image bgimg;
    Image meimg, foeimg;
    Color bg, fg, crossc;
    Applet app;

    int width, height;
    int cellWidth, cellHeight;
    int row, col;
    int total;
    boolean gameover = false;

    int winRows[], winCols[];
    int winLength;
    /**
     * Output of IsMoveFound: the row and column of the cell where the last successful search found
     * a line; -1 means no cell has been chosen for the computer yet.
     */
    int goodr = -1, goodc = -1; // a good move
    /**
     * Length of a line that wins the game; it also sizes the demo drawing and is the first length
     * the computer tries in mouseDown.
     */
    int magicnumber;
    /**
     * Last pointer position from mouseMove, reset to -1 by mouseExit.
     */
    int movex = -1, movey = -1;

    AudioClip moveaudio;
    AudioClip erroraudio;
    AudioClip overaudio;

    String message = "";
    String WinText, LoseText, TieText;
    boolean player_win = false;
    boolean demo = false;
    
    /**
     * Lets the game-over sound play only once: paint clears it after the first play so later
     * repaints of the finished board stay silent.
     */
    boolean soundon = true;

    // board content, -1:empty, 0:player, 1:foe
    int board[][];

    /**
     * Cell ids of the line last examined by IsMoveFound in checking mode, encoded as r * col + c;
     * paint uses them to highlight the winning line of the player (vPlayerID) or of the computer
     * (vComputerID).
     */
    Vector vPlayerID = new Vector();
    Vector vComputerID = new Vector();

    public nconnectcanvas(int magicnumber, int width, int height, int cellWidth, int cellHeight, int row, int col, Applet app)
    {
        this.app = app;
        this.magicnumber = magicnumber;
        this.width = width;
        this.height = height;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.row = row;
        this.col = col;
        // Java fills a new int array with 0, which would mean player pieces everywhere, so
        // flipall(-1) is needed to mark every cell empty.
        this.board = new int[row][col];
        flipall(-1);

        resize(width, height);
        // Number of cells; mouseDown walks cell indices 0..total-1 to hit-test a click.
        total = row * col;

        winRows = new int[magicnumber];
        winCols = new int[magicnumber];
        winLength = 0;
    }

    /**
     * Sets every cell to v; with -1 this empties the board for a new game.
     */
    public void flipall(int v)
    {
        for(int i = 0; i < row; i++)
            for(int j = 0; j < col; j++)
                board[i][j] = v;
    }

    /**
     * Overriding update to call paint directly skips AWT's default background clear, which would
     * otherwise flash before the buffered image is drawn.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    public Dimension minimumSize()
    {
        return new Dimension(width, height);
    }

    /**
     * AWT layout managers ask for this size, so the canvas asks for exactly the pixel size given
     * to the constructor.
     */
    public Dimension preferredSize()
    {
        return new Dimension(width, height);
    }

    /**
     * Zero insets mean no border is reserved inside the canvas.
     */
    public Insets insets()
    {
        return new Insets(0, 0, 0, 0);
    }

    // if already moved, it initializes move ids
    public boolean IsMoveFound(int who, int linelength, boolean moved) // who is the one whose pieces are searched
    {
        // Two modes. With moved true, it looks for a cell owned by who that lies on a line of
        // exactly linelength of who's pieces, and records that line's cells in vPlayerID or
        // vComputerID. With moved false, it looks for an empty cell that would complete such a
        // line if who played there; the empty cell counts as 1 through k's start value. It scans
        // cells in row-major order, returns true at the first hit and leaves its row and column in
        // goodr and goodc.
        int count = 0;

        int i, j, k;
        // search horizontal, vertical and both diagonal lines through each position
        for(i = 0; i < row; i++)
            for(j = 0; j < col; j++)
            {
                // only if position contains same who
                if((moved && board[i][j] != who) || (!moved && board[i][j] > -1))
                    continue;
                
                // The id vector is reset to just the starting cell before each of the four
                // directions, so after a hit it holds only the cells of the line that matched.
                if(moved)
                {
                    if(who == 0)
                    {
                        vPlayerID.removeAllElements();
                        vPlayerID.addElement(new Integer(i * col + j));
                    }
                    else if(who == 1)
                    {
                        vComputerID.removeAllElements();
                        vComputerID.addElement(new Integer(i * col + j));
                    }
                }
                
                // Counts outward left and then right from (i, j) until a cell not owned by who or
                // the board edge stops each side. For example, with who's pieces at columns 1, 2
                // and 4 of row i and j = 3 empty, k becomes 1 + 2 + 1 = 4, so a probe for 4 in a
                // row succeeds at column 3.
                k = 1;
                for(int x = j - 1; x >= 0; x--)
                {
                    if(board[i][x] != who)
                        break;

                    if(moved)
                    {
                        if(who == 0)
                            vPlayerID.addElement(new Integer(i * col + x));
                        else if(who == 1)
                            vComputerID.addElement(new Integer(i * col + x));
                    }
                    
                    k++;
                }
                for(int x = j + 1; x < col; x++)
                {
                    if(board[i][x] != who)
                        break;

                    if(moved)
                    {
                        if(who == 0)
                            vPlayerID.addElement(new Integer(i * col + x));
                        else if(who == 1)
                            vComputerID.addElement(new Integer(i * col + x));
                    }
                    
                    k++;
                }
                // The test is for equality, so a run longer than linelength does not match this
                // length.
                if(k == linelength)  // found
                {
                    goodr = i;
                    goodc = j;
                    return true;
                }

                // A failed direction leaves extra ids in the vector, so it is cut back to the
                // starting cell before the vertical count.
                if(moved)
                {
                    if(who == 0)
                    {
                        vPlayerID.removeAllElements();
                        vPlayerID.addElement(new Integer(i * col + j));
                    }
                    else if(who == 1)
                    {
                        vComputerID.removeAllElements();
                        vComputerID.addElement(new Integer(i * col + j));
                    }
                }
                
                k = 1;
                for(int x = i - 1; x >= 0; x--)
                {
                    if(board[x][j] != who)
                        break;

                    if(moved)
                    {
                        if(who == 0)
                            vPlayerID.addElement(new Integer(x * col + j));
                        else if(who == 1)
                            vComputerID.addElement(new Integer(x * col + j));
                    }
                    
                    k++;
                }
                for(int x = i + 1; x < row; x++)
                {
                    if(board[x][j] != who)
                        break;

                    if(moved)
                    {
                        if(who == 0)
                            vPlayerID.addElement(new Integer(x * col + j));
                        else if(who == 1)
                            vComputerID.addElement(new Integer(x * col + j));
                    }
                    
                    k++;
                }
                if(k == linelength)  // found
                {
                    goodr = i;
                    goodc = j;
                    return true;
                }

                if(moved)
                {
                    if(who == 0)
                    {
                        vPlayerID.removeAllElements();
                        vPlayerID.addElement(new Integer(i * col + j));
                    }
                    else if(who == 1)
                    {
                        vComputerID.removeAllElements();
                        vComputerID.addElement(new Integer(i * col + j));
                    }
                }
                
                k = 1;
                // Diagonal running from top-left to bottom-right: both indices step together in
                // each direction, and the loop stops at whichever board edge comes first.
                for(int x = i - 1, y = j - 1; x >= 0 && y >= 0; x--, y--)
                {
                    if(board[x][y] != who)
                        break;

                    if(moved)
                    {
                        if(who == 0)
                            vPlayerID.addElement(new Integer(x * col + y));
                        else if(who == 1)
                            vComputerID.addElement(new Integer(x * col + y));
                    }
                    
                    k++;
                }
                for(int x = i + 1, y = j + 1; x < row && y < col; x++, y++)
                {
                    if(board[x][y] != who)
                        break;

                    if(moved)
                    {
                        if(who == 0)
                            vPlayerID.addElement(new Integer(x * col + y));
                        else if(who == 1)
                            vComputerID.addElement(new Integer(x * col + y));
                    }
                    
                    k++;
                }
                if(k == linelength)  // found
                {
                    goodr = i;
                    goodc = j;
                    return true;
                }

                if(moved)
                {
                    if(who == 0)
                    {
                        vPlayerID.removeAllElements();
                        vPlayerID.addElement(new Integer(i * col + j));
                    }
                    else if(who == 1)
                    {
                        vComputerID.removeAllElements();
                        vComputerID.addElement(new Integer(i * col + j));
                    }
                }
                
                k = 1;
                // Anti-diagonal running from top-right to bottom-left: the row rises while the
                // column falls, and the other way round.
                for(int x = i - 1, y = j + 1; x >= 0 && y < col; x--, y++)
                {
                    if(board[x][y] != who)
                        break;

                    if(moved)
                    {
                        if(who == 0)
                            vPlayerID.addElement(new Integer(x * col + y));
                        else if(who == 1)
                            vComputerID.addElement(new Integer(x * col + y));
                    }
                    
                    k++;
                }
                for(int x = i + 1, y = j - 1; x < row && y >= 0; x++, y--)
                {
                    if(board[x][y] != who)
                        break;

                    if(moved)
                    {
                        if(who == 0)
                            vPlayerID.addElement(new Integer(x * col + y));
                        else if(who == 1)
                            vComputerID.addElement(new Integer(x * col + y));
                    }
                    
                    k++;
                }
                if(k == linelength)  // found
                {
                    goodr = i;
                    goodc = j;
                    return true;
                }
            }
        // No cell completes a line of that length. In checking mode the vector still holds the
        // cells of the last direction tried, so it is only meaningful after a true result.
        return false;
    }

    /**
     * True when no cell holds -1, meaning the board is full; paint treats that as a tie only after
     * both win checks have failed.
     */
    public boolean nonemovable()
    {
        for(int i = 0; i < row; i++)
            for(int j = 0; j < col; j++)
            {
                if(board[i][j] == -1)
                    return false;
            }
        return true;
    }

    public void paint(Graphics g)
    {

        int c = 0, r = 0;
        // The first paint only creates the buffer and draws nothing, so the board first appears on
        // the following repaint.
        if(offscreenGraphics == null)
        {
            offscreenImage = createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
            return;
        }
        // background
        if(bgimg != null && bgimg.getWidth(this) > 0 && bgimg.getHeight(this) > 0)
        {
            // Tiles the background image from the top-left corner in steps of its own size,
            // covering the whole canvas. An image that has not loaded reports no size, so the panel
            // color is used instead.
            for(int j = 0; j < height - 1; j += bgimg.getHeight(this))
                for(int i = 0; i < width - 1; i += bgimg.getWidth(this))
                    offscreenGraphics.drawImage(bgimg, i, j, this);
        }
        else
        {
            offscreenGraphics.setColor(bg);
            offscreenGraphics.fillRect(0, 0, width, height);
        }

        if(!demo)
        {
            // pieces of player and foe
            for(r = 0; r < row; r++)
                for(c = 0; c < col; c++)
                {
                    // Each piece image is centred in its cell. For example, with cellWidth 40, an
                    // image 30 wide and c = 2: x = 2 * 40 + 5 = 85, and the image is drawn at 85 +
                    // (40 - 30) / 2 = 90.
                    int x = c * cellWidth + 5;
                    int y = r * cellHeight + 5;
                    if(board[r][c] == 0)
                        offscreenGraphics.drawImage(meimg,
                                                    x + (cellWidth - meimg.getWidth(this)) / 2,
                                                    y + (cellHeight - meimg.getHeight(this)) / 2, this);
                    else if(board[r][c] == 1)
                        offscreenGraphics.drawImage(foeimg,
                                                    x + (cellWidth - foeimg.getWidth(this)) / 2,
                                                    y + (cellHeight - foeimg.getHeight(this)) / 2, this);
                }

            // check for a winner
            if(IsMoveFound(0, magicnumber, true))
            {
                gameover = true;
                player_win = true;
                message = WinText;
            }
            else
            if(IsMoveFound(1, magicnumber, true))
            {
                gameover = true;
                player_win = false;
                message = LoseText;
            }
            else
            if(nonemovable())
            {
                gameover = true;
                player_win = false;
                message = TieText;
            }
            else
            {
                // The game state is recomputed from the board on every paint, so it always follows
                // the board's current contents rather than any past result.
                gameover = false;
                player_win = false;
                message = "";
            }

            // lines
            offscreenGraphics.setColor(fg);

            // horizontal grid lines
            for(int i = 0; i <= row; i++)
            {
                // Draws row + 1 and col + 1 lines so that every cell has an edge on all four
                // sides; the lines run from margin to margin of the canvas.
                offscreenGraphics.drawLine(5, i * cellHeight + 5, width - 5 - 1, i * cellHeight + 5);
            }
            // vertical grid lines
            for(int i = 0; i <= col; i++)
            {
                offscreenGraphics.drawLine(i * cellWidth + 5, 5, i * cellWidth + 5, height - 5 - 1);
            }

            if(gameover)
            {
                if(soundon)
                {
                    overaudio.play();
                    soundon = false;
                }
                // A tie has no line to highlight, so the crossing colour and the piece redraw are
                // used only for a win or a loss.
                if(message != TieText)
                {
                    offscreenGraphics.setColor(crossc);
                    if(player_win)
                    {
                        for(int i = 0; i < vPlayerID.size(); i++)
                        {
                            int id = ((Integer)vPlayerID.elementAt(i)).intValue();
                            // Decodes a cell id back to grid coordinates. For example, with
                            // col = 7, id 17 gives column 17 % 7 = 3 and row 17 / 7 = 2. The +
                            // 1 together with the width - 1 keeps the fill inside the grid
                            // lines.
                            int x = (id % col) * cellWidth + 5 + 1;
                            int y = (id / col) * cellHeight + 5 + 1;

                            offscreenGraphics.fillRect(x, y, cellWidth - 1, cellHeight - 1);
                            offscreenGraphics.drawImage(meimg, x + (cellWidth - meimg.getWidth(this)) / 2, y + (cellHeight - meimg.getHeight(this)) / 2, this);
                        }
                    }
                    else
                    // lose
                    {
                        for(int i = 0; i < vComputerID.size(); i++)
                        {
                            int id = ((Integer)vComputerID.elementAt(i)).intValue();
                            int x = (id % col) * cellWidth + 5 + 1;
                            int y = (id / col) * cellHeight + 5 + 1;

                            offscreenGraphics.fillRect(x, y, cellWidth - 1, cellHeight - 1);
                            offscreenGraphics.drawImage(foeimg, x + (cellWidth - foeimg.getWidth(this)) / 2, y + (cellHeight - foeimg.getHeight(this)) / 2, this);
                        }
                    }
                }

                offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));

                // Centres the message horizontally at mid-height, using the width measured in the
                // bold 20-point font just set.
                int x = (width - offscreenGraphics.getFontMetrics().stringWidth(message)) / 2;
                int y = height / 2;

                offscreenGraphics.setColor(Color.blue);
                // Drawing the text four times, offset by one pixel up, down, left and right in
                // blue, and then once in white on top gives white letters with a blue outline.
                offscreenGraphics.drawString(message, x, y - 1);
                offscreenGraphics.drawString(message, x, y + 1);
                offscreenGraphics.drawString(message, x - 1, y);
                offscreenGraphics.drawString(message, x + 1, y);
                offscreenGraphics.setColor(Color.white);
                offscreenGraphics.drawString(message, x, y);
            }
        }
        // in demo, show the winning lines
        else
        {
            int x, y;

            // Centres magicnumber + 1 image widths, which leaves one slot's room on the right for
            // the " = n" label drawn at the end.
            x = (width - (magicnumber + 1) * meimg.getWidth(this)) / 2;
            y = (height - meimg.getHeight(this)) / 2;

            int i = x, j = y, k;

            // normal horizontal line
            offscreenGraphics.setColor(crossc);
            for(k = 0; k < magicnumber; k++)
            {
                offscreenGraphics.drawImage(meimg, i, j, this);
                i += meimg.getWidth(this);
            }
            offscreenGraphics.drawLine(x, y + meimg.getHeight(this) / 2, x + magicnumber * meimg.getWidth(this), y + meimg.getHeight(this) / 2);

            // normal vertical line
            i = x + (magicnumber / 2) * meimg.getWidth(this);
            // The vertical sample is centred on column magicnumber / 2 of the horizontal row and
            // starts magicnumber / 2 cells above it. For example, with magicnumber 4 and 20-pixel
            // images it starts at x + 40, y - 40.
            j = y - (magicnumber / 2) * meimg.getHeight(this);
            for(k = 0; k < magicnumber; k++)
            {
                // Skips the slot where the vertical line crosses the horizontal row, because that
                // piece has already been drawn; in the example above, k = 2 falls on (x + 40, y).
                if(k != magicnumber / 2)
                    offscreenGraphics.drawImage(meimg, i, j, this);
                j += meimg.getHeight(this);
            }
            offscreenGraphics.drawLine(x + (int)(magicnumber / 2.0f * meimg.getWidth(this)), y - (magicnumber / 2) * meimg.getHeight(this),
                                       x + (int)(magicnumber / 2.0f * meimg.getWidth(this)),
                                       y + ((magicnumber - 1) / 2 + 1) * meimg.getHeight(this));

            // anti slash
            i = x + (magicnumber - 1) * meimg.getWidth(this);
            // The anti-diagonal starts above the last slot of the row and moves down-left. At k =
            // magicnumber / 2 it lands on a slot of the row, so that piece is skipped as well.
            j = y - (magicnumber / 2) * meimg.getHeight(this);
            for(k = 0; k < magicnumber; k++)
            {
                if(k != magicnumber / 2)
                    offscreenGraphics.drawImage(meimg, i, j, this);
                j += meimg.getHeight(this);
                i -= meimg.getWidth(this);
            }
            offscreenGraphics.drawLine(x + magicnumber * meimg.getWidth(this), y - (magicnumber / 2) * meimg.getHeight(this),
                                       x, y + ((magicnumber - 1) / 2 + 1) * meimg.getHeight(this));

            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 25));

            // Labels the sample lines with the required length, placed just to the right of the
            // horizontal row.
            offscreenGraphics.drawString(" = " + magicnumber, x + magicnumber * meimg.getWidth(this) + 5, y + meimg.getHeight(this) / 2);
        }

        // Shown only while the pointer is over the canvas and registered is false, right-aligned
        // with a 4-pixel gap at the top edge, and outlined the same way as the game message.
        if(registered == false && showCopyright)
        {
            offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String message = "nconnect (C) gamestudio.example 2002";
            int x = width - offscreenGraphics.getFontMetrics().stringWidth(message) - 2 - 2;
            int y = offscreenGraphics.getFontMetrics().getHeight() + 2;
            offscreenGraphics.setColor(Color.blue);
            offscreenGraphics.drawString(message, x, y - 1);
            offscreenGraphics.drawString(message, x, y + 1);
            offscreenGraphics.drawString(message, x - 1, y);
            offscreenGraphics.drawString(message, x + 1, y);
            offscreenGraphics.setColor(Color.cyan);
            offscreenGraphics.drawString(message, x, y);
        }

        // Everything above drew only into the buffer; this single copy is what puts the new frame
        // on screen.
        g.drawImage(offscreenImage, 0, 0, this);
    }


    public boolean mouseDown(Event e, int xx, int yy)
    {
        int c, r, x, y;
        // Hit-tests the click against each cell in row-major order. No cells are tested while
        // gameover or demo is set; gameover reflects the state from the last paint or the player's
        // winning move. A click in the margin or outside the grid matches nothing and only causes
        // a repaint.
        for(int i = 0; i < total && !gameover && !demo; i++)
        {
            c = i % col;
            r = i / col;
            x = c * cellWidth + 5;
            y = r * cellHeight + 5;

            if(xx >= x && xx < x + cellWidth && yy >= y && yy < y + cellHeight)
            {
                if(board[r][c] == -1) // empty
                {
                    board[r][c] = 0; // player's piece
                    gameover = IsMoveFound(0, magicnumber, true);
                    moveaudio.play();
                    repaint();
                    // what computer wants ?
                    goodc = -1;
                    goodr = -1;
                    // The computer's reply tries line lengths from magicnumber down to 2. For each
                    // length it first looks for a cell that completes its own line, then for a
                    // cell that would complete the player's line, and it plays the first one
                    // found, so longer lines always take priority over shorter ones.
                    for(int k = magicnumber; !gameover && k > 1; k--)
                    {
                        if(IsMoveFound(1, k, false)) // we won on this
                        {
                            board[goodr][goodc] = 1;
                            break;
                        }
                        if(IsMoveFound(0, k, false)) // we dont won on this, but the player will win on the next move
                        {
                            board[goodr][goodc] = 1;
                            break;
                        }
                    }

                    // close to center
                    if(!gameover)
                        if(goodr < 0)
                        {
                            // Fallback when no length from magicnumber down to 2 gives a move: the
                            // computer takes the empty cell with the smallest Manhattan distance
                            // to the centre cell (row / 2, col / 2). The strict comparison keeps
                            // the first such cell in row-major order when distances are equal.
                            int centry = row / 2, centrx = col / 2;
                            // Larger than any possible distance on the board, so the first empty
                            // cell found always replaces it.
                            int nearest = row + col; // init to big!
                            for(int a = 0; a < row; a++)
                            {
                                for(int b = 0; b < col; b++)
                                {
                                    // find empty move
                                    if(board[a][b] == -1)
                                    {
                                        if(nearest > Math.abs(a - centry) + Math.abs(b - centrx))
                                        {
                                            nearest = Math.abs(a - centry) + Math.abs(b - centrx);
                                            goodr = a;
                                            goodc = b;
                                        }
                                    }
                                }
                            }
                            // no empty position left when the board is full
                            if(goodr >= 0)
                                board[goodr][goodc] = 1;
                        }
                }
                else // occupied
                {
                    erroraudio.play();
                }
                // At most one cell can contain the click, so scanning stops after it, whether the
                // move was accepted or rejected with the error sound.
                break; // dont search any more
            }
        }
        // Returning true tells the AWT 1.0 event model that this canvas handled the click.
        repaint();
        return true;
    }

    public boolean mouseExit(Event e, int xx, int yy)
    {
        // Leaving the canvas hides the corner notice and clears the stored pointer position; the
        // status bar text depends on registered.
        showCopyright = false;
        if(!registered)
            app.showStatus("nconnect (C) gamestudio.example 2002");
        else
            app.showStatus("");
        repaint();
        movex = movey = -1;
        return true;
    }

    // we are moving on the screen, repaint
    public boolean mouseMove(Event e, int xx, int yy)
    {
        // Any pointer movement over the canvas turns the corner notice on and repaints so that it
        // appears.
        movex = xx;
        movey = yy;
        showCopyright = true;
        if(!registered)
            app.showStatus("nconnect (C) gamestudio.example 2002");
        else
            app.showStatus("");
        repaint();
        return true;
    }
}
