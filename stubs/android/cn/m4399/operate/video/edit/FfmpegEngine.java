/*
 * Stand-in for the ffmpeg engine the SDK hands its commands to (no such engine is in this build).
 * It takes the arguments FfmpegCommand builds, "-ss <ms>ms -i <in> -t <ms>ms ... <out>", and cuts that
 * part out with Android's own MediaExtractor and MediaMuxer, copying the video and audio samples.
 */
package cn.m4399.operate.video.edit;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

public class FfmpegEngine {
    public interface Progress {
        void onProgress(float progress);
    }

    /**
     * Returns 0 when the output is written, 1 on a bad command or media error, 255 when interrupted.
     */
    public static int execute(String[] args, Progress progress) {
        long startUs = 0, durationUs = Long.MAX_VALUE;
        String in = null;
        try {
            // Only -ss, -t, -i and the last argument are read here; any other option in the
            // command, such as a codec, filter or size setting that ffmpeg would apply, is
            // skipped, and the samples are copied unchanged.
            for (int i = 0; i < args.length - 1; i++) {
                if ("-ss".equals(args[i])) startUs = millis(args[++i]) * 1000;
                else if ("-t".equals(args[i])) durationUs = millis(args[++i]) * 1000;
                else if ("-i".equals(args[i])) in = args[++i];
            }
        } catch (NumberFormatException e) {
            return 1;
        }
        String out = args.length > 0 ? args[args.length - 1] : null;
        if (in == null || out == null || out.startsWith("-") || durationUs <= 0) return 1;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(in);
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1 << 20;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    tracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long endUs = durationUs == Long.MAX_VALUE ? Long.MAX_VALUE : startUs + durationUs;
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
                if (Thread.currentThread().isInterrupted()) return 255;
                long time = extractor.getSampleTime();
                boolean key = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                info.set(0, size, Math.max(0, time - startUs), key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                if (progress != null && endUs != Long.MAX_VALUE)
                    progress.onProgress(Math.min(1f, Math.max(0, time - startUs) / (float) durationUs));
                extractor.advance();
            }
            muxer.stop();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static long millis(String value) {
        return Long.parseLong(value.endsWith("ms") ? value.substring(0, value.length() - 2) : value);
    }
}
