// Download SDK stand-in (outside code): download observer; the download code calls none of its members.
package com.meta.android.mpg.mix.callback;

public interface DownloadObserver {}
