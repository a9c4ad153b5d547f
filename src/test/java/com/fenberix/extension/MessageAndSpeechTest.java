/*
 * Drives LiteIm, set up by VoiceTestBase, through room messages, speech recognition, text-to-audio
 * and voice translation. Every callback appends to the shared got list, and awaitGot(n) waits for
 * and reads the n-th entry. Each test's expected numbers therefore count every callback in arrival
 * order, including the sends' own results. Tests that check nothing else arrives sleep briefly and
 * then recheck the size.
 */
package com.fenberix.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;
import com.fenberix.extension.utils.FileUtil;
import com.yaya.sdk.YayaRTV;
import com.yaya.sdk.tlv.protocol.message.TextMessageNotify;

import org.junit.Test;

import java.io.File;

public class MessageAndSpeechTest extends VoiceTestBase {

    /** The room's notifications, and text-to-audio answers, as the host's listener gets them. */
    LiteIm.OnMessageNotifyListener notified() {
        return new LiteIm.OnMessageNotifyListener() {
            @Override
            public void onTextVoiceMeassage(String code, String msg, String audioUrl) {
                // Text-to-audio answers are recorded as code|audioUrl, which is the form the
                // TextSendind test matches; the URL is null when no audio was made.
                got.add(code + "|" + audioUrl);
            }

            @Override
            public void onRichMessage(RichMessage m) {
                got.add(m);
            }

            @Override
            public void onVoiceMessage(VoiceMessage m) {
                got.add(m);
            }

            @Override
            public void onTextMessage(TextMessage m) {
                got.add(m);
            }
        };
    }

    LiteIm.SpeechDiscernCallback discerned() {
        return new LiteIm.SpeechDiscernCallback() {
            @Override
            public void onSpeechDiscernSuccess(SpeechDiscernResp resp, String requestId) {
                got.add(requestId + ":" + resp.getContent());
            }

            @Override
            public void onSpeechDiscernFail(int code, String msg) {
                got.add(code);
            }
        };
    }

    @Test
    public void sentTextVoiceAndRichMessagesComeBackFromTheRoom() throws Exception {
        im.setOnMessageNotifyListener(notified());
        // The send result arrives first and the room's echo second. A null expand arrives as an
        // empty string.
        im.sendTextMessage("hello", null, resp -> got.add(resp.getResult()));
        assertEquals(0, awaitGot(1));
        TextMessage text = (TextMessage) awaitGot(2);
        assertEquals("hello", text.getText());
        assertEquals("", text.getExpand());
        assertEquals(accountId, (long) text.getFenberixId());
        assertEquals(ROOM, (long) text.getRoomId());
        // Entry 3 is this send's result and entry 4 is the echo, whose duration keeps the 4 that
        // was passed in.
        im.sendVoiceMessage("http://cdn.example/v.amr", 4, "e", resp -> got.add(resp.getResult()));
        VoiceMessage voice = (VoiceMessage) awaitGot(4);
        assertEquals("http://cdn.example/v.amr", voice.getFileUrl());
        assertEquals(4L, (long) voice.getDuration());
        // A rich message first uploads the local file. The callback records the voice URL as entry
        // 5, and the echo at entry 6 must carry that same URL, served from the cloud.
        im.sendRichMessage("look", amr("r.amr", 3000).getPath(), 3, "x", resp -> got.add(resp.getVoiceUrl()));
        String uploadedUrl = (String) awaitGot(5);
        RichMessage rich = (RichMessage) awaitGot(6);
        assertEquals(uploadedUrl, rich.getFileUrl());
        assertTrue(uploadedUrl.startsWith(cloud.baseUrl()));
        assertEquals("look", rich.getText());
        assertEquals("x", rich.getExpand());
    }

    @Test
    public void richTextIsOnlyParsedWithAWholeNumberDuration() {
        // Rich text is split on |, with the second field as the URL and the third as the duration.
        // With text, the notify gives a rich message; without text, a voice message. Too few
        // fields, a duration that is not a whole number, or a rich message asked for without text
        // all give null.
        assertEquals(5L, (long) im.getRichMessage(notify("t", "01|u|5|")).getDuration());
        assertEquals("u", im.getVoiceMessage(notify(null, "01|u|5|")).getFileUrl());
        assertNull(im.getRichMessage(notify("t", "01|u")));
        assertNull(im.getVoiceMessage(notify(null, "01|u|five|")));
        assertNull(im.getRichMessage(notify(null, "01|u|5|")));
    }

    private TextMessageNotify notify(String text, String rich) {
        return new TextMessageNotify(text, rich, ROOM, accountId, 1L, null);
    }

    @Test
    public void aMutedRoomDeliversNothingUntilOpenedAgain() throws Exception {
        im.setOnMessageNotifyListener(notified());
        // The first call mutes the room and the second, all zeros, opens it again. The text sent
        // between them must never arrive.
        im.sendShutupReq(ROOM, 0, 60, 1);
        im.sendTextMessage("muted", "", null);
        im.sendShutupReq(ROOM, 0, 0, 0);
        im.sendTextMessage("open", "", null);
        assertEquals("open", ((TextMessage) awaitGot(1)).getText());
        // After the open message, a short sleep and the size check show the muted text was not
        // merely late.
        sleep(100);
        awaitGot(1);
        assertEquals(1, got.size());
    }

    @Test
    public void speechDiscernRecognizesAFileAndReportsMissingFileAndLogin() throws Exception {
        // Success is recorded as requestId:content. A missing file fails with -5, and after logout
        // recognition fails with -1 even for an existing path.
        im.speechDiscern(LiteIm.LANGUAGE.English, LiteIm.TYPE.SimplifiedChinese, amr("s.amr", 3000).getPath(), null, discerned(), "r1");
        String answer = (String) awaitGot(1);
        assertTrue(answer.startsWith("r1:") && answer.length() > 3);
        im.speechDiscern(null, null, file("none.amr").getPath(), null, discerned(), "r2");
        assertEquals(-5, awaitGot(2));
        YayaRTV.getInstance().logout();
        im.speechDiscern(null, null, file("s.amr").getPath(), null, discerned(), "r3");
        assertEquals(-1, awaitGot(3));
        // The sleep and the final count of 3 show each request called back exactly once.
        sleep(100);
        awaitGot(3);
        assertEquals(3, got.size());
    }

    @Test
    public void speechDiscernByUrlRecognizesAnUploadedFile() throws Exception {
        File f = amr("u.amr", 3000);
        im.uploadVoiceMessage(f.getPath(), new LiteIm.UploadVoiceMessageCallback() {
            @Override
            public void onUploadVoiceMessageSuccess(UploadFileRespInfo info) {
                // The uploaded file's id is the URL it is served from, and speechDiscernByUrl then
                // takes that URL.
                got.add(info.getFile_id());
            }

            @Override
            public void onUploadVoiceMessageFail(int code, String msg) {
                got.add(code);
            }
        });
        String url = (String) awaitGot(1);
        im.speechDiscernByUrl(LiteIm.LANGUAGE.Chinese, null, url, LiteIm.DURATION.OneDay, discerned(), "u1");
        String heard = (String) awaitGot(2);
        assertTrue(heard.startsWith("u1:"));
        // a URL with its own query travels whole, as one value
        im.speechDiscernByUrl(LiteIm.LANGUAGE.Chinese, null, url + "?v=1&lan=en", LiteIm.DURATION.OneDay, discerned(), "u1");
        assertEquals(heard, awaitGot(3));
        // A URL the cloud does not serve fails with the HTTP status 404. After logout the by-URL
        // call fails with -1, like the by-file one.
        im.speechDiscernByUrl(null, null, cloud.baseUrl() + "/voice/gone.amr", null, discerned(), "u2");
        assertEquals(404, awaitGot(4));
        YayaRTV.getInstance().logout();
        im.speechDiscernByUrl(null, null, url, null, discerned(), "u3");
        assertEquals(-1, awaitGot(5));
    }

    @Test
    public void textSendindTurnsTextIntoAnAudioFileButNotTooLongOrBlankText() throws Exception {
        // A short text gets code 0 and an audio URL under the cloud's voice path. 513 characters
        // are refused with code 1 and blank text with code 2, both with a null URL.
        im.TextSendind("你好", "1", notified());
        String answer = (String) awaitGot(1);
        assertTrue(answer.startsWith("0|" + cloud.baseUrl() + "/voice/"));
        im.TextSendind(new String(new char[513]).replace('\0', 'a'), "1", notified());
        im.TextSendind("   ", "1", notified());
        // These entries are read without awaitGot, so both refusals must be reported before
        // TextSendind returns.
        assertEquals("1|null", got.get(1));
        assertEquals("2|null", got.get(2));
    }

    @Test
    public void voiceIsTranslatedAndTheTranslationQueriedByItsId() throws Exception {
        // The translation's id is kept and queried back, and the query must return the same
        // translated text. Missing from and to languages come back as an Exception in got.
        im.querySupportLang("zh", "en", result());
        assertTrue(((QuerySupportLanguageRes) awaitGot(1)).isSupport());
        im.translateVoice(amr("t.amr", 3000).getPath(), "zh", "en", APP_ID, null, result());
        VoiceTranslateRes done = (VoiceTranslateRes) awaitGot(2);
        assertFalse(done.getSrcText().isEmpty());
        im.queryVoiceTranslateResult(done.getTranslateId(), APP_ID, result());
        assertEquals(done.getDestText(), ((QueryVoiceTranslateResultRes) awaitGot(3)).getDestText());
        im.translateVoice(amr("t.amr", 3000).getPath(), null, null, APP_ID, null, result());
        assertEquals("from and to is null", ((Exception) awaitGot(4)).getMessage());
    }

    @Test
    public void uploadAndSendVoiceMessageSendsTheUploadedFileWithItsMd5() throws Exception {
        // The sender's callback gets the sent message first and the room's echo second. The echo's
        // expand must be the MD5 of the uploaded file, and both messages point at the same URL.
        im.setOnMessageNotifyListener(notified());
        File f = amr("v.amr", 3000);
        im.uploadAndSendVoiceMessage(f.getPath(), 2, new LiteIm.UploadAndSendVoiceMessageCallBack() {
            @Override
            public void onSendSuccess(VoiceMessage message) {
                got.add(message);
            }

            @Override
            public void onSendFail(String msg) {
                got.add(msg);
            }
        });
        VoiceMessage sent = (VoiceMessage) awaitGot(1);
        assertEquals(accountId, (long) sent.getFenberixId());
        VoiceMessage received = (VoiceMessage) awaitGot(2);
        assertEquals(FileUtil.getMd5ByFile(f), received.getExpand());
        assertEquals(sent.getFileUrl(), received.getFileUrl());
    }

    @Test
    public void uploadAndSendRichMessageSendsTheRecognizedTextWithTheFile() throws Exception {
        // Here the file is recognized before sending, so the sent and echoed messages share a
        // non-empty text and the file URL. A missing file is reported through onSendFail with its
        // message.
        im.setOnMessageNotifyListener(notified());
        LiteIm.UploadAndSendRichMessageCallBack cb = new LiteIm.UploadAndSendRichMessageCallBack() {
            @Override
            public void onSendSuccess(RichMessage message) {
                got.add(message);
            }

            @Override
            public void onSendFail(String msg) {
                got.add(msg);
            }
        };
        im.uploadAndSendRichMessage(amr("w.amr", 3000).getPath(), 2, cb);
        RichMessage sent = (RichMessage) awaitGot(1);
        RichMessage received = (RichMessage) awaitGot(2);
        assertFalse(received.getText().isEmpty());
        assertEquals(sent.getText(), received.getText());
        assertEquals(sent.getFileUrl(), received.getFileUrl());
        im.uploadAndSendRichMessage(file("none.amr").getPath(), 2, cb);
        assertEquals("file not found exception", awaitGot(3));
    }
}
