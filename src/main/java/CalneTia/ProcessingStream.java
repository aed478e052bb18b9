/*
 * Drives a subclass's byte transform. Callers give data as an array (setData) or as a stream with
 * a length (setInput), and an output stream or a ByteArrayBuffer. process allocates a chunk
 * buffer, repeats transformInput then flushBlocks, and ends with finishStream. Subclasses pull
 * bytes with readInput and push results with writeOutput, which counts them in processed and sends
 * them to the stream if one is set, else to the buffer.
 */
package CalneTia;

import java.io.*;

/** Base of the byte-transforming streams: array or stream in, stream or buffer out. */
public abstract class ProcessingStream {
    protected byte[] outputBuffer;
    protected int outputLength;
    protected int processed; // bytes written since transformInput last reset it
    protected Text description = new Text();

    private int streamType;
    private byte[] data = ByteArrays.EMPTY;
    private int dataLength;
    private InputStream input;
    private int inputLength; // left to read; 0 once the input has ended
    private OutputStream output;
    private ByteArrayBuffer outputTarget;

    public abstract int getPaddingSize();
    protected abstract void transformInput();
    protected abstract void flushBlocks();
    protected abstract void finishStream();
    protected abstract void readOutput(ByteArrayBuffer appBuf);
    protected abstract void clearOutput();

    protected void setStreamType(int type) { streamType = type; }
    public void setData(byte[] d, int len) { data = d; dataLength = len; }
    protected byte[] getData() { return data; }
    protected int getDataLength() { return dataLength; }
    public void setInput(InputStream in, int len) { input = in; inputLength = len; }
    protected boolean hasInputStream() { return input != null; }
    protected int getInputLength() { return inputLength; }
    protected boolean hasMoreInput() { return input != null && inputLength > 0; }
    public void setOutput(OutputStream out) { output = out; }
    protected boolean hasOutputStream() { return output != null; }

    /** Output goes here if there is no output stream; expected (-1: unknown) reserves room. */
    protected void setOutput(ByteArrayBuffer target, int expected) {
        // An output stream set by setOutput(OutputStream) still takes precedence over this target
        // in writeOutput.
        outputTarget = target;
        if (expected > 0) target.reserve(expected);
    }

    protected int readInput(byte[] buf, int len) {
        try {
            int want = Math.min(len, inputLength), n = input.readNBytes(buf, 0, want);
            // readNBytes blocks until want bytes arrive or the stream ends, so a short read means
            // the end: with 200000 left and len 131072, two reads leave 68928 and then 0, while a
            // stream ending at 100000 bytes sets 0 at once.
            inputLength = n < want ? 0 : inputLength - n;
            return n;
        } catch (IOException e) {
            throw new EngineException(e, 123, CryptoUtil.getErrorMessage(123));
        }
    }

    protected void writeOutput(byte[] b, int len) {
        processed += len;
        try {
            if (output != null) output.write(b, 0, len);
            else outputTarget.appendBytes(b, len);
        } catch (IOException e) {
            throw new EngineException(e, 123, CryptoUtil.getErrorMessage(123));
        }
    }

    /** A pass that filled the buffer may have left input pending, so another follows. */
    public void process() {
        // Each call allocates a fresh buffer of one 131072-byte chunk plus getPaddingSize() bytes.
        outputBuffer = new byte[131072 + getPaddingSize()];
        do {
            transformInput();
            flushBlocks();
        } while (hasMoreInput() || processed == 131072);
        finishStream();
    }

    public void getOutput(ByteArrayBuffer to) { readOutput(to); }
    public void resetOutput() { clearOutput(); }

    @Override
    public String toString() {
        // Each call replaces description, so any text appended to it earlier is lost.
        description = new Text();
        description.append("Stream type: " + streamType);
        return description.getText();
    }

    static final class Text {
        final StringBuilder s = new StringBuilder();
        void append(String t) { s.append(t); }
        void appendNumber(long n) { s.append(n); }
        String getText() { return s.toString(); }
    }
}
