package com.renvilia.suite.servlet.view;

import com.renvilia.jdk.servlet.Request;
import com.renvilia.jdk.servlet.Response;
import com.renvilia.jdk.text.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;

/**
 * Writes an object as the JSON body. The status is left as the caller set it. In REST format dates
 * are strings and revisions plain numbers; the API version, when set, goes in the
 * {@value #VERSION_HEADER} header so the body stays exactly the serialised object.
 */
public class JsonView implements ResponseView {

	/** Response header carrying the API version. */
	public static final String VERSION_HEADER = "X-API-Version";

	private final Object mObject;

	private boolean mRestFormat;

	private String mVersion;

	public JsonView(Object object) {
		mObject = object;
	}

	public Object getObject() {
		return mObject;
	}

	public void setRestFormat(boolean restFormat) {
		mRestFormat = restFormat;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	@Override
	public void transfer(Request request, Response response) throws ServletException, IOException {
		String json;
		if (mRestFormat) {
			StringBuilder sb = new StringBuilder();
			Json.toRestJson(mObject, null, sb);
			json = sb.toString();
		} else {
			json = Json.toJson(mObject);
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		if (mVersion != null) {
			response.setHeader(VERSION_HEADER, mVersion);
		}
		response.setContentType("application/json;charset=UTF-8");
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}
}
