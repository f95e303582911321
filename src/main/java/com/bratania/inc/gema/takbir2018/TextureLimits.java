package com.bratania.inc.gema.takbir2018;

/**
 * The largest bitmap size the hardware canvas takes, as MaxTextureSizeLinearLayout reads it.
 */
public class TextureLimits {

    public static int maxWidth;
    public static int maxHeight;
}
