/*
 * Makes Simple XML convert each enum type through a MyEnumTransform built for that type, returning
 * null for every other type.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.MyEnumTransform;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

final class EnumMatcher implements Matcher {

	@Override
	public final Transform match(
			@SuppressWarnings("rawtypes") Class type) {
		return type.isEnum() ? new MyEnumTransform(type) : null;
	}
}
