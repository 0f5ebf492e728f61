/*
 * Reads one upload from a client socket, splits the byte stream into frames, collects a message's
 * frames in order and passes them to biz for storage, answering the client on success. Two timed
 * closes guard the socket: a companion task on the same pool closes it after 25 seconds, and
 * insert closes it 10 seconds after handling the frames, each setting client to null.
 */
package gprs;

import biz.Biz;
import biz.IBiz;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class receiveThread extends Thread {
	Socket client;
	OutputStream os;
	ThreadPoolExecutor executor;
	Thread t = this;

	private static Logger logger = Logger.getLogger(receiveThread.class);

	public receiveThread(Socket socket, ThreadPoolExecutor executor) {
		this.client = socket;
		this.executor = executor;
	}

	IBiz biz = new Biz();
	int frameId = 0;
	int frameCount = 0;
	/**
	 * Unconsumed text carried between nextFrame calls; it may hold part of a frame or several
	 * frames.
	 */
	String rest = "";
	static final Pattern HEAD = Pattern.compile("[UH],\\d\\d,F,\\d\\d");

	@Override
	public void run() {
		
		try {
			// 25秒后强制关闭连接
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(25000);
						if (client != null) {
							client.close();
							client = null;
						}
						t.interrupt();

					} catch (InterruptedException e) {
						logger.error(e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			
			InputStream is = client.getInputStream();
			os = client.getOutputStream();
			byte[] buffer = new byte[1024];

			String text;
			System.out.println("start reading...");

			ArrayList<String> list = new ArrayList<String>();
			while (is != null && (text = nextFrame(is, buffer)) != null) {

				logger.debug(text);
				// 只处理以 "U," 或 "H," 标识的数据帧，按帧号顺序收集
				if (text.contains("U,") || text.contains("H,")) {
					// Header digits give the frame number and total, e.g. "U,03,F,05..." yields
					// frameId 3 and frameCount 5.
					frameId = Integer.parseInt(text.substring(2, 4));
					frameCount = Integer.parseInt(text.substring(7, 9));
					System.out.println("id:" + frameId + " length:" + frameCount);
					if (text.length() == 41) {
						list.add(text);
						break;
					} else if (text.endsWith("#") && frameId == frameCount) {
						text = text.substring(0, text.length() - 1);
						list.add(text);
						break;
					} else if ((list.size() + 1) == frameId) {
						list.add(text);
					}
				} else {
					// A frame without a U or H marker ends handling of the connection without
					// inserting anything.
					return;
				}
			}
			logger.debug(new Date(System.currentTimeMillis()));
			logger.debug("insert");
			insert(list);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * 取下一帧：一次读取可能只有半帧，也可能有几帧。一帧到下一个帧头为止，或以"#"结尾，
	 * 或是41个字符的单帧（01,F,01）；流结束时返回余下的内容，没有则返回null
	 * */
	private String nextFrame(InputStream is, byte[] buffer) throws IOException {
		int len = 0;
		while (true) {
			Matcher m = HEAD.matcher(rest);
			// Searching from index 1 skips the header that starts the current frame, so the cut
			// falls at the next frame's header; for "U,01,F,02abU,02,F,02c#" the first call
			// returns "U,01,F,02ab".
			int end = !rest.isEmpty() && m.find(1) ? m.start() : -1;
			if (end == -1 && (len == -1 || rest.endsWith("#") || rest.length() == 41 && rest.startsWith("01,F,01", 2)))
				end = rest.length();
			if (end != -1) {
				String text = rest.substring(0, end);
				rest = rest.substring(end);
				// An empty cut means the stream ended with nothing buffered, reported as null.
				return text.isEmpty() ? null : text;
			}
			len = is.read(buffer);
			if (len != -1)
				rest += new String(buffer, 0, len);
		}
	}

	private void insert(ArrayList<String> list) throws IOException {
		if (biz.insert(list)) {

			os.write("JINTOUXIANOK".getBytes());
			os.write("\n".getBytes());
			os.flush();

			logger.debug("read finish..." + new Date(System.currentTimeMillis()));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			String s_time = sdf.format(new Date());
			/* 向客户端发送时间消息 */
			os.write(s_time.getBytes());
			os.write("\n".getBytes());
			os.flush();
		}
		try {
			Thread.sleep(10000);
			if (client != null) {
				client.close();
				client = null;
			}
			t.interrupt();

		} catch (InterruptedException e) {
			logger.error(e.getMessage());
		}
	}
}
