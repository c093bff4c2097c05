/*
 * Each constant is a look-back window for date filters, with a translation key for its label and a
 * number of days before today that sets where the range starts.
 */
package fi.valnotia.ai.vaadin.cs.teams.util;

import java.time.LocalDate;

public enum MsGraphDateRange {
	TODAY("dateRange.today", 0), 
	THREE_DAYS("dateRange.lastThreeDays", 3), 
	ONE_WEEK("dateRange.lastWeek", 7), 
	TWO_WEEKS("dateRange.lastTwoWeeks", 14), 
	ONE_MONTH("dateRange.lastMonth", 30), 
	TWO_MONTHS("dateRange.lastTwoMonths", 60);
	
	private final String translationKey;
	private final int daysBack;
	
	MsGraphDateRange(final String translationKey, final int daysBack) {
		this.translationKey = translationKey;
		this.daysBack = daysBack;
	}
	
	public String getTranslationKey() {
		return this.translationKey;
	}
	
	public LocalDate getFromDate() {
		// Both getters read the clock separately, so calls either side of midnight can return
		// dates from different days.
		return this.daysBack == 0 ? LocalDate.now() : LocalDate.now().minusDays(this.daysBack);
	}

	public LocalDate getToDate() {
		return LocalDate.now();
	}
}
