package app.stream;

import java.nio.ByteBuffer;

public class FlvTags {

    /**
     * Prefixes two FLV audio header bytes, so the result is two bytes longer; e.g. 100 AAC bytes
     * give 102.
     */
    public static ByteBuffer wrapAacPacket(ByteBuffer aac)
    {
        ByteBuffer data_aac = ByteBuffer.allocateDirect(aac.remaining()+2);
        data_aac.put((byte) 0xAF); //0-3 - audio clipping, 4-7 - 10 = AAC
        data_aac.put((byte) 0x00); //AACAUDIODATA: 0 - AAC sequence header
        data_aac.put(aac);
        data_aac.flip();

        // Flips the source after put has consumed it, so its limit becomes the old position.
        aac.flip();

        return data_aac;
    }

    /**
     * Builds an AVC FLV tag holding a decoder configuration record, then the NAL with a two-byte
     * length.
     */
    public static ByteBuffer buildVideoTag(ByteBuffer sps_pps, ByteBuffer nal)
    {
        // Skips the four-byte start prefix of each input before sizes are taken.
        sps_pps.getInt();
        nal.getInt();

        // Ninety-nine spare bytes cover the fixed header fields; the limit is trimmed by flip.
        ByteBuffer data_nal = ByteBuffer.allocateDirect(
                sps_pps.remaining() + nal.remaining() + 99
        );

        int sps_pps_size = sps_pps.remaining();
        int nal_data_size = nal.remaining();

        data_nal.put((byte) 0x17); //0-3 - клипинг видео IDR yes, 4-7 - кодек 7=AVC
        data_nal.put((byte) 0x00); //AVCVIDEODATA: 0 - AVC sequence header
        data_nal.put((byte) 0x00); //AVCVIDEODATA: 0-2 composition time
        data_nal.put((byte) 0x00); //AVCVIDEODATA: 0-2 composition time
        data_nal.put((byte) 0x00); //AVCVIDEODATA: 0-2 composition time

        data_nal.put((byte) 1); //version
        // Reads the backing array directly, so sps_pps must be array-backed, with at least eight
        // bytes.
        data_nal.put(sps_pps.array()[5]); //profile
        data_nal.put(sps_pps.array()[6]); //profile compat
        data_nal.put(sps_pps.array()[7]); //level
        data_nal.put((byte) -1); //nal length mark, size-1 (3) + reserved (6bits) = always set to 0xFF
        data_nal.put((byte) -31); //sps count = 1 & reserved, 0xE1 = all bits are set to 1, afterwards we take the bottom part rawCount 0x01
        // Sizes are written big-endian in two bytes, so lengths above 65535 lose their high bits.
        data_nal.put((byte)((sps_pps_size >> 8) & 0xFF)); //rawCount nal size
        data_nal.put((byte)(sps_pps_size & 0xFF)); //rawCount nal size;
        data_nal.put(sps_pps);

        data_nal.put((byte) 1); //pps count

        //NALlength
        data_nal.put((byte)((nal_data_size >> 8) & 0xFF)); //rawCount nal size
        data_nal.put((byte)(nal_data_size & 0xFF)); //rawCount nal size;

        data_nal.put(nal);

        data_nal.flip();

        return data_nal;

    }

    /**
     * Copies the whole buffer from position zero into a heap buffer; afterwards the source is
     * flipped, so its limit becomes its old limit.
     */
    public static ByteBuffer copyBuffer(ByteBuffer buff)
    {
        ByteBuffer out = ByteBuffer.allocate(buff.limit());
        buff.rewind();
        out.put(buff);
        out.flip();
        buff.flip();

        return out;
    }
}
