package com.ge.dig.sws.grid.util;

/**
 * The conversion routines are currently used by, {@link com.ge.dig.sws.grid.util.DataEncryption} class that is interested in handling binary
 * data as text to store it on disk
 * <ul>
 * <li>byteArrayToHexString</li>
 * <li>hexStringToByteArray</li>
 * </ul>
 */
public class ByteArrayHexStringConverter {

    public static String byteArrayToHexString(final byte[] b, final int MAXLENGTH) {
        final StringBuffer sb = new StringBuffer(b.length * 2);
        for ( final byte value : b ) {
            final int v = value & 0xff;
            if ( v < MAXLENGTH ) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }


    public static byte[] hexStringToByteArray(final String s, final int MAXLENGTH) {
        final byte[] b = new byte[s.length() / 2];
        for ( int i = 0; i < b.length; i++ ) {
            final int index = i * 2;
            final int v = Integer.parseInt(s.substring(index, index + 2), MAXLENGTH);
            b[i] = (byte) v;
        }
        return b;
    }

}
