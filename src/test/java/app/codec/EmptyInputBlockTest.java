/*
 * Checks that EmptyInputBlockA gives an empty array for empty input, and that EmptyInputBlockB
 * returns the bytes it was given.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class EmptyInputBlockTest {
    @Test
    public void emptyInputGivesTheEmptyPayload() {
        assertArrayEquals(new byte[0], new EmptyInputBlockA(new byte[0]).bytes());
        assertArrayEquals(new byte[] {1, 2}, new EmptyInputBlockB(new byte[] {1, 2}).bytes());
    }
}
