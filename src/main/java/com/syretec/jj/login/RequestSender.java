/*
 * Posts a packet over HTTP and parses the reply. The packet's properties are encoded as a URL form
 * body by FormDocWriter, and the response body is read back as a Packet. The main host is tried
 * first and then the backup, unless the host system property is set, which makes both attempts use
 * its address. sendRequest is synchronized, so only one request runs at a time.
 */
package com.syretec.jj.login;

import com.syretec.javux.proptree.PropTreeDocCoder;
import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.javux.util.code.CodeUrl;
import com.syretec.jj.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class RequestSender
{
	/**
	 * System property: when set, the one address (a URL such as http://127.0.0.1:8099/) every
	 * request is posted to in place of the main and backup hosts.
	 */
	public static final String HOST_PROPERTY = "jj.login.host";

	public static int sendRequestCode(Packet p)
	{
		Packet r = sendRequest(p);
		// 5150 is returned when no host gave an answer
		return (r == null ? 5150 : r.getResult());
	}
	
	public static synchronized Packet sendRequest(Packet p)
	{
		Packet r;

		// There are two attempts: an IOException on the first moves on to the second, and a second
		// failure returns null.
		for (int i=0; i<2; i++)
		{
			try
			{
				String host = System.getProperty(HOST_PROPERTY);
				URL url = new URL(host != null ? host : i == 0 ? Packet.HOST_MAIN : Packet.HOST_BACKUP);
				URLConnection conn = url.openConnection();
				conn.setUseCaches(false);
				conn.setDoOutput(true);
				if (conn instanceof HttpURLConnection)
				{
					HttpURLConnection hconn = (HttpURLConnection)conn;
					hconn.setRequestMethod("POST");
				}
				
				p.syncHeaders(null);
				PropTreeDocWriter writer = new FormDocWriter();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				writer.save(os, p.props);
				byte[] buffer = os.toByteArray();
	
				OutputStream outs = conn.getOutputStream();
				outs.write(buffer);
				outs.close();
				InputStream ins = conn.getInputStream();
	
				r = Packet.readPacket(ins, null);
				if (r != null)
				{
					r.loadHeaders(null, null);
				}
				ins.close();
				
				return r;
			}
			catch (IOException e)
			{
			}
		}
		
		return null;
	}
	
	public static class FormDocWriter extends PropTreeDocWriter
	{
		/**
		 * Says whether an ampersand is needed yet, so each writer instance can encode only one
		 * form.
		 */
		private boolean first = true;
		
		public FormDocWriter()
		{	
		}
		
		public void comment(String s)
		{
		}
		
		public void dataNode(String key, String value)
		{
			if (!first)
			{
				pw.print('&');
			}
			// Each key becomes jj_ plus the URL-encoded key with dots turned into underscores, so
			// key a.b is written as jj_a_b; a null value leaves nothing after '='.
			pw.print("jj_");
			pw.print(CodeUrl.urlEncode(key).replace('.', '_'));
			pw.print('=');
			if (value != null)
			{
				pw.print(CodeUrl.urlEncode(PropTreeDocCoder.encode(value, false)));
			}
			first = false;
		}
	}
}
