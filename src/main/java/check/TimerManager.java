/*
 * Schedules NFDFlightDataTimerTask on a daemon timer to run every 24 hours at 9:00, starting today
 * if 9:00 is still ahead and tomorrow otherwise.
 */
package check;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

/**
 * 每天9点（8点截止后一小时）执行一次终端上报检查
 * */
public class TimerManager {

	private static final long PERIOD_DAY = 24 * 60 * 60 * 1000;

	public TimerManager() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// 今天9点已过则从明天开始
		if (calendar.getTime().before(new Date())) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		Date date = calendar.getTime();
		// The first run time is also passed to the task; a daemon timer does not keep the JVM
		// alive.
		new Timer(true).schedule(new NFDFlightDataTimerTask(date), date, PERIOD_DAY);
	}
}
