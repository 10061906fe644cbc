/*
 * Stand-in for Amazon S3, which S3Service reads through the AWS SDK: a small HTTP server on
 * 127.0.0.1 that serves a folder whose subfolders are buckets, path-style. GET /bucket/key answers
 * the file's bytes; a missing key answers 403 AccessDenied, as the app's bucket does for readers who
 * may not list it; GET /bucket/?prefix=..&delimiter=.. answers a ListBucketResult. It checks no
 * signature. Run by hand: java s3.LocalS3Server PORT FOLDER
 */
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class LocalS3Server {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("S3 stand-in serving " + args[1] + " on http://127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring(1);
				File bucket = new File(folder, StringUtils.substringBefore(path, "/"));
				String key = StringUtils.substringAfter(path, "/");
				int status = 200;
				byte[] body;
				if (key.isEmpty()) {
					body = list(bucket, query(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
				} else if (new File(bucket, key).isFile()) {
					body = FileUtils.readFileToByteArray(new File(bucket, key));
				} else {
					status = 403;
					body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code>"
							+ "<Message>Access Denied</Message><RequestId>local</RequestId><HostId>local</HostId></Error>")
							.getBytes("UTF-8");
				}
				exchange.getResponseHeaders().set("Content-Type", "application/xml");
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String pair : StringUtils.split(StringUtils.defaultString(rawQuery), '&')) {
			parameters.put(URLDecoder.decode(StringUtils.substringBefore(pair, "="), "UTF-8"),
					URLDecoder.decode(StringUtils.substringAfter(pair, "="), "UTF-8"));
		}
		return parameters;
	}

	/** Keys under the prefix; with a delimiter, those that go on past it are folded into common prefixes. */
	private static String list(File bucket, Map<String, String> parameters) {
		String prefix = StringUtils.defaultString(parameters.get("prefix"));
		String delimiter = parameters.get("delimiter");
		TreeSet<String> keys = new TreeSet<String>();
		TreeSet<String> commonPrefixes = new TreeSet<String>();
		if (bucket.isDirectory()) {
			for (File file : FileUtils.listFiles(bucket, null, true)) {
				String key = bucket.toURI().relativize(file.toURI()).getPath();
				if (!key.startsWith(prefix)) {
					continue;
				}
				int end = StringUtils.isEmpty(delimiter) ? -1 : key.indexOf(delimiter, prefix.length());
				if (end >= 0) {
					commonPrefixes.add(key.substring(0, end + delimiter.length()));
				} else {
					keys.add(key);
				}
			}
		}
		// IsTruncated is always false and max-keys is ignored, unlike S3, which returns at most
		// 1000 keys per response. A missing bucket lists as empty here, where S3 answers
		// NoSuchBucket.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
		xml.append("<Name>").append(StringEscapeUtils.escapeXml(bucket.getName())).append("</Name><Prefix>")
				.append(StringEscapeUtils.escapeXml(prefix)).append("</Prefix><IsTruncated>false</IsTruncated>");
		for (String key : keys) {
			xml.append("<Contents><Key>").append(StringEscapeUtils.escapeXml(key)).append("</Key><Size>")
					.append(new File(bucket, key).length()).append("</Size></Contents>");
		}
		for (String commonPrefix : commonPrefixes) {
			xml.append("<CommonPrefixes><Prefix>").append(StringEscapeUtils.escapeXml(commonPrefix))
					.append("</Prefix></CommonPrefixes>");
		}
		return xml.append("</ListBucketResult>").toString();
	}
}
