/*
 * Scales a byte count down by powers of 1024 to a unit from B up to YB. It keeps the whole part
 * and, in thousandths, the remainder of the last division, and prints fewer decimals as the whole
 * part grows. The of factory keeps dividing while the value is larger than 10^exponent. The
 * ofExact factory divides exactly exponent times, stopping at YB.
 */
package com.torlatra.atorrent.utils;

public class ByteSize {
	private static final String[] unitNames = new String[] {
		"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"
	};
	
	final long rawValue;
	final long scaledValue;
	final long fraction;
	final int unitIndex;
	
	public static String unitName(int unitIndex) {
		return unitNames[unitIndex];
	}
	
	public static ByteSize of(long rawValue, int exponent) {
		return new ByteSize(rawValue, exponent);
	}
	
	public static ByteSize ofExact(long rawValue, int exponent) {
		return new ByteSize(rawValue, exponent, true);		
	}

	private ByteSize(long v, int exponent, boolean exactUnit) {
		this.rawValue = v;
		int unitIndex = 0;
		long frac = 0;
		
		while (unitIndex != exponent && unitIndex < unitNames.length - 1) {
			// The remainder is kept in thousandths of the new unit, and only for the last
			// division. For example, v = 1536 gives 1536000/1024 = 1500 minus 1*1000, so frac =
			// 500, which reads as 1.5 KB.
			frac = (v * 1000 / 1024) - (v / 1024 * 1000);
			v = v / 1024;
			unitIndex++;
		}
		
		this.scaledValue = v;
		this.fraction = frac;
		this.unitIndex = unitIndex;
	}
	
	private ByteSize(long v, int exponent) {
		this.rawValue = v;
		int unitIndex = 0;
		long frac = 0;
		long divisor = (long)Math.pow(10, exponent);
		
		// For example, of(1536, 3) gives a divisor of 1000. 1536 > 1000, so the value becomes 1 KB
		// with frac 500. 1 is not above 1000, so the loop stops.
		while (v > divisor && unitIndex < unitNames.length - 1) {
			frac = (v * 1000 / 1024) - (v / 1024 * 1000);
			v = v / 1024;
			unitIndex++;
		}
		
		this.scaledValue = v;
		this.fraction = frac;
		this.unitIndex = unitIndex;
	}
	
	public long getWhole() {
		// A negative count is clamped to 0 for display.
		return scaledValue >= 0 ? scaledValue : 0;
	}
	
	public String format() {
		// A negative size prints as "0" with no unit. Plain bytes print as "N B" through toString.
		return scaledValue < 0 ? formatNumber() : (unitIndex == 0 ? toString() : (formatNumber() + " " + this.getUnit()));
	}
	
	public String formatNumber() {
		if (this.scaledValue < 0) {
			return "0";
		} else if (unitIndex == 0) {
			return String.valueOf(getWhole());
		} else {
			long value = this.scaledValue;
			// Two decimals are kept for whole parts 0 to 9, one for 10 to 99 and none from 100 up.
			// Each extra digit found by dividing by 10 removes one decimal.
			int decimals = 2;
			while (true) {
				value = value / 10;
				if (value > 0) {
					decimals--;								
				} else {
					break;
				}
			}

			switch (decimals) {
			case 2:
				// The fraction is cut to hundredths. For example, 500 gives "1.50", 50 gives
				// "1.05" and anything below 10 gives "1.00".
				return this.fraction > 99 ? String.valueOf(this.scaledValue) + "." + String.valueOf(this.fraction / 10) : (
						this.fraction > 9 ? String.valueOf(this.scaledValue) + ".0" + String.valueOf(this.fraction / 10) : String.valueOf(this.scaledValue) + ".00"
						);
			case 1:
				return this.fraction > 99 ? String.valueOf(this.scaledValue) + "." + String.valueOf(this.fraction / 100) : String.valueOf(this.scaledValue) + ".0"; 
			default:
				return String.valueOf(this.scaledValue);
			}
		}
	}
	
	public String getUnit() {
		return unitNames[unitIndex];
	}
	
	public int getUnitIndex() {
		return unitIndex;
	}
	
	public String toString() {
		return getWhole() + " " + getUnit();
	}
}
