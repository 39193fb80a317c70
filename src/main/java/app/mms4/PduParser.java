/*
 * Decodes a binary MMS PDU held in a byte array into a Wrapper of header values and, for message
 * types 0x80 and 0x84, a PartList of body parts. Malformed input raises InvalidPduException, input
 * over a size or count cap raises PduLimitException, and some rejected header values make parse
 * return null. The constructor wraps the bytes, and parse reads well-known headers up to
 * Content-Type (0x84) and checks the mandatory headers for the message type. It then hands the
 * rest of the stream to parseMultipart, which reads each part's headers, decodes its transfer
 * encoding and recurses into nested multipart/alternative bodies. The static readers for octets,
 * integers, lengths, strings and content types serve both paths and report a premature end of data
 * as InvalidPduException. The byte, part and recipient counters live on the instance and keep
 * growing across nested calls, and parse stores the start and type parameters that parseMultipart
 * later uses to pick the first part.
 */
package app.mms4;

import app.mms3.LimitKind;
import app.parts.PartList;
import app.wrapper.Wrapper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

public final class PduParser
{
    /**
     * Bytes currently charged for part data buffers, capped at 8388608. Each part reserves its raw
     * length before allocating, releases it when the read or decoding fails, and is re-charged at
     * the decoded size when a transfer encoding produced a new array.
     */
    public long allocatedBytes;
    /**
     * Running total of the final data lengths of all parts, capped at 8388608; unlike
     * allocatedBytes it is never reduced.
     */
    public long aggregatePartBytes;
    /**
     * Declared part count summed over every parseMultipart call on this instance, nested
     * alternatives included, capped at 128.
     */
    public int partCount;
    /**
     * Number of 0x81, 0x82 and 0x97 address headers seen by parse, counted together against one
     * cap of 128.
     */
    public int recipientCount;
    /**
     * When true, part Content-Disposition values are decoded and may supply a content-id; when
     * false they are skipped whole.
     */
    public final boolean strictDisposition;
    /**
     * Type parameter (0x83) of the top-level Content-Type header; parseMultipart moves parts with
     * exactly this content type to the front, but only while startParam is null.
     */
    public byte[] contentTypeParam = null;
    /**
     * Start parameter (0x99) of the top-level Content-Type header; parseMultipart moves parts
     * whose content-id equals it byte for byte to the front, and it takes precedence over
     * contentTypeParam.
     */
    public byte[] startParam = null;
    /**
     * Set by the constructor; parse returns null when it is null.
     */
    public PduInputStream pduStream = null;
    /**
     * Headers collected by parse; left null when a header value could not be stored.
     */
    public Wrapper headers = null;
    /**
     * Parts parsed from the body, set only for message types 0x80 and 0x84.
     */
    public PartList body = null;

    public PduParser( byte[] pduBytes , boolean strict_disposition )
    {
        // Inputs over 8388608 bytes (8 MiB) are rejected before any parsing; the same figure caps
        // live allocation, aggregate part data and nested multipart streams later on.
        if ( pduBytes.length > 8388608 )
        {
            throw new PduLimitException( LimitKind.INPUT_BYTES , 8388608L , pduBytes.length );
        }
        this.pduStream = new PduInputStream( pduBytes );
        this.strictDisposition = strict_disposition;
    }

    /**
     * Callers pass the size the buffer would have after one more byte, so a 16384-byte value is
     * accepted and the 16385th byte throws.
     */
    public static void checkMetadataLength( final long length ) { if ( length > 16384L ) throw new PduLimitException( LimitKind.METADATA_BYTES , 16384L , length ); }

    public static int readUnsignedByte ( PduInputStream pduDataStream )
    {
        if ( pduDataStream == null )
        {
            throw new NullPointerException( "pduDataStream" );
        }

        // readOctet has already turned end of data into InvalidPduException, so the masked result
        // always lies in 0 to 255.
        return 0xff & readOctet( pduDataStream );
    }

    public static byte[] readContentType( PduInputStream pduDataStream , final HashMap paramMap )
    {
        if (pduDataStream == null) {
            throw new NullPointerException("pduDataStream");
        }
        // Peek at the first octet and put it back, so each branch below reads the value from its
        // start.
        pduDataStream.mark(1);
        int temp = readOctet( pduDataStream ) & 0xFF;
        pduDataStream.reset();
        String []wellKnownMimeTypes = Base64Util.wellKnownMimeTypes;
        // An octet below 0x20 is a value length: the media type plus its parameters follow inside
        // that many bytes.
        if (temp < 0x20)
        {
            final int contentLength = readValueLength( pduDataStream );
            // All further reads work on a slice of at most 16384 bytes, so a parameter cannot run
            // past the declared length into the next header.
            final PduInputStream contentTypeLimited = readValueStream( pduDataStream , contentLength , 16384 , LimitKind.METADATA_BYTES );
            contentTypeLimited.mark( 1 );
            int firstValue = readOctet( contentTypeLimited );
            contentTypeLimited.reset();
            firstValue = firstValue & 0xFF;
            final byte[] mimeType;
            // Inside the length form, an octet below 0x20 is invalid, 0x80 and above is a
            // Short-integer table index, and 0x20 to 0x7F starts a text media type.
            if ( firstValue < 0x20 || firstValue > 0x7F )
            {
                if ( firstValue <= 0x7F ) throw new InvalidPduException( "Corrupt Content-Type value" );
                // A Short-integer keeps the low seven bits, so octet 0x83 selects index 3; indexes
                // of 83 or more are rejected before the table lookup.
                final int wellKnownIndex = readShortInteger( contentTypeLimited );
                if ( wellKnownIndex >= 83 )
                {
                    throw new InvalidPduException( "Unknown well-known Content-Type index: " + wellKnownIndex );
                }
                mimeType = wellKnownMimeTypes[wellKnownIndex].getBytes( StandardCharsets.US_ASCII );
            }
            else
            {
                mimeType = readWapString( contentTypeLimited , 0 );
            }

            // Whatever is left in the slice after the media type is the parameter area; with none
            // left the media type is returned directly.
            final int mediaLimit = contentTypeLimited.available();
            if ( mediaLimit <= 0 ) return mimeType;
            if ( mediaLimit > contentTypeLimited.available() ) throw new InvalidPduException( "Invalid content-type parameter length" );
            final int beforeParameters = contentTypeLimited.available();
            // remainingParameters is recomputed from the bytes actually consumed after each known
            // parameter, because their values have variable length.
            int remainingParameters = mediaLimit;
            while ( remainingParameters > 0 )
            {
                final int parameterToken = readOctet( contentTypeLimited );
                // This decrement counts the token octet; for known tokens it is overwritten by the
                // recount below, while the default case uses it as the number of bytes still left
                // after the token.
                --remainingParameters;
                switch ( parameterToken )
                {
                    // Both name tokens store their value under key 0x97; an empty string reads as
                    // null and is not stored, and a null paramMap means the value is only read and
                    // discarded.
                    case 0x85:
                    case 0x97:
                    {
                        final byte[] text = readWapString( contentTypeLimited , 0 );
                        if ( text != null && paramMap != null )
                            paramMap.put( 0x97 , text );
                        break;
                    }
                    // Both start tokens store their value under key 0x99, which parse later copies
                    // into startParam.
                    case 0x8A:
                    case 0x99:
                    {
                        final byte[] text = readWapString( contentTypeLimited , 0 );
                        if ( text != null && paramMap != null )
                            paramMap.put( 0x99 , text );
                        break;
                    }
                    // The charset may be a text name or an integer MIBenum; the next octet decides
                    // which form is read.
                    case 0x81:
                    {
                        contentTypeLimited.mark(1);
                        final int sniff = readUnsignedByte(contentTypeLimited);
                        contentTypeLimited.reset();
                        // Octets 0x21 to 0x7E begin a charset name, and a zero octet is an empty
                        // name that the null check below rejects; every other octet, 0x20 and 0x7F
                        // included, is read as an Integer-value.
                        if ( (sniff > 0x20 && sniff < 0x7F) || sniff == 0 )
                        {
                            final byte[] charsetName = readWapString( contentTypeLimited , 0 );
                            if ( charsetName == null ) throw new InvalidPduException( "Textual MMS charset parameter is empty" );
                            try
                            {
                                final String name = new String( charsetName , StandardCharsets.ISO_8859_1 );
                                // Names are looked up lower-cased with Locale.ROOT;
                                // UnsupportedEncodingException is thrown locally only to reach the
                                // fallback for unknown names.
                                final Integer mibenum = (Integer) IntCharsetChecker.mibenumByName.get( name.toLowerCase( Locale.ROOT ) );
                                if ( mibenum == null ) throw new UnsupportedEncodingException();
                                if ( paramMap != null )
                                    paramMap.put( 0x81 , mibenum );
                            }
                            catch ( UnsupportedEncodingException ignored )
                            {
                                if ( paramMap != null )
                                {
                                    // An unknown charset name is kept as its raw bytes in an
                                    // UnresolvedCharset, and it is not an error.
                                    paramMap.put( 0x81 , new UnresolvedCharset( charsetName ) );
                                }
                            }
                        }
                        else
                        {
                            // A MIBenum must fit a non-negative int; a Long-integer can reach
                            // 2^63−1, so larger values are rejected here.
                            final long mibenum = readIntegerValue( contentTypeLimited );
                            if ( mibenum < 0 || mibenum > Integer.MAX_VALUE ) throw new InvalidPduException( "MMS part charset MIBenum is out of range" );
                            final int charset = (int) mibenum;
                            if ( paramMap != null )
                            {
                                paramMap.put( 0x81 , charset );
                            }
                        }

                        break;
                    }
                    // Both type tokens store their value under key 0x83; the value is text when
                    // its first octet is 0x7F or lower, and a table index like the media type
                    // otherwise.
                    case 0x83:
                    case 0x89:
                    {
                        contentTypeLimited.mark(1);
                        final int firstProfileOctet = readUnsignedByte(contentTypeLimited);
                        contentTypeLimited.reset();
                        byte[] profile;
                        if ( firstProfileOctet <= 0x7F )
                        {
                            profile = readWapString( contentTypeLimited , 0 );
                        }
                        else
                        {
                            final int profileIndex = readShortInteger(contentTypeLimited);

                            if ( profileIndex >= 83 )
                            {
                                throw new InvalidPduException( "Unknown Content-Type parameter index: " + profileIndex );
                            }

                            profile = wellKnownMimeTypes[profileIndex].getBytes( StandardCharsets.US_ASCII );
                        }
                        if ( profile != null && paramMap != null )
                        {
                            paramMap.put( 0x83 , profile );
                        }
                        break;
                    }
                    // An unknown parameter token ends parameter parsing: every remaining parameter
                    // byte is skipped unread. For example, with 12 parameter bytes and an unknown
                    // first token, 11 bytes are skipped and the count drops to zero.
                    default:
                    {
                        if ( -1 == skipBytes( contentTypeLimited , remainingParameters ) )
                            throw new InvalidPduException( "Corrupt Content-Type parameter" );
                        remainingParameters = 0;
                        continue;
                    }
                }
                final int afterParameters = contentTypeLimited.available();
                // Example: with 12 parameter bytes, token 0x85 followed by the 6-byte string
                // "a.txt" plus NUL consumes 7 bytes, leaving 12 − 7 = 5 for the next parameter.
                remainingParameters = mediaLimit - ( beforeParameters - afterParameters );
            }
            // The parameters must end exactly at the declared length; a leftover count or unread
            // byte means the value length and its content disagree.
            if ( remainingParameters != 0 )
                throw new InvalidPduException( "Content-Type parameters are truncated" );
            if ( contentTypeLimited.available() != 0 )
                throw new InvalidPduException( "Content-Type does not exactly consume its declared length" );

            return mimeType;
        }
        else if (temp <= 0x7F) {
            // Octets 0x20 to 0x7F begin a plain text media type with no parameters; an empty
            // string gives a null result, which callers must handle.
            return readWapString(pduDataStream , 0);
        }
        else
        {
            // Octets of 0x80 and above are a bare Short-integer index into the well-known media
            // type table.
            final int wellKnownIndex = readShortInteger(pduDataStream);
            if ( wellKnownIndex >= 83 )
            {
                throw new InvalidPduException( "Unknown well-known Content-Type index: " + wellKnownIndex );
            }
            return wellKnownMimeTypes[wellKnownIndex].getBytes( StandardCharsets.US_ASCII );
        }
    }

    public static EncodedStringValue readEncodedString( PduInputStream pduDataStream )
    {
        if ( pduDataStream == null ) throw new NullPointerException( "pduDataStream" );
        pduDataStream.mark( 1 );
        // A leading zero octet is an empty string: it is consumed, since no reset follows, and
        // charset 0 is used.
        final int first = readOctet( pduDataStream ) & 0xFF;
        if ( first == 0 ) return new EncodedStringValue( new byte[0] , 0 );
        pduDataStream.reset();
        // The value-length form carries an Integer-value charset and then the text, both confined
        // to a slice of at most 16384 bytes.
        if ( first < 0x20 )
        {
            final int valueLength = readValueLength( pduDataStream );
            final PduInputStream encodedStringLimited = readValueStream( pduDataStream , valueLength , 16384 , LimitKind.METADATA_BYTES );
            final long mibenum = readIntegerValue( encodedStringLimited );
            if ( mibenum < 0 || mibenum > Integer.MAX_VALUE ) throw new InvalidPduException( "Encoded string charset is out of range" );
            final int charset = (int) mibenum;
            byte[] value = readWapString( encodedStringLimited , 0 );
            if ( value == null )
                value = new byte[0];
            // The charset and text must fill the declared length exactly; extra bytes are rejected
            // rather than skipped.
            if ( encodedStringLimited.available() != 0 ) throw new InvalidPduException( "Encoded string does not exactly consume its declared length" );
            try
            {
                // Failures in the EncodedStringValue constructor are rethrown as
                // InvalidPduException, so callers see a single exception type for bad strings.
                return new EncodedStringValue( value , charset );
            }
            catch ( RuntimeException invalidEncodedString )
            {
                throw new InvalidPduException( "Invalid encoded string" , invalidEncodedString );
            }
        }
        else
        {
            // Without a length prefix the text is read directly with charset 0; an empty text
            // becomes an empty array, not null.
            byte[] value = readWapString( pduDataStream , 0 );
            if ( value == null )
                value = new byte[0];
            try
            {
                return new EncodedStringValue( value , 0 );
            }
            catch ( RuntimeException invalidEncodedString )
            {
                throw new InvalidPduException( "Invalid encoded string" , invalidEncodedString );
            }
        }
    }

    public static long readIntegerValue( PduInputStream pduDataStream )
    {
        if ( pduDataStream == null ) throw new NullPointerException( "pduDataStream" );
        pduDataStream.mark( 1 );
        int temp = readOctet( pduDataStream ) & 0xFF;
        pduDataStream.reset();
        // A first octet with the high bit set is a Short-integer (0 to 127); anything else is read
        // as a Long-integer, so a first octet of 0 or from 9 to 0x7F fails there as a bad octet
        // count.
        return temp > 0x7F ? readShortInteger(pduDataStream) : readLongInteger(pduDataStream);
    }

    public static long readLongInteger( PduInputStream pduDataStream )
    {
        if ( pduDataStream == null ) throw new NullPointerException( "pduDataStream" );
        // The first octet gives the number of big-endian value octets that follow, from 1 to 8.
        // For example, 0x02 0x01 0x00 gives (1 << 8) + 0 = 256.
        int temp = readOctet( pduDataStream ) & 0xFF;
        if ( temp == 0 || temp > 8 ) throw new InvalidPduException( "Long-integer octet count must be between 1 and 8" );
        long result = 0;
        for ( int i = 0; i < temp; i++ )
        {
            final int value = readOctet( pduDataStream );
            if ( i == 0 )
            {
                // A leading zero octet is rejected when more octets follow, so each value has a
                // single encoding; 0x02 0x00 0x05 fails while 0x01 0x05 gives 5.
                if ( temp > 1 && value == 0 ) throw new InvalidPduException( "Long-integer uses a non-minimal leading zero octet" );
                // With eight octets, a set top bit would overflow the signed long result, so such
                // values are rejected instead of turning negative.
                if ( temp == 8 && (value & 0x80) != 0 ) throw new InvalidPduException( "Unsigned Long-integer exceeds the supported signed range" );
            }
            result <<= 8;
            result += value & 0xFF;
        }
        return result;
    }

    public static byte[] readTextString( final PduInputStream pduDataStream , final String fieldName )
    {
        if ( pduDataStream == null ) throw new NullPointerException( "pduDataStream" );
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stricter than readWapString: a leading high octet needs the 0x7F quote, the quote needs
        // a high octet after it, control octets are rejected, and an empty value throws instead of
        // returning null.
        int value = readOctet( pduDataStream );
        // 0x7F quotes a text value whose first octet has the high bit set
        if ( value == 0x7F )
        {
            value = readOctet( pduDataStream );
            if ( value < 0x80 ) throw new InvalidPduException( fieldName + " quote must precede a leading high octet" );
        }
        else if ( value >= 0x80 )
        {
            throw new InvalidPduException( fieldName + " leading high octet is missing its WSP quote" );
        }
        // The loop runs to the NUL terminator; readOctet throws if the data ends first, so an
        // unterminated value never returns.
        while ( value != 0 )
        {
            if ( (value > 0 && value <= 0x1F) || value == 0x7F )
                throw new InvalidPduException( fieldName + " contains a forbidden WSP TEXT control octet" );
            // The cap is checked before each write, so the value can hold at most 16384 bytes.
            checkMetadataLength( out.size() + 1L );
            out.write( value );
            value = readOctet( pduDataStream );
        }

        if ( out.size() == 0 )
        {
            throw new InvalidPduException( fieldName + " must not be empty" );
        }

        return out.toByteArray();
    }

    public static int readShortInteger( PduInputStream pduDataStream )
    {
        if ( pduDataStream == null ) throw new NullPointerException( "pduDataStream" );
        // Example: octet 0x85 gives 5, while 0x05 lacks the high-bit marker and is rejected.
        int temp = readOctet( pduDataStream );
        if ( (temp & 0x80) == 0 ) throw new InvalidPduException( "Short-integer is missing its high-bit marker" );
        return temp & 0x7F;
    }

    public static int readUintvar( PduInputStream pduDataStream )
    {
        if ( pduDataStream == null ) throw new NullPointerException( "pduDataStream" );
        // Each octet adds seven bits, most significant first, and a clear top bit marks the last
        // octet. For example, 0x81 0x00 gives (1 << 7) | 0 = 128.
        long result = 0;
        for ( int number = 0; number < 5; ++number )
        {
            int current = readOctet( pduDataStream );
            result = ( result << 7 ) | ( current & 0x7F );
            // The long accumulator lets the overflow check run after every octet, so the cast
            // below always fits an int.
            if ( result > Integer.MAX_VALUE ) throw new InvalidPduException( "Uintvar exceeds supported integer range" );
            if ( ( current & 0x80 ) == 0 ) return (int) result;
        }
        throw new InvalidPduException( "Uintvar exceeds five octets" );
    }

    public static int readValueLength( PduInputStream pduDataStream )
    {
        if ( pduDataStream == null ) throw new NullPointerException( "pduDataStream" );
        // Octets 0 to 30 are the length itself; 31 means a uintvar length follows, so 0x1F 0x81
        // 0x00 gives 128.
        int temp = readOctet( pduDataStream ) & 0xFF;
        if ( temp <= 30 )
            return temp;
        if ( temp == 31 )
            return readUintvar( pduDataStream );
        // Octets of 32 and above are not a length here; this throws a plain RuntimeException
        // rather than InvalidPduException.
        throw new RuntimeException( "Value length > LENGTH_QUOTE!" );
    }

    /**
     * Reads a NUL-terminated string. Mode 0 skips a leading 0x7F quote, mode 1 a leading
     * double quote; mode 2 only accepts token characters.
     */
    public static byte[] readWapString( PduInputStream pduDataStream , int mode )
    {
        // The result excludes the NUL terminator, is null for an empty string, and is capped at
        // 16384 bytes.
        if ( pduDataStream == null ) throw new NullPointerException( "pduDataStream" );
        pduDataStream.mark( 1 );
        // readOctet is used for this first octet, so a stream that is already empty throws before
        // the quote check.
        int temp = readOctet( pduDataStream );
        // A matching quote stays consumed; in every other case reset puts the first octet back so
        // the loop reads it as text.
        if ( 1 == mode && 0x22 == temp ) pduDataStream.mark( 1 );
        else if ( mode == 0 && 0x7F == temp ) pduDataStream.mark( 1 );
        else pduDataStream.reset();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop reads with read() rather than readOctet so that end of data shows up as −1 and
        // can be reported after the loop.
        for ( temp = pduDataStream.read(); -1 != temp && temp != 0; temp = pduDataStream.read() )
        {
            if ( mode == 2 )
            {
                // Token mode accepts only visible ASCII 0x21 to 0x7E minus the separator
                // characters listed here, which keeps header names free of spaces and delimiters.
                if ( temp < 0x21 || temp > 0x7E || temp == 0x22 || temp == 0x2C || temp == 0x2F
                        || temp == 0x7B || temp == 0x7D || temp == 0x28 || temp == 0x29
                        || temp == 0x3A || temp == 0x3B || temp == 0x3C || temp == 0x3D
                        || temp == 0x3E || temp == 0x3F || temp == 0x40 || temp == 0x5B
                        || temp == 0x5C || temp == 0x5D )
                {
                    throw new InvalidPduException( "Invalid token character in WAP string" );
                }
            }
            else if ( (temp < 0x20 || temp > 0x7E) && (temp < 0x80 || temp > 0xFF)
                    && temp != 0x0A && temp != 0x0D && temp != 0x09 )
            {
                throw new InvalidPduException( "Invalid text character in WAP string" );
            }
            checkMetadataLength( out.size() + 1L );
            out.write( temp );
        }
        // The loop also stops at −1, so this tells an unterminated string apart from one ending in
        // NUL.
        if ( temp == -1 ) throw new InvalidPduException( "WAP string is truncated" );
        return out.size() > 0 ? out.toByteArray() : null;
    }

    public static PduInputStream readValueStream( ByteArrayInputStream input , final int length , final int maxBytes , final LimitKind kind )
    {
        // The length is checked against the remaining bytes before the size cap, so an impossible
        // length reports InvalidPduException even when it also exceeds maxBytes.
        if ( length < 0 || length > input.available() ) throw new InvalidPduException( "Declared value length exceeds remaining MMS bytes" );
        if ( length > maxBytes ) throw new PduLimitException( kind , maxBytes , length );
        // A PduInputStream supplies its own slice through subStream; any other
        // ByteArrayInputStream has exactly length bytes copied into a new PduInputStream.
        if ( input instanceof PduInputStream ) return ((PduInputStream) input).subStream( length );
        final byte[] bytes = new byte[length];
        if ( input.read( bytes , 0 , length ) != length ) throw new InvalidPduException( "Declared MMS value is truncated" );
        return new PduInputStream( bytes );
    }

    public static int readOctet( final ByteArrayInputStream input )
    {
        final int value = input.read();
        // Turning −1 into an exception here lets every reader built on readOctet treat each
        // returned value as a real octet.
        if ( value == -1 ) throw new InvalidPduException( "MMS PDU is truncated" );
        return value;
    }

    public static int skipBytes( final PduInputStream input , final int count )
    {
        // Returns −1 instead of throwing, so each caller chooses its own error message; a negative
        // count or one above the remaining bytes fails without reading.
        if ( count < 0 || count > input.available() ) return -1;
        final int skipped = input.read( new byte[count] , 0 , count );
        return skipped >= count ? skipped : -1;
    }

    public final BodylessPdu parse(  )
    {
        PduInputStream inputPduStream = this.pduStream;
        // The stream is only null if the field was cleared after construction.
        if ( inputPduStream == null )
        {
            return null;
        }

        Wrapper headers = new Wrapper( 0x14 );
        boolean untilContentTypeHeader = true;
        final HashSet<Integer> seenWellKnownHeaders = new HashSet<>();
        // Headers are read until Content-Type ends the header section or the data runs out; in the
        // latter case the headers collected so far are still used.
        while ( untilContentTypeHeader && inputPduStream.available() > 0 )
        {
            inputPduStream.mark( 1 );
            final int type = readUnsignedByte( inputPduStream );
            // Octets 0x20 to 0x7F begin a textual application header rather than a well-known
            // code.
            if ( type >= 0x20 && type <= 0x7F )
            {
                // Textual application header: name and value are read and discarded
                inputPduStream.reset();
                // The name must be a non-empty token; the value may be empty, and neither is
                // stored.
                if ( readWapString( inputPduStream , 2 ) == null ) throw new InvalidPduException( "Textual MMS application header has an empty name" );
                readWapString( inputPduStream , 0 );
                continue;
            }
            // Each well-known header may appear once, with add returning false on a repeat; the
            // three address headers 0x81, 0x82 and 0x97 may repeat.
            if ( type != 0x97 && type != 0x82 && type != 0x81 && !seenWellKnownHeaders.add( type ) )
            {
                throw new InvalidPduException( "Duplicate MMS header: " + type );
            }

            // Cases that cannot store their value break out of the switch, which drops all headers.
            switch ( type )
            {
                case 0x81:
                case 0x82:
                case 0x97:
                {
                    // The count rises before the value is read, so the 129th address header throws
                    // before its value is parsed.
                    if ( ++this.recipientCount > 128 ) throw new PduLimitException( LimitKind.RECIPIENT_COUNT , 128L , this.recipientCount );
                    final EncodedStringValue string = readEncodedString( inputPduStream );
                    try
                    {
                        // A NullPointerException from storing skips just this header and parsing
                        // goes on; any other RuntimeException breaks to the drop path below the
                        // switch.
                        headers.appendEncodedStringHeader( string , type );
                    }
                    catch ( NullPointerException ignored )
                    {
                    }
                    catch ( RuntimeException invalidPdu )
                    {
                        break;
                    }
                    continue;
                }
                case 0x83:
                case 0x9E:
                case 0xB7:
                case 0xB8:
                case 0xB9:
                case 0xBD:
                case 0xBE:
                {
                    // An empty text value reads as null and is not stored, while the header still
                    // counts as seen for the duplicate check.
                    final byte[] value = readWapString( inputPduStream , 0 );
                    if ( value != null )
                    {
                        try
                        {
                            headers.setByteArrayHeader( value , type );
                        }
                        catch ( NullPointerException ignored )
                        {
                        }
                        catch ( RuntimeException invalidPdu )
                        {
                            break;
                        }
                    }
                    continue;
                }
                case 0x84:
                {
                    // Content-Type ends the header section
                    final HashMap contentTypeMap = new HashMap();
                    // Content-Type failures are not caught here, so a malformed Content-Type
                    // throws from parse.
                    final byte[] contentTypeBytes = readContentType( inputPduStream , contentTypeMap );
                    if ( contentTypeBytes != null )
                    {
                        final byte[] contentType = contentTypeBytes;
                        try
                        {
                            headers.setByteArrayHeader( contentType , 0x84 );
                        }
                        catch ( NullPointerException ignored )
                        {
                        }
                        catch ( RuntimeException invalidPdu )
                        {
                            break;
                        }
                    }

                    // The start and type parameters are saved before the body is parsed, because
                    // parseMultipart reads these fields to choose the first part.
                    this.startParam = (byte[]) contentTypeMap.get( 0x99 );
                    this.contentTypeParam = (byte[]) contentTypeMap.get( 0x83 );
                    // Clearing the flag ends the header loop; every byte after Content-Type
                    // belongs to the body.
                    untilContentTypeHeader = false;
                    continue;
                }
                case 0x85:
                case 0x8E:
                case 0x9F:
                {
                    try
                    {
                        // The Long-integer is read inside the try, so a RuntimeException from the
                        // read ends in the drop path just as a rejected value does.
                        headers.setLongHeader( type , readLongInteger( inputPduStream ) );
                    }
                    catch ( RuntimeException invalidPdu )
                    {
                        break;
                    }
                    continue;
                }
                case 0x86:
                case 0x8C:
                case 0x8F:
                case 0x90:
                case 0x91:
                case 0x92:
                case 0x94:
                case 0x95:
                case 0x99:
                case 0x9B:
                case 0x9C:
                case 0xA2:
                case 0xA3:
                case 0xA5:
                case 0xA7:
                case 0xA9:
                case 0xAB:
                case 0xB1:
                case 0xB4:
                case 0xBA:
                case 0xBB:
                case 0xBC:
                case 0xBF:
                {
                    // The octet is read outside the try, so truncation still throws; only a
                    // refused value drops the headers.
                    final int value = readUnsignedByte( inputPduStream );
                    try
                    {
                        headers.setOctetHeader( value , type );
                    }
                    catch ( InvalidHeaderValueException invalidValue )
                    {
                        break;
                    }
                    catch ( RuntimeException invalidPdu )
                    {
                        break;
                    }
                    continue;
                }
                case 0x87:
                case 0x88:
                case 0x9D:
                {
                    // Time value: 0x80 absolute, 0x81 relative to now (seconds)
                    final PduInputStream valueStream = readValueStream( inputPduStream , readValueLength( inputPduStream ) , 16384 , LimitKind.METADATA_BYTES );
                    final int token = readUnsignedByte( valueStream );
                    if ( token != 0x80 && token != 0x81 ) throw new InvalidPduException( "Unknown MMS time token: " + token );
                    // The value is taken as seconds, matching the seconds clock used below for
                    // relative times.
                    long timestamp = readLongInteger( valueStream );
                    if ( valueStream.available() != 0 ) throw new InvalidPduException( "MMS time value does not exactly consume its declared length" );
                    if ( 0x81 == token )
                    {
                        try
                        {
                            // A relative value is added to the current time in whole seconds, so
                            // 3600 becomes now + 3600; addExact turns an overflow into an
                            // exception instead of a wrapped negative time.
                            timestamp = Math.addExact( System.currentTimeMillis() / 1000L , timestamp );
                        }
                        catch ( ArithmeticException overflow )
                        {
                            throw new InvalidPduException( "Relative MMS time overflows the supported epoch range" , overflow );
                        }
                    }
                    try
                    {
                        headers.setLongHeader( type , timestamp );
                    }
                    catch ( RuntimeException invalidPdu )
                    {
                        break;
                    }
                    continue;
                }
                case 0x89:
                {
                    // From: 0x80 carries an address, 0x81 is the insert-address token
                    final PduInputStream fromValue = readValueStream( inputPduStream , readValueLength( inputPduStream ) , 16384 , LimitKind.METADATA_BYTES );
                    final int token = readUnsignedByte( fromValue );
                    final EncodedStringValue from_string;
                    if ( 0x80 == token )
                    {
                        from_string = readEncodedString( fromValue );
                    }
                    else if ( 0x81 == token )
                    {
                        try
                        {
                            // Token 0x81 carries no address bytes, so the fixed text
                            // "insert-address-token" with charset 0 stands in its place.
                            from_string = new EncodedStringValue( "insert-address-token".getBytes( StandardCharsets.US_ASCII ) , 0 );
                        }
                        catch ( NullPointerException invalidAddress )
                        {
                            break;
                        }
                    }
                    else
                    {
                        throw new InvalidPduException( "Unknown From address token: " + token );
                    }
                    // With either token, any byte left in the slice is an error.
                    if ( fromValue.available() != 0 ) throw new InvalidPduException( "From value exceeds its declared length" );
                    try
                    {
                        headers.setHeaderField( from_string , 0x89 );
                    }
                    catch ( NullPointerException ignored )
                    {
                    }
                    catch ( RuntimeException invalidPdu )
                    {
                        break;
                    }
                    continue;
                }
                case 0x8A:
                {
                    // Message class: a well-known token or a text value
                    inputPduStream.mark( 1 );
                    final int classToken = readUnsignedByte( inputPduStream );
                    byte[] classStringValue = null;
                    // Tokens 0x80 to 0x83 map to fixed class names; other high tokens leave the
                    // value null, so the header is neither stored nor rejected.
                    if ( classToken >= 0x80 )
                    {
                        if ( 0x80 == classToken )
                        {
                            classStringValue = "personal".getBytes( StandardCharsets.US_ASCII );
                        }
                        else if ( 0x81 == classToken )
                        {
                            classStringValue = "advertisement".getBytes( StandardCharsets.US_ASCII );
                        }
                        else if ( 0x82 == classToken )
                        {
                            classStringValue = "informational".getBytes( StandardCharsets.US_ASCII );
                        }
                        else if ( 0x83 == classToken )
                        {
                            classStringValue = "auto".getBytes( StandardCharsets.US_ASCII );
                        }
                    }
                    else
                    {
                        // A low first octet starts a text class name; an empty string gives null
                        // and nothing is stored.
                        inputPduStream.reset();
                        classStringValue = readWapString( inputPduStream , 0 );
                    }
                    if ( classStringValue != null )
                    {
                        try
                        {
                            headers.setByteArrayHeader( classStringValue , 0x8A );
                        }
                        catch ( NullPointerException ignored )
                        {
                        }
                        catch ( RuntimeException invalidPdu )
                        {
                            break;
                        }
                    }
                    continue;
                }
                case 0x8B:
                {
                    // Message-ID goes through readTextString, so controls, a missing quote or an
                    // empty value throw instead of being skipped.
                    final byte[] messageId = readTextString( inputPduStream , "Message-ID" );
                    try
                    {
                        headers.setByteArrayHeader( messageId , type );
                    }
                    catch ( RuntimeException invalidValue )
                    {
                        // Unlike most headers, a refused Message-ID throws instead of taking the
                        // drop path.
                        throw new InvalidPduException( "Invalid Message-ID header" , invalidValue );
                    }
                    continue;
                }
                case 0x8D:
                {
                    // The version is a Short-integer, so octet 0x92 stores 18; the later version
                    // checks treat a getIntHeader result of 0 as no version.
                    final int version = readShortInteger( inputPduStream );
                    try
                    {
                        headers.setOctetHeader( version , 0x8D );
                    }
                    catch ( InvalidHeaderValueException invalidValue )
                    {
                        break;
                    }
                    catch ( RuntimeException invalidPdu )
                    {
                        break;
                    }
                    continue;
                }
                case 0x93:
                case 0x96:
                case 0x9A:
                case 0xA6:
                case 0xB5:
                case 0xB6:
                {
                    // These headers hold encoded strings; as with the address headers, a
                    // NullPointerException from storing skips only this header.
                    final EncodedStringValue value = readEncodedString( inputPduStream );
                    try
                    {
                        headers.setHeaderField( value , type );
                    }
                    catch ( NullPointerException ignored )
                    {
                    }
                    catch ( RuntimeException invalidPdu )
                    {
                        break;
                    }
                    continue;
                }
                case 0x98:
                {
                    final byte[] transactionId = readTextString( inputPduStream , "Transaction-Id" );
                    try
                    {
                        headers.setByteArrayHeader( transactionId , type );
                    }
                    catch ( RuntimeException invalidValue )
                    {
                        throw new InvalidPduException( "Invalid Transaction-Id header" , invalidValue );
                    }
                    continue;
                }
                case 0xA0:
                {
                    final PduInputStream value = readValueStream( inputPduStream , readValueLength( inputPduStream ) , 16384 , LimitKind.METADATA_BYTES );
                    // The leading Integer-value is read to advance past it and is not kept; only
                    // the address is stored.
                    readIntegerValue( value );
                    final EncodedStringValue sentBy = readEncodedString( value );
                    if ( value.available() != 0 ) throw new InvalidPduException( "Previously-Sent-By exceeds its declared length" );
                    // This store is outside any try, so its failure propagates instead of dropping
                    // the headers.
                    headers.setHeaderField( sentBy , 0xA0 );
                    continue;
                }
                case 0xA1:
                {
                    final PduInputStream value = readValueStream( inputPduStream , readValueLength( inputPduStream ) , 16384 , LimitKind.METADATA_BYTES );
                    // The leading Integer-value is discarded; the Long-integer that follows is
                    // stored as the header value.
                    readIntegerValue( value );
                    final long date = readLongInteger( value );
                    if ( value.available() != 0 ) throw new InvalidPduException( "Previously-Sent-Date exceeds its declared length" );
                    headers.setLongHeader( 0xA1 , date );
                    continue;
                }
                case 0xA4:
                {
                    final PduInputStream value = readValueStream( inputPduStream , readValueLength( inputPduStream ) , 16384 , LimitKind.METADATA_BYTES );
                    // MM-Flags is parsed only to check its structure and length; nothing is
                    // stored.
                    readUnsignedByte( value );
                    readEncodedString( value );
                    if ( value.available() != 0 ) throw new InvalidPduException( "MM-Flags exceeds its declared length" );
                    continue;
                }
                case 0xAA:
                case 0xAC:
                {
                    final PduInputStream value = readValueStream( inputPduStream , readValueLength( inputPduStream ) , 16384 , LimitKind.METADATA_BYTES );
                    // The octet and Integer-value are validated for structure and length, then
                    // dropped.
                    readUnsignedByte( value );
                    readIntegerValue( value );
                    if ( value.available() != 0 ) throw new InvalidPduException( "MBox total/quota exceeds its declared length" );
                    continue;
                }
                case 0xAD:
                case 0xAF:
                case 0xB3:
                {
                    try
                    {
                        // The value may be a Short-integer or a Long-integer; either way it is
                        // stored as a long, and read failures inside the try take the drop path.
                        headers.setLongHeader( type , readIntegerValue( inputPduStream ) );
                    }
                    catch ( RuntimeException invalidPdu )
                    {
                        break;
                    }
                    continue;
                }
                case 0xB2:
                {
                    // The value is checked as a content type with its parameters ignored; unlike
                    // 0x84 it does not end the header section.
                    readContentType( inputPduStream , null );
                    continue;
                }
                default:
                {
                    // Codes below 0x20 and well-known codes not listed above end parsing with an
                    // exception.
                    throw new InvalidPduException( "Unsupported well-known MMS header: " + type );
                }
            }
            // Reached only through a break out of the switch; discarding the headers makes parse
            // return null below.
            headers = null;
            break;
        }

        // The field is written even when null, so a failed parse leaves no partial headers behind.
        this.headers = headers;
        if ( headers == null )
        {
            return null;
        }

        // 0x8C holds the message type, 0x8D the MMS version
        final int messageType = headers.getIntHeader( 0x8C );
        switch ( messageType )
        {
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x85:
            case 0x86:
            case 0x87:
            case 0x88:
                // These message types carry no body, so any byte left after the headers is
                // rejected.
                if ( inputPduStream.available() != 0 ) throw new InvalidPduException( "Trailing bytes remain after bodyless MMS headers" );
                break;
            default:
                break;
        }

        // Types 0x89 to 0x97 need only a version; the mandatory-header table below is not applied
        // and remaining bytes are not examined.
        if ( messageType >= 0x89 && messageType <= 0x97 )
        {
            return this.headers.getIntHeader( 0x8D ) == 0 ? null : new BodylessPdu( this.headers );
        }

        Wrapper messageHeaders = this.headers;

        if ( messageHeaders == null )
        {
            return null;
        }

        int headerMessageType = messageHeaders.getIntHeader( 0x8C );

        // A getIntHeader result of 0 for 0x8D means no usable version, so the PDU is refused.
        if ( messageHeaders.getIntHeader( 0x8D ) == 0 )
        {
            return null;
        }

        // Each message type needs its mandatory headers
        switch ( headerMessageType )
        {
            case 0x80:
                if ( messageHeaders.getByteArrayHeader( 0x84 ) == null || messageHeaders.getHeaderField( 0x89 ) == null || messageHeaders.getByteArrayHeader( 0x98 ) == null ) return null;
                break;
            case 0x81:
                if ( messageHeaders.getIntHeader( 0x92 ) == 0 || messageHeaders.getByteArrayHeader( 0x98 ) == null ) return null;
                break;
            case 0x82:
                if ( messageHeaders.getByteArrayHeader( 0x83 ) == null || -1L == messageHeaders.getLongHeader( 0x88 ) || messageHeaders.getByteArrayHeader( 0x8A ) == null || -1L == messageHeaders.getLongHeader( 0x8E ) || messageHeaders.getByteArrayHeader( 0x98 ) == null ) return null;
                break;
            case 0x83:
                if ( messageHeaders.getIntHeader( 0x95 ) == 0 || messageHeaders.getByteArrayHeader( 0x98 ) == null ) return null;
                break;
            case 0x84:
                if ( messageHeaders.getByteArrayHeader( 0x84 ) == null || -1L == messageHeaders.getLongHeader( 0x85 ) ) return null;
                break;
            case 0x85:
                if ( messageHeaders.getByteArrayHeader( 0x98 ) == null ) return null;
                break;
            case 0x86:
                if ( -1L == messageHeaders.getLongHeader( 0x85 ) || messageHeaders.getByteArrayHeader( 0x8B ) == null || messageHeaders.getIntHeader( 0x95 ) == 0 || messageHeaders.getHeaderFields( 0x97 ) == null ) return null;
                break;
            case 0x87:
                if ( messageHeaders.getHeaderField( 0x89 ) == null || messageHeaders.getByteArrayHeader( 0x8B ) == null || messageHeaders.getIntHeader( 0x9B ) == 0 || messageHeaders.getHeaderFields( 0x97 ) == null ) return null;
                break;
            case 0x88:
                if ( -1L == messageHeaders.getLongHeader( 0x85 ) || messageHeaders.getHeaderField( 0x89 ) == null || messageHeaders.getByteArrayHeader( 0x8B ) == null || messageHeaders.getIntHeader( 0x9B ) == 0 || messageHeaders.getHeaderFields( 0x97 ) == null ) return null;
                break;
            // Other message types, including a PDU with no 0x8C header at all, yield null.
            default:
                return null;
        }

        // Only 0x80 and 0x84 have a multipart body; the rest of the stream is parsed as parts at
        // depth 0, and a null result refuses the PDU.
        if ( ( 0x80 == messageType || 0x84 == messageType ) && (this.body = this.parseMultipart( inputPduStream , 0 )) == null ) return null;

        switch ( messageType )
        {
            case 0x80:
                return new SendRequest( this.headers , this.body );
            case 0x81:
                return new SendConf( this.headers );
            case 0x82:
                return new NotificationInd( this.headers );
            case 0x83:
            case 0x85:
            case 0x87:
                return new BodylessPdu( this.headers );
            case 0x84:
            {
                final Wrapper retrieveHeaders = this.headers;
                final MultipartPdu retrieveConf = new MultipartPdu( retrieveHeaders , this.body );
                final byte[] contentTypeBytes = retrieveHeaders.getByteArrayHeader( 0x84 );
                if ( contentTypeBytes == null ) return null;
                final String contentType = new String( contentTypeBytes , StandardCharsets.US_ASCII );
                // A retrieved message is accepted with a mixed or related body as it is; any other
                // content type returns null unless it is multipart/alternative with at least one
                // part.
                if ( !contentType.equals( "application/vnd.wap.multipart.mixed" )
                        && !contentType.equals( "application/vnd.wap.multipart.related" ) )
                {
                    // Multipart alternative keeps only its first part
                    if ( !contentType.equals( "application/vnd.wap.multipart.alternative" ) || ((Vector) this.body.parts ).size() == 0 ) return null;
                    // For multipart/alternative only the first part survives: the list is cleared,
                    // and the part is indexed and put back at position 0.
                    final MmsPart renderablePart = (MmsPart) (((Vector) this.body.parts ).get( 0 ));
                    ((Vector) this.body.parts ).clear();
                    this.body.indexPart( renderablePart );
                    ((Vector) this.body.parts ).add( 0 , renderablePart );
                }
                return retrieveConf;
            }
            case 0x86:
                return new NotificationInd( this.headers );
            case 0x88:
                return new NotificationInd( this.headers );
            default:
                return null;
        }
    }
    public final PartList parseMultipart( PduInputStream pduDataStream , final int depth )
    {
        // A null stream yields null, which parse treats as a refused PDU.
        if ( pduDataStream == null ) return null;
        // Depth starts at 0 and grows by one per nested alternative, so depth 8 is the deepest
        // level accepted.
        if ( depth > 8 ) throw new PduLimitException( LimitKind.MULTIPART_DEPTH , 8L , depth );
        final int count = readUintvar( pduDataStream );
        // The sum is taken in long so a huge declared count cannot wrap; with 100 parts already
        // counted, a declared 29 more gives 129 and throws before any part is read.
        final long totalParts = (long) this.partCount + count;
        if ( totalParts > 128L ) throw new PduLimitException( LimitKind.PART_COUNT , 128L , totalParts );
        this.partCount = (int) totalParts;
        PartList mParts = new PartList( 5 );
        for ( int i = 0; i < count; ++i )
        {
            final int headerLength = readUintvar( pduDataStream );
            final int dataLength = readUintvar( pduDataStream );

            if ( headerLength > 65536 ) throw new PduLimitException( LimitKind.PART_HEADER_BYTES , 65536L , headerLength );
            final int bytesBeforeHeaders = pduDataStream.available();
            // Both lengths are checked together before the headers are read, so a part whose data
            // would run past the stream fails early; with 100 bytes left and headerLength 10, a
            // dataLength of 95 exceeds 90 and is rejected.
            if ( headerLength < 0 || dataLength < 0 || headerLength > bytesBeforeHeaders || dataLength > bytesBeforeHeaders - headerLength ) throw new InvalidPduException( "Part lengths exceed remaining PDU bytes" );
            // The part headers are read from their own slice, so a bad header cannot consume bytes
            // of the part data.
            final PduInputStream partHeaderStream = readValueStream( pduDataStream , headerLength , 65536 , LimitKind.PART_HEADER_BYTES );
            MmsPart part = new MmsPart();
            final int headerLengthPrior = partHeaderStream.available();
            // Each part must at least hold a content type, so an empty header area is rejected.
            if ( headerLengthPrior <= 0 ) throw new InvalidPduException( "MMS part has no header bytes" );
            final HashMap<Integer , Object> typeParams = new HashMap<>();
            // Part parameters go into a local map; only name, charset and content type reach the
            // part, and the type parameter is ignored here.
            final byte[] type = readContentType( partHeaderStream , typeParams );
            if ( type == null ) throw new InvalidPduException( "MMS part has no content type" );
            part.headers.put( 0x91 , type );

            final byte[] name = (byte[]) typeParams.get( 0x97 );
            if ( name != null ) part.headers.put( 0x97 , name );
            final Object charset = typeParams.get( 0x81 );
            // A resolved charset is stored as its Integer MIBenum, while an unknown name is kept
            // as raw bytes in charsetName.
            if ( charset instanceof Integer ) part.headers.put( 0x81 , (Integer) charset );
            else if ( charset instanceof UnresolvedCharset )
            {
                final byte[] charsetName = Arrays.copyOf( ((UnresolvedCharset) charset).nameBytes , ((UnresolvedCharset) charset).nameBytes.length );
                if ( charsetName == null || charsetName.length == 0 ) throw new IllegalArgumentException( "Unresolved charset name must not be empty" );
                part.charsetName = new byte[charsetName.length];
                System.arraycopy( charsetName , 0 , part.charsetName , 0 , charsetName.length );
            }
            // The headers after the content type fill the rest of the slice; headersLimit counts
            // those bytes.
            final int headersLimit = partHeaderStream.available();
            int remainingHeaders = headersLimit;
            if ( headersLimit > 0 )
            {
                if ( headersLimit > partHeaderStream.available() ) throw new InvalidPduException( "Invalid part-header length" );
                while ( remainingHeaders > 0 )
                {
                    final int headerLengthMark = partHeaderStream.available();
                    partHeaderStream.mark( 1 );
                    final int headerToken = readOctet( partHeaderStream );
                    // By default only the token octet is counted; each known header below
                    // recomputes left from the bytes consumed since headerLengthMark. For example,
                    // with 9 bytes left, token 0x8E plus the 6-byte "x.png" with NUL consumes 7,
                    // leaving 2.
                    int left = remainingHeaders - 1;
                    final HashMap map = part.headers;
                    switch ( headerToken )
                    {
                        case 0xAE:
                        case 0xC5:
                        {
                            // Content-Disposition
                            final PduInputStream dispositionValue = readValueStream( partHeaderStream , readValueLength( partHeaderStream ) , 16384 , LimitKind.METADATA_BYTES );
                            if ( this.strictDisposition )
                            {
                                dispositionValue.mark( 1 );
                                final int firstValue = readOctet( dispositionValue );
                                // First octets 0x80, 0x81 and 0x82 map to the form-data,
                                // attachment and inline constants; any other octet is put back and
                                // read as text.
                                if ( firstValue == 0x80 )
                                    part.setContentDisposition( MmsPart.DISPOSITION_FORM_DATA );
                                else if ( firstValue == 0x81 )
                                    part.setContentDisposition( MmsPart.DISPOSITION_ATTACHMENT );
                                else if ( firstValue == 0x82 )
                                    part.setContentDisposition( MmsPart.DISPOSITION_INLINE );
                                else
                                {
                                    dispositionValue.reset();
                                    part.setContentDisposition( readWapString( dispositionValue , 0 ) );
                                }
                                if ( dispositionValue.available() > 0 )
                                {
                                    // Only the first parameter octet is examined: 0x98 introduces
                                    // a content-id stored under key 0x98, and any other octet is
                                    // consumed and ignored.
                                    if ( readOctet( dispositionValue ) == 0x98 )
                                    {
                                        final byte[] contentId = readWapString( dispositionValue , 0 );
                                        if ( contentId == null ) throw new NullPointerException( "null content-id" );
                                        map.put( 0x98 , contentId );
                                    }

                                    // Parameters after the first one are skipped unread.
                                    if ( dispositionValue.available() > 0 && skipBytes( dispositionValue , dispositionValue.available() ) == -1 )
                                        throw new InvalidPduException( "Content-Disposition parameters are truncated" );
                                }
                            }
                            else
                            {
                                // Outside strict mode the whole disposition value is skipped, so
                                // no content-id comes from it.
                                if ( skipBytes( dispositionValue , dispositionValue.available() ) == -1 ) throw new InvalidPduException( "Content-Disposition value is truncated" );
                            }
                            if ( dispositionValue.available() != 0 ) throw new InvalidPduException( "Content-Disposition does not consume its declared length" );
                            left = remainingHeaders - ( headerLengthMark - partHeaderStream.available() );
                            break;
                        }
                        case 0xC0:
                        {
                            // Mode 1 drops only a leading double quote; a trailing quote stays in
                            // the bytes, and the start-parameter match compares them exactly.
                            byte[] contentId = readWapString( partHeaderStream , 1 );
                            if ( contentId != null )
                                part.setContentId( contentId );
                            left = remainingHeaders - ( headerLengthMark - partHeaderStream.available() );
                            break;
                        }
                        case 0x8E:
                        {
                            byte[] contentLocation = readWapString( partHeaderStream , 0 );
                            if ( contentLocation != null )
                            {
                                map.put( 0x8E , contentLocation );
                            }
                            left = remainingHeaders - ( headerLengthMark - partHeaderStream.available() );
                            break;
                        }
                        default:
                        {
                            // A textual header is re-read from its first octet as a name;
                            // Content-Transfer-Encoding in any letter case is the only name
                            // accepted.
                            if ( 0x20 <= headerToken && headerToken <= 0x7F )
                            {
                                // Only Content-Transfer-Encoding is accepted as a textual part header
                                partHeaderStream.reset();
                                final byte[] headerName = readWapString( partHeaderStream , 0 );
                                final String textualHeaderName = new String( headerName , StandardCharsets.US_ASCII );
                                if ( !"Content-Transfer-Encoding".equalsIgnoreCase( textualHeaderName ) ) throw new InvalidPduException( "Unsupported textual MMS part header" );
                                byte[] value = readWapString( partHeaderStream , 0 );
                                if ( value == null ) throw new NullPointerException( "null content-transfer-encoding" );
                                // The encoding name is kept under key 0xC8 and later decides how
                                // the part data is decoded.
                                map.put( 0xC8 , value );
                                left = remainingHeaders - ( headerLengthMark - partHeaderStream.available() );
                                break;
                            }
                            else
                            {
                                // Any other token ends header parsing: all remaining header bytes
                                // are skipped unread, and left becomes zero.
                                if ( -1 == skipBytes( partHeaderStream , left ) ) throw new InvalidPduException( "Corrupt part headers" );
                                left = 0;
                                break;
                            }
                        }
                    }
                    remainingHeaders = left;
                }
                // left must land on exactly zero; anything else means a header's length disagrees
                // with the slice.
                if ( remainingHeaders != 0 ) throw new InvalidPduException( "Part headers are truncated" );
            }
            if ( partHeaderStream.available() != 0 ) throw new InvalidPduException( "MMS part headers exceed their declared length" );
            final String partContentType = new String( part.getContentType() , StandardCharsets.US_ASCII );
            if ( dataLength > 0 )
            {
                // A multipart/alternative part, matched here ignoring case, holds a nested part
                // list instead of data.
                if ( partContentType.equalsIgnoreCase( "application/vnd.wap.multipart.alternative" ) ) {
                    final PduInputStream nestedStream = readValueStream( pduDataStream , dataLength , 8388608 , LimitKind.INPUT_BYTES );
                    // The nested list shares this instance's counters and is parsed one level
                    // deeper.
                    final PartList nested = parseMultipart( nestedStream , depth + 1 );
                    if ( nested == null || ((Vector) nested.parts).size() == 0 ) throw new InvalidPduException( "Multipart alternative has no parts" );
                    // The outer part is replaced by the first nested part, so the outer part's own
                    // headers are dropped and the ordering below looks at the nested part's
                    // content-id and type.
                    part = (MmsPart) ((Vector) nested.parts).get( 0 );
                } else {
                    // Bytes are reserved before the array is created, so an oversized part fails
                    // before the allocation.
                    if ( allocatedBytes + dataLength > 8388608L ) throw new PduLimitException( LimitKind.LIVE_ALLOCATION_BYTES , 8388608L , allocatedBytes + dataLength );
                    allocatedBytes += dataLength;
                    byte[] partData = new byte[dataLength];
                    // On a short read the reservation is released before throwing, keeping
                    // allocatedBytes equal to live buffers.
                    if ( pduDataStream.read( partData , 0 , dataLength ) != dataLength )
                    {
                        allocatedBytes -= dataLength;
                        throw new InvalidPduException( "MMS part data is truncated" );
                    }
                    final byte[] cte = (byte[]) part.headers.get( 0xC8 );
                    if ( cte != null ) {
                        final String encoding = new String( cte , StandardCharsets.US_ASCII );
                        byte[] decoded = null;
                        if ( encoding.equalsIgnoreCase( "base64" ) )
                        {
                            // Base64 output is at most three quarters of its input, so room for
                            // another dataLength bytes bounds the decoded buffer.
                            if ( allocatedBytes + dataLength > 8388608L ) throw new PduLimitException( LimitKind.LIVE_ALLOCATION_BYTES , 8388608L , allocatedBytes + dataLength );
                            // symbols counts every non-whitespace character, padding included
                            int symbols = 0;
                            int padding = 0;
                            boolean seenPadding = false;
                            // First pass: whitespace is skipped, any non-alphabet character or any
                            // data character after padding marks the input invalid with symbols =
                            // −1.
                            for ( int j = 0; j < dataLength; ++j )
                            {
                                final int c = partData[j] & 0xFF;
                                if ( c == 0x20 || c == 0x09 || c == 0x0D || c == 0x0A ) continue;
                                if ( c == '=' )
                                {
                                    seenPadding = true;
                                    ++padding;
                                }
                                else if ( Base64Util.decodeChar( c ) < 0 || seenPadding )
                                {
                                    symbols = -1;
                                    break;
                                }
                                ++symbols;
                            }
                            // The symbol count must be a non-zero multiple of four with at most
                            // two padding characters; otherwise decoded stays null and the part is
                            // refused.
                            if ( symbols > 0 && symbols % 4 == 0 && padding <= 2 )
                            {
                                // Each group of four symbols gives three bytes, minus one per
                                // padding character; "TWE=" has 4 symbols and 1 padding, giving
                                // 4/4*3 − 1 = 2 bytes.
                                decoded = new byte[symbols / 4 * 3 - padding];
                                final int[] sfbuf = new int[4];
                                int used = 0;
                                int index = 0;
                                for ( int j = 0; j < dataLength; ++j )
                                {
                                    final int c = partData[j] & 0xFF;
                                    if ( c == 0x20 || c == 0x09 || c == 0x0D || c == 0x0A ) continue;
                                    // Padding decodes as a zero sextet and the surplus bytes are
                                    // not written; for "TWE=" the sextets 19, 22, 4 and 0 give the
                                    // bytes 77 and 97.
                                    sfbuf[used++] = c == '=' ? 0 : Base64Util.decodeChar( c );
                                    if ( used != 4 ) continue;
                                    final int quantum = sfbuf[0] << 18 | sfbuf[1] << 12 | sfbuf[2] << 6 | sfbuf[3];
                                    if ( index < decoded.length ) decoded[index++] = (byte) ( quantum >>> 16 );
                                    if ( index < decoded.length ) decoded[index++] = (byte) ( quantum >>> 8 );
                                    if ( index < decoded.length ) decoded[index++] = (byte) quantum;
                                    used = 0;
                                }
                                if ( index != decoded.length ) decoded = null;
                            }
                        }
                        else if ( encoding.equalsIgnoreCase( "quoted-printable" ) )
                        {
                            final long quotedAfterDelta = allocatedBytes + dataLength;
                            // Quoted-printable output never exceeds its input, so room for
                            // dataLength more bytes bounds the decoded buffer.
                            if ( quotedAfterDelta > 8388608L ) throw new PduLimitException( LimitKind.LIVE_ALLOCATION_BYTES , 8388608L , quotedAfterDelta );
                            // First pass validates escapes and soft line breaks and counts the output bytes
                            int decodedLength = 0;
                            // First pass: each "=" must be followed by CR LF, a soft line break
                            // that yields nothing, or by two hex digits, which yield one byte; for
                            // example "a=3Db" counts 3 bytes.
                            for ( int doneLength = 0; doneLength < dataLength; ++doneLength )
                            {
                                if ( partData[doneLength] == 0x3D )
                                {
                                    final int charAt1 = doneLength + 2;
                                    // An "=" needs two more bytes within the data; one in the last
                                    // two positions fails this test and marks the input invalid.
                                    if ( charAt1 < dataLength )
                                    {
                                        final char char1 = (char) partData[++doneLength];
                                        if ( '\r' == char1 && '\n' == (char) partData[charAt1] )
                                        {
                                            doneLength = charAt1;
                                            continue;
                                        }
                                        if ( Character.digit( char1 , 16 ) >= 0 && Character.digit( (char) partData[charAt1] , 16 ) >= 0 )
                                        {
                                            ++decodedLength;
                                            doneLength = charAt1;
                                            continue;
                                        }
                                    }
                                    decodedLength = -1;
                                    break;
                                }
                                ++decodedLength;
                            }
                            if ( decodedLength >= 0 )
                            {
                                decoded = new byte[decodedLength];
                                int index = 0;
                                // The second pass indexes k + 1 and k + 2 without bounds checks;
                                // this relies on the first pass having validated every escape, so
                                // the passes must stay in this order.
                                for ( int k = 0; k < dataLength; ++k )
                                {
                                    final byte b = partData[k];
                                    if ( b == 0x3D )
                                    {
                                        final char char1 = (char) partData[k + 1];
                                        if ( '\r' == char1 && '\n' == (char) partData[k + 2] )
                                        {
                                            k += 2;
                                            continue;
                                        }
                                        final int digit1 = Character.digit( char1 , 16 );
                                        k += 2;
                                        // The first hex digit is the high nibble, so "=3D" writes
                                        // (3 << 4) + 13 = 61.
                                        decoded[index++] = (byte) ( ( digit1 << 4 ) + Character.digit( (char) partData[k] , 16 ) );
                                    }
                                    else
                                    {
                                        decoded[index++] = b;
                                    }
                                }
                            }
                        }
                        else if ( encoding.equalsIgnoreCase( "binary" ) || encoding.equalsIgnoreCase( "7bit" ) || encoding.equalsIgnoreCase( "8bit" ) )
                        {
                            // These encodings keep the raw bytes as they are, so no re-charging
                            // happens below.
                            decoded = partData;
                        }
                        else throw new InvalidPduException( "Unsupported content transfer encoding" );
                        // When decoding produced a new array, the charge moves from the raw length
                        // to the decoded length; a 400-byte base64 body decoded to 300 bytes
                        // lowers allocatedBytes by 100 in total.
                        if ( decoded != partData && decoded != null )
                        {
                            allocatedBytes -= dataLength;
                            if ( allocatedBytes + decoded.length > 8388608L )
                                throw new PduLimitException( LimitKind.LIVE_ALLOCATION_BYTES , 8388608L , allocatedBytes + decoded.length );
                            allocatedBytes += decoded.length;
                        }
                        partData = decoded;
                    }
                    // A null here means base64 or quoted-printable decoding failed; the raw
                    // reservation is released before throwing.
                    if ( partData == null )
                    {
                        allocatedBytes -= dataLength;
                        throw new InvalidPduException( "Malformed content transfer encoding" );
                    }
                    // The aggregate cap counts final data sizes across every part and nested list
                    // on this instance.
                    if ( aggregatePartBytes + partData.length > 8388608L ) throw new PduLimitException( LimitKind.AGGREGATE_PART_BYTES , 8388608L , aggregatePartBytes + partData.length );
                    aggregatePartBytes += partData.length;
                    part.data = partData;
                }
            }
            else if ( partContentType.equalsIgnoreCase( "application/vnd.wap.multipart.alternative" ) )
            {
                // A multipart/alternative part must carry a nested body; other types with zero
                // data bytes get an empty array.
                throw new InvalidPduException( "Multipart alternative has no body bytes" );
            }
            else part.data = new byte[0];
            if ( part == null )
            {
                throw new NullPointerException( "part" );
            }
            // The part named by the start or type parameter goes first
            if ( this.contentTypeParam != null || this.startParam != null )
            {
                if ( this.startParam != null )
                {
                    final byte[] contentId = part.getContentId();
                    if ( contentId != null && true == Arrays.equals( this.startParam , contentId ) )
                    {
                        mParts.indexPart( part );
                        ((Vector) mParts.parts).add( 0 , part );
                        continue;
                    }
                }
                else if ( this.contentTypeParam != null )
                {
                    final byte[] contentType = part.getContentType();
                    if ( contentType != null && true == Arrays.equals( this.contentTypeParam , contentType ) )
                    {
                        mParts.indexPart( part );
                        ((Vector) mParts.parts).add( 0 , part );
                        continue;
                    }
                }
            }
            // Parts that match neither parameter keep their declared order at the end of the list.
            mParts.indexPart( part );
            ((Vector) mParts.parts).add( part );
        }
        // All declared parts must end exactly at the end of the stream; for a nested call that
        // stream is the alternative part's data slice.
        if (pduDataStream.available() != 0) {
            throw new InvalidPduException("Trailing bytes remain after the declared MMS parts");
        }
        return mParts;
    }
}
