package com.bratania.inc.gema.takbir2018;

/**
 * Where tracks are played from.
 */
public enum PlayerType
{
	STREAM
}
