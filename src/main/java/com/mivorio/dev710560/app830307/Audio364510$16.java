package com.mivorio.dev710560.app830307;

final class Audio364510$16 implements DownloadListener2 {

    final Audio364510 this$0;

    final AudioItem val$audioItem;

    Audio364510$16(Audio364510 audio364510, AudioItem audioItem) {
        super();
        this$0 = audio364510;
        val$audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio364510.access$3300(this$0, val$audioItem, result);
    }

    @Override
    public final void onFailed(String error, int code) {
        // Only codes -3 and -1 record the error text. All other failure codes are ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this$0.lastBadHtml = error;
    }
}
