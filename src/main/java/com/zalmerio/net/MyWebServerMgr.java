/*
 * Calls a SOAP web service on a worker thread while the caller polls for the reply with a timeout.
 * Both public getters take the class lock, set the shared URL and go through getFromWebService.
 * That method builds the request into static fields, resets the shared envelope and error flag,
 * starts the worker and waits. The worker stores its reply or error only if it is still the
 * current worker, so a thread left over from a timed-out call cannot fill in a later call's
 * result.
 */
package com.zalmerio.net;

import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * All request state is static, so calls from any instance are serialized on the class.
 */
public class MyWebServerMgr<T> {

	private static final String TAG = ".MyWebServerMgr";
	private static final boolean DEBUG = false;
	// WebService
	private static String soapAction;
	private static SoapObject request;
	private static SoapSerializationEnvelope envelope = null;
	private static boolean bErrorOccur;
	private static Thread worker;
	private static final Object WORKER_LOCK = new Object();
	private static String webService;
	/**
	 * Counted in ticks of 500 ms, so a call waits about 30 seconds before giving up.
	 */
	private static final int TIMEOUT_WEBSERVICE = 60;
	
	public List<T> getObjectList(String nameSpace, String webServiceUrl, String command, Map<String, Object> requestProperty, Class<T> c){
		List<T> results = new ArrayList<T>();
		ListResult<T> listResult = new ListResult<T>();
		try{
			SoapSerializationEnvelope result;
			synchronized (MyWebServerMgr.class) {
				webService = webServiceUrl;
				result = getFromWebService(nameSpace, command, requestProperty);
			}
			if(result == null){return results;}
			SoapObject baseSoap;
			// The first property of the response body is taken as the container whose children are
			// the records to parse.
			baseSoap = (SoapObject)((SoapObject)result.bodyIn).getProperty(0);
			
			// An empty container gives an empty list, not null; any exception is logged and also
			// yields the list as it stands.
			if(baseSoap.getPropertyCount() < 1){return results;}
			// 解析xml内容
			results = listResult.parseWebXML(baseSoap, c);
			
		}catch(Exception e){
			MyExceptionHelper.printStackTrace(e);
		}
		return results;
	}
	
	
	public Object getObject(String nameSpace, String webServiceUrl, String command, Map<String, Object> requestProperty){
		try{
			SoapSerializationEnvelope result;
			synchronized (MyWebServerMgr.class) {
				webService = webServiceUrl;
				result = getFromWebService(nameSpace, command, requestProperty);
			}
			if(result == null){return null;}
			// Returns the envelope's response value; any exception here is logged and yields null.
			return result.getResponse();
		}catch(Exception e){
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	/**
	 * 功能：访问webservice，返回值
	 */

	private SoapSerializationEnvelope getFromWebService(String nameSpace,
			String command, Map<String, Object> requestProperty) {

		// The static request and action must be set before the worker starts, since the worker
		// reads them; the caller's class lock keeps another call from replacing them meanwhile.
		makeRequest(nameSpace, command, requestProperty);
		synchronized (WORKER_LOCK) {
			// 释放对象
			envelope = null;
			bErrorOccur = false;
			worker = new Thread(background);
			worker.start();
		}
		
		return waitForResponse(TIMEOUT_WEBSERVICE)?envelope:null;

	}
	
	private void makeRequest(String nameSpace, String command,
			Map<String, Object> requestProperty) {
		// The action is the namespace followed directly by the method name, with no separator
		// added.
		soapAction = nameSpace + command;
		request = new SoapObject(nameSpace, command);

		if (requestProperty != null) {
			Set<String> keySet = requestProperty.keySet();
			for (String key : keySet) {
				Object value = requestProperty.get(key);
				// Each map entry becomes a request property, in the map's iteration order.
				request.addProperty(key, value);
			}
		}
		MyLogger
				.i(DEBUG, TAG, "makeRequest=" + request.toString());
	}

	Runnable background = new Runnable() {

		public void run() {

			SoapSerializationEnvelope _envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			_envelope.bodyOut = request;
			// dotNet switches ksoap2 to the parameter style that .NET services expect.
			_envelope.dotNet = true;
			// 指定编码风格
			_envelope.encodingStyle = "UTF-8";
			_envelope.setOutputSoapObject(request);

			HttpTransportSE transport = new HttpTransportSE(webService);
			try {
				transport.call(soapAction, _envelope);
				synchronized (WORKER_LOCK) {
					if (Thread.currentThread() == worker) envelope = _envelope;
				}
			} catch (Exception e) {
				synchronized (WORKER_LOCK) {
					if (Thread.currentThread() == worker) bErrorOccur = true;
				}
				MyExceptionHelper.printStackTrace(e);
			}
		}
	};
	
	public boolean waitForResponse(int tickCount) {
		try {
			// Returns true as soon as the worker sets envelope, and false on an error or when the
			// ticks run out: starting from 60, it sleeps 60 times and returns false on reaching 0.
			while (envelope == null) {
				if (bErrorOccur) {
					MyLogger.e(
							DEBUG,
							TAG,
							"errorOccur, no result");
					return false;
				}

				if (tickCount == 0) {
					MyLogger.i(
							DEBUG,
							TAG,
							"webservice timeout");
					return false;
				}
				
				MyLogger.i(DEBUG, TAG,
						"tick count =" + tickCount);
				Thread.sleep(500);
				tickCount--;
			}

			MyLogger.i(
					DEBUG,
					TAG,
					"result = " + envelope.getResponse());
			return true;

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return false;
		}
	}
}
