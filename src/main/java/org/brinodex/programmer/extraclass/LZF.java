package org.brinodex.programmer.extraclass;

import com.ning.compress.lzf.ChunkDecoder;
import com.ning.compress.lzf.ChunkEncoder;
import com.ning.compress.lzf.LZFChunk;
import com.ning.compress.lzf.LZFEncoder;
import com.ning.compress.lzf.LZFException;
import com.ning.compress.lzf.util.ChunkDecoderFactory;
import com.ning.compress.lzf.util.ChunkEncoderFactory;

/**
 * Raw LZF blocks, with no chunk header, as the FSK link carries them. The block coding is done by
 * compress-lzf's chunk encoder and decoder.
 */
public class LZF
{
    /**
     * Compresses inLen bytes into out and returns the block length. Input that does not compress
     * is still written as a valid block of literal runs, so out needs room for inLen plus one
     * byte per 32 input bytes.
     */
    public static int encode(byte[] in, int inPos, int inLen, byte[] out, int outPos)
    {
        byte[] chunk = new byte[LZFEncoder.estimateMaxWorkspaceSize(inLen)];
        ChunkEncoder encoder = ChunkEncoderFactory.safeInstance();
        int chunkEnd = encoder.appendEncodedChunk(in, inPos, inLen, chunk, 0);
        encoder.close();

        // The chunk header's third byte tells whether the encoder kept the compressed block.
        if (chunk[2] == LZFChunk.BLOCK_TYPE_COMPRESSED) {
            int blockLen = chunkEnd - LZFChunk.HEADER_LEN_COMPRESSED;
            System.arraycopy(chunk, LZFChunk.HEADER_LEN_COMPRESSED, out, outPos, blockLen);
            return blockLen;
        }

        // Stored uncompressed: literal runs of at most 32 bytes, each after its length - 1.
        int o = outPos;
        for (int i = 0; i < inLen; i += 32) {
            int run = Math.min(32, inLen - i);
            out[o++] = (byte) (run - 1);
            System.arraycopy(in, inPos + i, out, o, run);
            o += run;
        }
        return o - outPos;
    }

    /**
     * Decompresses the block at inPos into outLen bytes of out. Returns outLen, or -1 for a bad
     * block.
     */
    public static int decode(byte[] in, int inPos, byte[] out, int outPos, int outLen)
    {
        // The decoder reads a first control byte even when there is nothing to decode.
        if (outLen == 0) {
            return 0;
        }
        ChunkDecoder decoder = ChunkDecoderFactory.safeInstance();
        try {
            decoder.decodeChunk(in, inPos, out, outPos, outPos + outLen);
        } catch (LZFException e) {
            return -1;
        }
        return outLen;
    }

    /**
     * Returns the decompressed size of the block in the first inLen bytes of in, or -1 if the
     * block is cut short or refers back before its start.
     */
    public static int getsize(byte[] in, int inLen)
    {
        int size = 0;
        int i = 0;
        while (i < inLen) {
            int ctrl = in[i++] & 0xFF;
            if (ctrl < 32) {
                // literal run of ctrl + 1 bytes
                int run = ctrl + 1;
                if (i + run > inLen) {
                    return -1;
                }
                i += run;
                size += run;
            } else {
                // back reference: length (ctrl >> 5) + 2, with 7 meaning an extra length byte,
                // then the low offset byte
                int len = ctrl >> 5;
                if (len == 7) {
                    if (i >= inLen) {
                        return -1;
                    }
                    len += in[i++] & 0xFF;
                }
                if (i >= inLen) {
                    return -1;
                }
                int back = ((ctrl & 0x1F) << 8) + (in[i++] & 0xFF) + 1;
                if (back > size) {
                    return -1;
                }
                size += len + 2;
            }
        }
        return size;
    }
}
