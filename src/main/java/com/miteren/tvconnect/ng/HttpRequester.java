package com.miteren.tvconnect.ng;

import com.miteren.tvconnect.common.ToolsUtilities;
import com.miteren.tvconnect.dto.DTOTVConnect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Effettua una richiesta (in thread) verso il server e torna un String.
 */
public class HttpRequester implements Runnable {
	
	/**
	 * HTTP GET
	 */
	public static final int HTTP_GET = 0;
	
	/**
	 * HTTP POST
	 */
	public static final int HTTP_POST = 1;

	/**
	 * Set by run() once a GET or POST has finished. getResult() waits on it and then resets it, so
	 * each finished run satisfies one getResult() call.
	 */
	private boolean risultato_disponibile = false;
	
	int type = HTTP_GET;

	private String address;
	
	String path = null;

	String result = null;
	
	Map<String, String> parameters = null;

	private String data_sended;

	/**
	 * Esegue la chiamata specificando il tipo (HTTP_GET o HTTP_POST).
	 * 
	 * 
	 * @param type
	 *            Tipo chiamata
	 * @param path
	 *            percorso chiamata
	 * @param parameters
	 *            parametri
	 */
	public HttpRequester(int type, String path, Map<String, String> parameters,
			String address) {
		this.type = type;
		this.path = path;
		this.parameters = parameters;
		this.address = address;
	}

	/**
	 * Esegue la chiamata specificando il tipo (HTTP_GET o HTTP_POST).
	 * 
	 * E' identico a  {@link HttpRequester#HttpRequester(int, String, Map, String)}
	 * con address recuperato da DTOTVConnect.address.
	 * 
	 * 
	 * @param type
	 *            Tipo chiamata
	 * @param path
	 *            percorso chiamata
	 * @param parameters
	 *            parametri
	 */
	public HttpRequester(int type, String path, Map<String, String> parameters,
			DTOTVConnect tvConnect) {
		// Copies the address string now, so later changes to tvConnect.address do not affect this
		// requester.
		this(type, path, parameters,tvConnect.address);
	}

	/**
	 * Effettua una richiesta di tipo POST al server
	 * 	
	 * @return result ritorno dal server
	 */
	private String sendData_POST() {
		String result = null;

		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost("http://" + address + "/"
				+ path);

		try {

			// Unlike the GET path, parameters must not be null here, because size() is called on
			// it directly.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					parameters.size());
			for (String key : parameters.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(key, parameters
						.get(key)));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Reads the form body into data_sended before executing. UrlEncodedFormEntity keeps
			// its content in memory, so it can still be sent afterwards.
			data_sended = ToolsUtilities.readInputStream(httpPost.getEntity()
					.getContent());

			HttpResponse response = httpclient.execute(httpPost);
			result = ToolsUtilities.readInputStream(response.getEntity()
					.getContent());

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}
		// Stays null if building the request, sending it or reading the response throws.
		return result;
	}

	/**
	 * Effettua una richiesta di tipo GET al server
	 * 	
	 * @return result ritorno dal server
	 */
	private String sendData_GET() {
		String result = null;

		HttpClient httpclient = new DefaultHttpClient();

		try {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			if (parameters != null) {

				for (String key : parameters.keySet()) {
					params.add(new BasicNameValuePair(key, parameters.get(key)));
				}
			}
			// Form encoding in UTF-8, e.g. {q="a b", n="1"} gives "q=a+b&n=1". The pair order
			// follows the map's keySet order.
			String paramString = URLEncodedUtils.format(params, "utf-8");

			data_sended = "http://" + address + "/" + path + "?"
					+ paramString;

			HttpGet httpGet = new HttpGet(data_sended);

			HttpResponse response = httpclient.execute(httpGet);

			result = ToolsUtilities.readInputStream(response.getEntity()
					.getContent());

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Cicla con Thread.yield() fino al completamento del job.
	 */
	public String getResult() {
		while (isRisultatoDisponibile() == false) {
			Thread.yield();
		}
		// The flag is cleared before returning, so a second call waits until run() completes
		// again.
		setRisultatoDisponibile(false);
		return result;
	}

	/**
	 * Esegue la chiamata secondo il metodo impostato (GET o POST)
	 */
	@Override
	public void run() {

		
		switch (type) {
		case HTTP_GET:
			setResult(sendData_GET());
			setRisultatoDisponibile(true);
			break;

		case HTTP_POST:
			setResult(sendData_POST());
			setRisultatoDisponibile(true);
			break;

		// Only HTTP_GET and HTTP_POST set the flag. With any other type, getResult() keeps
		// waiting.
		default:
			break;
		}
		
	}

	/**
	 * Indica se il risultato è disponibile.
	 * @param value
	 */
	public synchronized void setRisultatoDisponibile(boolean value) {
		this.risultato_disponibile = value;
	}

	/**
	 * Controlla se i dati sono stati  gia recuperati.
	 * 
	 * @return
	 */
	public synchronized boolean isRisultatoDisponibile() {
		return risultato_disponibile;
	}

	/**
	 * Memorizza il risultato ottenuto dalla chiamata.
	 * 
	 * @param value
	 */
	public synchronized void setResult(String value) {
		this.result = value;
	}

}
