/*
 * Turns java.util.logging records into text lines made of an optional timestamp, a four-character
 * level tag, an optional logger name, source class, method and thread ID, then the message from
 * formatMessage and, when present, the stack trace of the attached throwable. The items to include
 * are fixed at construction by an EnumSet of Add values. format reuses one Date, argument array
 * and MessageFormat on every call and is synchronized so that concurrent calls do not overwrite
 * them.
 */
package com.norvabex.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Log formatter. This formatter writes output like described by
 * {@link com.norvabex.util.logging.SimpleFormatter#FORMAT}.
 */
public final class SimpleFormatter extends Formatter {

    /**
     * Items a formatter can include; ALL is expanded by the constructor rather than checked in
     * format.
     */
    public enum Add {
        ALL,
        /** Source class name. */
        CLASS_NAME,
        /** Logger name. */
        LOGGER_NAME,
        /** Last segment of the logger name. */
        LOGGER_SHORT_NAME,
        /** Method name. */
        METHOD_NAME,
        /** Thread ID. */
        THREAD_ID,
        /** Time stamp. */
        TIME
    };

    /**
     * Argument 0 supplies both the date and the time; the trailing space separates them from the
     * level tag.
     */
    private static final String FORMAT = "{0,date,yyyy.MM.dd} {0,time,HH:mm:ss:SSS} ";

    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Padding source for logger names, so a name is padded by at most 64 spaces.
     */
    private static final String SPACES;
    static {
        final char[] chars = new char[64];
        Arrays.fill(chars, ' ');
        SPACES = new String(chars);
    }

    /**
     * Maps a level to a tag by its numeric value, so FINER, FINEST and ALL also give "DBG ", and
     * CONFIG gives "INFO"; every tag is four characters, keeping the columns aligned.
     */
    private static final String levelToStr(final Level level) {
        if (level.intValue() <= Level.FINE.intValue()) {
            return "DBG ";
        }
        if (level.intValue() <= Level.INFO.intValue()) {
            return "INFO";
        }
        if (level.intValue() <= Level.WARNING.intValue()) {
            return "WARN";
        }
        if (level.intValue() <= Level.SEVERE.intValue()) {
            return "ERR ";
        }
        return "OFF ";
    }

    /**
     * Scratch objects shared by every call to format, which is why format is synchronized.
     */
    private final Object[] args = new Object[1];
    private final Date date = new Date();
    private final MessageFormat formatter = new MessageFormat(FORMAT);
    private final int logNameLimit;
    private final EnumSet<Add> addMask;

    public SimpleFormatter() {
        // The limit of -1 turns off truncation and padding of the logger name.
        this(EnumSet.of(Add.TIME, Add.LOGGER_NAME, Add.THREAD_ID), -1);
    }

    /**
     * A logNameLimit of zero or less leaves logger names at their natural length.
     */
    public SimpleFormatter(final EnumSet<Add> addMask, final int logNameLimit) throws IllegalArgumentException {
        if (addMask == null || addMask.isEmpty()) {
            throw new IllegalArgumentException("Invalid mask " + addMask);
        }
        // ALL adds every item, with the full logger name.
        this.addMask = addMask.contains(Add.ALL) ? EnumSet.complementOf(EnumSet.of(Add.LOGGER_SHORT_NAME)) : addMask;
        this.logNameLimit = logNameLimit;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized String format(final LogRecord record) {

        final StringBuilder sb = new StringBuilder();

        /** Write time. */
        if (addMask.contains(Add.TIME)) {
            date.setTime(record.getMillis());
            args[0] = date;
            final StringBuffer text = new StringBuffer();
            formatter.format(args, text, null);
            sb.append(text);
        }

        sb.append(levelToStr(record.getLevel()));

        if (addMask.contains(Add.LOGGER_NAME) || addMask.contains(Add.LOGGER_SHORT_NAME)) {
            sb.append(' ');
            // An anonymous logger has no name, which is written as an empty one.
            String name = record.getLoggerName() != null ? record.getLoggerName() : "";
            int len = name.length();
            if (addMask.contains(Add.LOGGER_SHORT_NAME)) {
                final int pos = name.lastIndexOf('.');
                // A name without a dot, or ending in one, is kept whole; "a.b.Cls" becomes "Cls".
                if (pos >= 0 && pos < len - 1) {
                    name = name.substring(pos + 1, len);
                    len = name.length();
                }
            }
            if (logNameLimit > 0) {
                // Long names keep their last characters, for example limit 10 turns
                // "com.norvabex.io" into "orvabex.io"; shorter names are padded with spaces up to
                // the limit.
                if (len > logNameLimit) {
                    name = name.substring(len - logNameLimit, len);
                } else {
                    name = name + SPACES.substring(0, Math.min(SPACES.length(), logNameLimit - len));
                }
            }
            sb.append(name);
        }
        if (addMask.contains(Add.CLASS_NAME) && (record.getSourceClassName() != null)) {
            sb.append(' ');
            sb.append(record.getSourceClassName());
        }
        if (addMask.contains(Add.METHOD_NAME) && (record.getSourceMethodName() != null)) {
            sb.append(" ");
            sb.append(record.getSourceMethodName());
        }
        if (addMask.contains(Add.THREAD_ID)) {
            sb.append(" [").append(record.getThreadID()).append("]");
        }
        sb.append(": ");
        sb.append(formatMessage(record));

        // The stack trace, if any, starts on the line after the message.
        sb.append(lineSeparator);
        if (record.getThrown() != null) {
            try {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
            }
        }
        return sb.toString();
    }

}
