package fi.valnotia.utils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Finnish date formats and conversions in Helsinki time.
 */
public final class DateUtils {

	public static final ZoneId ZONE_HELSINKI = ZoneId.of("Europe/Helsinki");

	/**
	 * d.M.yyyy; uses no zone fields, so it formats LocalDate, LocalDateTime and OffsetDateTime.
	 */
	public static final DateTimeFormatter FORMAT_DATE_FI = DateTimeFormatter.ofPattern("d.M.yyyy");

	/**
	 * d.M.yyyy HH:mm; uses no zone fields.
	 */
	public static final DateTimeFormatter FORMAT_DATE_TIME_FI = DateTimeFormatter.ofPattern("d.M.yyyy HH:mm");

	private DateUtils() {
	}

	/**
	 * Reads the local date-time as Helsinki wall time.
	 */
	public static OffsetDateTime toOffsetDateTimeFi(LocalDateTime dateTime) {
		return dateTime == null ? null : dateTime.atZone(ZONE_HELSINKI).toOffsetDateTime();
	}

	/**
	 * The Helsinki wall time of the instant.
	 */
	public static LocalDateTime toLocalDateTimeFi(OffsetDateTime dateTime) {
		return dateTime == null ? null : dateTime.atZoneSameInstant(ZONE_HELSINKI).toLocalDateTime();
	}
}
