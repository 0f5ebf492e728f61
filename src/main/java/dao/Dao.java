/*
 * Stores one parsed terminal report into a per-station table and keeps the breakdown tables in
 * step with the report's fault state. insertLine reads the header through analysisHead, creates
 * endline_<station> from a template when absent, then builds the insert with analysisItems, which
 * converts voltages by mode and runs detect on each field. A normal report deletes the track from
 * breakdown_endline; a faulty one copies the newest row into the breakdown and backup tables. The
 * params and head fields carry state between these methods, so one instance should not handle two
 * inserts at once. insertLineYuquan writes one comma-separated line into a fixed table.
 */
package dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import util.DBUtils;
import util.PropertiesUtils;

public class Dao implements IDao{
	/**
	 * Mode codes: 2 and 4 select different voltage scalings in analysisItems, 6 divides voltages
	 * by ten.
	 */
	int TWO_FRAMES=2,FOUR_FRAMES=4,TENTHS=6;//区分中文终端和英文终端,倍数
	private static Logger logger=Logger.getLogger(Dao.class);
	/**
	 * Offset where the 29-character code block starts in the header; analysisItems skips this many
	 * characters plus one on each later line.
	 */
	int head;
	/**
	 * Bound values in placeholder order; cleared by analysisHead at the start of each insertLine.
	 */
	private ArrayList<String> params=new ArrayList<String>();
	@Override
	public boolean insertLine(ArrayList<String> texts, int mark) {
		Connection conn=DBUtils.getConnection();
		PreparedStatement ps=null;
		StringBuilder sKey=new StringBuilder();
		StringBuilder sValue=new StringBuilder();
		StringBuilder sql=new StringBuilder();
		ResultSet rs=null;
		try {
			String code=analysisHead(sKey,sValue,texts);
			// Rejects codes containing a space or whose 12-character station part has non-word
			// characters, since that part is concatenated into table names.
			if(code.contains(" ")||!code.substring(0,12).matches("\\w+")){
				return false;
			}
			String line_table="endline_"+code.substring(0,12);
			logger.debug(code);
			String sExist="SHOW TABLES LIKE '"+line_table+"'";
			String copyTable="endline_test";
			if(mark==3) copyTable="endline_40_test";
			// WHERE 1=2 matches no rows, so only the template's columns are copied.
			String sCreate="CREATE TABLE "+line_table+" SELECT * FROM "+copyTable+" WHERE 1=2";
			ps=conn.prepareStatement(sExist);
			rs=ps.executeQuery();
			if(!rs.next()){
				ps.close();
				ps=conn.prepareStatement(sCreate);
				ps.execute();
			}
			ps.close();
			int ok=analysisItems(code, sKey, sValue, texts, mark);

			String key="";
			if(mark==FOUR_FRAMES) key=",data1,data2";
			// Columns are track, phone, each parsed field, FLAG, time and, for mode 4, data1 and
			// data2, matching ?,?, one ? per field, the flag literal, now() and two more ? in
			// sValue.
			sql=sql.append(sKey).append(",time"+key+") VALUES");
			ps=conn.prepareStatement(sql.append("(").append(sValue).append(")").toString());
			for(int k=0;k<params.size();k++){
				ps.setString(k+1, params.get(k));
			}
			System.out.println(sql.toString());
			int i=ps.executeUpdate();
			// Normal report: deleting the track's breakdown_endline row ends any earlier fault
			// record.
			if(ok==1){
				ps.close();
				rs.close();
				String delete="delete from breakdown_endline where TRACK=?";
				ps=conn.prepareStatement(delete);
				ps.setString(1, code);
				ps.execute();
				return true;//0：故障 1:正常
			}
			ps.close();
			rs.close();
			String sel_station="select name from check_list_station where code=?";
			ps=conn.prepareStatement(sel_station);
			ps.setString(1, code.substring(0,12));
			rs=ps.executeQuery();
			// Stations absent from check_list_station are not tracked for faults, so the report
			// still counts as stored.
			if(!rs.next()){
				return true;
			}
			ps.close();
			rs.close();
			String break_table="breakdown_endline";
			if(mark==3)break_table="breakdown_endline2";
			String copy_sql="insert into "+break_table+" select  * from "+line_table + " order by time desc limit 1";
			ps=conn.prepareStatement(copy_sql);
			i+=ps.executeUpdate();
			// The copied row carries the 4-character track; this rewrites the newest such row to
			// the full 16-character code, the same key the normal path deletes by.
			String copy2_sql="update "+break_table+" set track=?  where track=? order by time desc limit 1";
			ps.close();
			ps=conn.prepareStatement(copy2_sql);
			ps.setString(1, code);
			ps.setString(2, code.substring(12,16));
			i+=ps.executeUpdate();
			ps.close();
			rs.close();
			//更新备份断点数据
			String break_table_cp="breakdown_endline_cp";
			if(mark==3)break_table_cp="breakdown_endline2_cp";
			String copy_sql2="insert into "+break_table_cp+" select  * from "+break_table + " order by time desc limit 1";
			ps=conn.prepareStatement(copy_sql2);
			i+=ps.executeUpdate();
			// One row each from the report insert, the copy, the update and the backup copy gives
			// 4; any other total counts as failure.
			if(i==4)return true;
			conn.rollback();
		} catch (SQLException e) {
		logger.error(e.getMessage());
		
		} catch(Exception e){
			logger.error(e.getMessage());
		}finally{
			DBUtils.closeAll(conn, ps,rs);
		}
		return false;
	}

	private int  analysisItems(String code,StringBuilder sKey, StringBuilder sValue,ArrayList<String> texts,int mark) throws Exception{
		StringTokenizer st=null;
		int flag=1;
		int length=texts.size();
		// Mode 4 reads fields only from the second line; lines three and four supply data1 and
		// data2 further down.
		if(mark==FOUR_FRAMES)length=TWO_FRAMES;
		//从第二行起解析各项,每两项为字段名和值
		for(int i=1;i<length;i++){
			String s=texts.get(i).substring(head+1);
			st=new StringTokenizer(s,",");
			// Pairs are counted by halving the token count, so an odd trailing token is ignored.
			int len=st.countTokens()/2;
			for(int j=0;j<len;j++){
				//字段名
				String key=PropertiesUtils.getValue(st.nextToken(), "endline.properties");
				//值
				String value=st.nextToken();
				value=value.trim();
				if((mark == TWO_FRAMES) && (key.equals("battery"))|| ((mark == TWO_FRAMES) && (key.equals("power")))) {
					//如果是中文协议，则需要把电压转换成字进行显示
					float a = Float.parseFloat(value);
					// Example: a raw 255 becomes 255/255*3.3*4 = 13.2.
					a = (float) (a / 255.0F * 3.3 * 4); //倍数是4
					value = String.valueOf(a);
				}
				if(FOUR_FRAMES==mark&&(key.equals("battery"))){
					try {
						float a = Float.parseFloat(value);
						// Example: 200 gives 200/255*3.3*6.1 ≈ 15.79, plus 0.3 ≈ 16.09; this
						// branch renames battery to power and the next renames power to battery,
						// so the two fields swap names.
						a = (float) (a / 255.0F * 3.3 * 6.1 ); //倍数是6.1
						a=(float) (a+0.3);
						value = String.valueOf(a);
						key="power";
					} catch (NumberFormatException e) {
						logger.debug(e);
					}
				}else if(FOUR_FRAMES==mark&&(key.equals("power"))){
					float a=Float.parseFloat(value);
					a =(float) (a/255.0F*3.3*5.7);
					a=(float) (a+0.3);
					value=String.valueOf(a);
					key="battery";
				}else if(TENTHS==mark&&(key.equals("power")||key.equals("battery"))){
					// Mode 6 sends tenths, e.g. 125 becomes 12.5.
					int n=Integer.parseInt(value);
					float f=n/10f;
					value=String.valueOf(f);
				}
				sKey.append(",").append(key);
				sValue.append(",?");
				params.add(value);
				// After the first fault detect is no longer called, so flag stays 0.
				if(flag==1){ //正常终端，没故障
					flag=detect(code,key,value,mark);//0：故障 1:正常
				}

			}

		}
		// The flag goes in as a literal, not a placeholder, so params stays aligned with the ?
		// marks.
		sValue.append(","+flag).append(",now()");//如果有故障，flag=0
		sKey.append(",FLAG");
		if(mark==FOUR_FRAMES){
			sValue.append(",?");
			// substring(10) drops the first ten characters of lines three and four.
			params.add(texts.get(2).substring(10));
			sValue.append(",?");
			params.add(texts.get(3).substring(10));
		}
		if(flag==0) return 0;

		return 1;
	}

	private int detect(String code,String key,String value,int mark){
		switch (key){
			// A 0 reading on the radio station or any of the four sensors marks a fault.
			case "radio_station":return (value.equals("0"))?0:1;
			case "sensor1":return (value.equals("0"))?0:1;
			case "sensor2":return (value.equals("0"))?0:1;
			case "sensor3":return (value.equals("0"))?0:1;
			case "sensor4":return (value.equals("0"))?0:1;
			//电池电压不大于11.6则报警
			case "battery":return (Float.parseFloat(value)<=11.6)?0:1;
			default:return 1;
		}
	}

	private String analysisHead(StringBuilder sKey, StringBuilder sValue, ArrayList<String>texts) throws SQLException {
		String text=texts.get(0);
		// The last 29 characters hold a 16-character code (12 station, 4 track) and 13 phone
		// characters; e.g. a 40-character line gives head 11.
		head=text.length()-29;
		String s=text.substring(head,text.length());
		String code=s.substring(0,16);
		sKey.append("insert into ").append("endline_").append(code.substring(0,12)).append(" (track,phone");
		params.clear();
		sValue.append("?,?");
		params.add(s.substring(12,16));
		params.add(s.substring(16,29));
		return code;
	}

	@Override
	public boolean insertLineYuquan(String text) {
		Connection conn=DBUtils.getConnection();
		String sql="insert endline_HEBJHEBDYQZ0 values(?,?,?,?,?,?,?,?)";
		PreparedStatement ps=null;
		try {
			ps=conn.prepareStatement(sql);
			StringTokenizer st=new StringTokenizer(text, ",");
			// The value of pair i, counted from 0, is bound to placeholder i, so pair 0 is
			// dropped; placeholder 8 is then set to the current time.
			int len=st.countTokens()/2;
			for(int i=0;i<len;i++){
				@SuppressWarnings("unused")
				String key=st.nextToken();
				String value=st.nextToken();
				if(i!=0)
					ps.setString(i, value);
			}
			ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			int i=ps.executeUpdate();
			if(i==1) return true;
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}finally{
			DBUtils.closeAll(conn, ps, null);
		}
		return false;
	}
}
