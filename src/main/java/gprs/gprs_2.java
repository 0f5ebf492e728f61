/*
 * Runs a TCP server on port 1998 that accepts connections forever and hands each socket to a
 * receiveThread task on a shared thread pool, passing the pool along so the task can schedule its
 * own timeout job there.
 */
package gprs;

import biz.Biz;
import biz.IBiz;

import check.TimerManager;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 监听端口并为每个连接启动接收任务
 * */
class gprs_2 {
	
	static PrintWriter pw = null;
	static FileWriter fw = null;
	static IBiz biz = new Biz();

	private static ServerSocket server;
	private static Logger logger = Logger.getLogger(gprs_2.class);

	public static void main(String[] args) {
		
		// At most 100 threads run with 20 more tasks queued, and idle threads exit after 2000 ms
		// because core threads may time out; each connection submits two tasks, the receiver and
		// its 25-second closer.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(100, 100, 2000,
				TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(20));
		executor.allowCoreThreadTimeOut(true);
		int port = 1998;
		TimerManager timerManager =new TimerManager();

		try {
			server = new ServerSocket(port);
			while (true) {
				logger.debug("waiting for connection");
				Socket client = server.accept();
				logger.debug("connected");
				try {
					executor.execute(new receiveThread(client, executor));
				} catch (RejectedExecutionException e) {
					// 线程池已满：关闭这个连接，继续监听
					logger.error(e.getMessage());
					client.close();
				}
				logger.debug(executor.toString());
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

}
