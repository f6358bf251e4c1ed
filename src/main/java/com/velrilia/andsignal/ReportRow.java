package com.velrilia.andsignal;

/**
 * One row of the Network page. The style is "Heading", or "FullWidth", "FullWidthOrangeValue" or
 * "FullWidthRedValue" for a label and a white, orange or red value.
 */
class ReportRow {
	String style, label, value;

	/**
	 * The style is stored without any check, and it alone picks the value's colour.
	 */
	ReportRow(String style, String label, String value) {
		this.style = style;
		this.label = label;
		this.value = value;
	}
}
