/*
 * Holds the URL, target folder and file name of a Downloader's current request.
 */
package com.zensara.controller.downloader;

class DownloadFileInfo
{
	String url;
	String savePath;
	String fileName;
}
