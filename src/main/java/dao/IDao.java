/*
 * Persistence contract: a multi-line report with a mode code, or a single line.
 */
package dao;

import java.util.ArrayList;

public interface IDao {
	boolean insertLine(ArrayList<String> texts, int mark);
	boolean insertLineYuquan(String text);
}
