/*
 * Tests of nconnect as its host runs it. The test class is the host's part too: as AppletStub and
 * AppletContext it hands the applet the params of web/nconnect.jnlp, images read from web/ (one
 * that is not there loads and fails as the host's would), sound
 * clips that count their plays, and it records showStatus and showDocument. Everything that the
 * host would do on the event thread is done there, so paints and clicks never interleave.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class nconnectTest implements AppletStub, AppletContext
{
    static final String NOTICE = "nconnect (C) gamestudio.example 2002";
    static final String MAKER = "http://www.applet-maker.example/";

    /**
     * Filled from the page's param elements and then the overrides; it is never cleared, so a key
     * set by an override that the page lacks stays for a later open in the same test.
     */
    Map<String, String> params = new HashMap<>();
    /**
     * Keyed by a clip's bare file name; an entry appears with 0 when the applet asks for the clip,
     * so the map's size counts clips requested and each value counts plays.
     */
    Map<String, Integer> plays = new ConcurrentHashMap<>();
    /**
     * Vector and ConcurrentHashMap let the test thread poll these lists and the map while other
     * threads add to them.
     */
    List<String> status = new Vector<>();
    List<String> links = new Vector<>();
    URL base;
    nconnect applet;
    nconnectcanvas canvas;
    Frame frame;

    // Reads the page, lets the overrides replace some of its params, then runs init and shows the
    // applet in a window as the host does.
    void open(String... overrides) throws Exception
    {
        // Both the document base and the code base point at web/, so every relative image, sound
        // and link name resolves there.
        base = new File("web").toURI().toURL();
        Element desc = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File("web/nconnect.jnlp")).getElementsByTagName("applet-desc").item(0);
        NodeList list = desc.getElementsByTagName("param");
        for(int i = 0; i < list.getLength(); i++)
        {
            Element p = (Element) list.item(i);
            params.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        // Overrides come as name, value pairs; an odd count makes the last read run past the array
        // and throw.
        for(int i = 0; i < overrides.length; i += 2)
            params.put(overrides[i], overrides[i + 1]);

        applet = new nconnect();
        applet.setStub(this);
        // Sized from the applet-desc width and height attributes before init, as a host sizes the
        // applet before starting it.
        applet.setSize(Integer.parseInt(desc.getAttribute("width")), Integer.parseInt(desc.getAttribute("height")));
        on(() -> {
            applet.init();
            frame = new Frame();
            frame.add(applet);
            frame.pack();
            frame.setVisible(true);
        });
        // Read only after the event thread has finished init, when the applet's canvas has been
        // set up.
        canvas = applet.canvas;
        // The canvas's first paint only makes its buffer.
        paint();
        paint();
    }

    @After
    public void close() throws Exception
    {
        // Also called in the middle of some tests, so that a second open starts from a new applet
        // and window.
        if(applet != null)
            applet.stop();
        if(frame != null)
            on(frame::dispose);
    }

    // A hang on the event thread fails the test instead of stopping the run.
    void on(Runnable r) throws Exception
    {
        // A failure inside r comes back from get as an ExecutionException and a timeout as a
        // TimeoutException, and either fails the test.
        FutureTask<Object> task = new FutureTask<>(r, null);
        EventQueue.invokeLater(task);
        task.get(10, TimeUnit.SECONDS);
    }

    // Paints the canvas as the host does and returns a copy of what it drew, taken before any
    // other paint of the event thread can draw over it.
    BufferedImage paint() throws Exception
    {
        // Sized by the canvas's own width and height fields, so the copy covers the whole drawn
        // board.
        BufferedImage shot = new BufferedImage(canvas.width, canvas.height, BufferedImage.TYPE_INT_RGB);
        on(() -> {
            canvas.paint(canvas.getGraphics());
            // Copied in the same event task as the paint, which is why no later paint can draw
            // over the buffer first.
            shot.getGraphics().drawImage(canvas.offscreenImage, 0, 0, null);
        });
        return shot;
    }

    void mouse(Component c, int id, int x, int y) throws Exception
    {
        // Sends a single click count with no modifiers straight to the component on the event
        // thread, so the handler has run when this returns.
        on(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false)));
    }

    void press(Component c) throws Exception
    {
        // Position 5, 5 lies inside any button, so the press lands on its body.
        mouse(c, MouseEvent.MOUSE_PRESSED, 5, 5);
    }

    void cell(int r, int c) throws Exception
    {
        // Aims at the centre of cell r, c past a 5 pixel margin: if cellWidth were 40, column 3
        // would give x = 120 + 5 + 20 = 145.
        mouse(canvas, MouseEvent.MOUSE_PRESSED, c * canvas.cellWidth + 5 + canvas.cellWidth / 2, r * canvas.cellHeight + 5 + canvas.cellHeight / 2);
    }

    // Puts who's pieces on the cells given as row, column pairs.
    void put(int who, int... rc) throws Exception
    {
        on(() -> {
            for(int i = 0; i < rc.length; i += 2)
                canvas.board[rc[i]][rc[i + 1]] = who;
        });
    }

    // Three of the player's pieces in row 0, and the click that makes them four.
    void win() throws Exception
    {
        // Player pieces are 0, so this fills cells 0, 0 to 0, 2 and the click on 0, 3 makes a row
        // of four.
        put(0, 0, 0, 0, 1, 0, 2);
        cell(0, 3);
    }

    int pieces()
    {
        int n = 0;
        // Empty cells hold -1; every other value counts as a piece.
        for(int[] line : canvas.board)
            for(int v : line)
                if(v != -1)
                    n++;
        return n;
    }

    int played(String name)
    {
        // Looks the param's file name up among the clips; a name never requested gives null, and
        // unboxing it throws NullPointerException.
        return plays.get(params.get(name));
    }

    static int rgb(String value)
    {
        // Expects three numbers split by single spaces; a doubled space yields an empty part and
        // parseInt throws.
        String[] v = value.split(" ");
        return new Color(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])).getRGB();
    }

    boolean noticeShown(BufferedImage shot)
    {
        // Looks only in the right half of the top 20 rows for an exact cyan pixel.
        for(int x = canvas.width / 2; x < canvas.width; x++)
            for(int y = 0; y < 20; y++)
                if(shot.getRGB(x, y) == Color.cyan.getRGB())
                    return true;
        return false;
    }

    int winLinks()
    {
        // Only the two-argument showDocument adds a target after a bar, so this counts win-page
        // opens aimed at a new window.
        return Collections.frequency(links, base + "win.html|_blank");
    }

    // Sets the local clock to the given milliseconds past a multiple of five minutes.
    static void clock(int local)
    {
        // Local time is now plus the offset, which lands at the next multiple of 300000 ms plus
        // local: with now % 300000 = 120000 and local = 60000 the offset is 240000, so the clock
        // reads one minute past a multiple of five minutes.
        TimeZone.setDefault(new SimpleTimeZone((int) (300_000 - System.currentTimeMillis() % 300_000 + local), "test"));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Polls every 50 ms and fails with "timed out" once 5 seconds have passed.
        long end = System.currentTimeMillis() + 5000;
        while(!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void startReadsThePageAndRepaintsTheBoard() throws Exception
    {
        open();
        // The canvas must be 290 pixels on each side.
        assertEquals(7 * 40 + 10, canvas.getWidth());
        assertEquals(7 * 40 + 10, canvas.getHeight());
        assertTrue(applet.buttonNew.getY() >= canvas.getY() + canvas.getHeight());
        assertEquals(rgb(params.get("panelbg")), canvas.bg.getRGB());
        assertEquals(params.get("RuleText"), applet.buttonHelp.label);
        assertSame(applet.bgimg, applet.buttonContinue.bgimg);
        // The canvas's top-left pixels must come from the background image, which paint() can copy
        // only because getImage returns a BufferedImage.
        assertEquals(((BufferedImage) applet.bgimg).getRGB(0, 0), paint().getRGB(1, 1));
        assertTrue(status.contains("Reading image " + params.get("foeimage")));
        // Three clips must have been requested by the end of init.
        assertEquals(3, plays.size());

        // A finished computer row set before start must be noticed without any click, so the
        // message changes on its own.
        put(1, 0, 0, 0, 1, 0, 2, 0, 3);
        applet.start();
        waitFor(() -> params.get("LoseText").equals(canvas.message));

        // The host stops the applet when the page is left and starts it on return.
        applet.stop();
        applet.start();
        // After the restart, emptying the board must again lead to an empty message without a
        // click.
        on(() -> canvas.flipall(-1));
        waitFor(() -> "".equals(canvas.message));
    }

    @Test
    public void aMoveIsAnsweredAtOnce() throws Exception
    {
        open();
        cell(3, 3);
        assertEquals(0, canvas.board[3][3]);
        assertEquals(1, played("movefile"));
        // the first cell in row-major order that blocks the player's line of two
        assertEquals(1, canvas.board[2][2]);
        // The player's piece and the single answer; nothing else is placed.
        assertEquals(2, pieces());
    }

    @Test
    public void aClickOnAnOccupiedCellPlacesNothing() throws Exception
    {
        open();
        cell(3, 3);
        // Cell 2, 2 already holds the computer's answer, so the error clip plays and no second
        // answer comes.
        cell(2, 2);
        assertEquals(1, played("errorfile"));
        assertEquals(1, played("movefile"));
        assertEquals(2, pieces());
    }

    @Test
    public void aLineOfMagicnumberEndsTheGame() throws Exception
    {
        open();
        win();
        // Two paints, so that the shot taken next shows the finished board.
        paint();
        BufferedImage shot = paint();
        assertTrue(canvas.gameover);
        assertEquals(params.get("WinText"), canvas.message);
        assertEquals(Set.of(0, 1, 2, 3), new HashSet<Object>(canvas.vPlayerID));
        // A pixel just inside cell 0, 0, one of the four winning cells, must have the cross
        // colour.
        assertEquals(rgb(params.get("crosscolor")), shot.getRGB(5 + 2, 5 + 2));
        assertEquals(1, played("overfile"));

        int before = pieces();
        // Once the game is over a click adds no piece.
        cell(6, 6);
        assertEquals(before, pieces());
    }

    @Test
    public void loseAndTieEndTheGameToo() throws Exception
    {
        open();
        // Three computer pieces in row 6; the player's click on 0, 6 gives the computer its
        // fourth.
        put(1, 6, 0, 6, 1, 6, 2);
        cell(0, 6);
        paint();
        assertEquals(params.get("LoseText"), canvas.message);
        assertEquals(4, canvas.vComputerID.size());
        close();

        // A board of one row and two columns is full after the player's move and the answer, so
        // the game ends tied.
        open("row", "1", "col", "2");
        cell(0, 0);
        paint();
        assertTrue(canvas.gameover);
        assertEquals(params.get("TieText"), canvas.message);
    }

    @Test
    public void aWinOpensTheLinkOncePerPageLoad() throws Exception
    {
        open();
        applet.start();
        win();
        waitFor(() -> winLinks() == 1);

        // Starting a new game does not reset the once-per-load link, so the second win must open
        // nothing.
        press(applet.buttonNew);
        win();
        paint();
        assertTrue(canvas.player_win);
        // Gives the applet's own threads time to open a link if they were going to.
        Thread.sleep(1500);
        assertEquals(1, winLinks());
    }

    @Test
    public void linkToNoneOpensNothing() throws Exception
    {
        open("linkto", "none|_blank");
        applet.start();
        win();
        Thread.sleep(1500);
        assertTrue(canvas.player_win);
        // With the value none no link with a target may be recorded at all.
        for(String link : links)
            assertFalse(link, link.contains("|"));
    }

    @Test
    public void newGameEmptiesTheBoardAndEndsGameOverAndRules() throws Exception
    {
        open();
        win();
        paint();
        // Rules are opened before New, so New must close them as well as clear the game.
        press(applet.buttonHelp);
        press(applet.buttonNew);
        assertEquals(0, pieces());
        assertFalse(canvas.gameover);
        assertFalse(canvas.demo);
        paint();
        assertEquals("", canvas.message);

        win();
        paint();
        // The over clip plays again, so a new game can end again.
        assertEquals(2, played("overfile"));
    }

    @Test
    public void rulesShowTheSampleLinesAndContinueGoesBack() throws Exception
    {
        open();
        cell(3, 3);
        press(applet.buttonHelp);
        assertTrue(canvas.demo);
        BufferedImage shot = paint();
        int w = canvas.meimg.getWidth(null), me = ((BufferedImage) canvas.meimg).getRGB(0, 0);
        // The rules sample is five cells of width w centred on the canvas; if the canvas were 290
        // wide and w 40, x would be (290 - 200) / 2 = 45.
        int x = (canvas.width - 5 * w) / 2, y = (canvas.height - w) / 2;
        for(int k = 0; k < 4; k++)
            assertEquals(me, shot.getRGB(x + k * w + 3, y + 3));
        // The fifth sample cell must not show the player's image, so only four pieces are drawn.
        assertNotEquals(me, shot.getRGB(x + 4 * w + 3, y + 3));

        // While the rules show, a click on the board places nothing.
        cell(0, 0);
        assertEquals(-1, canvas.board[0][0]);
        press(applet.buttonContinue);
        assertFalse(canvas.demo);
        // Continue brings back the game as it was before the rules.
        assertEquals(0, canvas.board[3][3]);
        assertEquals(2, pieces());
    }

    @Test
    public void theUnregisteredNoticeFollowsThePointerAndTheMakersPageOpensEveryFiveMinutes() throws Exception
    {
        open();
        assertFalse(applet.registered);
        // Moving over the canvas must draw the cyan notice and post it to the status line.
        mouse(canvas, MouseEvent.MOUSE_MOVED, 100, 100);
        assertTrue(noticeShown(paint()));
        assertEquals(NOTICE, status.get(status.size() - 1));
        // Leaving the canvas must remove the notice again.
        mouse(canvas, MouseEvent.MOUSE_EXITED, -1, -1);
        assertFalse(noticeShown(paint()));

        // The zone moves this moment to the start of a minute that is not a multiple of five, then
        // to 30 seconds into one that is, and last to the start of one that is.
        TimeZone zone = TimeZone.getDefault();
        try
        {
            applet.start();
            for(int local : new int[] { 60_000, 30_000 })
            {
                clock(local);
                // Long enough for the applet's timing to act if it were going to open the page at
                // this time.
                Thread.sleep(700);
                assertFalse(links.contains(MAKER));
            }
            clock(200);
            waitFor(() -> links.contains(MAKER));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void onlyALineOfExactlyMagicnumberCounts() throws Exception
    {
        open();
        // Five in a row is one past the magic number, so it must not end the game.
        put(0, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4);
        paint();
        assertFalse(canvas.gameover);

        // Rows 1 to 4 hold a column, a diagonal and an anti-diagonal of exactly four cells.
        int[][] lines = { { 1, 0, 2, 0, 3, 0, 4, 0 }, { 1, 0, 2, 1, 3, 2, 4, 3 }, { 1, 3, 2, 2, 3, 1, 4, 0 } };
        for(int[] line : lines)
        {
            // Empties the board before each line is tried.
            on(() -> canvas.flipall(-1));
            put(0, line);
            paint();
            assertEquals(params.get("WinText"), canvas.message);
        }
    }

    @Test
    public void theComputerCompletesItsOwnLineFirstAndLongerLinesBeforeShorter() throws Exception
    {
        open();
        put(0, 0, 0, 0, 1);
        // The computer already has three, so after the click it must finish its own row at 6, 3
        // rather than block the player at 0, 3.
        put(1, 6, 0, 6, 1, 6, 2);
        cell(0, 2);
        assertEquals(1, canvas.board[6][3]);
        assertEquals(-1, canvas.board[0][3]);

        press(applet.buttonNew);
        put(0, 0, 0, 0, 1);
        // Now the computer has only two, so blocking the player's three at 0, 3 must come before
        // lengthening its own row at 6, 2.
        put(1, 6, 0, 6, 1);
        cell(0, 2);
        assertEquals(1, canvas.board[0][3]);
        assertEquals(-1, canvas.board[6][2]);
    }

    @Test
    public void withNoLineToMakeOrBlockTheComputerTakesTheCellNearestTheCentre() throws Exception
    {
        // Runs of three are too long to count at magicnumber 2, so no empty cell makes a line.
        open("row", "1", "col", "9", "magicnumber", "2");
        put(1, 0, 0, 0, 1, 0, 2);
        put(0, 0, 6, 0, 7, 0, 8);
        cell(0, 5);
        // Cells 3 and 4 are the only empty ones; cell 4 is the middle of nine.
        assertEquals(1, canvas.board[0][4]);
        assertEquals(-1, canvas.board[0][3]);
    }

    @Test
    public void pageSettingBranches() throws Exception
    {
        // No background image, and a registration code that must not register the applet.
        open("bgimage", "none", "regcode", "1000000");
        assertFalse(applet.registered);
        assertNull(canvas.bgimg);
        assertEquals(rgb(params.get("panelbg")), paint().getRGB(1, 1));
        close();

        // A name with no file behind it; the image fails to load and the panel colour shows
        // through.
        open("bgimage", "missing.png");
        assertEquals(rgb(params.get("panelbg")), paint().getRGB(1, 1));
    }

    // The host's part.

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return base;
    }

    public URL getCodeBase()
    {
        return base;
    }

    public String getParameter(String name)
    {
        return params.get(name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
    }

    public AudioClip getAudioClip(URL url)
    {
        String name = new File(url.getPath()).getName();
        // Registers the clip with no plays when it is requested, before any play.
        plays.put(name, 0);
        return new AudioClip() {
            public void play()
            {
                plays.merge(name, 1, Integer::sum);
            }

            public void loop()
            {
            }

            public void stop()
            {
            }
        };
    }

    public Image getImage(URL url)
    {
        try
        {
            // Gives a BufferedImage whose pixels the tests can read directly.
            return ImageIO.read(url);
        }
        catch(IOException e)
        {
            // A file that cannot be read becomes a toolkit image that fails while loading, as in a
            // real host.
            return Toolkit.getDefaultToolkit().createImage(url);
        }
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.emptyEnumeration();
    }

    public void showDocument(URL url)
    {
        links.add(url.toString());
    }

    public void showDocument(URL url, String target)
    {
        // The target is joined to the address with a bar, which is what winLinks and
        // linkToNoneOpensNothing look for.
        links.add(url + "|" + target);
    }

    public void showStatus(String text)
    {
        status.add(text);
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }
}
