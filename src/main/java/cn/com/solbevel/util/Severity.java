/*
 * Maps severity values from 1 to 5 to names, using thresholds loaded once in the static block. The
 * thresholds come from a properties file named by the severity.properties.file system property, or
 * from a classpath default. On a failed load or an empty file, a built-in five-level table is used
 * instead. numberToString walks the thresholds in ascending order and returns the first name whose
 * threshold is at least the value.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.messaging.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Maps floats to severity names.
 * Uses a very simply properties parameter mapping.
 */

public class Severity
{

	 public static final float MIN_SEVERITY_VALUE = 1.0F;
	 public static final float MAX_SEVERITY_VALUE = 5.0F;
	 public static final String UNKNOWN_SEVERITY = "unknown";

		/**
		 * The mappings are ordered by threshold only, so in the TreeSet a second name with the
		 * same threshold as an existing one is silently dropped; the constructor argument is
		 * stored as maxValue, the upper bound.
		 */
		private static class SeverityMapping implements Comparable<SeverityMapping> {
		 private String severityName;
		 private Float maxValue;

		 public SeverityMapping(String severityName, Float minValue)
		 {
			 this.severityName = severityName;
			 maxValue = minValue;
		 }

		 public String getSeverityName() {
			 return severityName;
		 }

		 public Float getMaxValue() {
			 return maxValue;
		 }

		 public int compareTo(SeverityMapping o) {
			 return maxValue.compareTo(o.getMaxValue());
		 }
	 }
	 /**
	  * With this table, a value of 1.0 is "info", a value above 1.0 and up to 2.0 is "low", and so
	  * on up to 5.0, which is "critical".
	  */
	 private static void useDefaultMap()
	 {
		 SeverityMapping info = new SeverityMapping("info", new Float(1.0F));
		 SeverityMapping low = new SeverityMapping("low", new Float(2.0F));
		 SeverityMapping med = new SeverityMapping("medium", new Float(3.0F));
		 SeverityMapping high = new SeverityMapping("high", new Float(4.0F));
		 SeverityMapping crit = new SeverityMapping("critical", new Float(5.0F));
		 ORDERED_SEVERITIES.add(info);
		 ORDERED_SEVERITIES.add(low);
		 ORDERED_SEVERITIES.add(med);
		 ORDERED_SEVERITIES.add(high);
		 ORDERED_SEVERITIES.add(crit);
	 }

	 private Severity()
	 {
	 }

	 public static String numberToString(float severityValue)
	 {
		 // A NaN passes this range check, but it then fails every <= test and ends at the final
		 // return, so it is also "unknown".
		 if ((severityValue < MIN_SEVERITY_VALUE) || (severityValue > MAX_SEVERITY_VALUE))
			 return "unknown";
		 for (Iterator iterator = ORDERED_SEVERITIES.iterator(); iterator.hasNext();)
		 {
			 SeverityMapping sevMap = (SeverityMapping) iterator.next();
			 // With the default table, 2.5 is above 1.0 and 2.0 and below 3.0, so it yields
			 // "medium".
			 if (severityValue <= sevMap.getMaxValue().floatValue())
				 return sevMap.getSeverityName();
		 }

		 // Reached when the loaded thresholds stop below the value; if the highest is 4.0, an
		 // input of 4.5 gives "unknown".
		 return "unknown";
	 }

	 /**
	  * Static initializers run in text order, so this set already exists when the static block
	  * below fills it.
	  */
	 private static final Set<SeverityMapping> ORDERED_SEVERITIES = new TreeSet<SeverityMapping>();
	 private static final String DEFAULT_SEVERITY_PROPERTIES = "config/severity.properties";
	 private static Properties props = new Properties();

	 // Allow an external overriding of the default if desired.
	 static
	 {
		 String propsFile = System.getProperty("severity.properties.file");
		 if (propsFile == null) propsFile = DEFAULT_SEVERITY_PROPERTIES;
		 File f;
		 try
		 {
			 // A missing resource makes getResource return null, and the resulting exception falls
			 // back to treating the name as a plain file path.
			 URL propsURL = Severity.class.getClassLoader().getResource(propsFile);
			 f = new File(propsURL.getPath());
		 }
			catch (Exception e)
			{
				f = new File(propsFile);
			}
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(f);
				props.load(fis);
				Enumeration<?> propNames = props.propertyNames();
				// Only an empty file falls back to the defaults; if every entry is rejected, the
				// set stays empty and every lookup returns "unknown".
				if (propNames.hasMoreElements())
				{
					while (propNames.hasMoreElements())
					{
						String severityName = (String)propNames.nextElement();
						try
						{
							// Each entry is name=value, for example "high=4.0"; a non-numeric or
							// out-of-range value logs warning 211 and skips the entry.
							Float severityValue = new Float(props.getProperty(severityName));
							// Ignore out of range severity mappings.
							if ((severityValue.floatValue() < MIN_SEVERITY_VALUE) || (severityValue.floatValue() > MAX_SEVERITY_VALUE))
							{
								MessageManager.warning(211, new Object[]{props.getProperty(severityName), severityName});
							} else {
								ORDERED_SEVERITIES.add(new SeverityMapping(severityName, severityValue));
							}
						} catch (NumberFormatException nfe) {
							MessageManager.warning(211, new Object[]{props.getProperty(severityName), severityName});
						}
					}
				} else {
					useDefaultMap();
				}
			} catch (Exception e)
			{
			// Any failure to open or read the file, including a missing file, logs a message and
			// loads the default table.
			try
			{
				MessageManager.log("Unable to load severity.properties file, using defaults.");
				useDefaultMap();
			} finally {
				FileUtil.close(fis);
			}
		}
		FileUtil.close(fis);
	 }
}
