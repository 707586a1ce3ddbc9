package com.mivorio.dev717264.app887920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StreamServer server;
    private String url;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StreamServer(new File("stubs/tone.mp3"), new File("stubs"));
        url = "http://127.0.0.1:" + server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void fetchStatus(String uri) throws Exception {
        new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onLoaded(TrackInfo2 trackInfo) {
                results.add(trackInfo);
            }

            @Override
            public void onError(String message, int code) {
                results.add(message + " " + code);
            }
        }).execute(uri).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusOfLiveStreamComesFromServerState() throws Exception {
        try (InputStream listener = new URL(url + "/").openStream()) {
            listener.read(new byte[100]);
            fetchStatus(url);
        }
        TrackInfo2 info = (TrackInfo2) results.get(0);
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(StreamServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(32, info.bitrate);
        assertEquals("tone", info.getSongTitle());
    }

    @Test
    public void errorGarbageAndNoServerGiveTheirCodesThenEmptyInfo() throws Exception {
        fetchStatus(url + "/error");
        fetchStatus(url + "/html/");
        server.stop();
        fetchStatus(url);
        server.start(0);
        assertEquals(url + "/error -1", results.get(0));
        assertSame(TrackInfo2.emptyStreamInfo(), results.get(1));
        assertEquals(url + "/html/ -3", results.get(2));
        assertEquals(url + " -2", results.get(4));
        assertSame(TrackInfo2.emptyStreamInfo(), results.get(5));
    }
}
