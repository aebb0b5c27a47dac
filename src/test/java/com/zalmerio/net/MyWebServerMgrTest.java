/*
 * Checks MyWebServerMgr's SOAP list call against a local HttpServer. The server records the
 * SOAPAction header and the request body, then answers with two items or, for userCode bad, with a
 * SOAP fault and status 500. The list test checks the RecordTeacher fields filled from the item
 * elements, and the fault test checks that the same call returns an empty list.
 */
package com.zalmerio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zensaro.teachers.RecordTeacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyWebServerMgrTest {
	private static final String NS = "http://service.example/";

	@Test
	public void soapListWithEmptyElementAndFault() throws Exception {
		// Slot 0 holds the SOAPAction header and slot 1 the body. Both are captured on the server
		// thread and read after the call returns.
		final String[] request = new String[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws", ex -> {
			request[0] = ex.getRequestHeaders().getFirst("SOAPAction");
			request[1] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// The answer depends on the request body, so one server handles both calls.
			boolean fault = request[1].contains("<userCode>bad</userCode>");
			String body = fault
					? "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>no user</faultstring></soap:Fault>"
					: "<ns2:getListResponse xmlns:ns2=\"" + NS + "\"><return>"
							+ "<item><id>7</id><StudentName>张三</StudentName><ImageGuid></ImageGuid><ResultNumber>2</ResultNumber></item>"
							+ "<item><id>8</id><StudentName>李四</StudentName><ImageGuid>g8</ImageGuid><ResultNumber>1</ResultNumber></item>"
							+ "</return></ns2:getListResponse>";
			byte[] b = ("<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ body + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
			ex.sendResponseHeaders(fault ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
		try {
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("userCode", "T1");
			List<RecordTeacher> list = new MyWebServerMgr<RecordTeacher>().getObjectList(NS, url, "getList", props, RecordTeacher.class);
			// The SOAPAction header is quoted and made of the namespace followed by the method
			// name.
			assertEquals("\"" + NS + "getList\"", request[0]);
			assertTrue(request[1], request[1].contains("<getList xmlns=\"" + NS + "\"><userCode>T1</userCode></getList>"));
			assertEquals(2, list.size());
			assertEquals(7, list.get(0).getId());
			assertEquals("张三", list.get(0).getStudentName());
			assertEquals(2, list.get(0).getResultNumber());
			// the empty element ("anyType{}") and the absent ones come through as null
			assertEquals("null", list.get(0).getImageGuid());
			assertEquals("null", list.get(0).getSchoolCode());
			assertEquals("g8", list.get(1).getImageGuid());

			props.put("userCode", "bad");
			// A fault yields an empty list instead of an exception.
			assertEquals(0, new MyWebServerMgr<RecordTeacher>().getObjectList(NS, url, "getList", props, RecordTeacher.class).size());
		} finally {
			server.stop(0);
		}
	}
}
