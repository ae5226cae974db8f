/*
 * Posts a JSON body to one URL with Apache HttpClient and returns a code plus the response body as
 * one string. setRequest must be called before send, because send sets the entity and headers on
 * the request object that setRequest stored. Each send builds and closes its own client. An
 * unresolvable host is retried and other failures are logged, giving "250 " plus the body after
 * HTTP 200 and "700 " otherwise.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.mts.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestfulSender {

	private final static Logger logger = LoggerFactory.getLogger(RestfulSender.class);


	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	private HttpPost request;

	public class METHOD {
		public static final String GET    = "GET";
		public static final String POST   = "POST";
		public static final String PUT    = "PUT";
		public static final String PATCH  = "PATCH";
		public static final String DELETE = "DELETE";
	}


	/**
	 * Stores a POST request for apiUrl; every later send reuses this object and overwrites its
	 * entity and header.
	 */
	public void setRequest(String apiUrl, String method) {
		this.request =new HttpPost(apiUrl);

	}

	public String send(String jsonSendMessage, int retryCnt) throws ClientProtocolException, IOException{
		String resultJSON	= "";
		// 700 means no HTTP status has been read yet; it stays in the result when no response
		// arrives.
		int  	  statusCode 	= 700		;
		StringBuilder 	  result 	= new StringBuilder()	;
		StringEntity      params 	= null					;
		String sndDtm			= null					;

		params = new StringEntity(jsonSendMessage.toString(), "UTF-8");
		params.setContentType(new BasicHeader("Content-Type", "application/json")); // for POST

		this.request.setEntity(params);
		this.request.setHeader(new BasicHeader("spns-authorization",  "YOUR-SPNS-AUTH-KEY"));  // 각 푸시 Gateway별 인증키 삽입

		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		CloseableHttpResponse response = null;
		int httpRetryCnt = 0;
		try {
			// With retryCnt 2, UnknownHostException allows three attempts: the counter reaches 1
			// and then 2 and the loop continues, then 3 exceeds 2 and the loop breaks with
			// response still null.
			while(true) {	//네트웍 단절 시 재전송 횟수
				try {
					sndDtm = sdf.format(new Date());
					response = httpClient.execute(request);
				}catch(java.net.UnknownHostException ukhe) {
					logger.debug("UnknownHostException !! "+(httpRetryCnt+1)+"/"+retryCnt);
					if(++httpRetryCnt <= retryCnt)
						continue;
				}
				break;
			}
			if(response != null) {
				statusCode = response.getStatusLine().getStatusCode();
				if(statusCode==200) {
				    // Lines are joined without separators, so line breaks in the body are lost.
				    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

					while (true) {
						String line = rd.readLine();

						if (line == null)
							break;

						result.append(line);
					}
					if (Config.isTrace()) {
						logger.info("result JSON :" + result.toString());
					}
				}else{
					logger.debug("Send Error : HttpStatus fail ("+statusCode+")");
				}
			}else {
				logger.debug("Send Error : response null");
			}

		}catch(Exception e) {
			logger.error(e.getMessage(), e);

		}finally{
			// Built in finally, so a body read that fails part way still yields "250 " with the
			// text read so far.
			resultJSON = (200 == statusCode ? "250" : "700")+" "+ result.toString();
			IOUtil.closeQuietly(response);
			IOUtil.closeQuietly(httpClient);
		}
		return resultJSON;
	}

}
