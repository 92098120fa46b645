/*
 * Checked exception whose text appends its cause's string directly, without a separator.
 */
package com.elvovia.ad;

class ExtractorException extends Exception {

	public ExtractorException(String cause, Throwable e) {
		super(cause, e);
	}
	
	@Override public String toString() {
		return super.toString() + (this.getCause() == null ? "" : this.getCause().toString());
	}
	
}
