package jp.co.dradania.exilimcore.media;

/**
 * IMA/DVI ADPCM (the Intel/Microsoft block layout, StsdAtom.DVI_INTEL_IMA_FORMAT) to 16-bit PCM.
 * A block starts with a 4-byte header per channel (first sample, little-endian int16; step index;
 * a reserved byte), which is also the block's first sample. The 4-bit codes follow, low nibble first,
 * in 4-byte groups (8 samples) per channel, the channels taking turns.
 */
public class ADPCMDecoder {

    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    /**
     * Decodes one stereo block into outL as interleaved L/R samples.
     *
     * @param outL     receives samplesPerBlock * 2 samples
     * @param outR     the same array as outL (the samples are interleaved)
     * @param outBytes size of the output in bytes (samplesPerBlock * 2 channels * 2 bytes)
     * @param in       one block
     * @param samplesPerBlock samples per channel in the block
     * @param extCode  1: interleaved stereo
     * @return the number of samples written
     */
    public static int fPCMDl_Strb_SetFrameADPCM2ch(short[] outL, short[] outR, int outBytes, byte[] in,
                                                    int samplesPerBlock, int extCode) {
        int samples = Math.min(samplesPerBlock, outBytes / 4);
        decode(outL, in, samples, 2, 0);
        decode(outL, in, samples, 2, 1);
        return samples * 2;
    }

    /**
     * Decodes one mono block.
     *
     * @param out      receives samplesPerBlock samples
     * @param out2     the same array as out
     * @param outBytes size of the output in bytes (samplesPerBlock * 2 bytes)
     * @param extCode  0: mono
     * @return the number of samples written
     */
    public static int fPCMDl_Strb_SetFrameADPCM(short[] out, short[] out2, int outBytes, byte[] in,
                                                 int samplesPerBlock, int extCode) {
        int samples = Math.min(samplesPerBlock, outBytes / 2);
        decode(out, in, samples, 1, 0);
        return samples;
    }

    private static void decode(short[] out, byte[] in, int samples, int channels, int channel) {
        int header = channel * 4;
        int predictor = (short) ((in[header] & 0xFF) | (in[header + 1] << 8));
        int index = Math.max(0, Math.min(88, in[header + 2] & 0xFF));
        out[channel] = (short) predictor;
        for (int n = 1; n < samples; n++) {
            // n-1 counts the coded samples: 8 per 4-byte group, each channel's group in turn
            int k = n - 1;
            int pos = 4 * channels + (k / 8) * 4 * channels + channel * 4 + (k % 8) / 2;
            if (pos >= in.length) {
                break;
            }
            int code = (k % 2 == 0) ? (in[pos] & 0x0F) : ((in[pos] >> 4) & 0x0F);
            int step = STEP_TABLE[index];
            int diff = step >> 3;
            if ((code & 4) != 0) diff += step;
            if ((code & 2) != 0) diff += step >> 1;
            if ((code & 1) != 0) diff += step >> 2;
            predictor += (code & 8) != 0 ? -diff : diff;
            predictor = Math.max(-32768, Math.min(32767, predictor));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
            out[n * channels + channel] = (short) predictor;
        }
    }
}
