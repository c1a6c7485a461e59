/*
 * Holds everything written in a fixed-size char buffer until a write would not fit, or until
 * drain() or close() is called. At that point the held chars go to the delegate and buffering
 * stops for good. From then on, all writes and flushes pass straight through.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;

public class InitBufferWriter extends Writer {

    private final Writer _delegate;
    private final CharBuffer _buffer;
    private boolean _buffering;

    public InitBufferWriter(Writer delegate, int capacity) {
        _delegate = delegate;
        _buffer = CharBuffer.allocate(capacity);
        _buffering = true;
    }
    
    @Override
    public void write(char[] src, int off, int len) throws IOException {
        if (_buffering) {
            // If the chunk does not fit, the buffered chars are sent first so output order is
            // kept. For example, with capacity 4 and 3 chars held, a 2-char write sends the 3 and
            // then the 2.
            if (len > _buffer.remaining()) {
                drain();
                _delegate.write(src, off, len);
            } else {
                _buffer.put(src, off, len);
            }
        } else {
            _delegate.write(src, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        // While buffering, nothing must reach the delegate, so flush does nothing.
        if (!_buffering) {
            _delegate.flush();
        }
    }

    public void drain() throws IOException {
        if (_buffering) {
            // position() is the count of chars put so far. After this, the delegate receives all
            // later writes directly.
            _delegate.write(_buffer.array(), 0, _buffer.position());
            _buffering = false;
        }
    }

    @Override
    public void close() throws IOException {
        drain();
        _delegate.close();
    }
    
    public boolean isBuffering() {
        return _buffering;
    }

    public Writer getDelegate() {
        return _delegate;
    }
}
