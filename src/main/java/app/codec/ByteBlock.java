package app.codec;

/**
 * A block of bytes; empty input stands for the subclass's empty payload.
 */
abstract class ByteBlock {

    private final byte[] bytes;

    ByteBlock(final byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] emptyPayload();

    final byte[] bytes() {
        return bytes == null || bytes.length == 0 ? emptyPayload() : bytes.clone();
    }
}
