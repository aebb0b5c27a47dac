// Stand-in for the ksoap2 library (no registry serves it): the members this project calls, doing real SOAP 1.1 over HTTP.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: the request's child elements are in the request's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The SOAP 1.1 request document of bodyOut. */
	public String toXml() {
		SoapObject req = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV
				+ "\"><v:Header /><v:Body>");
		String tag = dotNet ? req.getName() : "n0:" + req.getName();
		sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(esc(req.getNamespace())).append("\">");
		for (int i = 0; i < req.getPropertyCount(); i++) {
			String n = req.getPropertyName(i);
			sb.append('<').append(n).append('>').append(esc("" + req.getProperty(i))).append("</").append(n).append('>');
		}
		return sb.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
	}

	/** Reads a response document: bodyIn becomes the Body's first element, or an IOException for a Fault. */
	public void parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = (Element) f.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
			Element resp = firstElement(body);
			if (resp == null) throw new IOException("no SOAP body");
			if ("Fault".equals(resp.getLocalName())) {
				Node fs = resp.getElementsByTagName("faultstring").item(0);
				// This stub stores a fault as a plain IOException, while ksoap2 stores a SoapFault
				// object, which getResponse then throws.
				bodyIn = new IOException("SOAP fault: " + (fs == null ? "" : fs.getTextContent()));
			} else {
				SoapObject so = new SoapObject(resp.getNamespaceURI(), resp.getLocalName());
				fill(so, resp);
				bodyIn = so;
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Element firstElement(Node n) {
		for (Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) return (Element) c;
		return null;
	}

	// child elements become properties: text-only ones their text, others (also empty ones) "anyType" objects
	private static void fill(SoapObject so, Element e) {
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element)) continue;
			Element ce = (Element) c;
			String text = ce.getTextContent();
			if (firstElement(ce) == null && text.length() > 0) {
				// Text-only children become plain Strings in this stub, whereas ksoap2 wraps such
				// values in SoapPrimitive objects.
				so.addProperty(ce.getLocalName(), text);
			} else {
				SoapObject child = new SoapObject(ce.getNamespaceURI(), "anyType");
				fill(child, ce);
				so.addProperty(ce.getLocalName(), child);
			}
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
