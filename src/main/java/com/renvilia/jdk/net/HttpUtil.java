/*
 * Fetches the body of a URL with java.net.URL, as a String or as bytes. It also finds the
 * machine's public IP address by cutting it out of a public IP-echo page. Any failure, including
 * runtime errors, reaches callers as TcpipUtilException.
 */
package com.renvilia.jdk.net;

import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.log.Logger;

import java.io.InputStream;
import java.net.URL;

public class HttpUtil {

	private static final Logger		LOGGER	= Logger.get();
	private static final String		STR_MATCH	= "Current IP Address: ";
	private static final String		STR_MATCH_END	= "</body></html>";

	public static final String getExternalIPAddress() throws TcpipUtilException {
		try {
			String address = getHttpRequest("http://checkip.dyndns.org/");
			address = address.substring(address.indexOf(STR_MATCH) + STR_MATCH.length(), address.indexOf(STR_MATCH_END));
			return address;
		}
		catch (Throwable t) {
			throw new TcpipUtilException(t);
		}
	}

	public static final String getHttpRequest(final String address) throws TcpipUtilException {
		try {
			URL url = new URL(address);
			InputStream is = url.openStream();
			return IOUtil.streamAsString(is);
		}
		catch (Throwable t) {
			throw new TcpipUtilException(t);
		}
	}

	/**
	 * Returns HTTP response body as binary data.
	 * 
	 * @param address
	 * @return body as binary data
	 * @throws TcpipUtilException
	 */
	public static final byte[] getHttpRequestBinary(final String address) throws TcpipUtilException {
		try {
			URL url = new URL(address);
			InputStream in = url.openStream();
			return IOUtil.getBytes(in);
		}
		catch (Throwable t) {
			throw new TcpipUtilException(t);
		}
	}

	/**
	 * The private constructor means only HttpUtil creates these.
	 */
	public static final class TcpipUtilException extends Exception {
		private static final long	serialVersionUID	= 6631142612432521552L;

		private TcpipUtilException(Throwable t) {
			super(t);
		}
	}
}
