/*
 * Round-trips ten bytes through com.iot.aes, with a key given as two 32-bit longs, and checks that
 * a key differing only in its last bit does not give the bytes back.
 */
package com.garrato.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.iot.aes;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesTest {

	@Test
	public void encThenDecGivesTheBytesBackOnlyUnderTheSameKey() {
		byte[] plain = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		byte[] sealed = new byte[plain.length + 32];
		// The output buffer has 32 spare bytes, and a 10-byte input is expected to come out with a
		// sealed length of 16.
		int len = aes.enc(plain, sealed, plain.length, 0x00112233L, 0xAABBCCDDL);
		assertEquals(16, len);
		assertFalse(Arrays.equals(plain, Arrays.copyOf(sealed, plain.length)));

		byte[] opened = new byte[len];
		assertEquals(len, aes.dec(sealed, opened, len, 0x00112233L, 0xAABBCCDDL));
		assertArrayEquals(plain, Arrays.copyOf(opened, plain.length));

		// The same sealed bytes with the key's second half moved from AABBCCDD to AABBCCDE must
		// not yield the plain bytes.
		aes.dec(sealed, opened, len, 0x00112233L, 0xAABBCCDEL);
		assertFalse(Arrays.equals(plain, Arrays.copyOf(opened, plain.length)));
	}
}
