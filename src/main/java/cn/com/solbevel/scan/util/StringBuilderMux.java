/*
 * An Appendable that copies every append into each given StringBuilder in array order, so one
 * write fills several buffers.
 */
package cn.com.solbevel.scan.util;

import java.io.IOException;

public final class StringBuilderMux implements Appendable {

	private final StringBuilder[] children;


	public StringBuilderMux (final StringBuilder... children) {
		// Keeps the caller's array without copying it. With no builders, each append does nothing
		// and returns this.
		this.children = children;
	}


	@Override
	public StringBuilderMux append (final CharSequence csq, final int start, final int end) throws IOException {
		for (final StringBuilder child : this.children) {
			child.append(csq, start, end);
		}
		return this;
	}


	@Override
	public StringBuilderMux append (final char c) throws IOException {
		for (final StringBuilder child : this.children) {
			child.append(c);
		}
		return this;
	}


	@Override
	public StringBuilderMux append (final CharSequence s) {
		for (final StringBuilder child : this.children) {
			child.append(s);
		}
		return this;
	}

}
