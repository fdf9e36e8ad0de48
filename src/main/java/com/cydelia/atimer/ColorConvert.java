package com.cydelia.atimer;

import android.graphics.Color;

public class ColorConvert {
	/**
	 * Paired by index with convertIR: entry i in each array is the same color, so both arrays must
	 * keep the same order and length.
	 */
	static int[] convertRI = {R.drawable.color_yellow, R.drawable.color_cyan, 
		R.drawable.color_green, R.drawable.color_red,
		R.drawable.color_white, R.drawable.color_magenta };
	static int[] convertIR = {Color.YELLOW, Color.CYAN, 
		Color.GREEN, Color.RED,
		Color.WHITE, Color.MAGENTA };
	
	/**Converts from color integer to resource or opposite
	 * @param color the color to convert
	 * @return the converted color, 0 if no color found.
	 */
	public static int Convert(int color) {
		for (int i = 0; i < convertRI.length; i++) {
			if (convertRI[i] == color) {
				return convertIR[i];
			} else if (convertIR[i] == color) {
				return convertRI[i];
			}
		}
		return 0;
	}
}
