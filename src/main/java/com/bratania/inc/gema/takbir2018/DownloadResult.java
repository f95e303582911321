package com.bratania.inc.gema.takbir2018;

/**
 * Statistics read from a stream server.
 */
public class DownloadResult extends ShoutcastInfo {
}
