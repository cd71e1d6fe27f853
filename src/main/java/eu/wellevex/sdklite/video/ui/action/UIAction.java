package eu.wellevex.sdklite.video.ui.action;

public abstract class UIAction implements Runnable {
    protected volatile boolean consumed = false;

    @Override
    public void run() {
        // UIAction must only run once. Multiple runs of the same UIAction will produce multiple unwanted behaviours
        if (!consumed) {
            uiRun();
            consumed = true;
        }
    }

    /**
     * Marks the action consumed, so any later run does nothing.
     */
    public void cancel() {
        consumed = true;
    }

    protected abstract void uiRun();
}
