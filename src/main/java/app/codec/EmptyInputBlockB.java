/*
 * Extends ByteBlock just as EmptyInputBlockA does, with emptyPayload built from
 * StringBytes.bytesOf("").
 */
package app.codec;

final class EmptyInputBlockB extends ByteBlock {

    EmptyInputBlockB(final byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] emptyPayload() {
        return StringBytes.bytesOf("");
    }
}
