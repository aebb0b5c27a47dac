// Stand-in for the ksoap2 library (no registry serves it): the members this project calls, doing real SOAP 1.1 over HTTP.
package org.ksoap2;

import java.io.IOException;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public String encodingStyle;
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** First child of the response element (null when it has none); a fault throws. */
	public Object getResponse() throws IOException {
		if (bodyIn instanceof IOException) throw (IOException) bodyIn;
		org.ksoap2.serialization.SoapObject body = (org.ksoap2.serialization.SoapObject) bodyIn;
		// With several properties, only the first is returned here; ksoap2 returns them all in a
		// Vector.
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}
}
