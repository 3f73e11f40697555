/*
 * Finds the app's record directory and wraps raw PCM data in a WAV file. pcmToWav reads the PCM
 * file twice: first to total its length for the header, then to copy its bytes after the header.
 */
package com.fentero.recorder;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static String getDirPath(Context context) {
        // getExternalFilesDir is app-specific storage, and the trailing slash lets callers append
        // a bare file name.
        String dirName = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/record/";
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirName;
    }

    /**
     * PCM文件转为WAV文件
     *
     * @param pcmFilePath PCM文件
     * @param wavFilePath 导出WAV文件
     * @throws IOException
     */
    public static void pcmToWav(String pcmFilePath, String wavFilePath) throws IOException {
        FileInputStream in = new FileInputStream(pcmFilePath);
        FileOutputStream out = new FileOutputStream(wavFilePath);
        byte[] data = new byte[4096];
        // A missing PCM file throws at the first open, before the WAV file is created.
        int length = in.read(data);
        // 记录pcm文件大小，后面写到wav文件头中
        int totalAudioLen = 0;
        while (length != -1) {
            totalAudioLen += length;
            length = in.read(data);
        }
        in.close();

        WaveHeader mWaveHeader = new WaveHeader();
        // The RIFF size excludes the 8-byte RIFF tag and size field. For 32000 bytes of PCM it is
        // 32000 + 44 - 8 = 32036.
        mWaveHeader.fileLength = totalAudioLen + 44 - 8;    // 文件总长度
        mWaveHeader.FmtHdrLeth = 16;   // 格式块中音频数据的长度 一般为16
        mWaveHeader.BitsPerSample = 16; // 采样点的波形幅值大小位数
        mWaveHeader.Channels = 2;   // 通道布局 用1表示单声道，2表示双声道
        mWaveHeader.FormatTag = 0x0001; // 音频编码方式 WAVE_FORMAT_PCM=1
        mWaveHeader.SamplesPerSec = 8000;   // 采样频率
        mWaveHeader.BlockAlign = (short) (mWaveHeader.Channels * mWaveHeader.BitsPerSample / 8);    // 每个采样帧占用的字节数
        // With 2 channels of 16 bits, BlockAlign is 4 and AvgBytesPerSec is 4 * 8000 = 32000.
        mWaveHeader.AvgBytesPerSec = mWaveHeader.BlockAlign * mWaveHeader.SamplesPerSec;
        mWaveHeader.DataHdrLeth = totalAudioLen;
        byte[] wavBytes = mWaveHeader.getHeader();
        out.write(wavBytes, 0, wavBytes.length);

        // 再写入wav文件的数据块
        in = new FileInputStream(pcmFilePath);
        length = in.read(data);
        while (length != -1) {
            out.write(data, 0, length);
            length = in.read(data);
        }
        in.close();
        out.close();
    }

}
