/*
 * Periodic check that reads every station from check_list_station and, for each track found in
 * that station's endline_<code> table, fetches the newest report. Tracks whose newest report is
 * earlier than 08:00 today are written to exception_endline with a display name built from
 * check_list_station and check_list_track. The exception table is emptied before the scan, so
 * after a run it holds only that run's findings. One connection serves every query and is closed
 * in the finally block.
 */
package check;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import util.DBUtils;

/**
 * 干线报文的定时监测
 * 最近上报时间早于当天8点的终端写入异常表
 * 
 */

public class NFDFlightDataTimerTask extends TimerTask {

	Date cul_date;
	private static Logger logger=Logger.getLogger(NFDFlightDataTimerTask.class);
	public NFDFlightDataTimerTask(Date cul_date){
		this.cul_date=cul_date;
	}

	@Override
	public void run() {
		Connection conn=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		conn=DBUtils.getConnection();
		String sql="select * from check_list_station";
		ArrayList<String> codes=new ArrayList<String>();
		ArrayList<String> names=new ArrayList<String>();
		try {
			ps=conn.prepareStatement(sql);
			rs=ps.executeQuery();
			while(rs.next()){
				codes.add(rs.getString(1));
				names.add(rs.getString(2));
			}
			rs.close();
		
			ps.close();
			// Deleting before the scan means a track that has reported since the previous run no
			// longer appears as an exception.
			String del_sql="delete  from exception_endline";
			ps=conn.prepareStatement(del_sql);
			ps.executeUpdate();
			ps.close();
			int count=0;
			for(int i=0;i<codes.size();i++){
				// The station code is concatenated into the table name because identifiers cannot
				// be bound as parameters.
				String select_track="select track from "+"endline_" +codes.get(i)+ " group by track";
				// Newest row for one track: ordered by time descending, limit 0,1 returns one row
				// starting at offset 0.
				String select_time="select time,phone from "+"endline_" +codes.get(i)+" where track=? Order By time desc limit 0,1";
				ps=conn.prepareStatement(select_track);
				rs=ps.executeQuery();
				ArrayList<String> tracks=new ArrayList<String>();
				ArrayList<String> phones=new ArrayList<String>();
				while(rs.next()){
					tracks.add(rs.getString(1));		
				}
				ps.close();
				rs.close();
				for(int j=0;j<tracks.size();j++){
					ps=conn.prepareStatement(select_time);
					ps.setString(1, tracks.get(j));
					rs=ps.executeQuery();
					Timestamp t=null;
					if(rs.next()){	
						t=rs.getTimestamp(1);
						phones.add(rs.getString(2));
						
						// Threshold is 08:00:00 today in the JVM default time zone, so a last
						// report at 07:59:59 today or any time yesterday is an exception, while
						// one at 08:00:01 today is not.
						Calendar calendar=Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY,8);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						Date date=calendar.getTime();
						if(t.getTime()<date.getTime()){
							ps.close();
							rs.close();
							String sel_track="select name from check_list_track where code=?";
							ps=conn.prepareStatement(sel_track);
							ps.setString(1, tracks.get(j));
							rs=ps.executeQuery();
							String track="";
							if(rs.next()){
								track=rs.getString(1);
							}
							// Falls back to the raw track code when check_list_track has no name
							// for it.
							if(track.equals("")){
								track=tracks.get(j);
							}
							ps.close();
							String insert_sql="insert into exception_endline values(?,?,?,?)";
							ps=conn.prepareStatement(insert_sql);
							// Key is station code followed by track code; display name is station
							// name followed by track name.
							ps.setString(1,codes.get(i)+tracks.get(j));
							ps.setString(2,names.get(i)+track);
							ps.setTimestamp(3, t);
							ps.setString(4, phones.get(j));
							ps.executeUpdate();
							ps.close();
							count++;
						}
					}
					
				}
		
				
			}
			// count is the number of exception rows inserted in this run.
			logger.debug("check complete "+new Date(System.currentTimeMillis()).toString()+" count:"+count);
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			DBUtils.closeAll(conn, ps, rs);
		}
		
	}

}
