/*
 * Maps unit code 1 or 2 to a unit name string; any other code gives null.
 */
package util;

public class ConvertUtils {
	
	public static String getUnitName(int unitCode) {
		String unitName = null;
		switch (unitCode) {
		case 1:
			unitName = "yuquan";
			break;
		case 2:
			unitName = "wuhan";
			break;
		default:
			break;
		}
		return unitName;
	}
}
