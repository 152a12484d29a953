/*
 * Loading screen that fills the canvas, centres a logo image and draws a rounded progress bar near
 * the bottom. setProgress stores a percentage and requests a repaint.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
{
    private Image logo;
    
    private int progress;
    
    public SplashCanvas()
    {
        try
        {
            // On an IOException the logo stays null.
            logo = Image.createImage("/ReaderIconLogo.png");
        }
        catch (IOException e)
        {
            logo = null;
        }
        progress = 0;
    }
    
    /**
     * Expected range is 0 to 100, since paint fills width * progress / 100.
     */
    public final void setProgress(int progress)
    {
        this.progress = progress;
        repaint();
    }
    
    public final void paint(Graphics g)
    {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        int logoPosX = screenWidth - logo.getWidth() >> 1;
        int logoPosY = screenHeight - logo.getHeight() >> 1;
        
        g.drawImage(logo, logoPosX, logoPosY, Graphics.TOP | Graphics.LEFT);
        
        int progressPadding = 10;
        int progressWidth = screenWidth - 2 * progressPadding;
        int progressHeight = 10;
        int progressPosX = progressPadding;
        // The bar is 10 px tall, sits 2 px above the bottom edge and keeps 10 px side margins; on
        // a 240 px screen it is 220 px wide, and progress 50 fills 110 px.
        int progressPosY = screenHeight - 2 - progressHeight;
        
        g.setColor(14671871);
        g.fillRoundRect(progressPosX, progressPosY, progressWidth, progressHeight, 4, 4);
        
        g.setColor(6250495);
        g.fillRoundRect(progressPosX, progressPosY, progressWidth * progress / 100, progressHeight, 4, 4);
    }
}
