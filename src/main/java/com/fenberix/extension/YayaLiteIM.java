/*
 * Implements the LiteIm facade as one shared instance that links an SDK login listener, an HTTP
 * speech client, a recorder, a playback controller and a translator once init has run. Outgoing
 * text, voice and rich messages go through YayaRTV, and a local voice file is uploaded first when
 * the given path exists. Incoming TextMessageNotify objects are turned into rich, voice or text
 * beans and posted to the listener on the main thread. Recorded frames are batched by thirty and
 * queued under a per-take session id; at the end of a take, EventBus ids 1 and 2 deliver the
 * recognized text and the uploaded URL, and the listener fires once both flags are set. init must
 * run before the speech, upload and recording methods, which rely on appid, httpManager and
 * recorder, and destroy tears those parts down again.
 */
package com.fenberix.extension;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.yaya.sdk.MLog;
import com.yaya.sdk.RTV;
import com.yaya.sdk.YayaRTV;
import com.yaya.sdk.account.AccountState;
import com.yaya.sdk.tlv.protocol.message.TextMessageNotify;
import com.yaya.sdk.util.TelephonyUtil;
import com.fenberix.session.listener.SessionListener;
import com.fenberix.extension.audio.TextToAudio;
import com.fenberix.extension.audio.play.AudioPlayer;
import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.extension.audio.record.RecorderListener;
import com.fenberix.extension.audio.record.RecordingState;
import com.fenberix.extension.bean.AudioChunk;
import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.TextTurnRequest;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.cache.VoiceCacheManager;
import com.fenberix.extension.config.ServerUrls;
import com.fenberix.extension.event.DiscernResult;
import com.fenberix.extension.event.EventBus;
import com.fenberix.extension.event.EventPayload;
import com.fenberix.extension.event.EventSubscriber;
import com.fenberix.extension.event.UploadEvent;
import com.fenberix.extension.http.NetworkMonitor;
import com.fenberix.extension.http.SpeechHttpClient;
import com.fenberix.extension.http.SpeechUploader;
import com.fenberix.extension.model.SendRichMessageResp;
import com.fenberix.extension.model.SendTextMessageResp;
import com.fenberix.extension.model.SendVoiceMessageResp;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.model.SpeechRequest;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.fenberix.extension.translate.ResultCallback;
import com.fenberix.extension.translate.Translator;
import com.fenberix.extension.translate.env.OverseasTranslator;
import com.fenberix.extension.translate.env.ProductTranslator;
import com.fenberix.extension.translate.env.TestTranslator;
import com.fenberix.extension.translate.env.TranslatorManager;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;
import com.fenberix.extension.utils.DownLoadUtil;
import com.fenberix.extension.utils.FileUtil;
import com.fenberix.extension.utils.JsonUtil;
import com.fenberix.extension.utils.ThreadManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import yaya.tlv.util.StringUtils;

public class YayaLiteIM implements RTV.OnLoginSuccessListener, LiteIm {

	private static final Logger logger = Logger.getLogger("main");
	private static YayaLiteIM im;
	private AudioPlayer audioPlayer;
	/**
	 * Static, so it outlives any one call. onLoginSuccess sets it on the first login and destroy
	 * clears it. While it is false, startVoiceRecord skips the microphone check.
	 */
	private static boolean yvToolInited = false;
	/**
	 * Static teardown flag. destroy sets it and init clears it. The translate methods and
	 * onRecordFinish check it before doing any work.
	 */
	private static boolean destroyed = false;
	private RTV.Env m_env;
	private RecordingState recorder;
	private Context mContext;
	private Translator translator;
	private BlockingQueue<String> msgQueue = new LinkedBlockingQueue<>();
	private boolean proxy = false;
	private Map<Intent, AudioChunk> AudioChunkMap = new HashMap<>();
	private SpeechHttpClient httpManager;
	private ServerUrls urls;
	private String appid;
	private TextToAudio textToAudio;
	private OnMessageNotifyListener msgNotifyListener;
	private VolumeNotifyListener volumeNotifyListener;
	private PlaybackController playbackController;
	/**
	 * urlResultReady and textResultReady form a pair. Each upload event sets its own flag, and
	 * whichever event arrives second fires the record listener and clears both flags.
	 */
	private Boolean urlResultReady = false;
	private Boolean textResultReady = false;
	private NetworkMonitor nm = new NetworkMonitor(new NetworkStateListener());
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * True from onRecordStart until onRecordFinish or onRecordError. The timer handler and
	 * onEncodedFrame read it to decide whether to act.
	 */
	private boolean recording = false;
	/**
	 * filePathUrl and fileResultText hold the URL from event 2 and the text from event 1 until
	 * both have arrived for the current take.
	 */
	private String filePathUrl;
	private String fileResultText;
	private int appInfoResult = -1;
	/**
	 * chunks holds the frames not yet sent, and each batch of 30 flushes it. backupChunks holds
	 * every frame of a mode 3 take for the final backup upload.
	 */
	private ArrayList<byte[]> chunks = new ArrayList<>();
	private ArrayList<byte[]> backupChunks = new ArrayList<>();
	private Executor executor = Executors.newCachedThreadPool();
	/**
	 * Built from the current millisecond at each record start. Every chunk queued by sendAudioData
	 * and sendBackupAudioData carries it.
	 */
	private String sessionId;
	/**
	 * Set only on the first login after construction or destroy, and -1 when that login gave null.
	 * The upload-and-send methods copy it into their result beans.
	 */
	private long fenberixId;
	private String currentLoginName;
	/**
	 * Set when the upload session reports its end during a take. Once set, onEncodedFrame drops
	 * frames and onRecordFinish reports -104 instead of sending the final chunk.
	 */
	private boolean fileUploadFailed = false;
	/**
	 * Limit of a take in seconds. startVoiceRecord clamps it into 1..300 and uses 60 for anything
	 * below 1.
	 */
	private int recordDuration /*s*/;
	/**
	 * Wall-clock time in milliseconds at which the timer handler stops the take. The finish and
	 * error callbacks move it to the current time so the handler stops re-arming.
	 */
	private long recordingDeadline;
	boolean count1 = true;
	boolean count2 = true;

	/**
	 * Runs on the main looper and acts as the recording timer. It stops the recorder once
	 * recordingDeadline has passed, and otherwise re-arms itself.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// This is the time left until the deadline, in milliseconds. It turns zero or negative
			// once a finish or error handler sets recordingDeadline to the current time.
			long timeLeft = recordingDeadline - System.currentTimeMillis();

			if (timeLeft <= 0) {  //录音正常结束(或中止)
				if (recording) {//如果没有中止的情况，则调用正常结束录音的方法
					stopVoiceRecord();
				}
			} else if (timeLeft < 1000) { //离结束时间不足1s
				// The timer wakes exactly at the deadline instead of a full second later. With 400
				// ms left, the next check is scheduled in 400 ms and then sees zero or less.
				sendMessageDelayed(this.obtainMessage(1), timeLeft);
			} else { //录音过程中
				// With more than a second left the handler re-checks every 1000 ms. A 60 s take
				// therefore passes through about sixty checks before it stops.
				sendMessageDelayed(this.obtainMessage(1), 1000);
			}
		}
	};


	/**
	 * Private, so getInstance is the only way to create the object, and every caller shares its
	 * fields and the static flags.
	 */
	private YayaLiteIM() {
	}


	/**
	 * Creates the single instance on the first call and returns the same object afterwards.
	 */
	public static synchronized LiteIm getInstance() {
		if (im == null) {
			synchronized (YayaLiteIM.class) {
				if (im == null) {
					im = new YayaLiteIM();
				}
			}
		}
		return im;
	}

	/**
	 * Builds a TextTurnRequest with format "2", the appid from init, the fenberixId from the first
	 * login and the caller's time, then hands it to textToAudio. Before init, httpManager and
	 * textToAudio are null, so nothing is sent and the callback is not called.
	 */
	@RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void TextSendind(String text, String time, OnMessageNotifyListener textAudioCallback) {
		// Text over 512 characters is reported as code "1", and null or whitespace-only text as
		// code "2". Neither case makes a request.
		int limit = 512;
		if (text != null && text.length() > limit) {
			MLog.i("YayaLiteIM", "Text content should not exceed 512");
			textAudioCallback.onTextVoiceMeassage("1", "文字或字母数字不能超过512", null);
		} else if (text == null || text.trim().isEmpty()) {
			MLog.i("YayaLiteIM", "Text content should not exceed NULL");
			textAudioCallback.onTextVoiceMeassage("2", "空格无法进行转语音", null);
		} else {
			String format = "2";
			TextTurnRequest textTurnAudioReq = new TextTurnRequest();
			textTurnAudioReq.setAppId(appid);
			textTurnAudioReq.setFenberixId(fenberixId);
			textTurnAudioReq.setText(text);
			textTurnAudioReq.setTime(time);
			textTurnAudioReq.setFormat(format);
			MLog.i("YayaLiteIM", "TextTurnAudioReq date" + textTurnAudioReq);
			if (httpManager != null && textToAudio != null) {
				textToAudio.convert(httpManager, textTurnAudioReq, textAudioCallback, m_env);
			}
		}
	}


	/**
	 * Deletes a single file, or for a directory only its direct entries. Subdirectories that still
	 * hold files stay, because File.delete does not remove a non-empty directory. Delete results
	 * are ignored and any exception is caught, so the caller learns nothing about the outcome.
	 */
	@Override
	public void deleFormPath(String path) {
		try {
			File file = new File(path);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null) {
					return;
				} else {
					for (File f : files) {
						f.delete();
					}
				}
			} else {
				file.delete();
			}

		} catch (Exception e) {

		}
	}

	@Override
	public void destroy() {
		// Set before the teardown steps, so a record finish callback arriving during or after
		// teardown returns early without delivering results.
		destroyed = true;
		if (recorder != null) {
			// The recorder, textToAudio and audioPlayer stay assigned and a later init keeps them.
			// httpManager and playbackController are cleared below, and translator is set to null,
			// so init builds new ones.
			recorder.stop();
		}
		if (audioPlayer != null) {
			audioPlayer.release();
		}
		if (playbackController != null) {
			playbackController.release();
			playbackController = null;
		}
		if (httpManager != null) {
			httpManager = null;
			MLog.d("YayaLiteIM", "http destroy");
		}
		MLog.d("YayaLiteIM", "YvToolRelease");
		// Clearing this lets the next onLoginSuccess store a fresh fenberixId.
		yvToolInited = false;
		EventBus.getInstance().clear();
        if (translator != null) {
            translator.release();
            translator = null;
        }
		ThreadManager.getInstance().shutdown();
	}

	/**
	 * 根据url下载语音
	 */
	@Override
	public void downloadVoiceByUrl(final String url, final String expand, final ResultCallback callback) {
		// Maps the URL to a cache file named after its last path segment. An existing file is
		// returned when no MD5 is given or when it matches; otherwise the URL is downloaded again.
		// Cache hits call the callback on the calling thread. Example: ".../v/abc.amr" maps to
		// cacheDirPath plus "/abc.amr".
		if (TextUtils.isEmpty(url)) {
			MLog.e("YayaLiteIM", "url is null");
			if (callback != null) {
				callback.onError(new Exception("url is null"));
			}
			return;
		} else if (!url.contains("/")) {
			if (callback != null) {
				callback.onError(new Exception("url is error-1"));
			}
			return;
		} else {
			int index = url.lastIndexOf("/");
			if (index < 0) {
				if (callback != null) {
					callback.onError(new Exception("url is error-2"));
				}
			} else {
				// substring keeps the slash, so appending fileName to the cache directory path
				// supplies the separator. Two URLs with the same last segment share one cache
				// file.
				String fileName = url.substring(index);
				final String savePath = urls.cacheDirPath(mContext) + fileName;
				MLog.d("YayaLiteIM", "save path:" + savePath);
				//文件已存在
				final File voiceFile = new File(savePath);
				if (voiceFile.exists()) {
					//如果没有md5值，直接返回文件路径  否则 进行md5校验
					if (TextUtils.isEmpty(expand)) {
						if (callback != null) {
							callback.onResult(savePath);
						}
						return;
					}
					//md5校验
					boolean check = false;
					try {
						check = FileUtil.md5Check(expand, voiceFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (check) { //校验通过
						if (callback != null) {
							callback.onResult(savePath);
						}
						return;
					} else { //校验不通过
						// After the mismatched file is deleted, execution falls through to the
						// download below.
						voiceFile.delete();
					}
				}

				//文件不存在则下载，如果有md5值，则对下载后进行md5校验

				DownLoadUtil.downLoadVoiceToFile(url, savePath, new DownLoadUtil.DownLoadVoiceFileCallBack() {
					@Override
					public void DownLoadFail(String path, String msg) {
						// A partial file left by a failed download is removed, so a later call
						// does not mistake it for a cached copy.
						File file = new File(path);
						if (file.exists()) {
							boolean deleted = file.delete();
							if (!deleted) {
								MLog.d("YayaLiteIM", "DownLoadFail:Don't delete file:" + file.getAbsolutePath());
							}
						}
						if (callback != null) {
							callback.onError(new Exception("DownLoad Fail"));
						}
					}

					@Override
					public void DownLoadSuccess(String path) {
						if (TextUtils.isEmpty(expand)) {
							if (callback != null) {
								callback.onResult(savePath);
							}
							// A file is registered with VoiceCacheManager only after a download,
							// never on the cache-hit branches above.
							VoiceCacheManager.getInstance().addFile(path);
							return;
						}
						//md5校验
						boolean check = false;
						File voiceFile = new File(path);

						try {
							check = FileUtil.md5Check(expand, voiceFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						if (check) { //校验通过
							if (callback != null) {
								callback.onResult(savePath);
							}
							VoiceCacheManager.getInstance().addFile(path);
						} else { //校验不通过
							// The downloaded file is removed on MD5 mismatch, so the next call
							// downloads it again instead of reusing it.
							voiceFile.delete();
							if (callback != null) {
								callback.onError(new Exception("md5 fail "));
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 根据TextMessageNotify返回富文本
	 */
	@Override
	public RichMessage getRichMessage(TextMessageNotify textMessageNotify) {
		// Returns null unless the notify, its richText and its text are all present and the
		// richText parses. richText is pipe-separated, with the file URL at index 1 and the
		// duration at index 2: "01|abc.amr|5|" splits into ["01","abc.amr","5"] because split
		// drops the trailing empty field, giving URL "abc.amr" and duration 5.
		RichMessage richMessage = null;
		if (textMessageNotify == null) {
			MLog.d("YayaLiteIM", "TextMessageNotify is null");
		} else if (textMessageNotify.getRichText() == null) {
			MLog.d("YayaLiteIM", "RichText is null");
		} else if (textMessageNotify.getText() == null) {
			MLog.d("YayaLiteIM", "Text is null");
		} else {
			String richText = textMessageNotify.getRichText();
			// The pipe is escaped because an unescaped | in the regex matches the empty string and
			// would split between every character.
			String[] split = richText.split("\\|");
			Long duration = voiceDuration(split);
			if (duration == null) {
				MLog.d("YayaLiteIM", "RichText is malformed");
			} else {
				richMessage = new RichMessage();
				richMessage.setText(textMessageNotify.getText());
				richMessage.setRoomId(textMessageNotify.getTroopsId());
				richMessage.setFenberixId(textMessageNotify.getFenberixId());
				richMessage.setFileUrl(split[1]);
				richMessage.setDuration(duration);
				richMessage.setTime(textMessageNotify.getTime());
				richMessage.setExpand(textMessageNotify.getExpand());
			}
		}
		return richMessage;
	}

	/**
	 * Returns null unless there are at least three fields and the third parses as a long. A
	 * non-null result therefore also guarantees that split[1] exists. Example: "01|x|abc" gives
	 * null, while "01|x|7" gives 7.
	 */
	private Long voiceDuration(String[] split) {
		if (split == null || split.length < 3) {
			return null;
		}
		try {
			return Long.valueOf(split[2]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 根据TextMessageNotify返回文本信息
	 */
	@Override
	public TextMessage getTextMessage(TextMessageNotify textMessageNotify) {
		// Copies room, sender, text, time and expand from the notify and ignores richText. Returns
		// null when the notify or its text is null.
		TextMessage textMessage = null;
		if (textMessageNotify == null) {
			MLog.d("YayaLiteIM", "TextMessageNotify is null");
		} else if (textMessageNotify.getText() == null) {
			MLog.d("YayaLiteIM", "Text is null");
		} else {
			textMessage = new TextMessage();
			textMessage.setRoomId(textMessageNotify.getTroopsId());
			textMessage.setFenberixId(textMessageNotify.getFenberixId());
			textMessage.setText(textMessageNotify.getText());
			textMessage.setTime(textMessageNotify.getTime());
			textMessage.setExpand(textMessageNotify.getExpand());
		}
		return textMessage;
	}

	/**
	 * 根据TextMessageNotify返回语音信息
	 */
	@Override
	public VoiceMessage getVoiceMessage(TextMessageNotify textMessageNotify) {
		// Follows getRichMessage but ignores the text, so a notify that carries richText alone
		// still yields a message.
		VoiceMessage voiceMessage = null;
		if (textMessageNotify == null) {
			MLog.d("YayaLiteIM", "TextMessageNotify is null");
		} else if (textMessageNotify.getRichText() == null) {
			MLog.d("YayaLiteIM", "RichText is null");
		} else {
			String richText = textMessageNotify.getRichText();
			String[] split = richText.split("\\|");
			Long duration = voiceDuration(split);
			if (duration == null) {
				MLog.d("YayaLiteIM", "RichText is malformed");
			} else {
				voiceMessage = new VoiceMessage();
				voiceMessage.setRoomId(textMessageNotify.getTroopsId());
				voiceMessage.setFenberixId(textMessageNotify.getFenberixId());
				voiceMessage.setFileUrl(split[1]);
				voiceMessage.setDuration(duration);
				voiceMessage.setTime(textMessageNotify.getTime());
				voiceMessage.setExpand(textMessageNotify.getExpand());
			}
		}
		return voiceMessage;
	}



	/**
	 * 返回语音音量回调
	 */
	public VolumeNotifyListener getVolumeNotifyListener() {
		return volumeNotifyListener;
	}


	/**
	 * SDK初始化
	 */
	@Override
	public void init(Context context, RTV.Env env, String appId) {
		// Both context and appId are required. Every other step tolerates repeated calls, reusing
		// the helpers that are already built.
		if (context == null || appId == null) {
			throw new RuntimeException("context or appid is null");
		}
		m_env = env;
		// A null env or Test selects the test ServerUrls. Every other env, Oversea included,
		// selects the other set.
		if (env == null || env == RTV.Env.Test) {
			urls = new ServerUrls(true);
		} else {
			urls = new ServerUrls(false);
		}
		appid = appId;
		// Only the application context is kept, so this shared instance does not hold an Activity.
		mContext = context.getApplicationContext();
		// The HTTP client and the network monitor are built only on the first init or after
		// destroy cleared httpManager. The client takes the proxy flag and the AccountState
		// fenberix id as they are at this moment, so setIsProxy must come before init to affect
		// it.
		if (httpManager == null) {
			MLog.d("YayaLiteIM", "http news");
			httpManager = new SpeechHttpClient(urls, appid, String.valueOf(AccountState.getInstance().getFenberixId()), context, proxy);
			nm.start(mContext);
		}
		if (recorder == null) {
			recorder = new RecordingState();
		}
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer();
		}
		if (textToAudio == null) {
			textToAudio = new TextToAudio();
		}
		if (playbackController == null) {
			// The playback controller is created and started once, around the audioPlayer above.
			playbackController = new PlaybackController(audioPlayer);
			playbackController.start();
		}

		// Registers this object, so each SDK login reaches onLoginSuccess.
		YayaRTV.getInstance().setOnLoginSuccessListener(this);
		destroyed = false;
		VoiceCacheManager.getInstance().setCacheDir(new File(urls.cacheDirPath(mContext)));

		// A null or Test env falls to TestTranslator here, matching the test URLs chosen above.
		if (env == RTV.Env.Oversea) {

            TranslatorManager.getInstance().setTranslator(new OverseasTranslator());
		} else if (env == RTV.Env.Product) {

			TranslatorManager.getInstance().setTranslator(new ProductTranslator());
		} else {

			TranslatorManager.getInstance().setTranslator(new TestTranslator());
		}

		// A new Translator is made on every init, using the httpManager built or kept above.
		translator = new Translator(appid, httpManager);

		// init returns before the app info response arrives, so calls made right after init run
		// before the session is attached to httpManager.
		requestAppInfo(appid);
	}

	/**
	 * Posts the appid and a fresh random UUID as a form body, for example
	 * "appid=A1&uuid=<random>". It then parses result, bAppId, bAppKey and bAppSecret from the
	 * JSON reply into a SessionListener and attaches it to the HTTP client.
	 */
	private void requestAppInfo(String appId) {
		OkHttpClient okHttpClient = new OkHttpClient();
		String strUrl = ServerUrls.server("https://sdkconf.example/speech/config/appInfo");

		final String uuid = UUID.randomUUID().toString();
		final String BODY_FORMAT = "appid=%s&uuid=%s";
		String body = String.format(BODY_FORMAT, appId, uuid);

		RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body);
		Request request = new Request.Builder().url(strUrl).post(requestBody).build();
		Call call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					String jsonStr = response.body().string();
					SessionListener sessionListener = new SessionListener();
					JSONObject jsonObject = new JSONObject(jsonStr);

					// getInt and getString throw JSONException when a field is missing. The catch
					// below then leaves the session unattached and appInfoResult unchanged.
					sessionListener.setResult(jsonObject.getInt("result"));
					sessionListener.setBAppId(jsonObject.getInt("bAppId"));
					sessionListener.setBAppKey(jsonObject.getString("bAppKey"));
					sessionListener.setBAppSecret(jsonObject.getString("bAppSecret"));
					// appInfoResult stays -1 until this response is parsed. A network failure or a
					// JSON error leaves it unchanged.
					appInfoResult = jsonObject.getInt("result");
					httpManager.attachSession(sessionListener);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean isPlaying() {
		// Returns false before init or after destroy, when there is no controller.
		if (playbackController != null)
			return playbackController.isPlaying();
		return false;
	}

	@Override
	public boolean isRecording() {
		// Follows the recorder callbacks, not the start and stop calls. It turns true only once
		// onRecordStart runs.
		return recording;
	}

	//sdk登陆成功,获取yunvaid
	@Override
	public void onLoginSuccess(Long fenberixId, String loginName) {
		// Any active recording is stopped first. The fenberixId is stored only on the first login
		// since construction or destroy; later logins update just currentLoginName. A null id is
		// stored as -1.
		MLog.d("YayaLiteIM", "onLoginSuccess");


		if (RecordingState.active.get()) {
			if (recorder != null) {
				recorder.stop();
			}
		}

		if (!yvToolInited) {
			if (fenberixId == null) {
				fenberixId = -1L;
				MLog.e("YayaLiteIM", "fenberixId is null");
			}

			this.fenberixId = fenberixId;
			MLog.d("YayaLiteIM", "YvToolInit");
			yvToolInited = true;
		}

		currentLoginName = loginName;
	}


	//查询转译语种
	@Override
	public void querySupportLang(String srcLang, String destLang, ResultCallback<QuerySupportLanguageRes> resultCallback) {
		// Reports an error instead of querying when no translator exists or destroy has run.
		// queryVoiceTranslateResult and translateVoice use the same guard.
		if (translator == null || destroyed) {
			if (resultCallback != null) {
				resultCallback.onError(new Exception("voice translate have not init"));
			}
		} else {
			translator.querySupportLang(srcLang, destLang, resultCallback);
		}
	}

	//根据ID查询转译结果
	@Override
	public void queryVoiceTranslateResult(String translateId, String appid, ResultCallback<QueryVoiceTranslateResultRes> resultCallback) {
		if (translator == null || destroyed) {
			if (resultCallback != null) {
				resultCallback.onError(new Exception("voice translate have not init"));
			}
		} else {
			translator.queryTranslateResult(translateId, appid, resultCallback);
		}
	}

	//发送富文本
	@Override
	public void sendRichMessage(String text, final String voiceUrl, long length, String expand, final SendRichMessageCallBack callback) {
		// One response object records the outcome: -1 for a null URL, -2 for null text, -3 for an
		// upload failure, 0 for sent. The two null checks report only when a callback is given.
		final SendRichMessageResp resp = new SendRichMessageResp();
		if (voiceUrl == null && callback != null) {
			MLog.d("YayaLiteIM", "url is null");
			resp.setVoiceDuration(length);
			resp.setVoiceUrl(voiceUrl);
			resp.setResult(-1);
			resp.setExpand(expand);
			resp.setMsg("file path is null");
			resp.setText(text);
			callback.onSendRichMessage(resp);
			return;
		}
		if (length < 0) {
			MLog.d("YayaLiteIM", "length is < 0");
		}

		// A negative length is clamped to zero, so -5 becomes 0, and the clamped value is used in
		// both the payload and the response.
		final long duration = (length < 0) ? 0 : length;
		if (text == null && callback != null) {
			MLog.d("YayaLiteIM", "text is null");
			resp.setVoiceDuration(duration);
			resp.setVoiceUrl(voiceUrl);
			resp.setResult(-2);
			resp.setExpand(expand);
			resp.setMsg("text is null");
			resp.setText(text);
			callback.onSendRichMessage(resp);
			return;
		}

		String epd = expand;
		if (expand == null) {
			MLog.d("YayaLiteIM", "expand is null");
			epd = "";
		}

		final String ext = epd;
		File f = new File(voiceUrl);
		// An existing local path is uploaded first and the returned file id is sent. Any other
		// string is treated as an already uploaded id or URL and sent as is.
		if (f.exists()) {
			MLog.d("YayaLiteIM", "url is file path");
			uploadVoiceMessage(voiceUrl, new UploadVoiceMessageCallback() {
				@Override
				public void onUploadVoiceMessageSuccess(UploadFileRespInfo uploadFileRespInfo) {
					// A success without a file id ends quietly: neither the message nor the
					// callback is sent.
					if (uploadFileRespInfo == null || uploadFileRespInfo.getFile_id() == null) {
						return;
					}
					String file_id = uploadFileRespInfo.getFile_id();
					// This is the layout getRichMessage parses: file id "f9" with duration 12
					// gives "01|f9|12|".
					String vmsg = "01" + "|" + file_id + "|" + duration + "|";
					YayaRTV.getInstance().sendRichMessage(text, vmsg, ext);
					if (callback != null) {
						resp.setVoiceDuration(duration);
						resp.setVoiceUrl(uploadFileRespInfo.getFile_id());
						resp.setResult(0);
						resp.setExpand(ext);
						resp.setMsg("发送成功");
						resp.setText(text);
						callback.onSendRichMessage(resp);
					}
				}

				@Override
				public void onUploadVoiceMessageFail(int errorCode, String errorMsg) {
					if (callback != null) {
						resp.setVoiceDuration(duration);
						resp.setVoiceUrl(voiceUrl);
						resp.setResult(-3);
						resp.setExpand(ext);
						resp.setMsg(errorMsg);
						resp.setText(text);
						callback.onSendRichMessage(resp);
					}
				}
			});
		} else {
			String m = "01" + "|" + voiceUrl + "|" + duration + "|";
			YayaRTV.getInstance().sendRichMessage(text, m, ext);
			if (callback != null) {
				resp.setVoiceDuration(duration);
				resp.setVoiceUrl(voiceUrl);
				resp.setResult(0);
				resp.setExpand(ext);
				resp.setMsg("发送成功");
				resp.setText(text);
				callback.onSendRichMessage(resp);
			}
		}
	}

	//通知禁言
	@Override
	public void sendShutupReq(long roomId, int chatType, int duration, int shutupOrOpen) {
		// Forwards to YayaRTV unchanged and reports nothing back.
		YayaRTV.getInstance().sendShutupReq(roomId, chatType, duration, shutupOrOpen);
	}

	//发送文本
	@Override
	public void sendTextMessage(String text, String expand, final SendTextMessageCallBack callback) {
		// A null text returns -2 only when a callback is given, and a null expand is sent as an
		// empty string. The success callback fires as soon as the YayaRTV call returns.
		SendTextMessageResp resp = new SendTextMessageResp();
		if (text == null && callback != null) {
			MLog.d("YayaLiteIM", "text is null");
			resp.setResult(-2);
			resp.setExpand(expand);
			resp.setMsg("text is null");
			callback.onSendTextMessage(resp);
			return;
		}
		String ext = expand;
		if (expand == null) {
			MLog.d("YayaLiteIM", "expand is null");
			ext = "";
		}
		YayaRTV.getInstance().sendTextMessage(text, ext);
		if (callback != null) {
			resp.setResult(0);
			resp.setText(text);
			resp.setExpand(ext);
			resp.setMsg("发送成功");
			callback.onSendTextMessage(resp);
		}
	}


	@Override
	public void sendVoiceMessage(final String voiceUrl, final long length, final String expand, final SendVoiceMessageCallBack callback) {
		// Works like sendRichMessage without text, except that the length is not clamped and
		// expand is passed through as given.
		final SendVoiceMessageResp resp = new SendVoiceMessageResp();
		if (voiceUrl == null && callback != null) {
			MLog.d("YayaLiteIM", "url is null");
			resp.setVoiceDuration(length);
			resp.setVoiceUrl(voiceUrl);
			resp.setResult(-1);
			resp.setExpand(expand);
			resp.setMsg("file path is null");
			callback.onSendVoiceMessage(resp);
			return;
		}

		File f = new File(voiceUrl);
		if (f.exists()) {
			MLog.d("YayaLiteIM", "url is file path");
			uploadVoiceMessage(voiceUrl, new UploadVoiceMessageCallback() {
				@Override
				public void onUploadVoiceMessageSuccess(UploadFileRespInfo uploadFileRespInfo) {
					if (uploadFileRespInfo == null || uploadFileRespInfo.getFile_id() == null) {
						return;
					}
					String file_id = uploadFileRespInfo.getFile_id();
					// Same layout that getVoiceMessage parses: file id "f9" with length 12 gives
					// "01|f9|12|".
					String vmsg = "01" + "|" + file_id + "|" + length + "|";
					YayaRTV.getInstance().sendVoiceMessage(vmsg, expand);
					if (callback != null) {
						resp.setVoiceDuration(length);
						resp.setVoiceUrl(uploadFileRespInfo.getFile_id());
						resp.setResult(0);
						resp.setExpand(expand);
						resp.setMsg("发送成功");
						callback.onSendVoiceMessage(resp);
					}
				}

				@Override
				public void onUploadVoiceMessageFail(int errorCode, String errorMsg) {
					if (callback != null) {
						resp.setVoiceDuration(length);
						resp.setVoiceUrl(voiceUrl);
						resp.setResult(-3);
						resp.setExpand(expand);
						resp.setMsg(errorMsg);
						callback.onSendVoiceMessage(resp);
					}
				}
			});
		} else {
			String m = "01" + "|" + voiceUrl + "|" + length + "|";
			YayaRTV.getInstance().sendVoiceMessage(m, expand);
			if (callback != null) {
				resp.setVoiceDuration(length);
				resp.setVoiceUrl(voiceUrl);
				resp.setResult(0);
				resp.setExpand(expand);
				resp.setMsg("发送成功");
				callback.onSendVoiceMessage(resp);
			}
		}
	}



	@Override
	public void setIsProxy(boolean isProxy) {
		MLog.i("YayaLiteIM", "IM_setIsProxy:" + isProxy);
		// init reads this flag when it builds the HTTP client, and the network listener reads it
		// on mobile connections. After init, a change reaches the client only through a later
		// network change.
		proxy = isProxy;
	}

	/**
	 * 设置缓存语音文件 大小
	 * @param size
	 */
	@Override
	public void setMaxVoiceCacheSize(int size){
		// Only forwards the size to VoiceCacheManager, which holds the limit.
		VoiceCacheManager.getInstance().setMaxSize(size);
	}

	@Override
	public void setOnMessageNotifyListener(OnMessageNotifyListener onMessageNotifyListener) {
		// Each call replaces the YayaRTV text listener. A notify with both text and richText
		// becomes a rich message, richText alone becomes voice, and text alone becomes text. Each
		// gets its msgId from the current millisecond, so two messages in the same millisecond
		// share an id. Delivery is posted to the main-looper handler.
		msgNotifyListener = onMessageNotifyListener;
		YayaRTV.getInstance().setOnTextMessageNotifyListener(new RTV.OnTextMessageNotifyListener() {
			@Override
			public void onTextMessageNotify(final TextMessageNotify tm) {
				if (tm.getText() != null && tm.getRichText() != null) {
					final RichMessage richMessage = YayaLiteIM.getInstance().getRichMessage(tm);
					if (richMessage == null) {
						return;
					}
					richMessage.setMsgId(System.currentTimeMillis());
					if (msgNotifyListener != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								msgNotifyListener.onRichMessage(richMessage);
							}
						});
					}
				} else if (tm.getRichText() != null) {
					final VoiceMessage voiceMessage = YayaLiteIM.getInstance().getVoiceMessage(tm);
					if (voiceMessage == null) {
						return;
					}
					voiceMessage.setMsgId(System.currentTimeMillis());
					if (msgNotifyListener != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								msgNotifyListener.onVoiceMessage(voiceMessage);
							}
						});
					}
				} else if (tm.getText() != null) {
					final TextMessage textMessage = YayaLiteIM.getInstance().getTextMessage(tm);
					// getTextMessage cannot return null here, because tm and its text were checked
					// just above.
					textMessage.setMsgId(System.currentTimeMillis());
					if (msgNotifyListener != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								msgNotifyListener.onTextMessage(textMessage);
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void setVolumeNotifyListener(VolumeNotifyListener volumeNotifyListener) {
		this.volumeNotifyListener = volumeNotifyListener;
	}

	/**
	 * 语音转文字 （本地文件上传）
	 */
	@Override
	public void speechDiscern(final LANGUAGE language, final TYPE type, final String filePath, final DURATION duration, final SpeechDiscernCallback callback, final String requestId) {
		// checkInitialized throws before any callback when init has never set appid. A missing
		// file reports -5 and a missing login reports -1, both through the main handler. Otherwise
		// the request carries the file path, its byte length and start 0, and
		// SpeechDiscernHttpCallback maps the reply.
		MLog.d("YayaLiteIM", "speechDiscern filePath=" + filePath);
		checkInitialized();
		final File file = new File(filePath);
		if (!file.exists()) {
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSpeechDiscernFail(-5, "Not Found Voice File");
					}
				});
			}
			return;
		}
		// The id is read from AccountState on every call, not from the cached fenberixId field.
		final Long fenberixId = AccountState.getInstance().getFenberixId();

		if (fenberixId == null) {
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSpeechDiscernFail(-1, "fenberixId not authenticated");
					}
				});
			}
			return;
		}
		long length = file.length();
		String lang = languageCode(language);
		String t = typeCode(type);
		String dur = durationCode(duration);
		long start = 0;
		SpeechRequest speechRequest = buildSpeechRequest(fenberixId, lang, t, null, filePath, length, start, dur);
		httpManager.speechDiscern(speechRequest, new SpeechDiscernHttpCallback(callback, filePath, requestId));
	}

	/**
	 * 语音转文字 （通过URL）
	 */
	@Override
	public void speechDiscernByUrl(final LANGUAGE language, final TYPE type, final String url, final DURATION duration, final SpeechDiscernCallback callback, final String requestId) {
		// Same flow as speechDiscern, but with the URL set, the path null and length 0. The URL
		// itself is not checked here before the request.
		MLog.d("YayaLiteIM", "speechDiscernByUrl url=" + url);
		checkInitialized();
		final Long fenberixId = AccountState.getInstance().getFenberixId();
		if (fenberixId == null) {
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSpeechDiscernFail(-1, "fenberixId not authenticated");
					}
				});
			}
			return;
		}
		String lang = languageCode(language);
		String t = typeCode(type);
		String dur = durationCode(duration);
		long length = 0;
		long start = 0;
		SpeechRequest speechRequest = buildSpeechRequest(fenberixId, lang, t, url, null, length, start, dur);
		httpManager.speechDiscern(speechRequest, new SpeechDiscernHttpCallback(callback, url, requestId));
	}

	/**
	 * 开始播放语音
	 * @param filePath
	 * @param playCompletionListener
	 * @return
	 */
	@Override
	public boolean startPlayVoice(String filePath, final PlayListener playCompletionListener) {
		// Returns false on an empty path, a missing file or a missing controller, and otherwise
		// whatever the controller's play returns. Each call hands the shared controller a new
		// PlayCallback that forwards to this listener and drops the path argument.
		boolean result = false;
		if (TextUtils.isEmpty(filePath)) {
			MLog.e("YayaLiteIM", "filePath is null");
			if (playCompletionListener != null) {
				playCompletionListener.onPlayException(-101, "filePath is null");
			}
			return result;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			if (playCompletionListener != null) {
				playCompletionListener.onPlayException(-101, "file not found");
			}
		} else {
			if (playbackController != null) {
				playbackController.setPlayCallback(new PlaybackController.PlayCallback() {
					@Override
					public void onPlayException(int code, String msg, String path) {
						if (playCompletionListener != null) {
							playCompletionListener.onPlayException(code, msg);
						}
					}

					@Override
					public void onPlayStart(String path) {
						if (playCompletionListener != null) {
							playCompletionListener.onPlayStart();
						}
					}

					@Override
					public void onPlayComplete(String path) {
						if (playCompletionListener != null) {
							playCompletionListener.onPlayComplete();
						}
					}
				});
				result = playbackController.play(filePath);
			}
		}
		return result;
	}

	/**
	 * 根据url开始播放语音
	 * @param url
	 * @param expand
	 * @param playCompletionListener
	 */
	@Override
	public void startPlayVoiceByUrl(String url, final String expand, final PlayListener playCompletionListener) {
		// Resolves the cache file as downloadVoiceByUrl does, but plays it instead of returning
		// its path, and reports every failure as -103. A cache hit plays savePath, while a fresh
		// download plays the path the downloader reports.
		if (TextUtils.isEmpty(url)) {
			MLog.e("YayaLiteIM", "url is null");
			if (playCompletionListener != null) {
				playCompletionListener.onPlayException(-103, "url is null");
			}
			return;
		} else if (!url.contains("/")) {
			if (playCompletionListener != null) {
				playCompletionListener.onPlayException(-103, "url is error-1");
			}
			return;
		} else {
			int index = url.lastIndexOf("/");
			if (index < 0) {
				if (playCompletionListener != null) {
					playCompletionListener.onPlayException(-103, "url is error-2");
				}
			} else {
				String fileName = url.substring(index);
				String savePath = urls.cacheDirPath(mContext) + fileName;
				MLog.d("YayaLiteIM", "save path:" + savePath);
				//文件已存在
				final File voiceFile = new File(savePath);
				if (voiceFile.exists()) {
					//如果没有md5值，直接播放  否则 进行md5校验
					if (TextUtils.isEmpty(expand)) {
						startPlayVoice(savePath,playCompletionListener);
						return;
					}
					//md5校验
					boolean check = false;
					try {
						check = FileUtil.md5Check(expand, voiceFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (check) { //校验通过
						startPlayVoice(savePath,playCompletionListener);
						return;
					} else { //校验不通过
						voiceFile.delete();
					}
				}
				DownLoadUtil.downLoadVoiceToFile(url, savePath, new DownLoadUtil.DownLoadVoiceFileCallBack() {
					@Override
					public void DownLoadFail(String path, String msg) {
						File file = new File(path);
						if (file.exists()) {
							boolean deleted = file.delete();
							if (!deleted) {
								MLog.d("YayaLiteIM", "DownLoadFail:Don't delete file:" + file.getAbsolutePath());
							}
						}
						if (playCompletionListener != null) {
							playCompletionListener.onPlayException(-103, "DownLoad Fail");
						}
					}

					@Override
					public void DownLoadSuccess(String path) {
						if (TextUtils.isEmpty(expand)) {
							startPlayVoice(path, playCompletionListener);
							VoiceCacheManager.getInstance().addFile(path);
							return;
						}
						//md5校验
						boolean check = false;
						File voiceFile = new File(path);
						try {
							check = FileUtil.md5Check(expand, voiceFile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						if (check) { //校验通过
							startPlayVoice(path,playCompletionListener);
							VoiceCacheManager.getInstance().addFile(path);
						} else { //校验不通过
							voiceFile.delete();
							if (playCompletionListener != null) {
								playCompletionListener.onPlayException(-103, "MD5 check fail");
							}
						}
					}
				});
			}
		}
	}


	/**
	 * 开始录音方法 mode= 1：只有本地录音路径 mode= 2：返回文字 语音识别路径 mode = 3：返回文字 语音识别路径
	 */
	@Override
	public boolean startVoiceRecord(final String path, final int mode, int duration, final RecordListener captureCompletionListener, final String expand) {
		boolean result = false;

		// The take starts only when no login has been seen yet or the SDK microphone is not up.
		// Otherwise the method returns false without calling the listener.
		if (!yvToolInited || !YayaRTV.getInstance().getMicUpOrDown()) {
			recordDuration = duration;
			// Playback is stopped before the checks below, so even a rejected call stops any
			// playing voice.
			stopPlayVoice();
			if (path == null) {
				MLog.e("YayaLiteIM", "filePath is null");
				if (captureCompletionListener != null) {
					captureCompletionListener.onRecordException(-100, "filePath is null");
				}
				return result;
			}

			if (mode != 1 && mode != 2 && mode != 3) {
				MLog.w("YayaLiteIM", "mode error");
				if (captureCompletionListener != null) {
					captureCompletionListener.onRecordException(-104, "mode error");
				}
				return result;
			}
			// Examples: 0 becomes 60, 450 becomes 300, and 90 stays 90.
			if (recordDuration < 1) {
				recordDuration = 60;
			} else if (recordDuration > 300) {
				recordDuration = 300;
			}
			MLog.d("YayaLiteIM", "record mode:" + mode);
			// result is the recorder's answer. The listener methods below run later; onRecordStart
			// resets the per-take state and starts the timer.
			result = recorder.start(path, new RecorderListener() {
				@Override
				public void onRecordFinish(final String filePath, final long length, final String expand) {
					// Setting the deadline to now makes the timer's next pass see no time left.
					// With recording already false, it then stops without calling stopVoiceRecord
					// again.
					MLog.d("YayaLiteIM", "onRecordFinish : " + destroyed);
					recording = false;
					recordingDeadline = System.currentTimeMillis();
					if (destroyed) {
						return;
					}
					//只返回本地录音路径
					if (captureCompletionListener != null && mode == 1) {
						captureCompletionListener.onRecordFinish(filePath, length, null, null, expand);
					} else {//同步语音+文字
						// After the upload session ended early, the take reports -104 instead of
						// sending its last chunk or waiting for results.
						if (captureCompletionListener != null && fileUploadFailed) {
							captureCompletionListener.onRecordException(-104, "分片上传失败,停止录音,请检查网络是否连接!");
						} else {
							// Both subscriptions are registered before the final chunk is queued
							// below. Each handler unsubscribes its own id after its first event,
							// whatever the outcome.
							EventBus.getInstance().subscribe(1, new EventSubscriber() {
								@Override
								public void onEvent(UploadEvent event) {
									if (event != null) {
										MLog.d("YayaLiteIM", "MessageEvent:" + event.toString());
										EventPayload payload = event.getPayload();
										if (payload != null) {
											if (payload.getCode() == 0) {
												// Code 0 carries a DiscernResult. Event 1 keeps its
												// content as the text, and event 2 keeps its URL.
												final DiscernResult discernResult = (DiscernResult) payload.getResult();
												handler.post(new Runnable() {
													@Override
													public void run() {
														// The flags are checked on the main thread, so
														// whichever event arrives second fires the listener
														// and clears both flags for the next take.
														textResultReady = true;
														fileResultText = discernResult.getContent();
														if (textResultReady && urlResultReady) {
															captureCompletionListener.onRecordFinish(filePath, length, filePathUrl, fileResultText, expand);
															textResultReady = false;
															urlResultReady = false;
														}
													}
												});
											} else {
												handler.post(new Runnable() {
													@Override
													public void run() {
														// The URL event may have set its flag already:
														// both start clear for the next take.
														urlResultReady = false;
														textResultReady = false;
														if (captureCompletionListener != null) {
															captureCompletionListener.onRecordFinish(filePath, length, null, null, expand);
														}
													}
												});
											}

										} else {
											MLog.d("YayaLiteIM", "RespInfo is null");
										}
									} else {
										MLog.w("YayaLiteIM", "event is null");
									}
									EventBus.getInstance().unsubscribe(1);
								}
							});

							EventBus.getInstance().subscribe(2, new EventSubscriber() {
								@Override
								public void onEvent(UploadEvent event) {
									if (event != null) {
										EventPayload payload = event.getPayload();
										if (payload != null) {
											if (payload.getCode() == 0) {
												final DiscernResult discernResult = (DiscernResult) payload.getResult();
												urlResultReady = true;
												filePathUrl = discernResult.getUrl();
												handler.post(new Runnable() {
													@Override
													public void run() {
														// In mode 2 no event 1 is awaited, so event 2 alone
														// completes the pair and no text is passed on
														// (fileResultText is cleared at take start).
														if (mode == 2) {
															YayaLiteIM.this.textResultReady = true;
														}
														if (urlResultReady && textResultReady) {
															captureCompletionListener.onRecordFinish(filePath, length, filePathUrl, fileResultText, expand);
															urlResultReady = false;
															textResultReady = false;
														}
													}
												});
											} else {
												// The upload failed: the take ends with its local file only.
												handler.post(new Runnable() {
													@Override
													public void run() {
														if (captureCompletionListener != null) {
															captureCompletionListener.onRecordFinish(filePath, length, null, null, expand);
														}
													}
												});
											}
										}
									}
									EventBus.getInstance().unsubscribe(2);
								}

							});



							// The frames not yet sent, always fewer than 30, become the last batch
							// with finish flag 1. In mode 3 the backup holding every frame of the
							// take follows. Example: 73 frames give batches of 30 and 30 during
							// the take, then 13 here.
							byte[] batch = concatBytes(chunks);
							byte[] backup = concatBytes(backupChunks);
							//发送剩余分片数据
							if (mode == 2) {
								sendAudioData(batch, batch.length, 0, 1);
							} else if (mode == 3) {
								sendAudioData(batch, batch.length, 1, 1);
								sendBackupAudioData(backup, backup.length, 1, 1);

							}
							// Cleared after the final send, so the next take starts with empty
							// buffers. onRecordStart clears them again.
							chunks.clear();
							backupChunks.clear();
							count1 = true;
							count2 = true;
						}
					}
				}

				// Frames are dropped when not recording or after an upload failure. Each 30th
				// buffered frame is joined and queued with finish flag 0, using discern flag 0 in
				// mode 2 and 1 in mode 3. Mode 1 buffers nothing.
				@Override
				public void onEncodedFrame(byte[] byt) {
					if (!recording || fileUploadFailed) {//关闭录音或者上传失败，直接返回
						return;
					}
					// mode= 2：//返回文字 语音识别路径
					if (mode == 2) {
						chunks.add(byt);
						if (chunks.size() >= 30) {
							byte[] bt = concatBytes(chunks);
							chunks.clear();
							sendAudioData(bt, bt.length, 0, 0);
						}
					} else if (mode == 3) {
						// The second buffer keeps the whole take for the backup upload at the end.
						chunks.add(byt);
						backupChunks.add(byt);
						if (chunks.size() >= 30) {
							byte[] bt = concatBytes(chunks);
							chunks.clear();
							sendAudioData(bt, bt.length, 1, 0);
						}

					} //end if

				} //end onEncodedFrame

				// Passes the recorder's state code through unchanged and ends the timer as a
				// finish does. It sends no final chunk and subscribes to no events.
				@Override
				public void onRecordError(final int state, String msg) {
					MLog.d("YayaLiteIM", "onRecordException " + state);
					recording = false;
					if (captureCompletionListener != null) {
						captureCompletionListener.onRecordException(state, msg);
					}
					YayaLiteIM.this.recordingDeadline = System.currentTimeMillis();
				}

				@Override
				public void onRecordStart() {
					// Returns before setting recording when destroy has cleared httpManager. Then
					// no timer starts and every frame is ignored.
					MLog.d("YayaLiteIM", "onRecordStart");
					if (httpManager == null) {
						return;
					}
					recording = true;
					if (mode != 1) {
						// Modes 2 and 3 replace the upload listener for each take. onSessionEnd
						// marks the upload failed before stopping the recorder, so a finish for
						// this take reports -104 instead of uploading.
						httpManager.setSessionListener(new SpeechUploader.UploadListener() {
							@Override
							public void onSessionEndMessage(boolean flag, String message) {
								// Run on the main thread, where the recorder fills the buffer; a take
								// started since the session ended keeps its frames and its state.
								handler.post(new Runnable() {
									@Override
									public void run() {
										// A take started after the session ended keeps its frames.
										// Only an idle state is cleared.
										if (!recording) {
											chunks.clear();
											fileUploadFailed = false;
										}
									}
								});
							}

							@Override
							public void onSessionEnd(boolean flag) {
								fileUploadFailed = true;
								stopVoiceRecord();
							}
						});

						if (appInfoResult == 0) {
						}
					}
					// With recordDuration 60, the deadline is 60000 ms after this point. The
					// timer's first pass runs at once through sendEmptyMessage and then re-arms
					// itself.
					recordingDeadline = System.currentTimeMillis() + recordDuration * 1000;
					handler.sendEmptyMessage(1);
					if (captureCompletionListener != null) {
						captureCompletionListener.onRecordStart();
					}

					// Every chunk queued in this take carries this id.
					sessionId = String.valueOf(System.currentTimeMillis());

					// The buffers, the recognized text and the failure flag are reset at start
					// so nothing from a previous take leaks into this one.
					chunks.clear();
					backupChunks.clear();
					fileResultText = null;
					fileUploadFailed = false;


				}
			}, expand);
		}
		return result;
	}

	/**
	 * 开始录音方法
	 * @param path
	 * @param mode
	 * @param listener
	 *
	 * 	 					mode= 1：只有本地录音路径
	 * 	 					mode= 2：返回文字 语音识别路径
	 * @return
	 */
	@Override
	public boolean startVoiceRecord(final String path, final int mode, final RecordListener listener, final String expand) {
		// Uses the default duration of 60 seconds.
		return startVoiceRecord(path, mode, 60, listener, expand);
	}

	/**
	 *  mode默认为2
	 * @param path
	 * @param listener
	 * @param expand
	 * @return
	 */
	@Override
	public boolean startVoiceRecord(String path, RecordListener listener, String expand) {
		// Uses the default mode 2: the URL result, with no recognized text expected.
		return startVoiceRecord(path, 2, listener, expand);
	}

	/**
	 * 停止播放录音
	 * @return
	 */
	@Override
	public boolean stopPlayVoice() {
		// Returns false before init or after destroy, when there is no controller.
		if (playbackController != null)
			return playbackController.stop();
		return false;
	}

	/**
	 * 停止录音
	 */
	@Override
	public boolean stopVoiceRecord() {
		// Only the recorder callbacks change recording; this call only asks the recorder to stop.
		return recorder.stop();
	}



	/**
	 * 翻译语音
	 * @param path
	 * @param srcLang
	 * @param destLang
	 * @param appId
	 * @param srcText
	 * @param resultCallback
	 */
	@Override
	public void translateVoice(String path, String srcLang, String destLang, String appId, String srcText, ResultCallback<VoiceTranslateRes> resultCallback) {
		if (translator == null || destroyed) {
			if (resultCallback != null) {
				resultCallback.onError(new Exception("voice translate have not init"));
			}
		} else {
			// The call is rejected only when both languages are null. A single null language is
			// passed on to the translator.
			if (srcLang == null && destLang == null) {
				if (resultCallback != null) {
					resultCallback.onError(new Exception("from and to is null"));
				}
			} else {
				translator.translateVoice(path, srcLang, destLang, appId, srcText, resultCallback);
			}
		}
	}



	/**
	 * 上传并发送富文本
	 * @param voiceFilePath
	 * @param length
	 * @param callBack
	 */
	@Override
	public void uploadAndSendRichMessage(final String voiceFilePath, final long length, final UploadAndSendRichMessageCallBack callBack) {
		// The MD5 is computed before any network work and sent as expand, the value the download
		// paths check against. Recognition runs first (Chinese, simplified, six-hour retention,
		// request id "1234"), then the upload, then sendRichMessage with no callback. The caller
		// receives a RichMessage built here.
		String fileMd5;
		try {
			File file = new File(voiceFilePath);
			fileMd5 = FileUtil.getMd5ByFile(file);
			// A null MD5 becomes an empty string, which the download paths treat as "no check".
			if (fileMd5 == null) {
				fileMd5 = "";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (callBack != null) {
				callBack.onSendFail("file not found exception");
			}
			return;
		}

		final String md5 = fileMd5;
		SpeechDiscernCallback discernCallback = new SpeechDiscernCallback() {
			@Override
			public void onSpeechDiscernFail(int error, String msg) {
				if (callBack != null) {
					callBack.onSendFail(msg);
				}
			}

			@Override
			public void onSpeechDiscernSuccess(final SpeechDiscernResp speechDiscernResp, String requestId) {

				uploadVoiceMessage(voiceFilePath, new UploadVoiceMessageCallback() {
					@Override
					public void onUploadVoiceMessageSuccess(UploadFileRespInfo uploadFileRespInfo) {
						if (uploadFileRespInfo != null && uploadFileRespInfo.getFile_id() != null) {
							String content = speechDiscernResp.getContent();
							// A file id that is not an existing local path is sent as is by
							// sendRichMessage, so the voice is not uploaded a second time.
							sendRichMessage(content, uploadFileRespInfo.getFile_id(), length, md5, null);
							if (callBack != null) {
								RichMessage message = new RichMessage();
								message.setFenberixId(fenberixId);
								message.setFileUrl(uploadFileRespInfo.getFile_id());
								message.setDuration(length);
								message.setText(content);
								message.setTime(System.currentTimeMillis());
								message.setExpand(md5);
								callBack.onSendSuccess(message);
							}
						} else {
							if (callBack != null) {
								callBack.onSendFail("url is null");
							}
						}
					}

					@Override
					public void onUploadVoiceMessageFail(int errorCode, String errorMsg) {
						if (callBack != null) {
							callBack.onSendFail(errorMsg);
						}
					}
				});
			}
		};
		speechDiscern(LANGUAGE.Chinese, TYPE.SimplifiedChinese, voiceFilePath, DURATION.SixHour, discernCallback, "1234");
	}

	/**
	 * 上传并发送语音
	 * @param voiceFilePath
	 * @param length
	 * @param callBack
	 */
	@Override
	public void uploadAndSendVoiceMessage(final String voiceFilePath, final long length, final UploadAndSendVoiceMessageCallBack callBack) {
		// Same as uploadAndSendRichMessage without the recognition step: it uploads, then sends
		// the file id with the file's MD5 as expand.
		String fileMd5;
		try {
			File file = new File(voiceFilePath);
			fileMd5 = FileUtil.getMd5ByFile(file);
			if (fileMd5 == null) {
				fileMd5 = "";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (callBack != null) {
				callBack.onSendFail("file not found exception");
			}
			return;
		}
		final String md5 = fileMd5;
		uploadVoiceMessage(voiceFilePath, new UploadVoiceMessageCallback() {
			@Override
			public void onUploadVoiceMessageSuccess(UploadFileRespInfo uploadFileRespInfo) {
				if (uploadFileRespInfo != null && uploadFileRespInfo.getFile_id() != null) {
					sendVoiceMessage(uploadFileRespInfo.getFile_id(), length, md5, null);


					if (callBack != null) {
						VoiceMessage message = new VoiceMessage();
						message.setFenberixId(fenberixId);
						message.setFileUrl(uploadFileRespInfo.getFile_id());
						message.setDuration(length);
						message.setTime(System.currentTimeMillis());
						message.setExpand(md5);
						callBack.onSendSuccess(message);
					}
				} else {
					if (callBack != null) {
						callBack.onSendFail("url is null");
					}
				}
			}

			@Override
			public void onUploadVoiceMessageFail(int errorCode, String errorMsg) {
				if (callBack != null) {
					callBack.onSendFail(errorMsg);
				}
			}
		});
	}

	/**
	 * 上传语音文件
	 * @param path 路径
	 * @param callback
	 */
	@Override
	public void uploadVoiceMessage(final String path, final UploadVoiceMessageCallback callback) {
		// Throws when init has never run or the path is empty. A web URL ending in ".amr" counts
		// as already uploaded and is echoed back as the file id, and a missing file reports -4.
		// Every result reaches the callback through the main handler, so even the URL case is
		// asynchronous.
		checkInitialized();
		MLog.d("YayaLiteIM", "upload Voice file: " + path);
		if (StringUtils.isEmpty(path)) {
			throw new NullPointerException("null file path");
		}
		if (Patterns.WEB_URL.matcher(path).matches() && path.endsWith(".amr")) {
			MLog.d("YayaLiteIM", "uploadVoiceMessage: filePath is url");
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						UploadFileRespInfo uploadFileRespInfo = new UploadFileRespInfo();
						uploadFileRespInfo.setFile_id(path);
						callback.onUploadVoiceMessageSuccess(uploadFileRespInfo);
					}
				});
			}
			return;
		}

		final File file = new File(path);
		if (!file.exists()) {
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onUploadVoiceMessageFail(-4, "file not found");
					}
				});
			}
			return;
		}
		uploadVoiceFile(path, callback);
	}





	/**
	 * appid is set only by init and destroy does not clear it, so this check also passes after
	 * destroy.
	 */
	private void checkInitialized() {
		if (this.appid == null) {
			throw new RuntimeException("YayaLiteIM not initialized");
		}
	}
	/**
	 * A transport failure reports the IOException message, and an unparsable body reports -1. A
	 * parsed body is passed on as success without checking its fields; the callers check file_id
	 * themselves.
	 */
	private void uploadVoiceFile(String path, final UploadVoiceMessageCallback callback) {
		httpManager.uploadFile(path, new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				MLog.e("YayaLiteIM", "upload Fail:" + e.toString());
				MLog.e("YayaLiteIM", "upload Fail -- > url:" + call.request().url().toString());
				if (callback != null) {
					final int code = call == null ? -3 : -2;
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onUploadVoiceMessageFail(code, e.getMessage());
						}
					});
				} else {
					MLog.d("YayaLiteIM", "callback is null");
				}

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				MLog.d("YayaLiteIM", "upload Success");
				String jsonMsg = response.body().string();
				// The response is closed once its body string has been read. Everything after this
				// line works on jsonMsg.
				response.close();
				final UploadFileRespInfo respInfo = JsonUtil.fromJson(jsonMsg, UploadFileRespInfo.class);
				if (respInfo == null) {
					if (callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onUploadVoiceMessageFail(-1, "unresolved json");
							}
						});
					} else {
						MLog.d("YayaLiteIM", "callback is null");
					}
					return;
				}

				MLog.d("YayaLiteIM", "resp:" + respInfo.toString());
				if (callback != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onUploadVoiceMessageSuccess(respInfo);
						}
					});
				} else {
					MLog.d("YayaLiteIM", "callback is null");
				}

			}
		});
	}

	/**
	 * Fills fixed audio settings (amr, 8000 Hz, one channel) and the device MAC. An empty type
	 * defaults to "0", an empty language to "zh" and an empty duration to "6". The two discern
	 * methods set one of url and path and leave the other null.
	 */
	private SpeechRequest buildSpeechRequest(long fenberixId, String languageCode, String encode, String url, String path, long length, long start, String dur) {
		SpeechRequest req = new SpeechRequest();
		req.setAppId(appid);
		req.setFenberixId(fenberixId);
		if (TextUtils.isEmpty(encode)) {
			encode = "0";
		}
		req.setType(encode); //0 普通话简体输出 1 普通话繁体
		req.setFormat("amr");
		req.setSampleRate(8000);
		req.setChannel("1");
		req.setMac(TelephonyUtil.getMac(mContext));
		req.setLength(length);
		if (TextUtils.isEmpty(languageCode)) {
			languageCode = "zh";
		}
		req.setLanguage(languageCode);
		req.setUrl(url);
		if (TextUtils.isEmpty(dur)) {
			dur = "6";
		}
		req.setDuration(dur);
		req.setPath(path);
		req.setStart(start);
		return req;
	}


	/**
	 * Maps the HTTP outcome to SpeechDiscernCallback codes on the main thread: -2 for a transport
	 * failure, -3 for an empty body, -4 for unparsable JSON. Otherwise result 0 is a success
	 * carrying the stored requestId, and any other result is passed on with its own code and
	 * message.
	 */
	private class SpeechDiscernHttpCallback implements Callback {
		SpeechDiscernCallback callback;
		String source;
		String requestId;

		SpeechDiscernHttpCallback(SpeechDiscernCallback callback, String source, String requestId) {
			this.callback = callback;
			this.source = source;
			this.requestId = requestId;
		}

		@Override
		public void onFailure(Call call, final IOException e) {
			MLog.e("YayaLiteIM", "SpeechDiscernFailure:" + e.getMessage());
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onSpeechDiscernFail(-2, e.getMessage());
					}
				});
			}
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			MLog.d("YayaLiteIM", "discern onResponse");
			String resp = response.body().string();
			response.close();
			if (TextUtils.isEmpty(resp)) {
				if (callback != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSpeechDiscernFail(-3, "null response");
						}
					});
				}
			} else {
				MLog.d("YayaLiteIM", "onResponse:" + resp);
				final SpeechDiscernResp discernResp = JsonUtil.fromJson(resp, SpeechDiscernResp.class);
				if (discernResp == null) {
					if (callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSpeechDiscernFail(-4, "bad response");
							}
						});
					}
				} else {
					if (callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (discernResp.getResult() == 0) {
									callback.onSpeechDiscernSuccess(discernResp, requestId);
								} else {
									callback.onSpeechDiscernFail(discernResp.getResult(), discernResp.getMsg());
								}
							}
						});
					}
				}
			}
		}
	}


	/**
	 * State 2, logged as a mobile connection, rebuilds the clients with proxy only when proxy is
	 * on. State 1, logged as Wi-Fi, always rebuilds them without proxy. Other states are ignored.
	 */
	private class NetworkStateListener implements NetworkMonitor.Listener {

		@Override
		public void onNetworkChanged(int netState) {
			switch (netState) {
				case 2:
					Log.i("YayaLiteIM", "MOBILE_NET_CONNECT");
					if (proxy) {
						if (httpManager != null) {
							httpManager.resetClients(true);
						}
					}
					break;
				case 1:
					Log.i("YayaLiteIM", "WIFI_NET_CONNECT");
					if (httpManager != null) {
						httpManager.resetClients(false);
					}
					break;
				default:
					break;
			}
		}

	}


	/**
	 * Null and unlisted languages fall back to "zh". For example, English gives "en" and Cantonese
	 * "ct".
	 */
	private String languageCode(LANGUAGE language) {
		String lang = "zh";
		if (language == null) {
			lang = "zh";
		} else if (language == LANGUAGE.Chinese) {
			lang = "zh";
		} else if (language == LANGUAGE.English) {
			lang = "en";
		} else if (language == LANGUAGE.Cantonese) {
			lang = "ct";
		}
		return lang;
	}

	/**
	 * Null and unlisted types give "0", the same as simplified Chinese, while traditional Chinese
	 * gives "1".
	 */
	private String typeCode(TYPE type) {
		String t = "0";
		if (type == null) {
			t = "0";
		} else if (type == TYPE.SimplifiedChinese) {
			t = "0";
		} else if (type == TYPE.TraditionalChinese) {
			t = "1";
		}
		return t;
	}


	/**
	 * Longer retention maps to lower codes, from Permanent "0" to SixHour "9". Null and unlisted
	 * values give "6", the same as OneWeek.
	 */
	private String durationCode(DURATION duration) {
		String dur = "6";
		if (duration == null) {
			dur = "6";
		} else if (duration == DURATION.Permanent) {
			dur = "0";
		} else if (duration == DURATION.OneYear) {
			dur = "1";
		} else if (duration == DURATION.SixMonth) {
			dur = "2";
		} else if (duration == DURATION.ThreeMonth) {
			dur = "3";
		} else if (duration == DURATION.OneMonth) {
			dur = "4";
		} else if (duration == DURATION.TwoWeek) {
			dur = "5";
		} else if (duration == DURATION.OneWeek) {
			dur = "6";
		} else if (duration == DURATION.ThreeDay) {
			dur = "7";
		} else if (duration == DURATION.OneDay) {
			dur = "8";
		} else if (duration == DURATION.SixHour) {
			dur = "9";
		}
		return dur;
	}


	/**
	 * The queued length is byt.length, tagged with the sessionId of the current take.
	 */
	private void sendAudioData(byte[] byt, int len, int discernFlag, int finishFlag) {
		httpManager.queueChunk(byt, byt.length, discernFlag, finishFlag, sessionId);
	}

	/**
	 * Queues the whole-take copy under the same sessionId through the client's separate backup
	 * queue.
	 */
	private void sendBackupAudioData(byte[] byt, int len, int discernFlag, int finishFlag) {
		httpManager.queueChunkBackup(byt, byt.length, discernFlag, finishFlag, sessionId);
	}

	/**
	 * Works in two passes: it first sums the lengths, then copies each array in order. Arrays of 3
	 * and 5 bytes give 8 bytes, with the second starting at offset 3. An empty list yields an
	 * empty array, so a final chunk of zero bytes is still queued.
	 */
	private byte[] concatBytes(List<byte[]> chunk) {
		int len = chunk.size();
		int[] p = new int[len];
		int count = 0;
		for (int i = 0; i < len; i++) {
			p[i] = chunk.get(i).length;
			count += p[i];
		}
		byte[] res = new byte[count];
		int pos = 0;
		for (int i = 0; i < len; i++) {
			System.arraycopy(chunk.get(i), 0, res, pos, p[i]);
			pos += p[i];
		}
		return res;
	}

}
