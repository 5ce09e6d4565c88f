/*
 * Runs a grid board game as an applet. init reads every setting from applet parameters, builds the
 * nconnectcanvas board and three nconnectButton controls, and copies colors, sounds, images and
 * texts into public fields of the canvas. The thread started by start repaints the board every
 * half second. Once the canvas reports a game the player won, the thread sends the browser to the
 * linkto page one time. Button clicks reach action, which only toggles canvas flags such as demo
 * and gameover.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

//////////////////////////////////////////////////
//
//      N-connect class
//
public class nconnect extends Applet implements Runnable{
	Image photo;
	Image bgimg;
	Thread t = null;
	int width, height;
	int delay = 100;

	String picfile[];
	int gridwidth, gridheight;
	Color bg, fg, butbg, butfg, crossc;
	/**
	 * These defaults are always replaced in init by the row and col parameters.
	 */
	int row = 4, col = 4;

	nconnectButton buttonNew, buttonHelp,buttonContinue;
	nconnectcanvas canvas;

	AudioClip moveaudio;
	AudioClip erroraudio;
	AudioClip overaudio;

	String movefile, errorfile, overfile;
	String bgfile;
	String mefile;
	String foefile;

	boolean registered = false;
	boolean gameover = false;

	String linkto="" ;
	String linkframe="" ;

	String NewGameText;
	String ContinueText;
	String RuleText;
	String WinText;
	String LoseText;
	String TieText;

	int magicnumber = 5;

	/**
	 * Cleared after the first redirect, so the winning link opens only once per page load.
	 */
	boolean connecting = true;

	public void init() {

		super.init();

		width = size().width;
		height = size().height;

		String regcode = getParameter("regcode");
		regcode = regcode.trim();
		regcode = regcode.toUpperCase();
		// Maps the first character to a digit value: '0' to '9' give 0 to 9, and after
		// upper-casing 'A' gives 65-48-7 = 10, so letters continue the count.
		int reg1 = (int) regcode.charAt(0) - 48;
		if ( reg1 > 9 ) reg1 = reg1 - 7;
		int reg0 = (int) regcode.charAt(regcode.length()-1) - 48;
		// The bound test keeps the three-character substring inside the code before it is parsed
		// and compared.
		if ( reg1+3 < regcode.length() &&
			(new Integer(regcode.substring(reg1, reg1 + 3))).intValue() == 957 && reg0 == (reg1*957)%10 )
			registered = true;
		// The second check swaps roles: the last character picks where four characters are read,
		// and the first character must match the last digit of that position plus a constant;
		// letters are not remapped here.
		if ( !registered ) {
			reg0 = (int)( regcode.charAt(regcode.length()-1) - 48 );
			reg1 = (int)( regcode.charAt(0) - 48 );
			if ( reg0 + 4 < regcode.length() &&
				(new Integer(regcode.substring(reg0, reg0+4))).intValue() == 1027 && reg1 == (reg0+1027)%10)
				registered = true;
		}

		bgfile = getParameter("bgimage");
		// The value "none" turns background tiling off; otherwise readPhoto leaves the loaded
		// image in photo, where it is picked up.
		if ( bgfile.equalsIgnoreCase("none") ) bgimg = null;
		else {
			readPhoto(bgfile);
			bgimg = photo;
		}
		mefile = getParameter("meimage");
		foefile = getParameter("foeimage");

		movefile = getParameter("movefile");
		errorfile = getParameter("errorfile");
		overfile = getParameter("overfile");

		// Each color parameter must hold at least three space-separated integers in 0..255, for
		// example "255 0 128".
		int[] value = parseInt(getParameter("panelbg"));
		bg = new Color(value[0], value[1], value[2]);
		value = parseInt(getParameter("panelfg"));
		fg = new Color(value[0], value[1], value[2]);
		value = parseInt(getParameter("buttonbg"));
		butbg = new Color(value[0], value[1], value[2]);
		value = parseInt(getParameter("buttonfg"));
		butfg = new Color(value[0], value[1], value[2]);
		value = parseInt(getParameter("crosscolor"));
		crossc = new Color(value[0], value[1], value[2]);

		// linkto must have the form "url|frame" so that both elements exist, for example
		// "win.html|_top".
		String[] linkparts = parse(getParameter("linkto").trim());
		linkto = linkparts[0];
		linkframe = linkparts[1];

		magicnumber = (new Integer(getParameter("magicnumber"))).intValue();

		row = (new Integer(getParameter("row"))).intValue();
		col = (new Integer(getParameter("col"))).intValue();
		gridwidth = (new Integer(getParameter("gridwidth"))).intValue();
		gridheight = (new Integer(getParameter("gridheight"))).intValue();

		NewGameText = getParameter("NewGameText");
		ContinueText = getParameter("ContinueText");
		RuleText = getParameter("RuleText");
		WinText = getParameter("WinText");
		LoseText = getParameter("LoseText");
		TieText = getParameter("TieText");

		moveaudio = getAudioClip(getDocumentBase(), movefile);
		erroraudio = getAudioClip(getDocumentBase(), errorfile);
		overaudio = getAudioClip(getDocumentBase(), overfile);

		// The canvas adds a 10 pixel margin to the grid, so 7 columns of width 40 give a width of
		// 290.
		canvas = new nconnectcanvas(magicnumber, col * gridwidth + 10, 
			row * gridheight + 10, gridwidth, gridheight, row, col, this);
		canvas.registered = registered;
		canvas.bg = bg;
		canvas.fg = fg;
		canvas.crossc = crossc;
		canvas.moveaudio = moveaudio;
		canvas.erroraudio = erroraudio;
		canvas.overaudio = overaudio;
		canvas.gameover = gameover;
		canvas.demo = false;
		canvas.WinText = WinText;
		canvas.LoseText = LoseText;
		canvas.TieText = TieText;
		canvas.bgimg = bgimg;
		// readPhoto always writes into the shared photo field, so each image is copied out before
		// the next call.
		readPhoto(mefile);
		canvas.meimg = photo;
		readPhoto(foefile);
		canvas.foeimg = photo;
		canvas.repaint();

		setBackground(bg);
		setForeground(fg);

		buttonNew = new nconnectButton(60, 20, NewGameText, "Helvetica", 11, butbg, butfg);
		buttonNew.setBGmain(bg);
		buttonNew.bgimg = bgimg;

		buttonContinue = new nconnectButton(60, 20, ContinueText, "Helvetica", 11, butbg, butfg);
		buttonContinue.setBGmain(bg);
		buttonContinue.bgimg = bgimg;

		buttonHelp = new nconnectButton(60, 20, RuleText, "Helvetica", 11, butbg, butfg);
		buttonHelp.setBGmain(bg);
		buttonHelp.bgimg = bgimg;

		add(canvas);
		add(buttonNew);
		add(buttonContinue);
		add(buttonHelp);

		resize(width, height);
	}

	public void start() {

		// Guards against a second thread if start runs again without stop.
		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	public void stop() {

		if(t != null && t.isAlive()) 
			t.stop();
		// Setting t to null also ends run's loop, which compares the current thread with t.
		t = null;
 
		photo=null;
	}

	public void destroy() {

		canvas=null;
	}

	public void run() {
	
		System.gc();
		int count = 0;

		Thread me = Thread.currentThread();
		while (me == t) {
			// Forces a collection about every 1000 passes, roughly every 500 seconds at 500 ms per
			// pass.
			if ( count++ > 1000) {
				count=0;
				System.gc();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				;
			}
			canvas.repaint();
			// Redirects only once the game is over, the player won and no redirect has happened
			// yet; gameover is then reset on the canvas.
			if ( canvas.gameover && canvas.player_win && connecting ) 
				if ( !linkto.equalsIgnoreCase("none") ) {
					try{
					URL u = new URL(getDocumentBase(), linkto);
					getAppletContext().showDocument(u, linkframe);
					} catch (Exception e){e.printStackTrace();}
					canvas.gameover = false;
					connecting = false;
				}

			if ( !registered ) {
				Date now = new Date();
				// unregistered copies open the maker's page every five minutes
				if (now.getMinutes() % 5 == 0 && now.getSeconds() < 2) {
					String url = "http://www.applet-maker.example/";
					try {
						URL u = new URL(getDocumentBase(), url);
						getAppletContext().showDocument(u);
					} catch (Exception e) {e.printStackTrace();}
				}
			}
		}
	}

	public void readPhoto(String filename) {
		
		// getWidth and getHeight return -1 until the image is loaded, so the loop polls every 20
		// ms until then or until loading fails; the image is handed back through photo, not
		// returned.
		int width=-1, height=-1;

		showStatus("Reading image "+ filename);
		photo = getImage(getDocumentBase(), filename);
		while( width < 0 || height < 0) {
			width = photo.getWidth(this);
			height = photo.getHeight(this);
			if ((checkImage(photo, this) & (ERROR | ABORT)) != 0) break;
			try {Thread.sleep(20);} catch (Exception e) {;}
		}
		showStatus("Image '"+ filename + "' " + "(" + width + "x" + height +
		") ready");
	}

	int[] parseInt(String arg) {

		StringTokenizer st = new StringTokenizer(arg, " ");
		int[] result = new int[st.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = Integer.parseInt(st.nextToken());
		return result;
	}

	String[] parse(String arg) {
		
		// StringTokenizer skips empty tokens, so "a||b" yields two elements.
		StringTokenizer st = new StringTokenizer(arg, "|");
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = st.nextToken();
		return result;
	}

	/**
	 * Calls paint directly, so the background is not cleared first.
	 */
	public void update(Graphics g) {
               
		paint(g);                                                       
	}

	public void paint(Graphics g) {
	
		if (bgimg != null && bgimg.getWidth(this) > 0 && bgimg.getHeight(this) > 0) { 
			// Tiles the image in steps of its own size: a 100x50 image on a 300x200 applet draws 3
			// columns by 4 rows. An image that has not loaded reports no size and is skipped.
			for (int y = 0; y < height - 1; y=y+bgimg.getHeight(this))
				for (int x = 0; x < width - 1; x=x+bgimg.getWidth(this))
					g.drawImage(bgimg, x, y, this);
		}
		g.setColor(bg);
		// Two nested raised borders in the panel color frame the applet.
		g.draw3DRect(0, 0, width - 1, height - 1, true);
		g.draw3DRect(1, 1, width - 3, height - 3, true);
	}

	public Insets insets() {
	
		// Zero insets let the layout place components right at the applet edge.
		return new Insets(0, 0, 0, 0);
	}

	public Dimension minimumSize() {
		
		return new Dimension(width, height);
	}

	public Dimension preferredSize() {
		
		return new Dimension(width, height);
	}

	public boolean action(Event evt, Object obj) {
	
		repaint();

		// New Game clears gameover, calls flipall(-1) on the board and turns sound back on, while
		// Continue only leaves demo mode.
		if (evt.target == buttonNew) {
			canvas.gameover = false;
			canvas.flipall(-1);
			canvas.demo = false;
			canvas.soundon = true;
			canvas.repaint();
			return (true);
		}
		else if (evt.target == buttonContinue) {
			canvas.demo = false;
			canvas.repaint();
			return (true);
		}
		else if (evt.target == buttonHelp) {
			canvas.gameover = false;
			canvas.demo = true;
			canvas.repaint();
			return (true);
		}
		// Returning false passes unhandled events on to the default handling.
		return (false);
	}
}
