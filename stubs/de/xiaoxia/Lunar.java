// Stand-in for the Chinese lunar calendar helper the module calls: a small working replacement
// written for this project. Converts today's date to the lunar month and day, and names the
// traditional festival of that day.
package de.xiaoxia;

import java.util.Calendar;
import java.util.TimeZone;

public class Lunar {
	// One entry a lunar year, from the one starting 1900-01-31 on: bit i set means the year's
	// i-th month (leap month counted in its place) has 30 days, else 29; bits 13-16 give the
	// month the leap month follows, 0 for none.
	private static final int[] YEARS = {
		0x116d2, 0x00752, 0x00ea5, 0x0b64a, 0x0064b, 0x00a9b, 0x09556, 0x0056a, 0x00b59, 0x05752,
		0x00752, 0x0db25, 0x00b25, 0x00a4b, 0x0b4ab, 0x002ad, 0x0056b, 0x06b69, 0x00da9, 0x0fd92,
		0x00e92, 0x00d25, 0x0da4d, 0x00a56, 0x002b6, 0x095b5, 0x006d4, 0x00ea9, 0x05e92, 0x00e92,
		0x0cd26, 0x0052b, 0x00a57, 0x0b2b6, 0x00b5a, 0x006d4, 0x06ec9, 0x00749, 0x0f693, 0x00a93,
		0x0052b, 0x0ca5b, 0x00aad, 0x0056a, 0x09b55, 0x00ba4, 0x00b49, 0x05a93, 0x00a95, 0x0f52d,
		0x00536, 0x00aad, 0x0b5aa, 0x00db2, 0x00da4, 0x07d49, 0x00d4a, 0x10a95, 0x00a97, 0x00556,
		0x0cab5, 0x00ad5, 0x006d2, 0x08ea5, 0x00ea5, 0x0064a, 0x06c97, 0x00a9b, 0x0f55a, 0x0056a,
		0x00b69, 0x0b752, 0x00b52, 0x00b25, 0x0964b, 0x00a4b, 0x114ab, 0x002ad, 0x0056d, 0x0cb69,
		0x00da9, 0x00d92, 0x09d25, 0x00d25, 0x15a4d, 0x00a56, 0x002b6, 0x0e5b5, 0x006d5, 0x00ea9,
		0x0be92, 0x00e92, 0x00d26, 0x06a56, 0x00a57, 0x114d6, 0x0035a, 0x006d5, 0x0aec9, 0x00749,
		0x00693, 0x0952b, 0x0052b, 0x00a5b, 0x0555a, 0x0056a, 0x0fb55, 0x00ba4, 0x00b49, 0x0ba93,
		0x00a95, 0x0052d, 0x08a6d, 0x00ab5, 0x135aa, 0x005d2, 0x00da5, 0x0dd4a, 0x00e4a, 0x00c95,
		0x0952e, 0x00556, 0x00ab5, 0x055b2, 0x006d2, 0x0cea5, 0x00f25, 0x0064a, 0x0ac97, 0x004ab,
		0x0055b, 0x06ad6, 0x00b69, 0x17752, 0x00b52, 0x00b25, 0x0da4b, 0x00a4b, 0x004ab, 0x0a55b,
		0x005ad, 0x00b6a, 0x05b52, 0x00d92, 0x0fd25, 0x00d25, 0x00a55, 0x0b4ad, 0x004b6, 0x005b5,
		0x06daa, 0x00ec9, 0x11e92, 0x00e92, 0x00d26, 0x0ca56, 0x00a57, 0x004d6, 0x086d5, 0x00755,
		0x00749, 0x06e93, 0x00693, 0x0f52b, 0x0052b, 0x00a5b, 0x0b55a, 0x0056a, 0x00b65, 0x0974a,
		0x00b49, 0x11a95, 0x00a95, 0x0052d, 0x0caad, 0x00ab5, 0x005aa, 0x08ba5, 0x00da5, 0x00d4a,
		0x07c95, 0x00c96, 0x0f94e, 0x00556, 0x00ab5, 0x0b5b2, 0x006d2, 0x00ea5, 0x08e4a, 0x0068b,
		0x10c97, 0x004ab, 0x0055b, 0x0cad6, 0x00b6a, 0x00752, 0x09725, 0x00b45, 0x00a8b, 0x0549b,
		0x004ab
	};
	private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
	private static final String[] TENS = {"初", "十", "廿", "三"};
	private static final String[] UNITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

	private int month, day;
	private boolean leap, lastDayOfYear;

	// The style argument is 1 (Chinese text) at every call site; it is not used.
	public Lunar(int style) {
	}

	public void init() {
		Calendar now = Calendar.getInstance();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		Calendar base = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		base.clear();
		base.set(1900, Calendar.JANUARY, 31);
		int offset = (int) ((utc.getTimeInMillis() - base.getTimeInMillis()) / 86400000L);
		int y = 0;
		while (offset >= yearDays(YEARS[y])) {
			offset -= yearDays(YEARS[y]);
			y++;
		}
		int info = YEARS[y], leapMonth = info >> 13, count = leapMonth > 0 ? 13 : 12;
		for (int i = 0; i < count; i++) {
			int len = 29 + (info >> i & 1);
			if (offset < len) {
				day = offset + 1;
				leap = leapMonth > 0 && i == leapMonth;
				month = leapMonth > 0 && i >= leapMonth ? i : i + 1;
				lastDayOfYear = i == count - 1 && day == len;
				return;
			}
			offset -= len;
		}
	}

	private static int yearDays(int info) {
		int days = 0;
		for (int i = 0, count = info >> 13 > 0 ? 13 : 12; i < count; i++)
			days += 29 + (info >> i & 1);
		return days;
	}

	// 6: today's lunar month and day, the separator between them (e.g. 腊月初八);
	// 7: the traditional festival of today, or "".
	public String getFormattedDate(String separator, int format) {
		if (format == 6) {
			String d = day == 10 ? "初十" : day == 20 ? "二十" : TENS[day / 10] + UNITS[day % 10];
			return (leap ? "闰" : "") + MONTHS[month - 1] + "月" + separator + d;
		}
		if (format == 7) {
			if (lastDayOfYear)
				return "除夕";
			if (leap)
				return "";
			switch (month * 100 + day) {
			case 101: return "春节";
			case 115: return "元宵节";
			case 202: return "龙抬头";
			case 505: return "端午节";
			case 707: return "七夕";
			case 715: return "中元节";
			case 815: return "中秋节";
			case 909: return "重阳节";
			case 1208: return "腊八节";
			case 1223: return "小年";
			}
		}
		return "";
	}
}
