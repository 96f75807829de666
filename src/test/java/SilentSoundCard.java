/*
 * Answers Java Sound's mixer lookup with one mixer built as a dynamic proxy that offers only
 * source data lines. Each line it hands out is a second proxy, whose format, open flag and frame
 * count live in one-element arrays captured by the handler. write counts the frames it is given
 * and sleeps for their play time, and the position methods report that count. A player that
 * follows the line's position therefore advances in real time. Calls with no case of their own
 * return false, zero or null through defaultValue.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none: a Java Sound mixer whose output lines
 * take the audio at the pace a real card plays it and drop it. With it the MIDI players that
 * MicroEmulator makes for the game open and run, so tests can see which track plays. Registered
 * in META-INF/services and chosen in pom.xml.
 */
public final class SilentSoundCard extends MixerProvider {
    /**
     * The empty anonymous subclass is needed because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "tests", "no output", "1") { };
    /**
     * The format is null, and isLineSupported matches on the line class alone.
     */
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // Builds a new proxy on each call, whichever info is asked for; getMaxLines returns -1,
        // Java Sound's value for no fixed limit.
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo": return INFO;
                case "getSourceLineInfo": return new Line.Info[] {LINE};
                case "getTargetLineInfo": case "getSourceLines": case "getTargetLines": return new Line[0];
                case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                case "getMaxLines": return -1;
                case "getLine": return line();
                default: return defaultValue(method.getReturnType());
            }
        });
    }

    private static SourceDataLine line() {
        // Starts as 44.1 kHz, 16-bit, signed, little-endian stereo until open passes a format;
        // open without arguments keeps the current one.
        AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
        boolean[] open = {false};
        long[] frames = {0};
        return (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "open":
                    if (args != null && args.length > 0) {
                        format[0] = (AudioFormat) args[0];
                    }
                    open[0] = true;
                    return null;
                case "close": open[0] = false; return null;
                case "isOpen": case "isActive": case "isRunning": return open[0];
                case "getFormat": return format[0];
                case "getLineInfo": return LINE;
                // A tenth of a second of frames: 4410 frames, or 17640 bytes at 4 bytes a frame.
                // available reports the same, so the buffer always shows as fully free.
                case "getBufferSize": case "available": return format[0].getFrameSize() * 4410;
                case "getFramePosition": return (int) frames[0];
                case "getLongFramePosition": return frames[0];
                case "getMicrosecondPosition": return (long) (frames[0] * 1000000L / format[0].getSampleRate());
                case "getControls": return new javax.sound.sampled.Control[0];
                case "write":
                    // The length is write's third argument. 17640 bytes of 4-byte frames are 4410
                    // frames, a 100 ms sleep at 44100 Hz; Math.max keeps a frame size of zero or
                    // less from dividing.
                    int length = (Integer) args[2];
                    int count = length / Math.max(1, format[0].getFrameSize());
                    frames[0] += count;
                    Thread.sleep((long) (count * 1000L / format[0].getSampleRate()));
                    return length;
                default: return defaultValue(method.getReturnType());
            }
        });
    }

    /**
     * A proxy method with a primitive return type throws if the handler returns null, so booleans
     * and numbers get a boxed zero value; other types get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }
}
