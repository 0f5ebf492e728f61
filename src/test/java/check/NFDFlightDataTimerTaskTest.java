/*
 * Integration test against a live database. It seeds a station table, the station and track name
 * lists and readings, runs the daily check task once, then expects exception_endline to hold only
 * the tracks with no reading since today's cutoff, with the stale OLD row removed.
 */
package check;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import util.DBUtils;

public class NFDFlightDataTimerTaskTest {

	@Test
	public void listsTracksNotHeardSinceEight() throws Exception {
		try (Connection conn = DBUtils.getConnection(); Statement st = conn.createStatement()) {
			st.execute("create table if not exists endline_HUBWHWHCHK01 like endline_test");
			st.execute("delete from endline_HUBWHWHCHK01");
			st.execute("replace into check_list_station values('HUBWHWHCHK01','检查站')");
			st.execute("replace into check_list_track values('0001','一道')");
			// Track 0002 has no listed name, so its exception name falls back to the station name
			// plus the raw track code.
			st.execute("delete from check_list_track where code='0002'");
			// Yesterday at 12:00, which is before today's cutoff, so on its own such a reading
			// counts as stale.
			String yesterday = "timestamp(curdate() - interval 1 day, '12:00')";
			// Track 0003 also reported today at 8:30, which keeps it out of the expected
			// exceptions.
			st.execute("insert into endline_HUBWHWHCHK01(track,phone,time) values('0001','1'," + yesterday + "),('0002','2',"
					+ yesterday + "),('0003','3'," + yesterday + "),('0003','3',timestamp(curdate(), '08:30'))");
			// The expected rows leave out OLD, so the task must clear earlier entries before
			// writing new ones.
			st.execute("insert into exception_endline values('OLD','old',now(),'0')");

			new NFDFlightDataTimerTask(new Date()).run();

			ResultSet rs = st.executeQuery("select code,name,phone from exception_endline where code like 'HUBWHWHCHK01%' or code='OLD' order by code");
			ArrayList<String> rows = new ArrayList<String>();
			while (rs.next()) {
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
			}
			// Each code is the station code followed by the track, each name is the station name
			// followed by the track name or code, and each phone is the reporting phone.
			assertEquals(Arrays.asList("HUBWHWHCHK010001 检查站一道 1", "HUBWHWHCHK010002 检查站0002 2"), rows);
		}
	}
}
