/*
 * A full-screen canvas that passes painting, key, pointer, visibility and size events on to the
 * current screen held in BaseCanvas's static fields. Painting goes in layers: an optional
 * background fill, the screen's background layer, the screen itself, then the global overlay. The
 * screen's own drawOverlay runs in the finally block, so it is attempted even when an earlier
 * layer throws. Key handlers also collect game actions into bitmasks before forwarding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

	public static String infoText = "";
	public static String statusText = "";
	public int keysDown;
	public int keysUp;

	public void paint(Graphics g) {
		try {

			// A backgroundColor of -1 skips the fill; otherwise the clip and fill reach 2 pixels
			// past every edge.
			if (BaseCanvas.screen.backgroundColor != -1) {
				
				g.setClip(-2, -2, BaseCanvas.mainCanvas.getWidth() + 4, BaseCanvas.mainCanvas.getHeight() + 4);
				g.setColor(BaseCanvas.screen.backgroundColor);
				g.fillRect(-2, -2, BaseCanvas.mainCanvas.getWidth() + 4, BaseCanvas.mainCanvas.getHeight() + 4);
			}

			g.setFont(BaseCanvas.font);
			if (BaseCanvas.screen.backgroundLayer != null) {
				BaseCanvas.screen.backgroundLayer.draw(g);
			}

			BaseCanvas.screen.draw(g);

			if (BaseCanvas.overlay != null) {
				BaseCanvas.overlay.draw(g);
			}

		} catch (Exception e) {
			// drawing errors are ignored; the overlay is still drawn below
		} finally {

			try {
				BaseCanvas.screen.drawOverlay(g);
			} catch (Exception ex) {

			}
		}

	}

	public void keyPressed(int keyCode) {
		int gameAction;

		try {

			// If this throws, gameAction falls back to 0.
			gameAction = this.getGameAction(keyCode);

		} catch (Exception e) {
			gameAction = 0;
		}

		// Each press sets bit (1 << gameAction); for example, action 1 sets 0x2, and a failed
		// lookup sets bit 0x1.
		this.keysDown |= 1 << gameAction;

		BaseCanvas.screen.onKeyPressed(keyCode, gameAction);
	}

	public void keyReleased(int keyCode) {
		int gameAction;

		try {

			gameAction = this.getGameAction(keyCode);

		} catch (Exception e) {
			gameAction = 0;
		}

		this.keysUp |= 1 << gameAction;

		BaseCanvas.screen.onKeyReleased(keyCode, gameAction);
	}

	public void pointerPressed(int x, int y) {
		BaseCanvas.screen.onPointerPressed(x, y);
	}

	public void hideNotify() {

		// Hidden is reported only while this canvas is the screen's displayable, while showNotify
		// always reports.
		if (BaseCanvas.screen.getDisplayable() == this) {
			BaseCanvas.onVisibilityChanged(2);
		}

	}

	public void showNotify() {
		BaseCanvas.onVisibilityChanged(1);
	}

	public void sizeChanged(int w, int h) {
		BaseCanvas.screen.onSizeChanged(w, h);
	}

	public GameView() {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.setFullScreenMode(true);
	}

}
