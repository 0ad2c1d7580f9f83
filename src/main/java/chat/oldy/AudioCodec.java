/*
 * Turns the first audio track of a media file into 16-bit mono PCM at a fixed rate, and writes
 * such PCM out as a WAV file. The Uri entry point runs the shared decode loop with a 32000 Hz
 * rate, a 120 s cap and a 60 s processing limit. It collects the samples as little-endian bytes
 * and then rebuilds them into a short array. The loop feeds extractor samples into a MediaCodec
 * decoder, averages channels to mono and resamples by frame counting. It also stops on thread
 * interruption, deadline or excess length.
 */
package chat.oldy;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CancellationException;

final class AudioCodec {
    /**
     * RATE is the output sample rate in Hz. MAX_SECONDS caps both the declared track duration and
     * the number of emitted samples.
     */
    static final int RATE=32000, MAX_SECONDS=120;

    static short[] decode(Context c, Uri uri) throws Exception {
        MediaExtractor ex=new MediaExtractor();
        try {
            ex.setDataSource(c,uri,null); ByteArrayOutputStream out=new ByteArrayOutputStream();
            // The sink writes each sample low byte first, matching the little-endian read below.
            // Masking keeps only the low 16 bits, so a negative sample such as -2 is written as
            // 0xFE then 0xFF.
            decode(ex,RATE,MAX_SECONDS,I18n.t("Выбери аудио длительностью до 2 минут"),60000,s->{out.write(s&255);out.write((s>>>8)&255);});
            // The minimum of 2000 bytes is 1000 samples, about 31 ms at 32000 Hz.
            byte[] bytes=out.toByteArray(); if(bytes.length<2000) throw new IOException(I18n.t("В аудиофайле слишком мало звука"));
            short[] pcm=new short[bytes.length/2]; ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm); return pcm;
        } finally {ex.release();}
    }

    /** Takes each decoded 16-bit sample in turn. */
    interface Sink { void sample(int value) throws Exception; }

    /**
     * The decode loop shared with SpeechDecoder: decodes the first audio track of ex into 16-bit
     * mono PCM at rate, handing each sample to sink. It fails with tooLong past maxSeconds, and
     * after timeLimit ms of decoding (0 for no limit).
     */
    static void decode(MediaExtractor ex,int rate,int maxSeconds,String tooLong,long timeLimit,Sink sink) throws Exception {
        MediaCodec codec=null;
        try {
            MediaFormat fmt=null;
            // Only the first track whose MIME type starts with audio/ is selected; any later
            // tracks are ignored.
            for(int i=0;i<ex.getTrackCount();i++){MediaFormat f=ex.getTrackFormat(i);if(f.getString(MediaFormat.KEY_MIME).startsWith("audio/")){ex.selectTrack(i);fmt=f;break;}}
            if(fmt==null) throw new IOException(I18n.t("В файле нет аудиодорожки"));
            // KEY_DURATION is in microseconds, so a declared length past maxSeconds is rejected
            // before decoding. Files without it are capped later by the emitted-sample count.
            if(fmt.containsKey(MediaFormat.KEY_DURATION)&&fmt.getLong(MediaFormat.KEY_DURATION)>maxSeconds*1000000L) throw new IOException(tooLong);
            codec=MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)); codec.configure(fmt,null,null,0); codec.start();
            MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
            int srcRate=fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE),srcCh=fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Any timeLimit of 0 or below leaves the deadline at Long.MAX_VALUE, so there is no
            // time limit.
            long deadline=timeLimit>0?SystemClock.elapsedRealtime()+timeLimit:Long.MAX_VALUE,frames=0,emitted=0;
            int pcmEncoding=AudioFormat.ENCODING_PCM_16BIT; boolean inEos=false,outEos=false;
            // decode, downmix to mono and resample to rate as 16-bit PCM
            while(!outEos){
                if(Thread.currentThread().isInterrupted()) throw new CancellationException();
                if(SystemClock.elapsedRealtime()>deadline) throw new IOException(I18n.t("Обработка файла заняла слишком много времени"));
                // At the end of the extractor's data, an empty buffer flagged END_OF_STREAM is
                // queued once. Otherwise the sample is queued with its timestamp and the extractor
                // advances.
                if(!inEos){int i=codec.dequeueInputBuffer(10_000);if(i>=0){ByteBuffer in=codec.getInputBuffer(i);int n=ex.readSampleData(in,0);if(n<0){codec.queueInputBuffer(i,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);inEos=true;}else{codec.queueInputBuffer(i,0,n,ex.getSampleTime(),0);ex.advance();}}}
                // Each output frame averages its channels into a value in -1..1, then repeats it
                // while srcRate*emitted < rate*frames, with no interpolation. At 48000 to 32000,
                // three frames give two samples. Values are clamped and scaled by 32767, and
                // passing rate*maxSeconds samples throws tooLong.
                int o=codec.dequeueOutputBuffer(info,10_000);
                // A format change refreshes the rate, channel count and encoding. A missing
                // encoding key counts as 16-bit, and anything other than 16-bit or float is
                // rejected.
                if(o==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){MediaFormat f=codec.getOutputFormat();srcRate=f.getInteger(MediaFormat.KEY_SAMPLE_RATE);srcCh=f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);pcmEncoding=f.containsKey(MediaFormat.KEY_PCM_ENCODING)?f.getInteger(MediaFormat.KEY_PCM_ENCODING):AudioFormat.ENCODING_PCM_16BIT;if(pcmEncoding!=AudioFormat.ENCODING_PCM_16BIT&&pcmEncoding!=AudioFormat.ENCODING_PCM_FLOAT)throw new IOException(I18n.t("Неподдерживаемый формат звука"));}
                else if(o>=0){ByteBuffer buf=codec.getOutputBuffer(o);buf.position(info.offset);buf.limit(info.offset+info.size);buf.order(ByteOrder.LITTLE_ENDIAN);int bytesPer=pcmEncoding==AudioFormat.ENCODING_PCM_FLOAT?4:2;while(buf.remaining()>=srcCh*bytesPer){double v=0;for(int i=0;i<srcCh;i++)v+=pcmEncoding==AudioFormat.ENCODING_PCM_FLOAT?buf.getFloat():buf.getShort()/32768.0;v/=srcCh;frames++;while(srcRate*emitted<(long)rate*frames){int s=(int)Math.round(Math.max(-1,Math.min(1,v))*32767);sink.sample(s);emitted++;if(emitted>(long)rate*maxSeconds)throw new IOException(tooLong);}}outEos=(info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;codec.releaseOutputBuffer(o,false);}
            }
        } finally {if(codec!=null){try{codec.stop();}catch(Exception ignored){}codec.release();}}
    }

    /**
     * Writes a 44-byte header: the RIFF size is 36 plus the data bytes, then a 16-byte fmt chunk
     * for PCM, mono, 16-bit, with byte rate rate*2 and block align 2. For example, 32000 samples
     * give 64000 data bytes and a RIFF size of 64036.
     */
    static void wav(File f,short[] p,int rate) throws IOException {
        try(FileOutputStream o=new FileOutputStream(f)){
            ByteBuffer h=ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes("US-ASCII")).putInt(36+p.length*2).put("WAVEfmt ".getBytes("US-ASCII"))
            .putInt(16).putShort((short)1).putShort((short)1).putInt(rate).putInt(rate*2).putShort((short)2).putShort((short)16).put("data".getBytes("US-ASCII")).putInt(p.length*2);
            // Samples go out low byte first through a 16 KiB buffer, and the final partial block
            // is flushed after the loop.
            o.write(h.array()); byte[] block=new byte[16*1024];int filled=0;for(short s:p){block[filled++]=(byte)s;block[filled++]=(byte)(s>>8);if(filled==block.length){o.write(block);filled=0;}}if(filled>0)o.write(block,0,filled);
        }
    }
}
