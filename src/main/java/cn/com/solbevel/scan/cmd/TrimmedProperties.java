package cn.com.solbevel.scan.cmd;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Properties object which trims its whitespace. Useful since, for example,
 * escaped newlines in properties lists may contain leading whitespace.
 *
 */
class TrimmedProperties extends Properties {

	TrimmedProperties(Properties p) {
		// p becomes the defaults table, consulted when a key is missing here; its entries are not
		// copied.
		super(p);
	}

	@Override
	@Nullable
	public String getProperty(String key) {
		String property = super.getProperty(key);
		// Only this method trims; get() still returns the raw stored value.
		return property == null ? null : property.trim();
	}

	public void addPermittedProperties(@NotNull Properties props) {
		// Entries go directly into this table, so they take precedence over the defaults from the
		// constructor.
		super.putAll(props);
	}

}
