/*
 * Checks that getUnitName maps 1 to yuquan and 2 to wuhan, and returns null for 3.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConvertUtilsTest {

	@Test
	public void unitNames() {
		assertEquals("yuquan", ConvertUtils.getUnitName(1));
		assertEquals("wuhan", ConvertUtils.getUnitName(2));
		assertNull(ConvertUtils.getUnitName(3));
	}
}
