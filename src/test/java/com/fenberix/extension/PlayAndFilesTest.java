/*
 * Exercises LiteIm's playback, upload, download, voice cache, file deletion, network handling,
 * init and destroy. Callbacks append to the got list shared with VoiceTestBase. A few checks read
 * LiteIm's private httpManager and its client by reflection through field().
 */
package com.fenberix.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.fenberix.extension.translate.env.OverseasTranslator;
import com.fenberix.extension.translate.env.TranslatorManager;
import com.fenberix.extension.utils.FileUtil;
import com.yaya.sdk.RTV;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;

public class PlayAndFilesTest extends VoiceTestBase {

    /**
     * Records playback as start, complete, or the error's code and message joined by a space,
     * which is the form the MD5 test matches.
     */
    PlayListener played() {
        return new PlayListener() {
            @Override
            public void onPlayStart() {
                got.add("start");
            }

            @Override
            public void onPlayComplete() {
                got.add("complete");
            }

            @Override
            public void onPlayException(int code, String msg) {
                got.add(code + " " + msg);
            }
        };
    }

    /** Uploads a file through the extension and returns the URL it is served from. */
    String uploaded(File f) throws Exception {
        return String.valueOf(uploaded(f.getPath()));
    }

    Object uploaded(String path) throws Exception {
        // The count is taken before the upload so the helper waits for the next entry, whatever
        // earlier steps left in got. Success records the served URL and failure records the error
        // code.
        int n = got.size();
        im.uploadVoiceMessage(path, new LiteIm.UploadVoiceMessageCallback() {
            @Override
            public void onUploadVoiceMessageSuccess(UploadFileRespInfo info) {
                got.add(info.getFile_id());
            }

            @Override
            public void onUploadVoiceMessageFail(int code, String msg) {
                got.add(code);
            }
        });
        return awaitGot(n + 1);
    }

    @Test
    public void aFilePlaysToItsEndAndCanBeStopped() throws Exception {
        File f = amr("a.amr", 3000);
        // startPlayVoice returns true, and isPlaying is already true before the start callback is
        // read.
        assertTrue(im.startPlayVoice(f.getPath(), played()));
        assertTrue(im.isPlaying());
        assertEquals("start", awaitGot(1));
        // Completion only arrives once the main looper's clock is advanced, here by 300 ms. After
        // that, isPlaying is false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("complete", awaitGot(2));
        assertFalse(im.isPlaying());
        // A second play is started and ended straight away; stopPlayVoice returns true when it
        // stops a play in progress.
        im.startPlayVoice(f.getPath(), played());
        assertTrue(im.stopPlayVoice());
        assertFalse(im.isPlaying());
    }

    @Test
    public void byUrlTheFileIsDownloadedCheckedAgainstItsMd5CachedAndPlayed() throws Exception {
        File f = amr("b.amr", 3000);
        String url = uploaded(f);
        // A hash that does not match the downloaded file gives -103 and no playback. With the
        // file's real MD5 the download plays and is kept in the cache's yaya folder.
        im.startPlayVoiceByUrl(url, "0123456789abcdef0123456789abcdef", played());
        assertEquals("-103 MD5 check fail", awaitGot(2));
        String md5 = FileUtil.getMd5ByFile(f);
        im.startPlayVoiceByUrl(url, md5, played());
        assertEquals("start", awaitGot(3));
        // The substring from the last slash keeps the slash, so the URL's last segment becomes a
        // child path under yaya.
        File cached = new File(host.getCacheDir(), "yaya" + url.substring(url.lastIndexOf('/')));
        assertTrue(FileUtil.md5Check(md5, cached));
    }

    @Test
    public void downloadVoiceByUrlSavesIntoTheCacheOrReportsTheUrlError() throws Exception {
        String url = uploaded(amr("c.amr", 3000));
        // The downloaded path lies in the yaya cache folder. An empty URL, a URL with no slash and
        // a URL the cloud does not serve each come back as an Exception, in the order the calls
        // were made.
        im.downloadVoiceByUrl(url, null, result());
        assertTrue(new File((String) awaitGot(2)).getParent().endsWith("yaya"));
        im.downloadVoiceByUrl("", null, result());
        im.downloadVoiceByUrl("no-slash", null, result());
        im.downloadVoiceByUrl(cloud.baseUrl() + "/voice/none.amr", null, result());
        assertEquals("url is null", ((Exception) awaitGot(3)).getMessage());
        assertEquals("url is error-1", ((Exception) awaitGot(4)).getMessage());
        assertEquals("DownLoad Fail", ((Exception) awaitGot(5)).getMessage());
    }

    @Test
    public void uploadVoiceMessageTakesALocalFilePassesAnAmrUrlAndRefusesAMissingFile() throws Exception {
        // A local file is uploaded and given a URL under the cloud's voice path. A remote amr URL
        // is returned unchanged, and a missing local file gives -4.
        assertTrue(uploaded(amr("d.amr", 3000)).startsWith(cloud.baseUrl() + "/voice/"));
        assertEquals("http://cdn.example/v/1.amr", uploaded("http://cdn.example/v/1.amr"));
        assertEquals(-4, uploaded(file("missing.amr").getPath()));
    }

    @Test
    public void theVoiceCacheKeepsWithinItsSizeOldestOutFirst() throws Exception {
        String[] urls = {uploaded(amr("e1.amr", 3000)), uploaded(amr("e2.amr", 3000)), uploaded(amr("e3.amr", 3000))};
        // The limit is two and a half files' worth. With files of L bytes, two fit in 2.5L, so the
        // third download must evict the oldest.
        im.setMaxVoiceCacheSize((int) (2.5 * file("e1.amr").length()));
        for (String url : urls) {
            im.downloadVoiceByUrl(url, null, result());
            awaitGot(got.size() + 1);
            // The short sleep gives each cached file a distinct time, so oldest-first eviction has
            // an order to follow.
            sleep(20);
        }
        File dir = new File(host.getCacheDir(), "yaya");
        assertEquals(2, dir.list().length);
        assertFalse(new File(dir, urls[0].substring(urls[0].lastIndexOf('/'))).exists());
    }

    @Test
    public void deleFormPathEmptiesAFolderOrDeletesAFile() throws Exception {
        File dir = file("voices");
        dir.mkdirs();
        File inside = amr("voices/x.amr", 1);
        File single = amr("y.amr", 1);
        // On a folder, deleFormPath removes what is inside but keeps the folder. On a file, it
        // deletes the file.
        im.deleFormPath(dir.getPath());
        im.deleFormPath(single.getPath());
        assertTrue(dir.exists());
        assertFalse(inside.exists());
        assertFalse(single.exists());
    }

    @Test
    public void mobileNetworkRebuildsTheClientsOnlyBehindAProxyWifiAlways() throws Exception {
        // The OkHttp client is read by reflection before and after each network change to see
        // whether it was replaced.
        Object http = field(im, "httpManager");
        Object client = field(http, "client");
        network(ConnectivityManager.TYPE_MOBILE);
        assertSame(client, field(http, "client"));
        im.setIsProxy(true);
        network(ConnectivityManager.TYPE_MOBILE);
        // The assignment inside the call keeps the rebuilt client for the next comparison. Behind
        // a proxy, a mobile network rebuilds the client; Wi-Fi rebuilds it even with the proxy
        // off.
        assertNotSame(client, client = field(http, "client"));
        im.setIsProxy(false);
        network(ConnectivityManager.TYPE_WIFI);
        assertNotSame(client, field(http, "client"));
    }

    private void network(int type) {
        // Sets the shadow's active network, sends the connectivity broadcast, and idles the main
        // looper so LiteIm's receiver handles it before the caller checks.
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initFetchesTheAppInfoForTheUploaderAndTheEnvPicksTheTranslator() throws Exception {
        // appInfoCode must be 0 before init with the overseas environment is checked to install
        // the overseas translator.
        assertEquals(0, appInfoCode());
        im.init(host, RTV.Env.Oversea, APP_ID);
        assertTrue(TranslatorManager.getInstance().getTranslator() instanceof OverseasTranslator);
    }

    @Test
    public void destroyReleasesThePartsAndTheTranslatorCallsThenRefuse() throws Exception {
        // After destroy, play is refused and each translator call reports an Exception saying it
        // has not been initialised. The count of 3 shows one report per call and nothing else.
        im.destroy();
        assertFalse(im.startPlayVoice(amr("z.amr", 1).getPath(), played()));
        im.translateVoice("p", "zh", "en", APP_ID, null, result());
        im.querySupportLang("zh", "en", result());
        im.queryVoiceTranslateResult("tr1", APP_ID, result());
        for (Object e : got) {
            assertEquals("voice translate have not init", ((Exception) e).getMessage());
        }
        assertEquals(3, got.size());
    }
}
