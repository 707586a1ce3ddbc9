package com.mivorio.dev717264.app887920;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (MetadataFetchTask, AssetTrackInfoTask,
 * StreamInfoTask), so a screen keeps whichever one runs in one field and cancels it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
