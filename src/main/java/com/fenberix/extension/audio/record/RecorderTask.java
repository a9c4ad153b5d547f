/*
 * Records microphone audio as 16 kHz mono 16-bit PCM in 20 ms frames on whichever thread calls
 * run. It hands a copy of every frame to AudioSink and encodes it with the native AMR-WB encoder,
 * and with the AMR-NB encoder fed from an 8 kHz resampled copy. A fixed header and the AMR-NB
 * frames of the top frame size go to outputFile, and the start, each written frame, errors and the
 * finish are reported to the listener on the main looper. The constructor creates the AudioRecord;
 * run opens the file, the native codecs and the resampler, loops while the synchronized
 * isRecording flag holds, then closes all of them. Another thread stops it by calling
 * setRecording(false).
 */
package com.fenberix.extension.audio.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yaya.sdk.MLog;
import com.yaya.sdk.util.ByteUtils;
import com.fenberix.extension.audio.AudioSink;
import com.fenberix.jni.Native;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public class RecorderTask
    implements Runnable
{

    RecorderTask(RecorderListener recorderListener, String path, String sessionTag)
    {
        mainHandler = new Handler(Looper.getMainLooper());
        mainExecutor = new Executor() {

            public void execute(Runnable runnable)
            {
                mainHandler.post(runnable);
            }
        };
        // The AMR header is written at most once per instance, before the first frame that encodes
        // to a valid length.
        headerWritten = false;
        listener = recorderListener;
        // The AudioRecord exists from construction on; run releases it after a failed start and
        // after the loop ends.
        initAudioRecord();
        outputFile = new File(path);
        this.sessionTag = sessionTag;
    }

    /**
     * Returns the stored size of the AMR frame that starts with header. The frame type sits in bits
     * 3 to 6, and the result counts that byte too. For 0x3C the type is 7, giving 1 + 31 = 32.
     * Types 9 to 15 map to 0 and yield 1.
     */
    private int frameSizeOf(byte header)
    {
        int frameType = (header >> 3) & 0xf;
        return frameType < 0 || frameType >= AMR_FRAME_SIZES.length ? -1 : 1 + AMR_FRAME_SIZES[frameType];
    }

    private void initAudioRecord()
    {
        // Twice the platform minimum for 16 kHz mono 16-bit input, which gives the recorder
        // headroom between the 320-sample reads of the loop.
        int bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        MLog.i("RecorderTask", (new StringBuilder()).append("AudioRecord init with MinBufferSizeInBytes=").append(bufferSize).toString());
    }

    /**
     * Each notify method captures its arguments into the posted Runnable; when listener is null
     * the event is only logged and dropped.
     */
    private void notifyEncodedFrame(final byte encodedData[])
    {
        if(listener != null)
            postToMain(new Runnable() {

                public void run()
                {
                    listener.onEncodedFrame(encodedData);
                }
            });
        else
            MLog.w("RecorderTask", "listener is null");
    }

    private void notifyError(final int errCode, final String desc)
    {
        if(listener != null)
            postToMain(new Runnable() {

                public void run()
                {
                    listener.onRecordError(errCode, desc);
                }
            });
        else
            MLog.w("RecorderTask", "listener is null");
    }

    private void notifyRecordFinish(final String filePath, final long time, final String slotTag)
    {
        if(listener != null)
        {
            postToMain(new Runnable() {

                public void run()
                {
                    MLog.w("RecorderTask", "onRecordFinish");
                    listener.onRecordFinish(filePath, time, slotTag);
                }
            });
            return;
        } else
        {
            MLog.w("RecorderTask", "listener is null");
            return;
        }
    }

    private void notifyRecordStart()
    {
        if(listener != null)
            postToMain(new Runnable() {

                public void run()
                {
                    listener.onRecordStart();
                }
            });
        else
            MLog.w("RecorderTask", "listener is null");
    }

    private void postToMain(Runnable runnable)
    {
        if(mainHandler != null)
        {
            mainHandler.post(runnable);
            return;
        } else
        {
            MLog.e("RecorderTask", "handler is null");
            return;
        }
    }

    /**
     * One frame is 20 ms: 16000 / 50 = 320 samples per read and per encoder call.
     */
    private int samplesPerFrame(int sampleRate)
    {
        return sampleRate / 50;
    }

    /**
     * Synchronized with setRecording, so the loop sees a stop request made from another thread.
     */
    synchronized boolean isRecording()
    {
        return isRecording;
    }

    public void run()
    {
        MLog.d("RecorderTask", (new StringBuilder()).append("Thread start:").append(Thread.currentThread().getId()).toString());
        // Set before any resource is opened; each early return below clears it again.
        setRecording(true);
        FileOutputStream outputStream;
        boolean failed = false;
        long endTime;
        try
        {
            outputStream = new FileOutputStream(outputFile);
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            notifyError(-100, "File Not Found Exception");
            setRecording(false);
            // Each exit from run sets the shared RecordingState.active flag back to false;
            // compareAndSet leaves it alone if it is already false.
            RecordingState.active.compareAndSet(true, false);
            return;
        }
        // The two encoders and the 16 kHz to 8 kHz resampler are native state opened per run and
        // closed on both exits that follow.
        Native.codec_AmrEncoder2_open();
        Native.codec_AmrwbEncoder_open();
        Native.audio_resampe_init(16000, 8000);
        long startTime = System.currentTimeMillis();
        try
        {
            audioRecord.startRecording();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Reported as a permission failure. The file, the codecs and resampler opened above and
            // the AudioRecord are closed or released before leaving.
            notifyError(-101, "start recording exception,record permission denied");
            setRecording(false);
            try
            {
                outputStream.close();
            }
            catch(IOException closeError)
            {
                closeError.printStackTrace();
            }
            Native.codec_AmrEncoder2_close();
            Native.codec_AmrwbEncoder_close();
            Native.audio_resampe_close();
            audioRecord.release();
            RecordingState.active.compareAndSet(true, false);
            return;
        }
        notifyRecordStart();
        int frameSamples = samplesPerFrame(16000);
        short pcmBuffer[] = new short[frameSamples];
        short resampledBuffer[] = new short[frameSamples];
        // Counts every non-positive read of the whole recording and is never reset, so the 11th
        // failed read, consecutive or not, ends the recording with code -106.
        int failedReads = 0;
        // Runs until setRecording(false) is called from another thread, or until a read or write
        // failure breaks out with failed set.
        while(isRecording())
        {
            int readCount = audioRecord.read(pcmBuffer, 0, frameSamples);
            if(readCount <= 0)
            {
                MLog.w("RecorderTask", (new StringBuilder()).append("record exception ").append(readCount).toString());
                if(failedReads < 10)
                {
                    failedReads++;
                    continue;
                }
                setRecording(false);
                notifyError(-106, "voice permissions not opened");
                failed = true;
                break;
            }
            // The sink gets a separate array, since pcmBuffer is reused by the next read.
            short pcmCopy[] = new short[frameSamples];
            System.arraycopy(pcmBuffer, 0, pcmCopy, 0, frameSamples);
            AudioSink.getInstance().write(pcmCopy);
            // AMR-NB is encoded from the 8 kHz resampled copy, AMR-WB from the 16 kHz input
            Native.audio_resampe_run(pcmBuffer, frameSamples, resampledBuffer);
            byte pcmBytes[] = ByteUtils.shortsToByteArray(pcmBuffer);
            byte resampledBytes[] = ByteUtils.shortsToByteArray(resampledBuffer);
            // Fresh output arrays each frame, sized to the largest AMR-NB frame (32 bytes) and to
            // the WB size from the static block (41).
            byte amrFrame[] = new byte[MAX_AMR_FRAME_SIZE];
            byte amrWbFrame[] = new byte[MAX_AMRWB_FRAME_SIZE];
            // Each encoder returns the byte count it produced; only AMR-NB output between 1 and 32
            // bytes reaches the file.
            int amrLength = Native.codec_AmrEncoder2_pcm2amr(resampledBytes, amrFrame, 7);
            int amrWbLength = Native.codec_AmrwbEncoder_pcm2amr(pcmBytes, amrWbFrame, 4);
            if(amrLength > 0 && amrLength <= MAX_AMR_FRAME_SIZE)
                try
                {
                    // The header goes out with the first frame of valid length, even if the size
                    // check below then drops that frame.
                    if(!headerWritten)
                    {
                        outputStream.write(HEADER_AMR, 0, HEADER_AMR.length);
                        headerWritten = true;
                    }
                    // only frames of the highest AMR-NB mode are written
                    if(frameSizeOf(amrFrame[0]) != MAX_AMR_FRAME_SIZE)
                        continue;
                    // A written frame is passed on as a copy trimmed to amrLength, for example 32
                    // bytes for the top frame size.
                    outputStream.write(amrFrame, 0, amrLength);
                    byte amrFrameCopy[] = new byte[amrLength];
                    System.arraycopy(amrFrame, 0, amrFrameCopy, 0, amrLength);
                    notifyEncodedFrame(amrFrameCopy);
                    byte amrWbFrameCopy[] = new byte[amrWbLength];
                    System.arraycopy(amrWbFrame, 0, amrWbFrameCopy, 0, amrWbLength);
                }
                catch(IOException e)
                {
                    // A failed write stops recording and reports code -103; the cleanup after the
                    // loop still runs.
                    Log.i("RecorderTask", (new StringBuilder()).append("countrunPACKET_SIZE = : ").append(e.toString()).toString());
                    e.printStackTrace();
                    setRecording(false);
                    notifyError(-103, "write data exception");
                    failed = true;
                    break;
                }
        }
        try
        {
            outputStream.flush();
            outputStream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        Native.codec_AmrEncoder2_close();
        Native.codec_AmrwbEncoder_close();
        Native.audio_resampe_close();
        try
        {
            audioRecord.stop();
            audioRecord.release();
            // Each audio effect is disabled and released only if one was created; any exception
            // here is printed and the result is still reported.
            if(noiseSuppressor != null)
            {
                noiseSuppressor.setEnabled(false);
                noiseSuppressor.release();
            }
            if(gainControl != null)
            {
                gainControl.setEnabled(false);
                gainControl.release();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // After a read or write failure the error has already been reported, so neither finish nor
        // too-short is sent.
        if(failed)
        {
            RecordingState.active.compareAndSet(true, false);
            return;
        }
        endTime = System.currentTimeMillis();
        // Both a duration of at least 500 ms and a file of at least 512 bytes are needed. With the
        // 6-byte header and 32-byte frames, 15 frames give 486 bytes and fail, while 16 frames
        // give 518 bytes and pass.
        if(endTime - startTime >= 500L && outputFile.length() >= 512L)
        {
            notifyRecordFinish(outputFile.getAbsolutePath(), endTime - startTime, sessionTag);
        } else
        {
            notifyError(-102, "record voice length is to short");
        }
        MLog.d("RecorderTask", (new StringBuilder()).append("Thread end:").append(Thread.currentThread().getId()).toString());
        // A false result means the shared flag was already cleared elsewhere, and this is only
        // logged.
        if(!RecordingState.active.compareAndSet(true, false))
            MLog.e("RecorderTask", (new StringBuilder()).append("end exception:").append(Thread.currentThread().getId()).toString());
    }

    /**
     * Clearing the flag from another thread ends the loop after the current frame.
     */
    synchronized void setRecording(boolean flag)
    {
        isRecording = flag;
        MLog.d("RecorderTask", (new StringBuilder()).append("setRecording --> isRecording:").append(isRecording).toString());
    }

    /**
     * Stored frame payload sizes, indexed by the frame type taken in frameSizeOf; entries 9 to 15
     * are 0.
     */
    private static int AMR_FRAME_SIZES[] = {
        12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 
        0, 0, 0, 0, 0, 0
    };
    private static int AMRWB_FRAME_SIZES[] = {
        18, 23, 33, 37, 41, 47, 51, 59, 61, 0, 
        0, 0, 0, 0, 0, 0
    };
    private static final byte HEADER_AMR[] = {
        35, 33, 65, 77, 82, 10
    };
    private static final byte HEADER_AMR_WB[] = {
        35, 33, 65, 77, 82, 45, 87, 66, 10
    };
    private static final int MAX_AMRWB_FRAME_SIZE;
    private static final int MAX_AMR_FRAME_SIZE;
    private AudioRecord audioRecord;
    private boolean headerWritten;
    /**
     * Written under the monitor by setRecording and read by isRecording, and volatile as well.
     */
    private volatile boolean isRecording;
    private final RecorderListener listener;
    private AutomaticGainControl gainControl;
    private NoiseSuppressor noiseSuppressor;

    private Handler mainHandler;

    private Executor mainExecutor;
    private File outputFile;
    private String sessionTag;

    /**
     * Runs after the tables above are initialised, since static initialisers run in source order:
     * 1 + 31 = 32, and entry 4 = 41.
     */
    static 
    {
        MAX_AMR_FRAME_SIZE = 1 + AMR_FRAME_SIZES[7];
        MAX_AMRWB_FRAME_SIZE = AMRWB_FRAME_SIZES[4];
    }


}
