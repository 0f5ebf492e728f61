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
	int length = 0;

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

			int len = -1;
			System.out.println("start reading...");

			ArrayList<String> list = new ArrayList<String>();
			while (is != null && (len = is.read(buffer)) != -1) {
				String text = new String(buffer, 0, len);

				logger.debug(text);
				// 只处理以 "U," 或 "H," 标识的数据帧，按帧号顺序收集
				if (text.contains("U,") || text.contains("H,")) {
					frameId = Integer.parseInt(text.substring(2, 4));
					length = Integer.parseInt(text.substring(7, 9));
					System.out.println("id:" + frameId + " length:" + length);
					if (text.length() == 41) {
						list.add(text);
						break;
					} else if (text.endsWith("#") && frameId == length) {
						text = text.substring(0, text.length() - 1);
						list.add(text);
						break;
					} else if ((list.size() + 1) == frameId) {
						list.add(text);
					}
				} else {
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

	private void insert(ArrayList<String> list) throws IOException {
		if (biz.insert(list)) {

			os.write("JINTOUXIANOK".getBytes());
			os.write("\n".getBytes());
			os.flush();

			logger.debug("read finish..." + new Date(System.currentTimeMillis()));
			Long time = System.currentTimeMillis();
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			String s_time = sdf.format(date);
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
