package com.mivorio.dev710560.app830307;

/**
 * Passes received track metadata on to the activity and keeps the page text of failed attempts
 */
final class Audio364507$16
    implements MetadataFetchTask.DownloadListener2
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        outer.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the page text in lastBadHtml; all other codes are ignored.
        switch(i)
        {
        case -1: 
        case -3: 
            outer.lastBadHtml = s;
            break;
        }
    }

    final Audio364507 outer;
    final AudioItem audioItem; 

    Audio364507$16(Audio364507 audio364507, AudioItem audioitem1)
    {
        super();
        outer = audio364507;
        audioItem = audioitem1;
    }
}
