/*
 * Records 16 kHz stereo 16-bit PCM from the microphone on a background thread and saves it either
 * as a WAV file (up to API 17, JELLY_BEAN_MR1) or, on newer systems, as AAC in an MP4 container
 * through the nested encoder class. startRecord opens the AudioRecord and starts the writer
 * thread, which appends raw buffers to the file or feeds them to the encoder. pause ends that
 * thread and releases the recorder but keeps the file, so a later startRecord continues it.
 * finalizeRecord then patches the WAV header sizes or flushes and closes the encoder and muxer.
 * The isRecordedFile flag links these calls, and mediaRawSize counts captured bytes for
 * getDuration and the per-second updater callbacks.
 */
package com.melvera.ORV.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;

import com.quanotra.Common.GeographicCoord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class for audio recording. Allow to record audio in WAV format with size audio correction if android version <=4.2.2
 */
public class RecordAudio {
    /**
     *  Audio data parameters
     */
    private volatile boolean               isRecording    = false;
    /**
     * True after a successful pause and until finalizeRecord; while set, startRecord keeps the
     * existing file and byte count, and the writer thread skips writing a new WAV header.
     */
    private        boolean                 isRecordedFile = false;
    private final  int                     RECORDER_BPP            = 16;
    private final  int                     RECORDER_SAMPLERATE     = 16000;
    private final  int                     CHANELS                 = 2;
    private final  int                     WAVE_HEADER_SIZE        = 44;
    private final  int                     RECORDER_CHANNELS       = AudioFormat.CHANNEL_IN_STEREO;
    private final  int                     RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private        AudioRecord             recorder                = null;
    private        Thread                  recordingThread         = null;
    private static String                  LOG_TAG                 = "RecordAudio";
    private        Context                 mContext;
    private static String                  WAV_EXTENTION = "wav";
    volatile       RecordStatusUpdater     recordStatusUpdater;
    private        int                     bufferSize;
    /**
     * Written by the recording thread and read by getDuration on the caller's thread, hence
     * volatile; only clearFinalFile resets it.
     */
    private volatile int                   mediaRawSize  = 0;
    /**
     * 16000 samples * 2 channels * 2 bytes = 64000 bytes of PCM per second.
     */
    private final int                      byteForSecond = RECORDER_SAMPLERATE * CHANELS * (RECORDER_BPP / 8);// 8 - bits per byte
    /**
     * Created lazily by the recording thread on its first buffer, then closed and cleared by
     * finalizeRecord.
     */
    private        volatile DecodeAudio    mDecoder;
    volatile       GeographicCoord         mCoord;
    private final  boolean                 isUseWavFormat = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Only read by the encoder constructor, so on API 18 an MP4 is produced without a location,
     * and from API 19 on mCoord must be non-null.
     */
    private final  boolean                 isSetLocation  = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? false : true;//Old phones and Android version not support locations inside
    /**
     * Both formats use one fixed name, so a new recording replaces the previous file.
     */
    private final  String                  finalFileName  = isUseWavFormat? ("Wp." + WAV_EXTENTION) : "Wp.mp4";

    // Updater interface for update play timer duration
    public interface RecordStatusUpdater {
        /**
         * Invoked on the recording thread, not on the thread that set the updater.
         */
        public void updateSeconds();
    }

    /**
     * Set RecordStatusUpdater interface for notification about passed 1 sec of data.
     */
    public void setRecordStatusUpdater(RecordStatusUpdater updater) {
        // The field is volatile, so the running recording thread sees a newly set updater.
        recordStatusUpdater = updater;
    }

    /**
     * Get audio duration for timer
     * @return  Current recorded file duration
     */
    public String getDuration() {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.US);
        // Integer division drops partial seconds; e.g. 100000 bytes / 64000 gives 1.
        int currentPlayDuration = mediaRawSize / byteForSecond;
        android.util.Log.d(LOG_TAG, "Duration:" + currentPlayDuration);
        // The seconds are turned into milliseconds and formatted as minutes and seconds; e.g. 90
        // seconds shows as 01:30.
        return formatter.format(new Date(currentPlayDuration * 1000L));
    }

    /**
     * Start audio recording
     */
    public boolean startRecord(Context context, GeographicCoord coord) {
        // Must be set before clearFinalFile, because getFileName reads it.
        mContext = context;
        // Read later by the encoder constructor on the recording thread.
        mCoord   = coord;
        // A fresh recording deletes the old file and zeroes the byte count; after pause both are
        // kept so recording appends.
        if(!isRecordedFile)
            clearFinalFile();
        // The same value sizes the recorder's internal buffer and every read chunk of the writer
        // thread.
        bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
        recorder.startRecording();
        // Set before the thread starts, otherwise its while loop could see false and exit at once.
        isRecording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioDataToFile();
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
        // Returns true whenever it gets here; an exception from the recorder setup propagates to
        // the caller instead.
        return true;
    }

     /** Pause recording
      *
     */
    public boolean pause() {
        try {
            if(recorder != null) {
                // Clearing the flag ends the writer loop after its current read; join waits for
                // that, so the recorder is stopped and released only once the thread no longer
                // reads from it.
                isRecording = false;
                recordingThread.join();
                recordingThread = null;
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (IllegalStateException e) {
            // A failing stop discards the partial file and zeroes the count, so the next start
            // begins a new recording.
            clearFinalFile();
            android.util.Log.d(LOG_TAG, "incorrect file saved");
            isRecordedFile = false;
            return false;
        } catch(InterruptedException e) {
            // interruption is ignored
        }
        // Also reached when no recorder existed or the join was interrupted, so those cases still
        // mark the file as recorded.
        isRecordedFile = true;
        return true;
    }

    /**
     * Relies on pause having joined the writer thread, since both paths rewrite or close what that
     * thread writes to.
     */
    public void finalizeRecord() {
        if (isUseWavFormat)
            AddCorrectWavHeaderToFile();
        else{
            if (mDecoder != null)
                mDecoder.closeAll();
            // Cleared so the next recording builds a new encoder and muxer, which reopens the
            // output file.
            mDecoder = null;
        }
        // The next startRecord therefore deletes this file and starts over.
        isRecordedFile = false;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isRecordedFile() {
        return isRecordedFile;
    }

    /**
    * Try to delete any file with the same name if exist.
    */
    private void clearFinalFile() {
        // The result of delete is ignored, so a missing file is not an error.
        File file = new File(getFileName());
        file.delete();
        mediaRawSize = 0;
    }

    public String getFileName() {
        // Needs mContext, so it can only be used once startRecord has run.
        return mContext.getExternalFilesDir(null) + "/" + finalFileName;
    }

    public String getFileExt() {
        return isUseWavFormat? WAV_EXTENTION : "mp4";
    }

    /**
     *  Save behavior is next:
     *  1. Create file stream
     *  2. Write wav file header first !!! It's need for android devices <=4.2.2
     *  3. Write audio streem raw data
     *  !!!!! Correct audio stream header if build with devices lower android 4.2.2
     *  If it's devices >= Android 4.3.0 then it will be stored aac compressed in mp4 container
     */
    private void writeAudioDataToFile() {
        // Every read requests a full buffer of this length.
        byte data[] = new byte[bufferSize];
        FileOutputStream os = null;
        try{
            if(isUseWavFormat) {
                os = new FileOutputStream(getFileName(), true); //Append mode, so a continued recording goes on in the same file
                // Writes a placeholder header with zero sizes only for a new file; a continued
                // file already has one, and finalizeRecord later overwrites it with real sizes.
                if(!isRecordedFile)
                    getWavHeaderStreem(0, 0).writeTo(os);
            }
        } catch (FileNotFoundException e) {
            android.util.Log.e(LOG_TAG, "Creating file for audio streem Error:" + e.toString());
        } catch (IOException e) {
            android.util.Log.e(LOG_TAG, "Creating file header for audio streem Error:" + e.toString());
        }
        // Bytes read since the last updater call.
        int updaterFactor = 0;
        while (isRecording) {
            int readed = recorder.read(data, 0, bufferSize);
            // Adds the requested chunk size per pass; e.g. with a 4096-byte buffer the updater
            // fires on the 16th pass, when 65536 >= 64000.
            mediaRawSize += bufferSize;
            updaterFactor += bufferSize;
            android.util.Log.d(LOG_TAG, "Readed size:" + mediaRawSize);
            if(updaterFactor >= byteForSecond) {
                // Reset to zero rather than reduced by 64000, so each second's count restarts from
                // the current pass.
                updaterFactor = 0;
                if (recordStatusUpdater != null)
                    recordStatusUpdater.updateSeconds();
            }
            //write the raw data to the wav file or pass it to the encoder
            if (AudioRecord.ERROR_INVALID_OPERATION != readed) {
                // An IOException here is logged and the loop keeps reading.
                try {
                    if(isUseWavFormat) {
                        // If opening the stream failed, os is null and the data is dropped while
                        // the loop continues.
                        if(os != null)
                            os.write(data);
                    } else{
                        // A constructor IOException is caught below, leaving mDecoder null, so
                        // creation is tried again on the next buffer.
                        if(mDecoder == null)
                            mDecoder = new DecodeAudio();
                        mDecoder.putRawData(data);
                    }
                } catch (IOException e) {
                    android.util.Log.e(LOG_TAG, "Saving audio file Error:" + e.toString());
                }
            }
        }
        if(os != null) {
            try {
                os.close();
            } catch (IOException e) {
                android.util.Log.d(LOG_TAG, "File stream close error:" + e.toString());
            }
        }
    }
    /**
     * Devices lower Android 4.3.0 write the data without correct sizes in the header.
     * Set correct header size (2 position with 4 bytes) and correct data size. Both values is sum of realtime written bytes
     */
    private void AddCorrectWavHeaderToFile() {
        try {
            // Mode "rws" makes each write go synchronously to storage with its metadata.
            RandomAccessFile rFile = new RandomAccessFile(getFileName(), "rws");
            rFile.seek(0); //position for the header(wav header)
            // Audio length is the file size minus the 44-byte header; e.g. a 64044-byte file gives
            // totalAudioLen 64000 and totalDataLen 64036.
            long totalAudioLen = rFile.getChannel().size() - WAVE_HEADER_SIZE;
            long totalDataLen  = totalAudioLen + WAVE_HEADER_SIZE - 8;

            // Overwrites only the first 44 bytes in place, leaving the audio data after them
            // untouched.
            rFile.write(getWavHeaderStreem(totalAudioLen, totalDataLen).toByteArray());
            rFile.close();
        } catch (FileNotFoundException e) {
            android.util.Log.e(LOG_TAG, "Can't find file for copy:" + e.toString());
        } catch (IOException e) {
            android.util.Log.e(LOG_TAG, "Audio file error:" + e.toString());
        }
    }

    /**
     * @param totalAudioLen - audio file size should be set in header //position 40
     * @param totalDataLen - with header size //position 4
     * @throws IOException
     */
    private ByteArrayOutputStream getWavHeaderStreem(long totalAudioLen, long totalDataLen) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream(WAVE_HEADER_SIZE);
        long longSampleRate = RECORDER_SAMPLERATE;
        int channels        = CHANELS;
        // 16 * 16000 * 2 / 8 = 64000 bytes per second.
        long byteRate       = RECORDER_BPP * RECORDER_SAMPLERATE * channels / 8;

        DataOutputStream outEx = new DataOutputStream(header);
        // DataOutputStream.writeInt is big-endian while WAV needs little-endian, so these write
        // the low byte first; write(int) keeps only the lowest 8 bits of each shift.
        class WriteHelper { // little-endian writers
            private void writeInt(int val, DataOutputStream out) throws IOException {
                out.write(val >> 0);
                out.write(val >> 8);
                out.write(val >> 16);
                out.write(val >> 24);
            }
            private void writeShort(short val, DataOutputStream out) throws IOException {
                out.write(val >> 0);
                out.write(val >> 8);
            }
        }
        WriteHelper helper = new WriteHelper();

        // The fields below add up to 44 bytes: 4+4+8+4+2+2+4+4+2+2+4+4, matching WAVE_HEADER_SIZE.
        outEx.writeBytes("RIFF");
        helper.writeInt((int) totalDataLen, outEx); // RIFF chunk size
        outEx.writeBytes("WAVEfmt ");
        helper.writeInt(16, outEx); // 4 bytes: size of "fmt " chunk
        helper.writeShort((short) 1, outEx); // format = 1 (PCM)
        helper.writeShort((short) channels, outEx);

        helper.writeInt((int) longSampleRate, outEx);
        helper.writeInt((int) byteRate, outEx); // byteRate = SampleRate * NumChannels * BitsPerSample/8
        // 2 channels * 16 / 8 = 4 bytes per stereo frame.
        helper.writeShort((short) (channels * RECORDER_BPP / 8), outEx); // block align
        helper.writeShort((short) RECORDER_BPP, outEx); // bits per sample
        outEx.writeBytes("data");
        helper.writeInt((int) totalAudioLen, outEx); // Number of bytes in the audio data chunk
        return header;
    }

    /**
     * Encodes raw PCM chunks to AAC-LC at 128 kbit/s and writes them into an MP4 muxer at
     * getFileName(); the writer thread builds it lazily and feeds it through putRawData, and
     * finalizeRecord shuts it down with closeAll. It is only reached when isUseWavFormat is false,
     * i.e. API 18 and up.
     */
    @SuppressLint("NewApi")
    class DecodeAudio {
        /**
         * MediaCodec's dequeue calls take microseconds, so each waits up to 5 ms.
         */
        private static final int 		CODEC_TIMEOUT_IN_MS 				= 5000;
        private static final int    COMPRESSED_AUDIO_FILE_BIT_RATE      = 128000;
        private static final String    COMPRESSED_AUDIO_FILE_MIME_TYPE     = "audio/mp4a-latm";
        private static final String    COMPRESSED_AUDIO_FILE_EXT           = "mp4";
        private static final String    COMPRESSED_AUDIO_FILE_NAME          = "Wp." + COMPRESSED_AUDIO_FILE_EXT;

        private final MediaCodec.BufferInfo     outBuffInfo = new MediaCodec.BufferInfo();
        private final MediaFormat               mOutputFormat;
        /**
         * Field initializers run before the constructor body, so the muxer opens its output file
         * as soon as the object is built.
         */
        private final String                    mPathToFile = getFileName();
        private final MediaMuxer                mMux        = new MediaMuxer(mPathToFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        private final MediaCodec                mCodec;
        /**
         * Total PCM bytes queued so far; the timestamps are derived from it.
         */
        private long                            mBytesRead;
        /**
         * Timestamp in microseconds given to the next queued input buffer.
         */
        private long                            presentationTimeUs;
        private int 							mTrackInd;
        /**
         * The muxer only starts on the first output-format change; closeAll uses this to skip stop
         * on a muxer that never started.
         */
        private boolean                         mMuxStarted;

        public DecodeAudio() throws IOException {

            if(isSetLocation)
                mMux.setLocation((float) mCoord.getLatitude(), (float) mCoord.getLongitude());

            mOutputFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE,
                    RECORDER_SAMPLERATE, CHANELS); //!!!Set in release channels count, Recorder always recording stereo
            mOutputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            mOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, COMPRESSED_AUDIO_FILE_BIT_RATE);
            mCodec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
            mCodec.configure(mOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
        }

        public void putRawData(byte[] data) {
            // Index-based buffer arrays; indexes returned by dequeueInputBuffer refer into this
            // array.
            ByteBuffer[] codecInputBuffers  = mCodec.getInputBuffers(); // Note: Array of buffers

            // If no buffer frees up within the timeout, this chunk is not encoded and not counted,
            // so timestamps advance only with queued data.
            int inputBufIndex = mCodec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS); // codec input buffer index
            if (inputBufIndex >= 0) {//If codec ready
              ByteBuffer dstBuf   = codecInputBuffers[inputBufIndex];//FillBuffer
              dstBuf.put(data);
              mBytesRead += data.length;

                mCodec.queueInputBuffer(inputBufIndex,
                    0,	// offset
                    data.length, //size
                    presentationTimeUs,
                    0); // flags
                // Computed after queueing, so the first buffer gets 0 and each later one starts
                // where the previous ended; e.g. after two 4096-byte chunks, 1000000 * 8192 /
                // 64000 = 128000 us.
                presentationTimeUs = 1000000L * mBytesRead / byteForSecond;
            }

            // Pulls encoded output after every input so the codec does not stall with full output
            // buffers.
            drain(false);
        }

        /**
         * Drains every output the codec has ready before returning to recording; with the end of
         * the stream queued, every output up to that end.
         */
        private void drain(boolean toEnd) {
            ByteBuffer[] codecOutputBuffers = mCodec.getOutputBuffers();
            int outputBufIndex = 0;
            // Without toEnd the loop stops at the first INFO_TRY_AGAIN_LATER; with toEnd it keeps
            // polling until an output flagged END_OF_STREAM arrives. Starting the index at 0 makes
            // the body run at least once.
            while (toEnd || outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                outputBufIndex = mCodec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_MS);
                if (outputBufIndex >= 0) {
                    ByteBuffer encodedData = codecOutputBuffers[outputBufIndex];
                    encodedData.position(outBuffInfo.offset);
                    encodedData.limit(outBuffInfo.offset + outBuffInfo.size);
                    // Codec-config data reaches the muxer through the output format passed to
                    // addTrack, so it is not written as a sample, and empty buffers are released
                    // unwritten as well.
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                            || outBuffInfo.size == 0){
                        mCodec.releaseOutputBuffer(outputBufIndex, false);
                    }else{
                        // writeSampleData needs a started muxer; the format-change branch starts
                        // it before the first real output.
                        mMux.writeSampleData(mTrackInd, codecOutputBuffers[outputBufIndex], outBuffInfo);
                        mCodec.releaseOutputBuffer(outputBufIndex, false);
                    }
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                }else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = mCodec.getOutputFormat();
                    android.util.Log.v(LOG_TAG, "Output format changed - " + outputFormat);
                    // A muxer can only start after all tracks are added; with a single audio track
                    // it starts right away.
                    mTrackInd = mMux.addTrack(outputFormat);
                    mMux.start();
                    mMuxStarted = true;
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    android.util.Log.e(LOG_TAG, "Output buffers changed during encode!");
                    // Later indexes refer to the new array, so it must be fetched again.
                    codecOutputBuffers = mCodec.getOutputBuffers();
                } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // NO OP
                } else {
                    android.util.Log.e(LOG_TAG, "Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
                }
            }
        }

        void closeAll() {
            // End of stream is signalled by an empty buffer that carries the last timestamp.
            int inputBufIndex = mCodec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);
            if (inputBufIndex >= 0)
                mCodec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Waits for the end of stream only if it was queued; otherwise it does a normal drain,
            // since waiting for an end that was never sent would not return.
            drain(inputBufIndex >= 0);
            mCodec.stop();
            mCodec.release();
            // Stopping a muxer that was never started would throw, hence the flag check.
            if (mMuxStarted)
                mMux.stop();
            mMux.release();
        }
    }
}
