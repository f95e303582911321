package com.bratania.inc.gema.takbir2018;

final class Audio328878TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio328878 localAudio328878;
  final AudioItem localAudioItem;

  Audio328878TrackDownloadListener(Audio328878 paramAudio, AudioItem paramAudioItem) {
    localAudio328878 = paramAudio;
    localAudioItem = paramAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramShoutcastInfo) {
    localAudio328878.showTrackInfo(localAudioItem, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      localAudio328878.lastBadHtml = paramString;
    }
  }
}
