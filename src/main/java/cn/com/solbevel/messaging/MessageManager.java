package cn.com.solbevel.messaging;

import cn.com.solbevel.java.common.SkyException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Central dispatcher that sends messages to all registered receivers.
 *
 *
 */
public class MessageManager {

    /**
     * This is a back door allowing us to reconfigure formatting of localization string data.
     *
     * @param localizationDelegate the hook for delegation
     */
    public static void setLocalizationDelegate(LocalizationDelegate localizationDelegate) {
        // The delegate is asked first on every lookup. A null answer, or a null delegate, falls
        // back to the resource bundles.
        MessageManager.localizationDelegate = localizationDelegate;

        // this is just a dummy call to ensure the log factory has something initialized
        Log log = LogFactory.getLog(MessageManager.class);
        log.debug(log);
    }

    /**
     * @return a mutable map of the given localization bundles.
     */
    private static synchronized Map<String, ResourceBundle[]> getLocalizationBundlesMap() {
        // Created lazily under the class lock, but the map itself is not synchronized.
        // LinkedHashMap keeps insertion order, and that is the order bundle sets are searched when
        // no bundle name is given.
        if (localizationBundlesMap == null) {
            localizationBundlesMap = new LinkedHashMap<String, ResourceBundle[]>();
        }
        return localizationBundlesMap;
    }

    /**
     * Add a receiver to the receiver queue. Make sure to avoid infinite loops (if your message receiver takes an action where an
     * exception is triggered directly or indirectly which is again meant for this message receiver, you will trigger an infinite loop)
     *
     * @param receiver the receiver to add
     */
    public static void addMessageReceiver(MessageReceiver receiver) {
        // RECEIVERS is a HashSet, so a receiver already present by equals is not added again, and
        // receivers are called in no defined order.
        RECEIVERS.add(receiver);
    }

    /**
     * Remove a receiver from the receiver queue. Returns without effect if the receiver is not present.
     *
     * @param receiver the receiver to remove
     */
    public static void removeMessageReceiver(MessageReceiver receiver) {
        RECEIVERS.remove(receiver);
    }

    /**
     * Send a given message off to all registered receivers.
     *
     * @param message the message to be sent
     */
    public static void send(Message message) {
        // Every receiver is tried even when one fails. Any Throwable, Errors included, is dropped,
        // except a RuntimeException implementing MessageManagerEscapeException, which propagates
        // at once and skips the receivers not yet called. With no receivers the message goes
        // nowhere.
        Iterator iter = new HashSet<MessageReceiver>(RECEIVERS).iterator();
        while (iter.hasNext()) {
            try {
                ((MessageReceiver) iter.next()).receive(message);
            } catch (RuntimeException re) {
                if (re instanceof MessageManagerEscapeException) {
                    throw re;
                } else {
                    // unreported
                }
            } catch (Throwable e) {
                // unreported
            }
        }
    }

    /**
     * Send a given exception and its associated message off to all registered receivers.
     *
     * @param exception the wrapper for the message to be sent
     */
    public static void handleException(SkyException exception) {
        // Same failure rules as send.
        Iterator iter = new HashSet<MessageReceiver>(RECEIVERS).iterator();
        while (iter.hasNext()) {
            try {
                ((MessageReceiver) iter.next()).receive(exception);
            } catch (RuntimeException re) {
                if (re instanceof MessageManagerEscapeException) {
                    throw re;
                } else {
                    // unreported
                }
            } catch (Throwable ignored) {
                // unreported
            }
        }
    }

    /**
     * Send a given message and its associated Throwable off to all registered receivers.
     *
     * @param message the message to be sent
     * @param cause   an associated exception
     */
    public static void handleException(Message message, Throwable cause) {
        // Same failure rules as send. cause may be null, and LogReceiver then attaches no
        // exception.
        Iterator iter = new HashSet<MessageReceiver>(RECEIVERS).iterator();
        while (iter.hasNext()) {
            try {
                ((MessageReceiver) iter.next()).receive(message, cause);
            } catch (RuntimeException re) {
                if (re instanceof MessageManagerEscapeException) {
                    throw re;
                } else {
                    // unreported
                }
            } catch (Throwable e) {
                // unreported
            }
        }
    }

    /**
     * Send  an error message.
     *
     * @param errorCode the error code to localize
     * @param params    the parameters for the error
     */
    public static void error(int errorCode, Object... params) {
        // The method fixes the severity. The int overloads look up text by error code, while the
        // String overloads use the string as the text itself.
        send(new Message(Message.ERROR, errorCode, params));
    }

    /**
     * Send a static error message with named parameters.
     *
     * @param message the message to be sent
     * @param params  the parameters for the error
     */
    public static void error(String message, Object... params) {
        send(new Message(Message.ERROR, message, params));
    }

    /**
     * Send a warning message.
     *
     * @param errorCode the error code to localize
     * @param params    the parameters for the error
     */
    public static void warning(int errorCode, Object... params) {
        send(new Message(Message.WARNING, errorCode, params));
    }

    /**
     * Send a static warning message with named parameters.
     *
     * @param errorCode the message to be sent
     * @param params    the parameters for the error
     */
    public static void warning(String errorCode, Object... params) {
        send(new Message(Message.WARNING, errorCode, params));
    }

    /**
     * Send an informational message.
     *
     * @param errorCode the error code to localize
     * @param params    the parameters for the error
     */
    public static void info(int errorCode, Object... params) {
        send(new Message(Message.INFORMATIONAL, errorCode, params));
    }

    /**
     * Send a slightly more verbose informational message.
     *
     * @param errorCode the error code to localize
     * @param params    the parameters for the error
     */
    public static void verbose(int errorCode, Object... params) {
        send(new Message(Message.INFO_VERBOSE, errorCode, params));
    }

    /**
     * Send an error message/exception pair.
     *
     * @param errorCode the error code to localize
     * @param cause     any underlying exception associated with this error
     * @param params    the parameters for the error
     */
    public static void error(int errorCode, Throwable cause, Object... params) {
        // A Throwable passed right after the code binds to this overload rather than to the
        // parameter list, because this overload is more specific than error(int, Object...).
        handleException(new Message(Message.ERROR, errorCode, params), cause);
    }

    /**
     * Send a warning message/exception pair.
     *
     * @param errorCode the error code to localize
     * @param cause     any underlying exception associated with this error
     * @param params    the parameters for the error
     */
    public static void warning(int errorCode, Throwable cause, Object... params) {
        handleException(new Message(Message.WARNING, errorCode, params), cause);
    }

    /**
     * Send a static error/warning pair.
     *
     * @param message the message to be sent
     * @param cause   any underlying exception associated with this error
     * @param params  the parameters for the error
     */
    public static void warning(String message, Throwable cause, Object... params) {
        handleException(new Message(Message.WARNING, message, params), cause);
    }

    /**
     * Pass along a log message.
     *
     * @param message the message to be logged
     */
    public static void log(String message) {
        // Uses the two-argument constructor, so there are no parameters and any ${0} in the text
        // renders as (?).
        send(new Message(Message.LOG, message));
    }

    /**
     * Pass along a log message/exception pair.
     *
     * @param message the message to be logged
     * @param cause   an associated exception
     */
    public static void log(String message, Throwable cause) {
        handleException(new Message(Message.LOG, message), cause);
    }

    /**
     * Pass along a log message.
     *
     * @param message the message to be logged
     */
    public static void logVerbose(String message) {
        send(new Message(Message.LOG_VERBOSE, message));
    }

    /**
     * Pass along a log message/exception pair.
     *
     * @param message the message to be logged
     * @param cause   an associated exception
     */
    public static void logVerbose(String message, Throwable cause) {
        handleException(new Message(Message.LOG_VERBOSE, message), cause);
    }

    /**
     * Pass along a log message.
     *
     * @param message the message to be logged
     */
    public static void logStatus(String message) {
        send(new Message(Message.LOG_STATUS, message));
    }

    /**
     * Pass along a log message/exception pair.
     *
     * @param message the message to be logged
     * @param cause   an associated exception
     */
    public static void logStatus(String message, Throwable cause) {
        handleException(new Message(Message.LOG_STATUS, message), cause);
    }

    /**
     * Warn that the code is not in the expected state.
     *
     * @param message the warning message
     */
    public static void warnInternal(String message) {
        send(new Message(Message.INTERNAL_WARNING, message));
    }

    /**
     * Warn that the code is not in the expected state.
     *
     * @param message the warning message
     * @param cause   an associated exception
     */
    public static void warnInternal(String message, Throwable cause) {
        handleException(new Message(Message.INTERNAL_WARNING, message), cause);
    }

    /**
     * Warn that the code is not in the expected state.
     *
     * @param errorCode  the error code used to localize this message.
     * @param cause      an associated exception
     * @param parameters parameters to the message.
     */
    public static void warnInternal(int errorCode, Throwable cause, Object... parameters) {
        handleException(new Message(Message.INTERNAL_WARNING, errorCode, parameters), cause);
    }

    /**
     * Warn that the code is not in the expected state.
     *
     * @param errorCode  the error code used to localize this message.
     * @param parameters parameters to the message.
     */
    public static void warnInternal(int errorCode, Object... parameters) {
        send(new Message(Message.INTERNAL_WARNING, errorCode, parameters));
    }

    /**
     * Warn that the code is not in the expected state.
     *
     * @param message    the warning message
     * @param parameters message parameters
     */
    public static void warnInternal(String message, Object... parameters) {
        send(new Message(Message.INTERNAL_WARNING, message, parameters));
    }

    /**
     * Retrieve a local string by key.
     *
     * @param messageCode the message code to look up
     * @param parameters  the optional parameters for the message
     * @return the localized message
     */
    public static String getLocalString(String messageCode, Object... parameters) {
        // The string is used as the message text and only parameterized, not looked up in any
        // bundle. For example, getLocalString("x=${0}", 5) returns "x=5".
        return getLocalizedMessage(new Message(Message.INFORMATIONAL, messageCode, parameters), null /* default bundle */);
    }

    /**
     * Retrieve a local string by key.
     *
     * @param messageCode the message code to look up
     * @param parameters  the optional parameters for the message
     * @return the localized message
     */
    public static String getLocalString(int messageCode, Object... parameters) {
        return getLocalizedMessage(new Message(Message.INFORMATIONAL, messageCode, parameters), null /* default bundle */);
    }

    /**
     * Retrieve a local string by key.
     *
     * @param bundleName  the name of the resource bundle to check for messages
     * @param messageCode the message code to look up
     * @param parameters  the optional parameters for the message
     * @return the localized message
     */
    public static String getLocalString(String bundleName, int messageCode, Object... parameters) {
        return getLocalizedMessage(new Message(Message.INFORMATIONAL, messageCode, parameters), bundleName);
    }

    /**
     * A null bundleName searches all bundle sets; a non-null one searches only that set.
     */
    private static String getLocalizedMessage(Message message, String bundleName) {
        if (bundleName != null) {
            return message.getLocalizedMessage(bundleName);
        } else {
            return message.getLocalizedMessage();
        }
    }

    /**
     * @param key the given key for the message
     * @return the localized message
     */
    static String getLocalizedMessage(String key) {
        // Lookup order is the delegate, then every bundle set in insertion order, with each array
        // in index order; the first non-null hit wins. A key found nowhere yields "UNKNOWN_MESSAGE
        // : " plus the key, e.g. "UNKNOWN_MESSAGE : 42", so the result is never null.
        String msg = null;
        if (localizationDelegate != null) {
            msg = localizationDelegate.getMessage(key);
        }
        if (msg != null) {
            return msg;
        }

        for (ResourceBundle[] localizationBundles : getLocalizationBundlesMap().values()) {
            for (int i = 0; i < localizationBundles.length; i++) {
                try {
                    // Only MissingResourceException is caught. A non-string value makes getString
                    // throw ClassCastException, which propagates.
                    msg = localizationBundles[i].getString(key);
                } catch (MissingResourceException e) {
                    // not in this bundle, try the next one
                }
                // msg is still null after a miss, because getString threw before the assignment.
                if (msg != null) {
                    return msg;
                }
            }
        }
        return "UNKNOWN_MESSAGE : " + key;
    }

    /**
     * @param key        the given key for the message
     * @param bundleName name of the resource bundle to check for localization
     * @return the localized message
     */
    static String getLocalizedMessage(String key, String bundleName) {
        String msg = null;
        if (localizationDelegate != null) {
            msg = localizationDelegate.getMessage(key);
        }
        if (msg != null) {
            return msg;
        }

        // Only the named set is searched, with no fallback to other sets. An unknown name gives
        // the UNKNOWN_MESSAGE text.
        ResourceBundle[] localizationBundles = getLocalizationBundlesMap().get(bundleName);
        if (localizationBundles != null) {
            for (int i = 0; i < localizationBundles.length; i++) {
                try {
                    msg = localizationBundles[i].getString(key);
                } catch (MissingResourceException e) {
                    // not in this bundle, try the next one
                }
                if (msg != null) {
                    return msg;
                }
            }
        }
        return "UNKNOWN_MESSAGE : " + key;
    }

    /**
     * Lazy implementation of error message.
     *
     * @param code   the code of the message to be reported
     * @param params the parameters intended for the message
     * @see #error(int, Object...)
     */
    public static void error(Message.Code code, Object... params) {
        // code.index becomes the error code; code.getNumParams() is not checked against params.
        send(new Message(Message.ERROR, code.index, params));
    }

    /**
     * Lazy implementation of error informational message.
     *
     * @param code   the code of the message to be reported
     * @param params the parameters intended for the message
     * @see #info(int, Object...)
     */
    public static void info(Message.Code code, Object... params) {
        send(new Message(Message.INFORMATIONAL, code.index, params));
    }

    /**
     * Lazy implementation of verbose informational message.
     *
     * @param code   the code of the message to be reported
     * @param params the parameters intended for the message
     * @see #verbose(int, Object...)
     */
    public static void verbose(Message.Code code, Object... params) {
        send(new Message(Message.INFO_VERBOSE, code.index, params));
    }

    /**
     * Lazy implementation of error/throwable message.
     *
     * @param code   the code of the message to be reported
     * @param params the parameters intended for the message
     * @param cause  an exception to be associated with the message
     * @see #error(int, Throwable, Object...)
     */
    public static void error(Message.Code code, Throwable cause, Object... params) {
        handleException(new Message(Message.ERROR, code.index, params), cause);
    }

    /**
     * Lazy implementation of warning/throwable message.
     * A warning.
     *
     * @param code   the code of the message to be reported
     * @param params the parameters intended for the message
     * @param cause  an exception to be associated with the message
     * @see #handleException(Message, Throwable)
     * @see #warning(int, Throwable, Object...)
     */
    public static void warning(Message.Code code, Throwable cause, Object... params) {
        handleException(new Message(Message.WARNING, code.index, params), cause);
    }

    /**
     * Lazy implementation of local informational message.
     *
     * @param code   the code of the message to be reported
     * @param params the parameters intended for the message
     * @see #getLocalString(int, Object...)
     */
    public static String getLocalString(Message.Code code, Object... params) {
        return getLocalizedMessage(new Message(Message.INFORMATIONAL, code.index, params), null /* default bundle */);
    }

    /**
     * Static, so every caller in the class loader shares these receivers. The set is not
     * synchronized.
     */
    private static final Set<MessageReceiver> RECEIVERS = new HashSet<MessageReceiver>();
    /**
     * Read without locking on every lookup.
     */
    private static LocalizationDelegate localizationDelegate;
    private static Map<String, ResourceBundle[]> localizationBundlesMap;
}
