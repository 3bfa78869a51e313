/*
 * Adapts the service's compression step to an Rx source: each subscription runs doCompressVideo on
 * the subscribing thread, emits its result once, then completes.
 */
package com.elvibex.vcs.service;

import rx.Observable;
import rx.Subscriber;

class CompressVideoOnSubscribe
    implements Observable.OnSubscribe<Boolean>
{
    final UploadService uploadService;

    CompressVideoOnSubscribe(UploadService uploadService)
    {
        this.uploadService = uploadService;
    }

    @Override
    public void call(Subscriber<? super Boolean> subscriber)
    {
        subscriber.onNext(uploadService.doCompressVideo());
        subscriber.onCompleted();
    }
}
