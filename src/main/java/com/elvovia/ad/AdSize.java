/*
 * Holds an ad's pixel width and height and classifies the pair as one of eight fixed sizes, or
 * FREE_SIZE otherwise; fromSizeType parses dimensions back out of a fixed constant's name.
 */
package com.elvovia.ad;

final class AdSize {

	enum SizeType { W320_H180, W640_H360, W300_H250, W600_H500, W180_H320, W360_H640, W250_H300, W500_H600, FREE_SIZE }

	int width ;
	int height ;
	SizeType type;

	AdSize(int width, int height) {
		this.width = width ;
		this.height = height ;
		// Matching is exact and orientation-sensitive: 180x320 gives W180_H320, while 321x180
		// gives FREE_SIZE.
		this.type = width == 320 && height == 180 ? SizeType.W320_H180 :
				width == 640 && height == 360 ? SizeType.W640_H360 :
				width == 300 && height == 250 ? SizeType.W300_H250 :
				width == 600 && height == 500 ? SizeType.W600_H500 :
				width == 180 && height == 320 ? SizeType.W180_H320 :
				width == 360 && height == 640 ? SizeType.W360_H640 :
				width == 250 && height == 300 ? SizeType.W250_H300 :
				width == 500 && height == 600 ? SizeType.W500_H600 :
				SizeType.FREE_SIZE ;
	}

	static AdSize fromSizeType(final SizeType type) {
		if (type == SizeType.FREE_SIZE) throw new IllegalArgumentException("Require non-FREE_SIZE") ;
		try {
			// W300_H250 splits into W300 and H250, and dropping the first letter of each leaves
			// 300 and 250.
			int width = Integer.parseInt(type.toString().split("_")[0].substring(1)) ;
			int height = Integer.parseInt(type.toString().split("_")[1].substring(1)) ;
			return new AdSize(width, height) ;
		} catch (Throwable t ) {
			throw new IllegalArgumentException("Unexpected SizeType") ;
		}
	}

}
