/*
 * Records microphone audio on Android in two ways. The public test and test2 pair starts and stops
 * a MediaRecorder that writes MPEG-4/AAC into a file under the app's external files directory. A
 * second path, createAudioRecord then startRecord then stopRecord, reads 16-bit mono PCM at 44100
 * Hz from AudioRecord. It does this on a background thread and writes each chunk to a raw .pcm
 * file and to a WAV file, whose 44-byte header gets its real sizes written back at stop. Both
 * paths share FILE_NAME and tmpWavFile as the output location, and the thread polls isRecording to
 * know when to finish.
 */
package io.dcloud.ptgRelease.WindEars;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SpeechTest {
    /**
     * Created fresh on each mediaRecorderTest call and released by mediaRecorderStop or when
     * starting fails; once released it cannot be used again.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Path prefix shared by both recording paths: the external files directory plus the folder
     * name, with output file names appended straight onto it.
     */
    private String FILE_NAME = "";
    private static  final String TMP_FOLDER_NAME = "AnWindEar";//存文件用的文件夹


    //往外面暴露的调用方法()
    /** Context context 用于获取存储路径 */
    public void test(Context context) throws IOException {
        mediaRecorderTest(context);     //媒体录音工具录音
    }

    /**
     * Needs a successful test call first: before one, mMediaRecorder is still null, and a second
     * call reaches a recorder that is already released.
     */
    public void test2() throws IOException {
        mediaRecorderStop();
    }

    /**
     * Set by createAudioRecord, read from by the recording thread, and cleared to null by
     * stopRecord.
     */
    private AudioRecord audioRecord = null;

    /**
     * Sets up the PCM path and starts it at once; the buffer size found here is also the chunk
     * size the thread reads and the placeholder size in the first WAV header.
     */
    private void createAudioRecord(Context context){
        FILE_NAME = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + TMP_FOLDER_NAME;

        tmpWavFile = new File(FILE_NAME + "testwav.wav");

        // 音频源
        int audioSource = MediaRecorder.AudioSource.MIC;
        // 录音的采样频率
        int sampleRateInHz = 44100;
        // 录音的声道，单声道
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        // 量化的精度
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // Returns the smallest buffer, in bytes, that the device accepts for this rate, channel
        // layout and sample format.
        recordBufsize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        Log.i("audioRecordTest", "size->" + recordBufsize);

        //实例化AudioRecord
        audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, recordBufsize);

        startRecord();

    }

    private Thread recordingThread;
    private int recordBufsize  = 0;
    /**
     * Loop condition of the recording thread: startRecord sets it and stopRecord clears it.
     */
    private boolean isRecording = false;

    private void startRecord() {
        Log.i("audioRecordTest", "2222" );
        // A second start returns here, so no second thread reads from the same AudioRecord into
        // the same files.
        if(isRecording){
            return;
        }
        Log.i("audioRecordTest", "1111" );

        isRecording = true;

        //启用 AudioRecord 进行录音
        audioRecord.startRecording();
        Log.i("audioRecordTest", "开始录音");

        //创建一个线程，在线程中进行录音操作，并保存为文件
        recordingThread = new Thread(() -> {
            // At 16-bit mono each sample takes 2 bytes, so one buffer holds recordBufsize / 2
            // samples.
            byte[] bytes = new byte[recordBufsize];
            File file = new File(FILE_NAME+"test.pcm");

            FileOutputStream out = null , wavOut = null;
            try {
                if (!file.exists()) {
                    //按照目录创建文件
                    file.createNewFile();
                    Log.i("audioRecordTest", "创建录音文件->" + FILE_NAME);
                }

                //创建文件输出流
                out = new FileOutputStream(file);

                if(!tmpWavFile.exists()){
                    tmpWavFile.createNewFile();
                }
                // FileOutputStream truncates, so each recording replaces the earlier contents of
                // both files.
                wavOut = new FileOutputStream(tmpWavFile);
                // The sizes written here come from recordBufsize, because the real PCM length is
                // known only when stopRecord rewrites the header.
                writeWavFileHeader(wavOut,recordBufsize,44100,1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The loop ends once stopRecord clears isRecording, and never runs if opening the .pcm
            // stream failed and out is still null.
            while (out != null && isRecording == true) {
                int read = audioRecord.read(bytes, 0, recordBufsize);
                // A read returning ERROR_INVALID_OPERATION skips the chunk; any other result
                // writes the buffer to both files, so the .pcm file and the WAV body hold the same
                // bytes.
                if (AudioRecord.ERROR_INVALID_OPERATION == read) {
                } else {
                    //获取到的录音数据写入文件
                    try {
                        out.write(bytes);
                        wavOut.write(bytes);
                        Log.i("audioRecordTest", "写录音数据->" + read);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The thread closes both streams itself after the loop, so the WAV file has its full
            // length only once the thread has finished.
            try {
                if(out != null)
                    out.close();
                if(wavOut != null)
                    wavOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        //启动录音线程
        recordingThread.start();

    }
    private File tmpWavFile;
    /**
     * Clearing isRecording first lets the thread's loop exit; setting audioRecord to null
     * afterwards means a later call skips stop and release.
     */
    private void stopRecord() throws IOException {
        isRecording = false;
        if (null != audioRecord) {
            //停止录音，并释放资源
            audioRecord.stop();
            Log.i("audioRecordTest", "停止录音");
            audioRecord.release();
            audioRecord = null;
            recordingThread = null;
        }

        // Rewrites the 44-byte header in place so its size fields count the PCM data after it.
        RandomAccessFile raf = new RandomAccessFile(tmpWavFile, "rw");
        // One second of audio is 88200 bytes, so a file length of 88244 gives dataSize 88200.
        byte[] headerData = generateWavFileHeader(tmpWavFile.length() - 44,44100,1);
        raf.seek(0); // 将指针移动到输出文件头部
        raf.write(headerData); // 覆盖原有头部数据
        raf.close();
    }

    private void writeWavFileHeader(FileOutputStream os, long pcmFileSize, long sampleRate, int channelCount) throws IOException {
        byte[] headerData = generateWavFileHeader(pcmFileSize,sampleRate, channelCount);
        os.write(headerData, 0, headerData.length);

    }

    /**
     * Builds the 44-byte RIFF/WAVE header for 16-bit PCM, with every multi-byte field
     * little-endian. For 44100 Hz mono, byteRate is 88200 and block align is 2. A dataSize of
     * 88200 makes totalDataLen 88236 and the data-size bytes 0x88 0x58 0x01 0x00.
     */
    private byte[] generateWavFileHeader(long dataSize, long sampleRate, int channelCount) {
        long totalDataLen = dataSize + 36; // 总数据长度
        long byteRate = sampleRate * 2 * channelCount; // 采样字节率（每秒数据字节数）
        byte[] headerData = new byte[44]; // wav文件头部一共有44个字节

        headerData[0] = 'R';
        headerData[1] = 'I';
        headerData[2] = 'F';
        headerData[3] = 'F'; // "RIFF"

        // Each shift and mask takes one byte, lowest first, so only the low 32 bits of the value
        // reach the header.
        headerData[4] = (byte) (totalDataLen & 0xff);
        headerData[5] = (byte) ((totalDataLen >> 8) & 0xff);
        headerData[6] = (byte) ((totalDataLen >> 16) & 0xff);
        headerData[7] = (byte) ((totalDataLen >> 24) & 0xff); // 文件大小减去8个字节

        headerData[8] = 'W';
        headerData[9] = 'A';
        headerData[10] = 'V';
        headerData[11] = 'E'; // "WAVE"

        headerData[12] = 'f';
        headerData[13] = 'm';
        headerData[14] = 't';
        headerData[15] = ' '; // "fmt "

        headerData[16] = 16; // 格式数据长度（Linear PCM直接设置为16）
        headerData[17] = 0;
        headerData[18] = 0;
        headerData[19] = 0; // 格式数据长度

        headerData[20] = 1; // 音频编码方式（1表示PCM）
        headerData[21] = 0;

        headerData[22] = (byte) channelCount; // 声道数量
        headerData[23] = 0;

        headerData[24] = (byte) (sampleRate & 0xff);
        headerData[25] = (byte) ((sampleRate >> 8) & 0xff);
        headerData[26] = (byte) ((sampleRate >> 16) & 0xff);
        headerData[27] = (byte) ((sampleRate >> 24) & 0xff); // 采样率

        headerData[28] = (byte) (byteRate & 0xff);
        headerData[29] = (byte) ((byteRate >> 8) & 0xff);
        headerData[30] = (byte) ((byteRate >> 16) & 0xff);
        headerData[31] = (byte) ((byteRate >> 24) & 0xff); // 采样字节率

        headerData[32] = (byte) (2 * channelCount); // 数据块大小（2表示16-bit采样大小）
        headerData[33] = 0;

        headerData[34] = 16; // 位数大小（16-bit）
        headerData[35] = 0;

        headerData[36] = 'd';
        headerData[37] = 'a';
        headerData[38] = 't';
        headerData[39] = 'a'; // "data"

        headerData[40] = (byte) (dataSize & 0xff);
        headerData[41] = (byte) ((dataSize >> 8) & 0xff);
        headerData[42] = (byte) ((dataSize >> 16) & 0xff);
        headerData[43] = (byte) ((dataSize >> 24) & 0xff); // 数据大小
        return headerData;
    }



    //另一种录音方式，媒体录音工具，以MPEG_4/AAC写入文件
    private void mediaRecorderTest(Context context) throws IOException {
        // MediaRecorder needs this order: source, then output format, then encoder, then output
        // file, then prepare before start; calls out of order throw IllegalStateException.
        mMediaRecorder = new MediaRecorder();
        try {
            //设置录音采集设备
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置输出格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            //设置音频编码
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            FILE_NAME = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + TMP_FOLDER_NAME;

            // The tmpWavFile path is reused as the output file, and the bytes written there are
            // MPEG-4 with AAC audio.
            tmpWavFile = new File(FILE_NAME + "testwav.wav");
            mMediaRecorder.setOutputFile(tmpWavFile.getAbsolutePath());

            //准备、开始
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // A recorder that fails to start still holds the microphone until it is released.
            mMediaRecorder.release();
            // Rethrown after release so the caller of test sees why recording did not start.
            throw e;
        }
    }

    /**
     * stop finalizes the output file and release frees the recorder; a new test call is needed to
     * record again.
     */
    private void mediaRecorderStop(){
        mMediaRecorder.stop();
        mMediaRecorder.release();
    }

}
