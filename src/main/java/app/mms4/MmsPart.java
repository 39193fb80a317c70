package app.mms4;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * One part of a multipart MMS body as PduParser reads it: its part headers by WSP token (0x91
 * Content-Type, 0x81 charset, 0x97 name, 0x98 file name, 0x8E Content-Location, 0xC0
 * Content-ID, 0xC5 Content-Disposition, 0xC8 Content-Transfer-Encoding), an unresolved charset
 * name and the data.
 */
public final class MmsPart
{
    public static final byte[] DISPOSITION_FORM_DATA = "form-data".getBytes( StandardCharsets.US_ASCII );
    public static final byte[] DISPOSITION_ATTACHMENT = "attachment".getBytes( StandardCharsets.US_ASCII );
    public static final byte[] DISPOSITION_INLINE = "inline".getBytes( StandardCharsets.US_ASCII );

    public final HashMap<Integer , Object> headers = new HashMap<>();
    public byte[] charsetName;
    public byte[] data;

    public byte[] getContentType()
    {
        return (byte[]) headers.get( 0x91 );
    }

    public byte[] getContentId()
    {
        return (byte[]) headers.get( 0xC0 );
    }

    public void setContentId( byte[] contentId )
    {
        if ( contentId == null || contentId.length == 0 ) throw new IllegalArgumentException( "Content-Id may not be null or empty." );
        headers.put( 0xC0 , contentId );
    }

    public void setContentDisposition( byte[] disposition )
    {
        if ( disposition == null ) throw new NullPointerException( "null content-disposition" );
        headers.put( 0xC5 , disposition );
    }
}
