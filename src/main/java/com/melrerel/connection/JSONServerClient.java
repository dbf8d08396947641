/*
 * Talks to the Melrerel JSON server over a shared HttpClient that the constructor builds with
 * timeouts. call() adds a signed auth block (see getAuth) to the caller's JSON and POSTs it to the
 * base URL. call_V3() PUTs the JSON unchanged to the v3 device path and identifies the app only by
 * a header. Both read the first response line as a JSON object and return null on any failure, and
 * both are synchronized so calls on one instance go out one at a time.
 */
package com.melrerel.connection;

import com.melrerel.MelrerelManager;
import com.melrerel.utils.RandomString;
import com.melrerel.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Melrerel client connection utility class
 * 
 * @ingroup Connection
 */
public abstract class JSONServerClient {

	/**
	 * Created once in the constructor and reused by both call methods, which is why they are
	 * synchronized on the instance.
	 */
	protected HttpClient mClient;

	/**
	 * 
	 * Constructor set up.
	 * 
	 */
	public JSONServerClient()
	{
		mClient = null;

		HttpParams my_httpParams = new BasicHttpParams();
		// The connect timeout and the socket read timeout both take the same manager value, so a
		// slow server fails a call after at most that long per stage.
		HttpConnectionParams.setConnectionTimeout(my_httpParams, MelrerelManager.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(my_httpParams, MelrerelManager.getConnectionTimeout());
		
		mClient = new DefaultHttpClient(my_httpParams);
	}

	/**
	 * Builds the per-request credentials: a signature that the server can recompute from the
	 * shared secret, without the secret itself being sent.
	 */
	private JSONObject getAuth()
	{
		JSONObject auth = new JSONObject();

		// Milliseconds divided by 100, so the timestamp counts tenths of a second; for example
		// 1,234,567 ms gives 12345.
		Long timestamp = (new Date().getTime() / 100);

		String random = RandomString.getString();

		String id = MelrerelManager.getAppSDKId();

		String secret = MelrerelManager.getmAppSecret();

		// The order of the concatenation (timestamp, secret, id, random) is part of the signature
		// and must match what the server hashes.
		String s = timestamp + secret + id + random;

		try
		{
			byte[] bytesOfMessage = s.getBytes("UTF-8");

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);

			// MD5 gives 16 bytes, which hex-encode to a 32-character signature.
			String signature = new String(Hex.encodeHex(thedigest));

			// All four fields are put only after the digest succeeds, so an encoding or digest
			// failure returns an auth object with no fields.
			auth.put("timestamp", timestamp);
			auth.put("signature", signature);
			auth.put("AppSDKKey", id);
			auth.put("random", random);
		}
		catch (UnsupportedEncodingException e)
		{
			Utils.DebugException(e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Utils.DebugException(e);
		}
		catch (JSONException e)
		{
			Utils.DebugException(e);
		}

		return auth;
	}

	/**
	 * Call JSON Server
	 * 
	 * @param params
	 *            The parameters sent to the server
	 * 
	 * @return The server response
	 */
	public synchronized JSONObject call(JSONObject params)
	{
		HttpResponse response = null;

		try
		{
			// Writes "auth" into the caller's own object, replacing any earlier value, so a reused
			// params object carries the newest signature.
			params.put("auth", getAuth());

			HttpPost server = new HttpPost(MelrerelManager.GetUrl());

			Utils.Debug("Calling Melrerel Server:" + params);

			server.setEntity(new ByteArrayEntity(params.toString().getBytes("UTF8")));

			response = mClient.execute(server);

			InputStream is = response.getEntity().getContent(); // Get the data in the entity

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// Only the first line is parsed, so the server must send the whole JSON object on one
			// line.
			String result = br.readLine();
			br.close(); // consumes the rest of the entity, which frees the connection for the next call

			// A null first line means the body was empty.
			if (result == null)
			{
				Utils.Debug("JSONServerClient.call empty responce!");
				return null;
			}

			Utils.Debug("Responce: " + result);

			try
			{
				// On a parse failure the method falls through to the final return null.
				return new JSONObject(result);
			}
			catch (JSONException e)
			{
				Utils.Debug("JSONException : " + e.toString());
				Utils.DebugException(e);
			}
		}
		catch (SocketException e)
		{
			Utils.Log("SocketException: " + e.getMessage());
			Utils.DebugException(e);
		}
		catch (ClientProtocolException e)
		{
			Utils.Log("ClientProtocolException: " + e.getMessage());
			Utils.DebugException(e);
		}
		catch (IOException e)
		{
			Utils.Log("IOException: " + e.getMessage());
			Utils.DebugException(e);
		}
		catch (Exception e)
		{
			// Reached by other failures, such as a JSONException from params.put; if a response
			// exists, its body is read to the end so the connection can be reused.
			if (response != null)
			{
				Utils.Debug("JSONServerClient.call error: " + e.toString());
				Utils.DebugException(e);

				try
				{
					EntityUtils.toString(response.getEntity());
				}
				catch (ParseException e1)
				{
					Utils.DebugException(e1);
				}
				catch (Exception e1)
				{
					Utils.DebugException(e1);
				}
			}
			else
				Utils.Log("HttpPost error: " + e.toString());
		}
		return null;
	}

	/**
	 * Sends the parameters to the v3 device API with a PUT request.
	 * 
	 * @param params
	 *            The parameters sent to the server
	 * 
	 * @return The server response
	 */
	public synchronized JSONObject call_V3(JSONObject params)
	{
		HttpResponse response = null;

		try
		{
			// Plain string concatenation, so the configured base URL must end with a slash for the
			// path to be "…/v3/device".
			HttpPut server = new HttpPut(MelrerelManager.GetUrl() + "v3/device");

			// This method sends no auth block; the app SDK id in this header is its only
			// credential.
			server.setHeader("X_KEY", MelrerelManager.getAppSDKId());

			server.setEntity(new ByteArrayEntity(params.toString().getBytes("UTF8")));

			response = mClient.execute(server);

			InputStream is = response.getEntity().getContent(); // Get the data in the entity

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String result = br.readLine();
			br.close(); // consumes the rest of the entity, which frees the connection for the next call

			if (result == null)
			{
				Utils.Debug("JSONServerClient.call_V3 empty response!");
				return null;
			}

			Utils.Debug("Response: " + result);

			try
			{
				return new JSONObject(result);
			}
			catch (JSONException e)
			{
				Utils.Debug("JSONServerClient.call_V3 JSONException : " + e.toString());
				Utils.DebugException(e);
			}
		}
		catch (SocketException e)
		{
			Utils.Log("JSONServerClient.call_V3 SocketException: " + e.getMessage());
			Utils.DebugException(e);
		}
		catch (ClientProtocolException e)
		{
			Utils.Log("JSONServerClient.call_V3 ClientProtocolException: " + e.getMessage());
			Utils.DebugException(e);
		}
		catch (IOException e)
		{
			Utils.Log("JSONServerClient.call_V3 IOException: " + e.getMessage());
			Utils.DebugException(e);
		}
		catch (Exception e)
		{
			if (response != null)
			{
				Utils.Debug("JSONServerClient.call_V3 JSONServerClient.call error: " + e.toString());
				Utils.DebugException(e);

				try
				{
					EntityUtils.toString(response.getEntity());
				}
				catch (ParseException e1)
				{
					Utils.DebugException(e1);
				}
				catch (Exception e1)
				{
					Utils.DebugException(e1);
				}
			}
			else
				Utils.Log("JSONServerClient.call_V3 HttpPut error: " + e.toString());
		}
		return null;
	}
}
