/*
 * Runs MyJSONHelper, MyHttpUtils and MyFileHelper against a local HttpServer. Its /echo handler
 * answers with the request method, the Content-Type header and the raw body, so each assertion
 * sees exactly what the client sent. setUp starts a fresh server on a free port for every test,
 * and tearDown stops it with no delay.
 */
package com.zalmerio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalmerio.utils.MyFileHelper;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyHttpUtilsTest {
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers "METHOD content-type" and the request body as received
		server.createContext("/echo", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A request without a Content-Type header prints it as null, which is why GET requests
			// echo "GET null".
			out.write((ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n").getBytes("UTF-8"));
			in.transferTo(out);
			byte[] b = out.toByteArray();
			// The length is known before the body is written, so the response is sent with a fixed
			// length.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void getAndFormPost() {
		assertEquals("GET null\n", MyJSONHelper.getResponse(base + "/echo?a=1"));
		// No context matches /missing, so HttpServer answers 404 and getResponse yields null.
		assertNull(MyJSONHelper.getResponse(base + "/missing"));
		String form = MyHttpUtils.httpPost(base + "/echo", Arrays.asList(
				new BasicNameValuePair("content", "你好 a&b"), new BasicNameValuePair("contact", "1")));
		// The Chinese characters become their UTF-8 percent escapes, the space becomes + and &
		// becomes %26. Because of that, a value can't split the form into extra fields.
		assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8\ncontent=%E4%BD%A0%E5%A5%BD+a%26b&contact=1", form);
	}

	@Test
	public void multipartUploadAndDownload() throws Exception {
		File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "src.amr");
		FileOutputStream fos = new FileOutputStream(src);
		fos.write("VOICE-BYTES".getBytes("UTF-8"));
		fos.close();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("resType", 1);
		// resType is an Integer and must arrive as its decimal text in its own part.
		String resp = MyHttpUtils.httpUploadMimeWithParam(base + "/echo", src.getPath(), "audio/amr", "u1_20261214_0.amr", params);
		assertTrue(resp, resp.startsWith("POST multipart/form-data; boundary="));
		assertTrue(resp, resp.contains("name=\"resType\"\r\n\r\n1\r\n"));
		// The file part carries the given file name and MIME type, then the raw bytes, then CRLF.
		assertTrue(resp, resp.contains("filename=\"u1_20261214_0.amr\"\r\nContent-Type: audio/amr\r\n\r\nVOICE-BYTES\r\n"));

		String saved = new File(src.getParent(), "dl/got.txt").getPath();
		// The dl directory is never created by the test. The echoed GET response becomes the saved
		// file's content.
		assertTrue(MyFileHelper.downloadFile(base + "/echo", saved));
		assertEquals("GET null\n", MyFileHelper.readFile(saved));
	}
}
