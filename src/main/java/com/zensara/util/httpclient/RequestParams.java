package com.zensara.util.httpclient;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Form fields of a POST, sent as an application/x-www-form-urlencoded UTF-8 body in the order
 * they were put.
 */
public class RequestParams
{
	private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

	public void put(String name, String value)
	{
		// Duplicate names are kept, and each is sent as its own field in put order.
		mParams.add(new BasicNameValuePair(name, value));
	}

	public HttpEntity getEntity()
	{
		// The body is built from the fields as they are now; later puts show only in the next
		// entity.
		return new UrlEncodedFormEntity(mParams, StandardCharsets.UTF_8);
	}
}
