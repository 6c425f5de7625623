/*
 * Checked wrapper that carries the failing exception as its cause.
 */
package com.ixtevan.util;

/**
 * Extends Throwable rather than Exception, so a catch (Exception e) block does not catch it;
 * callers must catch AppException or Throwable.
 */
public class AppException extends Throwable {
	private static final long serialVersionUID = 1L;

	public AppException(Exception e) {
		initCause(e);
	}
}
