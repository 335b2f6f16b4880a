/*
 * Full-screen canvas that passes painting to HG.paint, key presses and releases to
 * Commands.keyEvent, hiding to HG.instance.pauseApp, and its current size to HG.setViewport when
 * shown or resized.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
{
	/* Constructeur - Initialise le plein écran */
	public GameCanvas()
	{
		setFullScreenMode( true );
	}
	
	
	/* Méthodes - appelées automatiquement par la plateforme J2ME */
	protected final void paint( Graphics g )
	{
		HG.paint( g );
	}

	protected final void keyPressed( int nKeyCode )
	{
		// The flag is true on press and false on release, for the same key code.
		Commands.keyEvent(nKeyCode, true);
	}

	protected final void keyReleased( int nKeyCode )
	{
		Commands.keyEvent(nKeyCode, false);
	}

    protected final void hideNotify() {
        HG.instance.pauseApp();
    }

    protected final void showNotify() {
        HG.setViewport(getWidth(), getHeight());
    }

    protected final void sizeChanged( int width, int height ) {
        HG.setViewport(width, height);
    }
}
