/*
 * Encrypts or decrypts a byte range with a keyed stream cipher. The first 16 key bytes are packed
 * into eight 16-bit words in scrambleState. For each byte, eight mixing rounds over those words
 * produce a keystream value, which is XORed into the byte. The plaintext byte is then fed back
 * into every state word. Because the key reloads the state on every call, each call starts a fresh
 * stream.
 */
package unnamed;

public final class ByteScrambler {

    private final int[] scrambleState = new int[8];

    // Stream cipher: every processed byte is fed back into scrambleState
    public final void scramble(byte[] key, byte[] inBytes, int inOffs,
            byte[] outBytes, int outOffs, int length, boolean decrypting) {

        int fpa;
        int fpb;
        int r;
        int cipherByte;
        int accu;
        int index;

        fpa = 0;
        fpb = 0;
        r = 0;
        for (index = 0; index < 8; index++) {
            // Key bytes 2i and 2i+1 form the high and low halves of word i, so the key must hold
            // at least 16 bytes.
            scrambleState[index] = ((key[index << 1] << 8) & 0xFF00)
                    + (key[(index << 1) + 1] & 0xFF);
        }
        for (index = 0; index < length; index++) {
            int temp;
            accu = 0;
            cipherByte = 0;
            for (int i = 0; i < 8; i++) {
                accu ^= scrambleState[i];
                final int sum = (fpa + i) * 20021 + fpb;
                fpb = accu * 346;
                fpa = sum + fpb;
                accu *= 20021;
                accu++;
                cipherByte ^= (accu ^ fpa);
            }
            // The state is indexed from zero while the buffers are indexed from their offsets, so
            // inBytes and outBytes can be the same array at different positions.
            temp = inBytes[index + inOffs];
            if (!decrypting) {
                // Feedback always uses the plaintext byte: the input when encrypting and the
                // output when decrypting. This keeps both directions in step. Multiplying by 257
                // copies the byte into both halves of a 16-bit word, for example 0x41 becomes
                // 0x4141.
                r = 257 * (temp & 0xFF);
            }
            // Both bytes of the keystream value are folded into the one output byte.
            outBytes[index + outOffs] = (byte) (((cipherByte >> 8) ^ cipherByte ^ temp) & 0xFF);
            if (decrypting) {
                r = 257 * (outBytes[index + outOffs] & 0xFF);
            }
            for (int i = 0; i < 8; i++) {
                scrambleState[i] ^= r;
            }
        }
    }
}
