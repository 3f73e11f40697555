/*
 * Builds the fixed header of a PCM WAV file from public fields that must be set first. getHeader
 * writes the ASCII tags "RIFF", "WAVEfmt " and "data", with each field placed between them in
 * declaration order. That gives 4+4+8+4+2+2+4+4+2+2+4+4 = 44 bytes.
 */
package com.fentero.recorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * WAV文件头：FileUtils.pcmToWav 设置各字段，getHeader 按字段生成 44 字节的 RIFF/WAVE 头（小端序）。
 */
public class WaveHeader {
    public int fileLength;
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    public int DataHdrLeth;

    public byte[] getHeader() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(44);
        bos.write("RIFF".getBytes());
        writeInt(bos, fileLength);
        bos.write("WAVEfmt ".getBytes());
        writeInt(bos, FmtHdrLeth);
        writeShort(bos, FormatTag);
        writeShort(bos, Channels);
        writeInt(bos, SamplesPerSec);
        writeInt(bos, AvgBytesPerSec);
        writeShort(bos, BlockAlign);
        writeShort(bos, BitsPerSample);
        bos.write("data".getBytes());
        writeInt(bos, DataHdrLeth);
        return bos.toByteArray();
    }

    /**
     * Keeps only the low 16 bits, low byte first, so 0x0102 is written as 02 01.
     */
    private static void writeShort(ByteArrayOutputStream bos, int s) throws IOException {
        bos.write(new byte[]{(byte) s, (byte) (s >> 8)});
    }

    /**
     * Writes all four bytes low byte first, so 16 becomes 10 00 00 00.
     */
    private static void writeInt(ByteArrayOutputStream bos, int n) throws IOException {
        bos.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
    }
}
