package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that MainCanvas runs: attach, then onEnter, then update every frame; paint draws it.
 */
public abstract class Scene {

    protected MainCanvas owner;

    /**
     * Called by MainCanvas on every pass of its loop; only records the owner.
     */
    public void attach(final MainCanvas canvas, final int index) {
        this.owner = canvas;
    }

    public abstract void onEnter();

    public abstract void update();

    public abstract void paint(Graphics g);

    /**
     * Called before the scene leaves its slot.
     */
    public void onHide() {
    }
}
