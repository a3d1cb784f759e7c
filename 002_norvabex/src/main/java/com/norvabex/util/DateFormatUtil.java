package com.norvabex.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Locale-free date formats.
 */
public final class DateFormatUtil {

	private static final DateTimeFormatter TECHNICAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$

	private DateFormatUtil() {
	}

	/** A sortable time stamp of the local time zone, e.g. "2024-05-01 13:45:10.123". */
	public static String formatTechnical(long millis) {
		return TECHNICAL.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	/** Parses an ISO 8601 date and time with offset, e.g. "2024-05-01T13:45:10Z". */
	public static Date parseISO8601(String text) throws ParseException {
		try {
			return Date.from(OffsetDateTime.parse(text).toInstant());
		}
		catch (DateTimeParseException e) {
			throw new ParseException(e.getMessage(), e.getErrorIndex());
		}
	}

}
