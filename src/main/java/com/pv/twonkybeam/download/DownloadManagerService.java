/*
 * Service the helper binds to; inherits all behaviour from AnyDownloadManagerService.
 */
package com.pv.twonkybeam.download;

import com.pv.download.AnyDownloadManagerService;

public class DownloadManagerService extends AnyDownloadManagerService {
}
