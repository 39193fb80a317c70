package app.codec;

import app.invalidation.StorageConfig;

public final class UnsignedTextWriter extends TextWriter {
    public final boolean unsigned;

    /**
     * The flag only picks writeUnsignedText or writeText; every number is written as unsigned
     * either way.
     */
    public UnsignedTextWriter(StorageConfig storageConfig, boolean unsigned) {
        super(storageConfig, 0);
        this.unsigned = unsigned;
    }

    @Override
    public final void writeByte(byte value) {
        // Masking with 0xFF reads the byte as unsigned: (byte) -1 is written as 255, not -1.
        if (unsigned) {
            writeUnsignedText(String.valueOf(value & 0xFF));
        } else {
            writeText(String.valueOf(value & 0xFF));
        }
    }

    @Override
    public final void writeInt(int value) {
        // Negative ints print as unsigned: -1 becomes 4294967295.
        String text = Integer.toUnsignedString(value);
        if (unsigned) {
            writeUnsignedText(text);
        } else {
            writeText(text);
        }
    }

    @Override
    public final void writeLong(long value) {
        String text = Long.toUnsignedString(value);
        if (unsigned) {
            writeUnsignedText(text);
        } else {
            writeText(text);
        }
    }

    @Override
    public final void writeShort(short value) {
        if (unsigned) {
            writeUnsignedText(String.valueOf(value & 0xFFFF));
        } else {
            writeText(String.valueOf(value & 0xFFFF));
        }
    }
}
