package unnamed;

public interface MediaCallback {

    /**
     * Called when the sound opened from url has played to its end.
     */
    void onEnded(String url);
}
