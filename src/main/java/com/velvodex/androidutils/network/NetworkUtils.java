/*
 * Blocking HTTP helpers on HttpURLConnection: a form or query request, a multipart upload of one
 * file with text fields, and an image download scaled down while decoding. Each public call opens
 * its connection through openConnection and writes any body with a fixed length. It then turns the
 * reply into a RetInfo through readResponse, or into a Bitmap, and disconnects in a finally block.
 * An IOException is logged and turned into a null result, so callers get null rather than an
 * exception for I/O failures.
 */
package com.velvodex.androidutils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velvodex.androidutils.debug.DebugUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 网络请求工具类(同步请求, 需在工作线程中调用)
 * <p>
 * 文本参数按ISO-8859-1逐字符编码: 调用方把中文的UTF-8字节放进ISO-8859-1字符串
 * (new String(s.getBytes("utf-8"), "iso-8859-1")), 这样线路上传输的就是原来的UTF-8字节。
 */
public class NetworkUtils {

	/** 连接与读取超时(毫秒) **/
	private static final int TIMEOUT = 15 * 1000;
	/** 参数编码 **/
	private static final String PARAM_CHARSET = "ISO-8859-1";
	/** 返回内容编码 **/
	private static final String RESPONSE_CHARSET = "UTF-8";

	/**
	 * Multipart part headers and boundary lines must end with CR LF; the same pair also separates
	 * a part's content from the next boundary.
	 */
	private static final String LINE_END = "\r\n";

	/**
	 * 发送无参数的HTTP请求
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param url
	 *            请求地址
	 * @param method
	 *            请求方式("GET"/"POST")
	 * @return 返回码与返回内容, 网络错误时为null
	 */
	public static RetInfo httpRequest(Context context, String url, String method) {
		// With null params, encodeParams returns an empty string, so no query is appended and a
		// POST sends an empty body.
		return httpRequest(context, url, method, null);
	}

	/**
	 * 发送HTTP请求(POST时参数以application/x-www-form-urlencoded提交, GET时附加在URL后)
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param url
	 *            请求地址
	 * @param method
	 *            请求方式("GET"/"POST")
	 * @param params
	 *            请求参数
	 * @return 返回码与返回内容, 网络错误时为null
	 */
	public static RetInfo httpRequest(Context context, String url, String method, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			boolean isPost = "POST".equalsIgnoreCase(method);
			String requestUrl = url;
			// Only non-POST requests carry the query in the URL; an existing '?' picks the joiner,
			// e.g. "/p?a=1" plus "b=2" gives "/p?a=1&b=2".
			if (!isPost && query.length() > 0) {
				requestUrl = url + (url.contains("?") ? "&" : "?") + query;
			}
			DebugUtils.printMessage("httpRequest", method + " " + requestUrl);

			// A method such as "post" in any case is sent as "POST", because HttpURLConnection
			// refuses method names it does not know, case-sensitively, with a ProtocolException.
			conn = openConnection(requestUrl, isPost ? "POST" : method);
			if (isPost) {
				// The query is already percent-encoded ASCII, so ISO-8859-1 yields one byte per
				// character and body.length is the exact length declared next.
				byte[] body = query.getBytes(PARAM_CHARSET);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Fixed-length streaming sends the body without the connection buffering it first;
				// writing a different number of bytes than declared makes the stream throw.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.flush();
				os.close();
			}
			return readResponse(conn);
		} catch (IOException e) {
			DebugUtils.printMessage("httpRequest", "Request Failed: " + url, Log.ERROR);
			DebugUtils.printException(e);
			return null;
		} finally {
			// Disconnect runs only after readResponse has copied the whole reply into memory, and
			// it also runs on the error path.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 以multipart/form-data方式上传一个文件及文本参数
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param url
	 *            请求地址
	 * @param method
	 *            请求方式(一般为"POST")
	 * @param params
	 *            文本参数
	 * @param fileField
	 *            文件参数名称
	 * @param filePath
	 *            本地文件路径
	 * @param mime
	 *            文件类型, 如"image/jpeg"
	 * @return 返回码与返回内容, 网络或文件错误时为null
	 */
	public static RetInfo httpRequest(Context context, String url, String method, List<NameValuePair> params,
			String fileField, String filePath, String mime) {
		HttpURLConnection conn = null;
		try {
			DebugUtils.printMessage("httpRequest", method + " (multipart) " + url + " file: " + filePath);
			// The timestamp makes the boundary differ between calls; it only has to not occur
			// inside any part's bytes.
			String boundary = "----AndroidUtilsBoundary" + System.currentTimeMillis();

			// The whole body, file included, is built in memory first so its exact length is known
			// for fixed-length streaming; memory use grows with the file size.
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			if (params != null) {
				for (NameValuePair param : params) {
					// Pairs without a name are skipped; a null value still produces a part, with
					// empty content.
					if (param.getName() == null) {
						continue;
					}
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(param.getName()).append("\"")
							.append(LINE_END);
					sb.append(LINE_END);
					os.write(sb.toString().getBytes(PARAM_CHARSET));
					if (param.getValue() != null) {
						os.write(param.getValue().getBytes(PARAM_CHARSET));
					}
					os.write(LINE_END.getBytes(PARAM_CHARSET));
				}
			}

			File file = new File(filePath);
			StringBuilder sb = new StringBuilder();
			sb.append("--").append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: ").append(mime).append(LINE_END);
			sb.append(LINE_END);
			os.write(sb.toString().getBytes(PARAM_CHARSET));
			// An unreadable file throws FileNotFoundException, an IOException, before any
			// connection is opened, so finally has nothing to disconnect and the call returns
			// null.
			InputStream fis = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = fis.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
			} finally {
				fis.close();
			}
			// The file part ends with CR LF, then the closing delimiter is the boundary with "--"
			// before and after it.
			os.write(LINE_END.getBytes(PARAM_CHARSET));
			os.write(("--" + boundary + "--" + LINE_END).getBytes(PARAM_CHARSET));
			byte[] body = os.toByteArray();

			conn = openConnection(url, method);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.flush();
			out.close();

			return readResponse(conn);
		} catch (IOException e) {
			DebugUtils.printMessage("httpRequest", "Request Failed: " + url, Log.ERROR);
			DebugUtils.printException(e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 从服务器下载图片
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param url
	 *            图片地址
	 * @param readLimited
	 *            读取网络数据时的限制(读取图片尺寸时可回退的最大字节数)
	 * @param maxSize
	 *            图像载入的最大尺寸(宽高的最大像素数, 小于等于0时不缩放)
	 * @return 图片, 失败时为null
	 */
	public static Bitmap downloadImageFromServer(Context context, String url, int readLimited, int maxSize) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, "GET");
			// Any status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				DebugUtils.printMessage("downloadImageFromServer",
						"Request Failed: " + url + " code " + conn.getResponseCode(), Log.ERROR);
				return null;
			}
			// The buffer holds at least readLimited bytes so that everything read after mark() can
			// be kept; reset() works only if the bounds decode reads no more than readLimited
			// bytes.
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), Math.max(readLimited, 8192));
			bis.mark(readLimited);

			// 先读取图片尺寸, 计算缩放比例
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode returns no bitmap and just fills outWidth and outHeight from
			// the image header.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, options);
			int sampleSize = 1;
			if (maxSize > 0) {
				int longest = Math.max(options.outWidth, options.outHeight);
				// sampleSize doubles until the longest side fits: longest 3000 with maxSize 800
				// goes 3000 > 800, 1500 > 800, 750, ending at 4. If the header cannot be read, the
				// sizes are -1 and the loop does not run.
				while (longest / sampleSize > maxSize) {
					sampleSize *= 2;
				}
			}

			InputStream is;
			try {
				// reset() throws once more than the marked limit was read; the catch then drops
				// this stream and fetches the image again from the start.
				bis.reset();
				is = bis;
			} catch (IOException e) {
				// 已读取的数据超出限制, 无法回退, 重新请求一次
				bis.close();
				conn.disconnect();
				conn = openConnection(url, "GET");
				is = new BufferedInputStream(conn.getInputStream());
			}
			// New options, so inJustDecodeBounds is false again and the full decode applies the
			// power-of-two sample size.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			// decodeStream returns null for data it cannot decode, and that null is passed
			// straight back.
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return bm;
		} catch (IOException e) {
			DebugUtils.printMessage("downloadImageFromServer", "Request Failed: " + url, Log.ERROR);
			DebugUtils.printException(e);
			return null;
		} finally {
			// Disconnects whichever connection is current, which after a retry is the second one;
			// the first was already closed in the catch.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Sets both timeouts, the method and no caching but does not connect; the connection is made
	 * by the first getOutputStream, getResponseCode or getInputStream call.
	 */
	private static HttpURLConnection openConnection(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * 参数编码为 name=value&name=value, 每个字符按其ISO-8859-1字节做百分号编码
	 */
	private static String encodeParams(List<NameValuePair> params) throws IOException {
		// Example: [("a","x y"), ("b", null), (null, "z")] gives "a=x+y&b=". URLEncoder turns a
		// space into '+', a null value leaves an empty value and a null name drops the pair; '&'
		// goes only before the second and later entries.
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair param : params) {
				if (param.getName() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Under ISO-8859-1 a character such as é (U+00E9) becomes the single escape %E9.
				sb.append(URLEncoder.encode(param.getName(), PARAM_CHARSET));
				sb.append('=');
				if (param.getValue() != null) {
					sb.append(URLEncoder.encode(param.getValue(), PARAM_CHARSET));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 读取返回码及返回内容(UTF-8)
	 */
	private static RetInfo readResponse(HttpURLConnection conn) throws IOException {
		RetInfo retInfo = new RetInfo();
		retInfo.code = conn.getResponseCode();
		// Status 400 and above reads the error stream, which can be null, giving empty data; lower
		// codes read the normal input stream.
		InputStream is = retInfo.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (is == null) {
			retInfo.data = "";
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// All bytes are collected before decoding as UTF-8, so a multi-byte character split
			// across two reads stays intact.
			retInfo.data = new String(bos.toByteArray(), RESPONSE_CHARSET);
		}
		DebugUtils.printMessage("httpRequest", "Response " + retInfo.code + ": " + retInfo.data);
		return retInfo;
	}
}
