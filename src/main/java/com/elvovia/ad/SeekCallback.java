package com.elvovia.ad;

/**
 * position is in microseconds, as passed to seekTo. onSeekComplete runs only if the source is
 * still loaded when SeekDoneCallback runs.
 */
final class SeekCallback implements Consumer<SourceRef> {

    final long position;
    final Runnable onSeekComplete;
    final MediaCodecExtractor extractor;
    final MediaCodecExtractor.ExtractorTask task ;

    @Override
    public final void accept(SourceRef sourceRef) {
        // seek, then finish at once if the source is already at the target position
        if(sourceRef.source != null){
            boolean atTarget = sourceRef.source.getCurrentPosition() == this.position;
            sourceRef.source.seekTo(position);

            Consumer<SourceRef> c = new SeekDoneCallback(this) ;

            if (atTarget) c.accept(sourceRef);
            else {
                // otherwise hand the completion to the task
                task.execute(c);
            }

        }
    }

    SeekCallback(MediaCodecExtractor extractor, long position, Runnable onSeekComplete, MediaCodecExtractor.ExtractorTask task) {

        this.extractor = extractor ;
        this.position = position;
        this.onSeekComplete = onSeekComplete;
        this.task = task ;

    }
}
