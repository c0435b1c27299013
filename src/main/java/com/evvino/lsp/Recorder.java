/*
 * Runs one voice-capture session on its own thread. It may play a prompt sound, then reads the
 * microphone at 22050 Hz, 16-bit mono, and cuts the samples into 441-sample chunks stored in
 * BufList. A WAITING state watches chunk energy until speech starts, and RECORDING then watches
 * for enough trailing silence or a length limit. The chunks from start to stop are saved as a WAV
 * file and played back. Progress, countdown values, the file name and errors go to the Handler.
 * The static methods keep at most one instance referenced, and Terminated stops it from another
 * thread.
 */
package com.evvino.lsp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evvino.R;
import com.evvino.common.PcmToWavUtil;

import java.io.File;
import java.util.ArrayList;

public class Recorder extends Thread
{
    /**
     * arg1 carries a countdown from 1000 down to 0.
     */
    public static final int MSG_TIME_LENGTH = 2301;
    public static final int RECORD_STATE_WAITING = 1;
    public static final int RECORD_STATE_RECORDING = 2;
    public static final int RECORD_STATE_RECORD_STOPPED = 3;
    public static final int RECORD_STATE_TIMER_STOP = 4;
    public static final int RECORD_STATE_RECORD_CONTINUE = 6;
    public static final int RECORD_STATE_FILE_READY = 7;
    public static final int RECORD_STATE_WAITING_PLAY_DONE = 8;
    public static final int MESSAGE_CODE_ERROR = -1;//录制出错误
    public static final int MESSAGE_CODE_DONE = 0;//录制完成
    public static final int MESSAGE_CODE_MISS = 5;
    private static final int AudioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * These durations and limits count chunks of BufChunkSize samples, each 0.02 s, so Pre = 15
     * keeps 0.3 s of audio from before the trigger.
     */
    private static final int TriggerDuration_Start = 5;
    private static final int TriggerDuration_Stop = 10;
    private static final int TriggerDuration_Pre = 15;
    /**
     * Compared against WaveEnergy's score.
     */
    private static final short TriggerThreshold = 400;
    /**
     * 1000 chunks is 20 s of idle audio before trimming.
     */
    private static final int MaxIdleBufSize = 1000;
    private static final int SampleRate = 22050;

    private static Recorder instanceRecorder = null;
    /**
     * volatile so that Terminate, called through releaseInstanceRecorder from another thread, is
     * seen by the loops in run, playRecordBefore and Play.
     */
    private volatile boolean Terminated = false;
    private boolean Done = false;
    private int RecordState = RECORD_STATE_WAITING;
    /**
     * Inclusive chunk indices into BufList.
     */
    private int RecordPosition_Start = 0, RecordPosition_Stop = 0;
    private int RecBufSizeInBytes;
    private ArrayList<short[]> BufList = new ArrayList<short[]>();
    private int BufChunkSize = 441;//0.02秒数据量
    private short[] ChunkBuf = new short[BufChunkSize];

    private int ChunkBufDataLen = 0;//已经填充了多少值
    /**
     * Index just past the newest chunk that crossed TriggerThreshold.
     */
    private int LastTriggerPosition = 0;
    /**
     * How many of the newest chunks CheckWaveEnergy inspects, about one microphone read's worth.
     */
    private int RecBufCountPerMonitorEvent = 0;
    private Handler Handler;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private String recordWAVFileName;
    private String dirAudio = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ebeaudio";
    private boolean timeOut = false;
    /**
     * In chunks: 50 is 1 s and 200 is 4 s.
     */
    private int minSentenceTime = 50;
    private int maxSentenceTime = 200;
    private Context context = null;
    private volatile boolean playComplete = false;
    /**
     * Counts every chunk ever appended and is never lowered by trimming, so it tracks total time
     * since capture began.
     */
    private int bufferCount = 0;

    public Recorder(Context context, Handler handler)
    {
        this.Handler = handler;
        this.context = context;
    }

    /**
     * @param handler
     * @param sentenceTime 句子时长
     */
    public Recorder(Context context, Handler handler, int sentenceTime)
    {
        this.Handler = handler;
        this.context = context;
        setSentenceTime(sentenceTime);
    }

    public Recorder(Handler handler)
    {
        this.Handler = handler;
    }

    public static boolean noRecorderInstance()
    {
        return instanceRecorder == null;
    }

    public static void startInstanceRecorder(Handler handler)
    {
        // A previous instance is told to stop before the new one starts.
        releaseInstanceRecorder();
        instanceRecorder = new Recorder(handler);
        instanceRecorder.start();
    }

    public static void startInstanceRecorder(Context context, Handler handler, int sentenceTime)
    {
        releaseInstanceRecorder();
        instanceRecorder = new Recorder(context, handler, sentenceTime);
        instanceRecorder.start();
    }

    /**
     * Only raises the stop flag and drops the reference without joining. The thread frees its
     * AudioRecord and AudioTrack later, in run's finally block.
     */
    public static void releaseInstanceRecorder()
    {
        if (instanceRecorder != null)
        {
            instanceRecorder.cancelTimer();
            instanceRecorder.Terminate();
            instanceRecorder = null;
        }
    }

    /**
     * With sentenceTime 2800, min = 100 + 20 = 120 chunks (2.4 s) and max = 175 + 20 = 195 chunks
     * (3.9 s).
     */
    private void setSentenceTime(int sentenceTime)
    {
        minSentenceTime = sentenceTime / 28 + 20;
        maxSentenceTime = sentenceTime / 16 + 20;
    }

    private void cancelTimer()
    {
    }

    /**
     * Runs only when a Context was supplied. It waits 400 ms, plays the prompt, and polls every 2
     * ms until completion or termination before releasing the player.
     */
    private void playRecordBefore()
    {
        if (context != null)
        {
            try
            {
                sleep(400);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            final MediaPlayer mp = MediaPlayer.create(context, R.raw.sound_record_before);
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    playComplete = true;
                    timeOut = false;
                }
            });

            // playComplete is volatile so the completion callback's write reaches this polling
            // loop.
            while (!playComplete && !Terminated)
            {
                try
                {
                    sleep(2);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            mp.release();
        }
    }

    @Override
    public void run()
    {
        try
        {
            playRecordBefore();

            playComplete = false;
            // If initialisation fails, SendError has already set Terminated, so the loop below
            // never runs.
            InitAudioRecord();

            while (!Terminated && !Done)
            {
                // WAITING and RECORDING process one microphone read per pass; STOPPED runs once
                // and sets Done.
                switch (RecordState)
                {
                    case RECORD_STATE_WAITING:
                    case RECORD_STATE_RECORDING:
                        MonitorRecord();
                        break;
                    case RECORD_STATE_RECORD_STOPPED:
                        SendMsg(RECORD_STATE_RECORD_STOPPED);
                        short[] playBuf = GetPlayBuf();
                        saveRecordFile(playBuf);
                        Play(playBuf);
                        Done = true;
                        break;
                }
            }

            // The idle timeout sets Terminated, so that path sends neither this message nor a
            // file.
            if (Done && !Terminated)
            {
                Message msg = new Message();
                msg.what = MESSAGE_CODE_DONE;
                Bundle b = new Bundle();
                b.putString("wav", recordWAVFileName);
                msg.setData(b);
                Handler.sendMessage(msg);
            }
        }
        catch (Exception ex)
        {
            SendError(ex.toString());
        }
        finally
        {
            // Runs on every exit path, including errors.
            ReleaseResources();
        }
    }

    private void saveRecordFile(short[] playBuf)
    {
        //create wav file
        File desFile = new File(dirAudio);
        if (!desFile.exists())
        {
            if (!desFile.mkdirs())
            {
                Log.w("recordPCMFilePath", "Fail Create dirAudio=" + dirAudio);
            }
        }
        PcmToWavUtil util2Wav = new PcmToWavUtil(SampleRate, AudioEncoding);
        // The file name comes from the current milliseconds, and the messages carry only that
        // name, relative to dirAudio. A failed mkdirs is only logged, and the write is still
        // attempted.
        recordWAVFileName = System.currentTimeMillis() + ".wav";

        util2Wav.pcmToWav(playBuf, dirAudio + File.separator + recordWAVFileName);

        Message msg = new Message();
        msg.what = RECORD_STATE_FILE_READY;
        Bundle b = new Bundle();
        b.putString("wav", recordWAVFileName);
        msg.setData(b);

        Handler.sendMessage(msg);
    }

    private void MonitorRecord()
    {
        short[] recBuf = new short[RecBufSizeInShorts()];
        int readCnt = this.audioRecord.read(recBuf, 0, RecBufSizeInShorts());
        // A negative read count is an AudioRecord error code.
        if (readCnt < 0 && !timeOut)
        {
            SendError("ERROR_INVALID_OPERATION");
        }
        else
        {
            if (timeOut)
            {
                readCnt = recBuf.length;
            }

            if (readCnt > 0)
            {
                MaintainBufList();

                int position = 0;
                // CopyToChunk reports how many samples it consumed, so the loop repeats until all
                // readCnt samples are placed. With 400 samples already buffered and readCnt 100,
                // the first call takes 41 to finish a chunk and the second puts 59 into a new one.
                int copyLen = CopyToChunk(recBuf, readCnt, position);
                for (int leftLen = readCnt - copyLen; leftLen > 0; )
                {
                    position += copyLen;
                    copyLen = CopyToChunk(recBuf, readCnt, position);
                    leftLen -= copyLen;
                }

                DetectSignal();
            }
        }
    }

    private int CopyToChunk(short[] srcBuf, int srcDataLen, int srcPosition)
    {
        int leftLen = srcDataLen - srcPosition;
        // Strict < means input that exactly fills the chunk takes the else branch and is flushed
        // immediately.
        if ((ChunkBufDataLen + leftLen) < ChunkBuf.length)
        {
            System.arraycopy(srcBuf, srcPosition, ChunkBuf, ChunkBufDataLen, leftLen);
            ChunkBufDataLen += leftLen;

            return leftLen;
        }
        else
        {
            int copyLen = ChunkBuf.length - ChunkBufDataLen;
            System.arraycopy(srcBuf, srcPosition, ChunkBuf, ChunkBufDataLen, copyLen);
            // ChunkBuf is reused for the next chunk, so a copy is stored.
            short[] tmpBuf = new short[ChunkBuf.length];
            System.arraycopy(ChunkBuf, 0, tmpBuf, 0, ChunkBuf.length);
            BufList.add(tmpBuf);
            bufferCount++;
            ChunkBufDataLen = 0;
            return copyLen;
        }
    }

    private int RecBufSizeInShorts()
    {
        // The +1 gives one sample more than half the byte size; 1764 bytes give 883 shorts.
        return RecBufSizeInBytes / 2 + 1;
    }

    private void InitAudioRecord()
    {
        // 用于读取的 buffer 输出数据大小
        this.RecBufSizeInBytes = AudioRecord.getMinBufferSize(SampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioEncoding);

        // getMinBufferSize returns a negative error code when the format is unsupported.
        if (this.RecBufSizeInBytes < 0)
        {
            SendError("error on AudioRecord.getMinBufferSize:" + this.RecBufSizeInBytes);
            return;
        }

        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
            SampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioEncoding, this.RecBufSizeInBytes);

        this.audioRecord.startRecording();

        // For example, 883 shorts per read gives 883 / 441 + 1 = 3 chunks to inspect.
        RecBufCountPerMonitorEvent = RecBufSizeInShorts() / BufChunkSize + 1;
    }

    private void ReleaseResources()
    {
        if (this.audioRecord != null)
        {
            this.audioRecord.release();
            this.audioRecord = null;
        }

        if (this.audioTrack != null)
        {
            this.audioTrack.release();
            this.audioTrack = null;
        }
    }

    //保持录制缓冲列表在恰当的大小。
    private void MaintainBufList()
    {
        // Trimming happens only while waiting, so the start and trigger indices stay valid once
        // recording begins.
        if (this.RecordState == RECORD_STATE_WAITING)
        {
            // Removing from the highest index down keeps the remaining indices steady. With 1001
            // chunks, indices 500 down to 0 go and 500 remain.
            if (BufList.size() > MaxIdleBufSize)
                for (int i = BufList.size() / 2; i >= 0; i--)
                    BufList.remove(i);

            // Indices may have shifted, so the trigger is cleared and re-found by the next
            // CheckWaveEnergy.
            LastTriggerPosition = 0;
        }
    }

    private void SendMsg(int msgType)
    {
        Message msg = new Message();
        msg.what = msgType;
        Handler.sendMessage(msg);
    }

    private void SendMessage(int type, int msg)
    {
        Message m = new Message();
        m.what = type;
        m.arg1 = msg;
        m.arg2 = 0;
        Handler.sendMessage(m);
    }

    // Error
    private void SendError(String msg)
    {
        Message mess = new Message();
        mess.what = MESSAGE_CODE_ERROR;
        Bundle b = new Bundle();
        b.putString("message", MyString.Format("{0}", msg));
        mess.setData(b);
        Handler.sendMessage(mess);
        // Setting Terminated ends run's loop, and its finally block then releases the audio
        // objects.
        this.Terminated = true;
    }

    //检测录音缓冲中的信号变化
    private void DetectSignal()
    {
        switch (this.RecordState)
        {
            case RECORD_STATE_WAITING:
                SendMsg(RECORD_STATE_WAITING);
                // At 100 chunks (2 s) the countdown is 1000 - 400 = 600, reaching 0 at 250 chunks.
                int temp = 1000 - bufferCount * 4;
                if (temp < 0)
                    temp = 0;
                SendMessage(MSG_TIME_LENGTH, temp);
                if (CheckWaveEnergy())
                {
                    //能量过高则认为一句话开始了,转为短时间的录制状态
                    this.RecordState = RECORD_STATE_RECORDING;
                    //设置录音起始位置
                    RecordPosition_Start = this.LastTriggerPosition - TriggerDuration_Pre;
                    // A trigger at 40 gives a start of 25; a trigger at 10 gives -5, clamped to 0.
                    if (RecordPosition_Start < 0)
                        RecordPosition_Start = 0;
                }
                else if (bufferCount > 250)//录制超时
                {

                    // More than 250 chunks (5 s) without speech ends the session. Terminated makes
                    // run exit before the STOPPED branch, so the Handler gets only
                    // RECORD_STATE_RECORD_CONTINUE.
                    this.RecordState = RECORD_STATE_RECORD_STOPPED;
                    SendMsg(RECORD_STATE_RECORD_CONTINUE);
                    Terminated = true;
                }
                break;
            case RECORD_STATE_RECORDING:
                SendMsg(RECORD_STATE_RECORDING);

                // The result is ignored; the call only advances LastTriggerPosition, so silence is
                // measured from the latest loud chunk.
                CheckWaveEnergy();

                // With maxSentenceTime 195 and 97 chunks recorded, the countdown is 1000 - 97000 /
                // 195 = 503.
                int length = (int) (1000L - 1000L * (this.BufList.size() - this.RecordPosition_Start) / maxSentenceTime);
                if (length < 0)
                    length = 0;
                // Stopping needs at least minSentenceTime chunks and then one of these: silence
                // over 30 chunks; length over max with silence over 20; length over 1.1 × max with
                // silence over 10; or length over 1.1 × max + 50 whatever the silence.
                SendMessage(MSG_TIME_LENGTH, length);

                // 句子越长，停止所需的静音时间越短
                if ((this.BufList.size() - this.RecordPosition_Start) >= minSentenceTime
                    && ((this.BufList.size() - this.LastTriggerPosition) > TriggerDuration_Stop * 3

                    || (((this.BufList.size() - this.RecordPosition_Start) > (maxSentenceTime)
                    && (this.BufList.size() - this.LastTriggerPosition) > (TriggerDuration_Stop * 2)))

                    || (((this.BufList.size() - this.RecordPosition_Start) > (maxSentenceTime * 1.1)
                    && (this.BufList.size() - this.LastTriggerPosition) > (TriggerDuration_Stop)))
                    || ((this.BufList.size() - this.RecordPosition_Start) > (maxSentenceTime * 1.1 + TriggerDuration_Start * 10))))
                {
                    //迟缓停止录制
                    this.RecordState = RECORD_STATE_RECORD_STOPPED;
                    // Keeps a 20-chunk (0.4 s) tail after the last loud chunk. With start 25, last
                    // trigger 60 and min 120, the stop is first 80, then 25 + 120 + 10 = 155, then
                    // clamped below.
                    this.RecordPosition_Stop = this.LastTriggerPosition + (TriggerDuration_Start * 4);

                    // 保证足够时间的录音
                    if ((this.RecordPosition_Stop - this.RecordPosition_Start) < minSentenceTime)
                        this.RecordPosition_Stop = this.RecordPosition_Start + minSentenceTime
                            + TriggerDuration_Stop;

                    // Limits the stop index to the last stored chunk.
                    if (this.RecordPosition_Stop >= this.BufList.size())
                        this.RecordPosition_Stop = this.BufList.size() - 1;

                    // 停止位置不早于起始位置
                    if (this.RecordPosition_Stop < this.RecordPosition_Start)
                        this.RecordPosition_Stop = this.RecordPosition_Start;

                    try
                    {
                        // Stops the microphone; the next pass of run takes the STOPPED branch.
                        this.audioRecord.stop();
                    }
                    catch (Exception ex)
                    {
                        SendError(ex.toString());
                    }
                }
                break;
        }
    }

    //检测录音缓冲中的声音能量
    private boolean CheckWaveEnergy()
    {
        if (this.BufList == null)
            return false;

        int bSize = this.BufList.size();
        // With fewer chunks than the window, nothing is checked and the result is false.
        if (bSize >= this.RecBufCountPerMonitorEvent)
        {
            for (int i = 0; i < RecBufCountPerMonitorEvent; i++)
            {
                if (WaveEnergy(BufList.get(bSize - i - 1)) > TriggerThreshold)
                {
                    // Scans newest first. With 50 chunks, if index 48 is loud (i = 1),
                    // LastTriggerPosition becomes 49.
                    this.LastTriggerPosition = bSize - i;//取bSize后面最后一个一个大于阈值的位置
                    return true;
                }
            }
        }
        return false;
    }

    //计算声音能量
    private int WaveEnergy(short[] buf)
    {
        // Any chunk shorter than 440 samples scores -1 and never triggers.
        if (buf == null)
            return -1;
        else if (buf.length < 440)
            return -1;

        // Scores each 220-sample half separately (441 / 2 is 220), so the sample at index 440 is
        // unused.
        int WW = BufChunkSize / 2;
        int[] temp = new int[WW];
        int Sum, Amplitude, ZeroCount, MaxValue = 0;
        boolean Direction = true;// true : increase

        for (int i = 0; i < 2; i++)
        {
            int k = i * BufChunkSize / 2;
            // 算平均数
            Sum = 0;
            for (int j = 0; j < WW; j++)
            {
                // Dividing by 256 scales samples to about ±128.
                temp[j] = buf[k + j] / 256;
                Sum += temp[j];
            }
            Sum /= WW;

            // 去掉直流分量
            ZeroCount = 0;
            for (int j = 0; j < WW; j++)
            {
                temp[j] = temp[j] - Sum;
            }

            // 算平均能量和波形转向次数
            Amplitude = 0;
            Amplitude += temp[0] * temp[0];

            for (int j = 1; j < WW; j++)
            {
                Amplitude += temp[j] * temp[j];
                // Counts direction reversals. Direction carries over from the first half into the
                // second.
                if (temp[j] - temp[j - 1] > 0)
                {
                    if (Direction)
                        ZeroCount++;
                    Direction = false;
                }
                else if (temp[j] - temp[j - 1] < 0)
                {
                    if (!Direction)
                        ZeroCount++;
                    Direction = true;
                }
            }
            // Mean power is found with integer division and multiplied by the reversal count.
            // Samples alternating ±1536 scale to ±6, giving 36 × 218 = 7848, which is 392 after
            // the division by 20, below 400. At ±1792 the result is 49 × 218 / 20 = 534, which
            // triggers.
            Amplitude = Amplitude / WW * ZeroCount;
            if (Amplitude > MaxValue)
                MaxValue = Amplitude;
        }

        return MaxValue / 20;
    }

    //播放录制的语音数据
    private void Play(short[] playBuf)
    {
        Message msgStart = new Message();
        // The Handler gets MESSAGE_CODE_MISS just before playback starts.
        msgStart.what = MESSAGE_CODE_MISS;
        Handler.sendMessage(msgStart);

        int playBufSize = AudioTrack.getMinBufferSize(SampleRate,
            AudioFormat.CHANNEL_OUT_MONO, AudioEncoding);

        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate, AudioFormat.CHANNEL_OUT_MONO,
            AudioEncoding, playBufSize, AudioTrack.MODE_STREAM);

        try
        {
            this.audioTrack.play();

            // For an empty buffer the track is left to run's finally block to release.
            if (playBuf == null || playBuf.length <= 0)
                return;

            // With 10000 samples and a block of 1000 shorts, ten writes are made, and the last
            // block is shortened when the length does not divide evenly.
            playBufSize /= 2;//字节数转为 short 数
            if (playBuf.length < playBufSize)
                WriteToAudioTrack(playBuf, 0, playBuf.length);
            else
            {
                int position = 0;
                WriteToAudioTrack(playBuf, position, playBufSize);

                int leftLen = playBuf.length - playBufSize;
                while (!this.Terminated && leftLen > 0)
                {
                    position += playBufSize;
                    if (leftLen < playBufSize)
                        playBufSize = leftLen;
                    WriteToAudioTrack(playBuf, position, playBufSize);
                    leftLen -= playBufSize;
                }
            }

            // Waits until the queued samples have been played before the track is released.
            while (!this.Terminated && this.audioTrack.getPlaybackHeadPosition() < playBuf.length)
                sleep(2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            SendError(e.toString());
        }
    }

    private void WriteToAudioTrack(short[] buf, int position, int bufSizeInShorts)
    {
        // A negative result is an error code. SendError sets Terminated, which stops Play's
        // remaining writes.
        int doneCnt = this.audioTrack.write(buf, position, bufSizeInShorts);
        if (doneCnt < 0)
        {
            SendError("Error on AudioTrack.write ");
        }
    }

    private short[] GetPlayBuf()
    {
        // Every stored chunk holds 441 samples, so start 10 and stop 129 give 120 chunks, or 52920
        // samples (2.4 s).
        int len = (RecordPosition_Stop - RecordPosition_Start + 1) * BufChunkSize;
        short[] buf = new short[len];
        int position = 0;

        for (int i = RecordPosition_Start; i <= RecordPosition_Stop; i++)
        {
            short[] tempBuf = BufList.get(i);
            System.arraycopy(tempBuf, 0, buf, position, tempBuf.length);
            position += tempBuf.length;
        }

        return buf;
    }

    void Terminate()
    {
        // run, playRecordBefore and Play check this between steps, so stopping takes effect at
        // their next check.
        this.Terminated = true;
    }

}
