package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {

    /** Characters that are copied unencoded. */
    private static boolean[] safeChars = new boolean[256];
    
    /**
     * Fallback charset used when the requested one is unsupported:
     * microedition.encoding, or UTF-8 if that is unset.
     */
    private static String charset = "";
    
    static {
        // letters and digits => allowed
        for(int i = 'a'; i <= 'z'; i++)  {
            safeChars[i] = true;
        }        
        for(int i = 'A'; i <= 'Z'; i++) {
            safeChars[i] = true;
        }        
        for(int i = '0'; i <= '9'; i++) {
            safeChars[i] = true;
        }
        
        /* Mark all allowable characters */
        safeChars[' '] = true;
        safeChars['-'] = true;
        safeChars['_'] = true;
        safeChars['.'] = true;
        safeChars['*'] = true;
        
        /* Get a default character encoding should one not be specified. */
        charset = System.getProperty("microedition.encoding");
        if (charset == null || charset.trim().length() == 0) {
            charset = "UTF-8";
        }
    }
    
    /** no object for you */
    private UrlEncoder() {
    }
    
    /**
     * Translates a String into x-www-form-urlencoded format.
     * 
     * @param s
     *            String to be translated.
     * @param enc
     *            the character encoding to use.
     * @return the translated String.
     */
    public static String encode(String s, String enc) {
        int i; // Index into the string to convert
        boolean needToChange = false;
        int numChars = s.length();
        StringBuffer buffer = new StringBuffer(numChars);
        ByteArrayOutputStream bs = new ByteArrayOutputStream(10);
        OutputStreamWriter osw = null;
        boolean lastOutputWasToByteArr = false;
        
        /* Get a default character encoding for the string */
        try {
            osw = new OutputStreamWriter(bs, enc);
        } catch (UnsupportedEncodingException use) {
            enc = charset;
            try {
                osw = new OutputStreamWriter(bs, charset);
            } catch(UnsupportedEncodingException ueEx) {
                // osw stays null
            }
        }
        
        /*
         * Scan each char in the String to encode and replace 1 to n chars
         * in the output StringBuffer depending on the character itself
         */
        for (i = 0; i < numChars; i++) {
            char c = s.charAt(i);
            // Characters at 256 and above always go through the byte encoder, since the table has
            // only 256 entries.
            if (c < 256 && safeChars[c]) {
                if (c == ' ') {
                    c = '+'; // did convert from space to plus
                    needToChange = true;
                }
                buffer.append((char) c);
                lastOutputWasToByteArr = true;
            } else {
                try {
                    /* Convert the char to bytes considering a potentially
                     * multi-byte char. Record a flag so we can reset the output
                     * stream if we fail
                     */
                    if(lastOutputWasToByteArr) {
                        // A new writer is made after any run of plain characters, with the charset
                        // the first one took.
                        osw = new OutputStreamWriter(bs, enc);
                        lastOutputWasToByteArr = false;
                    }
                    // osw is null IFF we have an unsupported charset that cannot be recovered
                    if(osw != null) { 
                        osw.write(c);
                    }
                    
                    // A high surrogate and the low surrogate after it are written together so the
                    // writer encodes them as one code point.
                    if (0xD800 <= c && c <= 0xDBFF && i + 1 < s.length()) {
                        /* Saw a high-surrogate (D800 - DBFF) and there is
                         * another character available. Check if the next
                         * character is in the range DC00 - DFFF, indicating
                         * a surrogate pair
                         */
                        char nextc = s.charAt(i + 1);
                        if (0xDC00 <= nextc && nextc <= 0xDFFF) {
                            /* Have a surrogate pair - add it
                             */
                            osw.write(nextc);
                            /* Skip the next character so we don't try to
                             * process it again
                             */
                            i++;
                        }
                    }
                    osw.flush();
                } catch (IOException ioe) {
                    /* Something went wrong. We won't record this character and
                     * will reset the byte array stream and move on
                     */
                    bs.reset();
                    continue;
                }
                byte[] ba = bs.toByteArray();
                // Each byte becomes %XX with uppercase hex; for example, byte 0xE4 becomes "%E4".
                for (int j = 0; j < ba.length; j++) {
                    buffer.append('%');
                    char ch = (char) hexDigit((ba[j] >> 4) & 0xF);
                    if (isAsciiLetter(ch)) {
                        ch -= 32;
                    }
                    buffer.append(ch);
                    ch = (char) hexDigit(ba[j] & 0xF);
                    if (isAsciiLetter(ch)) {
                        ch -= 32;
                    }
                    buffer.append(ch);
                }
                bs.reset();
                needToChange = true;
            }
        }
        
        // The input string itself is returned when nothing needed escaping.
        return (needToChange ? buffer.toString() : s);
    }
    
    /**
     * Return true if it is an ASCII alphabetic character.
     * 
     * @param c
     *            the character to test.
     * @return true if and only if the it is an alphabetic character
     */
    private static boolean isAsciiLetter(char c) {
        return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
    }

    private static char hexDigit(int x) {
        if (x >= 16 || x < 0) {
            return 0;
        }
        if (x < 10) {
            return (char) (x + '0');
        }
        return (char) (x - 10 + 'a');
    }
}
