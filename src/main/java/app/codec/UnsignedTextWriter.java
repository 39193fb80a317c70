/*
 * Composer that writes byte, short, int and long values as unsigned decimal text, quoted or bare
 * depending on the flag fixed at construction.
 */
package app.codec;

import kotlinx.serialization.json.internal.Composer;
import kotlinx.serialization.json.internal.InternalJsonWriter;

public final class UnsignedTextWriter extends Composer {
    public final boolean unsigned;

    /**
     * The flag only picks printQuoted or print; every number is written as unsigned
     * either way.
     */
    public UnsignedTextWriter(InternalJsonWriter storageConfig, boolean unsigned) {
        super(storageConfig);
        this.unsigned = unsigned;
    }

    @Override
    public final void print(byte value) {
        if (unsigned) {
            // Masking with 0xFF widens the byte without sign extension, so a byte of -1 prints as
            // 255.
            printQuoted(String.valueOf(value & 0xFF));
        } else {
            print(String.valueOf(value & 0xFF));
        }
    }

    @Override
    public final void print(int value) {
        // Reads the bits as unsigned, so -1 prints as 4294967295 and Integer.MIN_VALUE as
        // 2147483648.
        String text = Integer.toUnsignedString(value);
        if (unsigned) {
            printQuoted(text);
        } else {
            print(text);
        }
    }

    @Override
    public final void print(long value) {
        String text = Long.toUnsignedString(value);
        if (unsigned) {
            printQuoted(text);
        } else {
            print(text);
        }
    }

    @Override
    public final void print(short value) {
        if (unsigned) {
            // The 0xFFFF mask turns a short of -1 into 65535.
            printQuoted(String.valueOf(value & 0xFFFF));
        } else {
            print(String.valueOf(value & 0xFFFF));
        }
    }
}
