/*
 * Integration tests that start the gprs_2 server in a daemon thread, send report frames to it over
 * TCP port 1998, check its two-line reply and then query the rows it stored. connect retries until
 * the server listens, send writes frames one by one with pauses, and sql runs one statement. All
 * tests share one server and one database, and FRESH limits each check to rows written in the last
 * 10 seconds.
 */
package gprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import biz.Biz;
import util.DBUtils;

/**
 * 向运行中的服务器（端口1998）发送上报，检查回复和入库
 * */
public class ReportTest {

	/**
	 * Appended to a where clause so only the newest row from the last 10 seconds is read, ignoring
	 * rows left by earlier runs.
	 */
	static final String FRESH = " and time > now() - interval 10 second order by time desc limit 1";

	@BeforeClass
	public static void startServer() {
		// Daemon thread, so the server does not keep the JVM alive after the tests end.
		Thread server = new Thread(() -> gprs_2.main(new String[0]));
		server.setDaemon(true);
		server.start();
	}

	/** 连接服务器，服务器还没开始监听时重试 */
	static Socket connect() throws Exception {
		// Up to 51 attempts 100 ms apart, about 5 seconds in all, before the last ConnectException
		// is rethrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", 1998);
			} catch (ConnectException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** 逐段发送一份上报，返回服务器回复的两行 */
	static String[] send(String... frames) throws Exception {
		Socket socket = connect();
		try {
			// A 5 second read timeout makes a missing reply fail the test instead of hanging it.
			socket.setSoTimeout(5000);
			OutputStream os = socket.getOutputStream();
			for (String frame : frames) {
				os.write(frame.getBytes());
				os.flush();
				// The pause lets the server receive each frame as a separate read.
				Thread.sleep(300);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The first line is the acknowledgement; the first test expects the second to be 12
			// digits.
			return new String[] { in.readLine(), in.readLine() };
		} finally {
			socket.close();
		}
	}

	/** 执行SQL，查询时返回第一行，无结果返回null */
	static String[] sql(String sql, String... params) throws Exception {
		try (Connection conn = DBUtils.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			// execute returns false for updates, so update statements always give null.
			if (!ps.execute()) return null;
			ResultSet rs = ps.getResultSet();
			if (!rs.next()) return null;
			String[] row = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getString(i + 1);
			}
			return row;
		}
	}

	@Test
	public void twoFrameReportIsStoredAndAnswered() throws Exception {
		// The header frame carries station HUBWHWHNZ001, track 0001 and phone 8613812345678; F,02
		// matches the two frames sent, and # ends the report.
		String[] reply = send("U,01,F,02HUBWHWHNZ00100018613812345678", "U,02,F,02,S1,1,S2,1,S3,1,S4,1,R,1,B,230,P,220#");
		assertEquals("JINTOUXIANOK", reply[0]);
		assertTrue(reply[1].matches("\\d{12}"));
		String[] row = sql("select phone,sensor1,sensor4,radio_station,battery,power,FLAG from endline_HUBWHWHNZ001 where track='0001'" + FRESH);
		assertEquals(Arrays.asList("8613812345678", "1", "1", "1"), Arrays.asList(row).subList(0, 4));
		// For a two-frame U report, B 230 is expected as 230/255*3.3*4, about 11.906 volts.
		assertEquals(230 / 255f * 3.3 * 4, Float.parseFloat(row[4]), 0.001);
		assertEquals(220 / 255f * 3.3 * 4, Float.parseFloat(row[5]), 0.001);
		assertEquals("1", row[6]);
	}

	@Test
	public void fourFrameReportSwapsVoltagesAndKeepsRest() throws Exception {
		assertEquals("JINTOUXIANOK", send("U,01,F,04HUBWHWHNZ00100028613800000002", "U,02,F,04,B,200,P,210,S1,1,R,1", "U,03,F,04,ABC", "U,04,F,04,XYZ#")[0]);
		String[] row = sql("select power,battery,FLAG,data1,data2 from endline_HUBWHWHNZ001 where track='0002'" + FRESH);
		// In a four-frame report the B value lands in power with factor 6.1 plus 0.3 (200 gives
		// about 16.088), and P lands in battery with factor 5.7.
		assertEquals(200 / 255f * 3.3 * 6.1 + 0.3, Float.parseFloat(row[0]), 0.001);
		assertEquals(210 / 255f * 3.3 * 5.7 + 0.3, Float.parseFloat(row[1]), 0.001);
		assertEquals(Arrays.asList("1", "ABC", "XYZ"), Arrays.asList(row).subList(2, 5));
	}

	@Test
	public void hReportIsInTenthsOfVolts() throws Exception {
		String head = "H,01,F,04HUBWHWHNZ00100038613800000003";
		assertEquals("JINTOUXIANOK", send(head, "H,02,F,04,S1,1,S2,1", "H,03,F,04,B,119,P,125", "H,04,F,04,R,1#")[0]);
		// H reports store B and P as tenths of a volt, so 119 becomes 11.9.
		assertEquals(Arrays.asList("11.9", "12.5", "1"), Arrays.asList(sql("select battery,power,FLAG from endline_HUBWHWHNZ001 where track='0003'" + FRESH)));
		// Waiting more than a second gives the next row a later time, so FRESH picks it over the
		// first.
		Thread.sleep(1100);
		assertEquals("JINTOUXIANOK", send(head, "H,02,F,04,S1,1,S2,1", "H,03,F,04,B,110,P,125", "H,04,F,04,R,1#")[0]);
		// The same report with battery 11.0 is expected to store FLAG 0.
		assertEquals(Arrays.asList("11.0", "0"), Arrays.asList(sql("select battery,FLAG from endline_HUBWHWHNZ001 where track='0003'" + FRESH)));
	}

	@Test
	public void framesSplitOrJoinedAcrossReadsAreReassembled() throws Exception {
		// The header is split across two writes, and its tail arrives in the same write as the
		// start of the second frame.
		assertEquals("JINTOUXIANOK", send("U,01,F,02HUBWHWHNZ001", "00048613800000004U,02,F,02,S1,1", ",R,1,B,230#")[0]);
		assertEquals("8613800000004", sql("select phone from endline_HUBWHWHNZ001 where track='0004'" + FRESH)[0]);
		assertEquals("JINTOUXIANOK", send("U,01,F,01,T,0007,A,1,B,1", ",C,1,D,0,E,12.500")[0]);
		assertEquals("0007", sql("select t from endline_HEBJHEBDYQZ0 where 1=1" + FRESH)[0]);
	}

	@Test
	public void serverKeepsListeningWhenPoolIsFull() throws Exception {
		// Eighty idle connections are held open and then closed; afterwards the server must still
		// answer a normal report.
		Socket[] idle = new Socket[80];
		for (int i = 0; i < idle.length; i++) {
			idle[i] = connect();
		}
		Thread.sleep(1000);
		for (Socket socket : idle) {
			socket.close();
		}
		Thread.sleep(1000);
		assertEquals("JINTOUXIANOK", send("U,01,F,02HUBWHWHNZ00100058613800000005", "U,02,F,02,S1,1,R,1,B,230#")[0]);
	}

	@Test
	public void yuquanFrameIsStoredByPosition() throws Exception {
		// A single-frame report starting T goes to endline_HEBJHEBDYQZ0, with its values stored by
		// position.
		assertEquals("JINTOUXIANOK", send("U,01,F,01,T,0006,A,1,B,1,C,1,D,0,E,12.500")[0]);
		assertEquals(Arrays.asList("01", "0006", "1", "1", "1", "0", "12.500"),
				Arrays.asList(sql("select f,t,a,b,c,d,e from endline_HEBJHEBDYQZ0 where 1=1" + FRESH)));
	}

	@Test
	public void faultAtListedStationIsRecordedAndCleared() throws Exception {
		String code = "HUBWHWHNZ0090001";
		// The station must be in check_list_station for its faults to be recorded.
		sql("replace into check_list_station values('HUBWHWHNZ009','武汉北')");
		sql("delete from breakdown_endline_cp where track=?", code);
		String head = "U,01,F,02HUBWHWHNZ00900018613800000009";
		// S1 0 is expected to store FLAG 0 and to add the track to both breakdown_endline and
		// breakdown_endline_cp.
		assertEquals("JINTOUXIANOK", send(head, "U,02,F,02,S1,0,R,1,B,230#")[0]);
		assertEquals("0", sql("select FLAG from endline_HUBWHWHNZ009 where track='0001'" + FRESH)[0]);
		assertEquals("0", sql("select sensor1 from breakdown_endline where track=?", code)[0]);
		assertEquals("0", sql("select sensor1 from breakdown_endline_cp where track=?", code)[0]);
		Thread.sleep(1100);
		// A healthy report clears the track from breakdown_endline but keeps its row in
		// breakdown_endline_cp.
		assertEquals("JINTOUXIANOK", send(head, "U,02,F,02,S1,1,R,1,B,230#")[0]);
		assertNull(sql("select * from breakdown_endline where track=?", code));
		assertNotNull(sql("select * from breakdown_endline_cp where track=?", code));
	}

	@Test
	public void stationCodeWithSpaceIsNotStored() {
		// Calls Biz.insert directly, without the trailing #; a space in the station code makes it
		// return false.
		assertFalse(new Biz().insert(new ArrayList<String>(Arrays.asList("U,01,F,02HUBWH HNZ00100018613812345678", "U,02,F,02,S1,1,R,1,B,230"))));
	}
}
