package com.bratania.inc.gema.takbir2018;

final class Audio328861TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio328861 activity;
  final AudioItem item;

  Audio328861TrackDownloadListener(Audio328861 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // Forwards the result together with the item this listener was created for.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the uri. Every other error code is ignored here.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = uri;
  }
}
