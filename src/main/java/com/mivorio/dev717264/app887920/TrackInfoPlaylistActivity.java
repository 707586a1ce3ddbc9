package com.mivorio.dev717264.app887920;

/**
 * A PlaylistActivity whose track-info helpers use the usual fields: trackInfoTitle, Artist, Album,
 * Year, Shoutcast and Description, the flag showingTrackInfo and the error text lastBadHtml.
 */
public abstract class TrackInfoPlaylistActivity extends PlaylistActivity {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** Written by the stream callback when a status fetch fails. */
    volatile String lastBadHtml;

    TrackInfoPlaylistActivity(Class<?> managerClass, int titleRes, int filesRes, int titlesRes, int descriptionsRes,
            int typesRes, int rowLayoutRes) {
        super(managerClass, titleRes, filesRes, titlesRes, descriptionsRes, typesRes, rowLayoutRes);
    }

    @Override
    String getLastBadHtml() {
        return lastBadHtml;
    }

    /** Shows a live stream's title and its server's status. */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        removeDialog(3);
        resetTrackInfo();
        trackInfoTitle = getStreamTitle(item, info);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = getStreamStatus(info);
        trackInfoDescription = item.description;
        updateTrackInfoViews();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void updateTrackInfoViews() {
        setTrackInfoViews(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription);
    }
}
