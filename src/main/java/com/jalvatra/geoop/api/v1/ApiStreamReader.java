/*
 * Buffered reader that copies every character it hands out into a log file of its own, so that the
 * raw server reply can be read back afterwards with getResponse. The constructor opens the log
 * file only when WebApi.getLogDir() is non-null; without one the reader behaves like a plain
 * BufferedReader. Each read override writes what it returned, encoded as UTF-8. Once end of stream
 * is reported, it closes the reader together with the log stream.
 */
package com.jalvatra.geoop.api.v1;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

public class ApiStreamReader extends BufferedReader {

    private static final String LOG_TAG = "ApiStreamReader";
    public static int BUFFER_INITIAL_SIZE = 16192;
    private FileOutputStream logStream;
    private File logFile;

    public ApiStreamReader(final Reader in) {
        super(in, BUFFER_INITIAL_SIZE);

        if (WebApi.getLogDir() != null) {
            // The log file is named after the current time in milliseconds plus .log, and an
            // existing file with that name is overwritten from the start.
            final long c = new Date().getTime();
            logFile = new File(WebApi.getLogDir(), String.valueOf(c) + ".log");

            try {
                // Any failure to create or open the file is only printed, which leaves logStream
                // null and keeps logging off for this reader.
                if (logFile.exists() || logFile.createNewFile()) {
                    logStream = new FileOutputStream(logFile);
                } else {
                    throw new Exception("error creating log file");
                }
            } catch (final IOException e) {
                Log.e(LOG_TAG, "Unable to create log file");
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }

        }
    }

    private boolean isLogging() {
        return logStream != null;
    }

    @Override
    public void close() throws IOException {

        // Flushes and closes the log before the wrapped reader. The log file stays on disk, so
        // getResponse can still read it after close.
        if (logStream != null) {
            try {
                logStream.flush();
                logStream.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }

        }

        super.close();
    }

    /**
     * Reads the whole log file back through a read-only memory map and decodes it with the
     * platform default charset; returns an empty string when logging is off or reading fails.
     */
    public String getResponse() {
        if (isLogging()) {
            try {
                final FileInputStream inputStream = new FileInputStream(logFile);
                try {
                    final FileChannel fileChannel = inputStream.getChannel();
                    final MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0,
                            fileChannel.size());
                    return Charset.defaultCharset().decode(mappedByteBuffer).toString();
                } finally {
                    inputStream.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @Override
    public int read() throws IOException {
        // A single char is logged as its UTF-8 bytes; end of stream flushes the log and then
        // closes the reader.
        final int res = super.read();
        if (isLogging()) {
            try {
                if (res > -1) {
                    logStream.write(EncodingUtils.getBytes(String.valueOf((char) res), "UTF-8"));
                } else {
                    logStream.flush();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (res == -1) {
            close();
        }
        return res;
    }

    @Override
    public String readLine() throws IOException {
        // readLine strips line terminators, so the lines logged here run together without
        // separators.
        final String res = super.readLine();
        if (isLogging()) {
            try {
                if (res != null) {
                    logStream.write(EncodingUtils.getBytes(res, "UTF-8"));
                } else {
                    logStream.flush();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (res == null) {
            close();
        }
        return res;
    }

    @Override
    public int read(final CharBuffer target) throws IOException {
        // Reads into a temporary array sized to the target's free space, copies what was read into
        // the target, and then logs the same characters.
        final char[] chars = new char[target.remaining()];
        final int res = super.read(chars, 0, chars.length);
        if (res > 0) {
            target.put(chars, 0, res);
        }
        if (isLogging() && res > -1) {
            try {
                // Each call creates a fresh encoder, and only the bytes up to the buffer's limit
                // are written, because the backing array can be larger than the encoded data.
                final Charset charset = Charset.forName("UTF-8");
                final CharsetEncoder encoder = charset.newEncoder();
                final ByteBuffer bytes = encoder.encode(CharBuffer.wrap(chars, 0, res));
                logStream.write(bytes.array(), 0, bytes.limit());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (res == -1) {
            close();
        }
        return res;
    }

    @Override
    public int read(final char[] buffer) throws IOException {
        // Logs only the res characters actually read from the start of the buffer, not its whole
        // length.
        final int res = super.read(buffer, 0, buffer.length);
        if (isLogging() && res > -1) {
            try {
                final Charset charset = Charset.forName("UTF-8");
                final CharsetEncoder encoder = charset.newEncoder();

                final CharBuffer _buffer = CharBuffer.wrap(buffer, 0, res);

                final ByteBuffer _bytes = encoder.encode(_buffer);
                logStream.write(_bytes.array(), 0, _bytes.limit());
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (res == -1) {
            close();
        }
        return res;
    }

    @Override
    public int read(final char[] buffer, final int offset, final int count) throws IOException {
        // The logged slice starts at offset and spans res characters, matching exactly what this
        // call filled.
        final int res = super.read(buffer, offset, count);
        if (isLogging() && res > -1) {
            try {
                final Charset charset = Charset.forName("UTF-8");
                final CharsetEncoder encoder = charset.newEncoder();

                final CharBuffer _buffer = CharBuffer.wrap(buffer, offset, res);

                final ByteBuffer _bytes = encoder.encode(_buffer);
                logStream.write(_bytes.array(), 0, _bytes.limit());
            } catch (final Exception e) {

                e.printStackTrace();
            }
        }
        if (res == -1) {
            close();
        }
        return res;
    }

}
