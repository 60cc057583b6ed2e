package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * Implementation of the AudioCallback to handle AudioInfo events.
 */
final class Audio522071StreamInfoCallback implements StreamInfoTask.AudioCallback {

    /**
     * The parent class, used to invoke its inner methods.
     */
    final Audio522071 outer;
    
    /**
     * The audio item the received information belongs to.
     */
    final AudioItem audioItem;
    
    /**
     * Default constructor.
     * 
     * @param parent The parent class, used to invoke its inner methods.
     * 
     * @param item The audio item the received information belongs to.
     */
    Audio522071StreamInfoCallback(Audio522071 parent, AudioItem item) {
        super();
        this.outer = parent;
        this.audioItem = item;
    }
    

    @Override
    public final void onAudioInfo(StreamStats audioInfo) {
        // Bound to one item, so the info is shown against the item that requested it.
        this.outer.showTrackInfo(this.audioItem, audioInfo);
    }

    
    @Override
    public final void onError(String description, int errorType) {
        // Only error types -3 and -1 keep the description in lastBadHtml; every other error is
        // ignored.
        if (errorType == -3 || errorType == -1) {
            this.outer.lastBadHtml = description;
        }
    }
}
