/*
 * Declares no members, so all of its behaviour comes from DownloaderService unchanged.
 */
package com.drasavio.ResourceDownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class Downloader extends DownloaderService {
}
