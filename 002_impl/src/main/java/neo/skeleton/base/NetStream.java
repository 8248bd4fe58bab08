/*
 * Sends a JSON object by HTTP POST and returns the status code and body text. The body is
 * encrypted by the Coder when one is given and sent as UTF-8 otherwise, and the response is
 * decoded the same way. Connect and read each time out after 15 s, and the connection is always
 * disconnected in finally.
 */
package neo.skeleton.base;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 容器的网络通道
 */
public class NetStream
{
	private static final int TIMEOUT = 15000;

	/**
	 * 一次请求的结果
	 */
	public static class NetStatus
	{
		public int httpCode;
		public String content;
	}

	/**
	 * POST JSON内容; coder不为null时请求体加密, 应答解密
	 */
	public NetStatus postJSON(String tag, String url, Coder coder, JSONObject json) throws IOException, Coder.CoderException
	{
		String text = json.toString();
		byte[] body = coder != null ? coder.encrypt(text) : text.getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			NetStatus status = new NetStatus();
			status.httpCode = conn.getResponseCode();
			// For codes of 400 and up, getInputStream throws, so the body is read from the error
			// stream; when that is null, an empty array is decoded instead.
			InputStream is = status.httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] answer = is != null ? readAll(is) : new byte[0];
			status.content = coder != null ? coder.decrypt(answer) : new String(answer, "UTF-8");
			// Logged only when a response was read; failures propagate without a log line.
			Log.d(tag, "POST " + url + " -> " + status.httpCode);
			return status;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int len;
		// Reads in 4 KB chunks until read returns -1, then closes the stream.
		while ((len = is.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
		is.close();
		return out.toByteArray();
	}
}
