package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.os.AsyncTask;

/**
 * A background fetch of the information the track info dialog shows: StreamInfoTask for a live
 * stream, AssetMetadataTask or RemoteMetadataTask for a file's tags.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
