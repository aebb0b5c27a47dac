// Stand-in for the ksoap2 library (no registry serves it): the members this project calls, doing real SOAP 1.1 over HTTP.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
	private final String url;
	private static final int TIMEOUT = 20000;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** POSTs the envelope's request to the url and reads the answer into its bodyIn. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		// Only Content-Type and SOAPAction are set here, while ksoap2's transport also sends its
		// own User-Agent and Connection: close.
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try {
			OutputStream os = conn.getOutputStream();
			os.write(env.toXml().getBytes("UTF-8"));
			os.close();
			int code = conn.getResponseCode();
			// a fault comes with status 500 and is read as the body
			InputStream in = code == 200 ? conn.getInputStream() : code == 500 ? conn.getErrorStream() : null;
			if (in == null) throw new IOException("HTTP " + code);
			env.parse(in);
			in.close();
		} finally {
			conn.disconnect();
		}
	}
}
