/*
 * Holds two static lookup aids with no state of their own: a table of content-type names indexed
 * by a WSP well-known code, and a function that maps one base64 character to its 6-bit value.
 * Callers use both without an instance.
 */
package app.mms4;

/**
 * Tables PduParser reads: the WSP well-known content types (index 0x00 to 0x52) and the base64
 * alphabet.
 */
public final class Base64Util
{
    public static final String[] wellKnownMimeTypes = {
            "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
            "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
            "multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byterantes",
            "multipart/alternative", "application/*", "application/java-vm",
            "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
            "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
            "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
            "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
            "application/xml", "text/xml", "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
            "application/vnd.wap.coc", "application/vnd.wap.multipart.related", "application/vnd.wap.sia",
            "text/vnd.wap.connectivity-xml", "application/vnd.wap.connectivity-wbxml",
            "application/pkcs7-mime", "application/vnd.wap.hashed-certificate",
            "application/vnd.wap.signed-certificate", "application/vnd.wap.cert-response",
            "application/xhtml+xml", "application/wml+xml", "text/css", "application/vnd.wap.mms-message",
            "application/vnd.wap.rollover-certificate", "application/vnd.wap.locc+wbxml",
            "application/vnd.wap.loc+xml", "application/vnd.syncml.dm+wbxml", "application/vnd.syncml.dm+xml",
            "application/vnd.syncml.notification", "application/vnd.wap.xhtml+xml", "application/vnd.wv.csp.cir",
            "application/vnd.oma.dd+xml", "application/vnd.oma.drm.message", "application/vnd.oma.drm.content",
            "application/vnd.oma.drm.rights+xml", "application/vnd.oma.drm.rights+wbxml",
            "application/vnd.wv.csp+xml", "application/vnd.wv.csp+wbxml",
            "application/vnd.syncml.ds.notification", "audio/*", "video/*", "application/vnd.oma.dd2+xml",
            "application/mikey"
    };

    /**
     * The 6-bit value of a base64 character, or -1 for any other octet.
     */
    public static int decodeChar( int c )
    {
        // Uppercase letters take 0 to 25; for example 'C' gives 67 - 65 = 2.
        if ( c >= 'A' && c <= 'Z' ) return c - 'A';
        // Lowercase letters follow at 26 to 51: 'a' gives 26 and 'z' gives 51.
        if ( c >= 'a' && c <= 'z' ) return c - 'a' + 26;
        // Digits take 52 to 61: '7' gives 7 + 52 = 59.
        if ( c >= '0' && c <= '9' ) return c - '0' + 52;
        // '+' and '/' close the 64-value alphabet at 62 and 63.
        if ( c == '+' ) return 62;
        if ( c == '/' ) return 63;
        // Any other int, such as the '=' padding character, whitespace, a negative value or one
        // above 255, falls through to -1. No valid character maps to -1, so a caller can tell it
        // apart from data.
        return -1;
    }
}
