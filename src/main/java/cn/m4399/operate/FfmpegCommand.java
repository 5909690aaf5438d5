/*
 * Builds an ffmpeg argument list in call order. Each builder method appends a flag and its value
 * and returns this for chaining, and toArray copies the list into a String array. Nothing is
 * checked or reordered, so callers must add options such as -ss and -i in the order ffmpeg
 * expects.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

public class FfmpegCommand {
    private final List<String> args = new ArrayList<>();

    /**
     * Adds the ms unit that ffmpeg accepts in time values, e.g. 1500 becomes "1500ms".
     */
    private String formatMillis(long millis) {
        return millis + "ms";
    }

    public FfmpegCommand size(int width, int height) {
        this.args.add("-s");
        // e.g. width 1280 and height 720 give "1280x720".
        this.args.add(width + "x" + height);
        return this;
    }

    public FfmpegCommand seek(long seekTime) {
        this.args.add("-ss");
        this.args.add(this.formatMillis(seekTime));
        return this;
    }

    public FfmpegCommand format(String format) {
        this.args.add("-f");
        this.args.add(format);
        return this;
    }

    public FfmpegCommand input(String input) {
        this.args.add("-i");
        this.args.add(input);
        return this;
    }

    /**
     * Appends one token with no paired flag; it does the same as addArg.
     */
    public FfmpegCommand addRaw(String raw) {
        this.args.add(raw);
        return this;
    }

    public FfmpegCommand videoCodec(String codec) {
        this.args.add("-vcodec");
        this.args.add(codec);
        return this;
    }

    public FfmpegCommand vsync(String value) {
        this.args.add("-vsync");
        this.args.add(value);
        return this;
    }

    public FfmpegCommand audioCodec(String codec) {
        this.args.add("-acodec");
        this.args.add(codec);
        return this;
    }

    public FfmpegCommand duration(long duration) {
        this.args.add("-t");
        this.args.add(this.formatMillis(duration));
        return this;
    }

    public FfmpegCommand overwrite() {
        this.args.add("-y");
        return this;
    }

    /**
     * Empties the list so the object can be reused. It is the only mutator that does not return
     * this.
     */
    public void clear() {
        this.args.clear();
    }

    public FfmpegCommand keyFrames(String frames) {
        this.args.add("-force_key_frames");
        this.args.add(frames);
        return this;
    }

    public FfmpegCommand frameRate(float rate) {
        this.args.add("-r");
        // Float.toString adds a decimal part, e.g. 30 becomes "30.0".
        this.args.add(Float.toString(rate));
        return this;
    }

    public FfmpegCommand threads(int threads) {
        this.args.add("-threads");
        this.args.add(Integer.toString(threads));
        return this;
    }

    public FfmpegCommand addArg(String arg) {
        this.args.add(arg);
        return this;
    }

    public String[] toArray() {
        // Returns a new array, so later builder calls do not change it.
        return this.args.toArray(new String[0]);
    }
}
