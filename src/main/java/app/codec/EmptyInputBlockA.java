/*
 * Extends ByteBlock, passing constructor bytes to the superclass and overriding emptyPayload with
 * StringBytes.bytesOf("").
 */
package app.codec;

final class EmptyInputBlockA extends ByteBlock {

    EmptyInputBlockA(final byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] emptyPayload() {
        return StringBytes.bytesOf("");
    }
}
