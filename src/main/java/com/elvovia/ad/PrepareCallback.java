/*
 * Run as readUntilEnd's completion callback; queues a TrackFormatNotifier on the same extractor to
 * report formats.
 */
package com.elvovia.ad;

final class PrepareCallback extends SafeTask {

    final SourceInitializer initializer;

    @Override final void execute() {
        initializer.extractor.addListener(new TrackFormatNotifier(this));
    }

    PrepareCallback(SourceInitializer initializer){
        this.initializer = initializer;
    }

}
