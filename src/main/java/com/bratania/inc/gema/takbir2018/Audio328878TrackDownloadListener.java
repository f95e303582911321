package com.bratania.inc.gema.takbir2018;

final class Audio328878TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio328878 owner;
  final AudioItem item;

  Audio328878TrackDownloadListener(Audio328878 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result) {
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String uri, int code) {
    // Only codes -3 and -1 keep the uri in lastBadHtml. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      owner.lastBadHtml = uri;
    }
  }
}
