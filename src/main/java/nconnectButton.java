/*
 * A push button drawn on an AWT canvas for the nconnect applet. It lays the main background down
 * first (bgimg tiled when it is set, otherwise the colour given to setBGmain), draws a rounded
 * body in its own background colour over it and centres its label in the given font and
 * foreground colour. A click posts an ACTION_EVENT whose target is the button, which travels up
 * to the applet's action method.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

class nconnectButton extends Canvas
{
    Image bgimg;
    Color bgmain;
    Color bg, fg;
    Font font;
    String label;
    int width, height;

    public nconnectButton(int width, int height, String label, String fontname, int fontsize, Color bg, Color fg)
    {
        this.width = width;
        this.height = height;
        this.label = label;
        this.font = new Font(fontname, Font.PLAIN, fontsize);
        this.bg = bg;
        this.fg = fg;
        resize(width, height);
    }

    public void setBGmain(Color bgmain)
    {
        this.bgmain = bgmain;
    }

    public Dimension minimumSize()
    {
        return new Dimension(width, height);
    }

    public Dimension preferredSize()
    {
        return new Dimension(width, height);
    }

    public void paint(Graphics g)
    {
        if(bgimg != null && bgimg.getWidth(this) > 0 && bgimg.getHeight(this) > 0)
        {
            for(int j = 0; j < height; j += bgimg.getHeight(this))
                for(int i = 0; i < width; i += bgimg.getWidth(this))
                    g.drawImage(bgimg, i, j, this);
        }
        else
        {
            g.setColor(bgmain);
            g.fillRect(0, 0, width, height);
        }

        g.setColor(bg);
        g.fillRoundRect(0, 0, width - 1, height - 1, 8, 8);
        g.setColor(fg);
        g.drawRoundRect(0, 0, width - 1, height - 1, 8, 8);

        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, (width - fm.stringWidth(label)) / 2, (height + fm.getAscent() - fm.getDescent()) / 2);
    }

    public boolean mouseDown(Event e, int x, int y)
    {
        postEvent(new Event(this, Event.ACTION_EVENT, label));
        return true;
    }
}
