package com.iot;

/**
 * Declares native enc and dec over byte buffers, keyed by two longs; library loads at class init.
 */
public class aes
{
    static {
        System.loadLibrary("aes");
    }

    public native static int enc(byte[]buf_in, byte[]buf_out, int buf_size, long key0, long key1);
    public native static int dec(byte[]buf_in, byte[]buf_out, int buf_size, long key0, long key1);

}
