/*
 * Builds a Retrofit call adapter factory that hands each request to RxJava2's own factory, which
 * subscribes calls on one fixed scheduler, and then adds observeOn with a second fixed scheduler
 * to whatever reactive type that adapter returns. The get method asks the inner factory first and
 * wraps any adapter it gives back. The wrapper passes responseType through unchanged and, in
 * adapt, checks the concrete Rx type of the result. Both schedulers are set once through create.
 */
package pl.zenreno.network;

import android.support.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Wraps the RxJava2 call adapter factory so that calls subscribe on one scheduler
 * and deliver their results on another.
 */
class RxSchedulersCallAdapterFactory extends CallAdapter.Factory {

    /**
     * Holds the subscribe scheduler, so this class keeps only the observe scheduler itself.
     */
    private final RxJava2CallAdapterFactory original;
    private final Scheduler observeScheduler;

    /**
     * Private, so create is the only way to build one.
     */
    private RxSchedulersCallAdapterFactory(Scheduler subscribeScheduler, Scheduler observeScheduler) {
        this.observeScheduler = observeScheduler;
        this.original = RxJava2CallAdapterFactory.createWithScheduler(subscribeScheduler);
    }

    public static CallAdapter.Factory create(Scheduler subscribeScheduler, Scheduler observeScheduler) {
        return new RxSchedulersCallAdapterFactory(subscribeScheduler, observeScheduler);
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter<?, ?> adapter = original.get(returnType, annotations, retrofit);
        // Not an Rx return type: let Retrofit try the other factories
        if (adapter == null) {
            return null;
        }
        return new RxCallAdapterWrapper(adapter, observeScheduler);
    }

    private static class RxCallAdapterWrapper implements CallAdapter {

        private final CallAdapter wrapped;
        private final Scheduler observeScheduler;

        RxCallAdapterWrapper(CallAdapter wrapped, Scheduler observeScheduler) {
            this.wrapped = wrapped;
            this.observeScheduler = observeScheduler;
        }

        /**
         * Forwarding keeps Retrofit's body conversion the same as for the inner adapter.
         */
        @Override
        public Type responseType() {
            return wrapped.responseType();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object adapt(@NonNull Call call) {
            // The inner adapter has already set the subscribe scheduler, so only the delivery
            // thread changes below.
            Object adaptedCall = this.wrapped.adapt(call);
            // Each branch casts to its own type because observeOn returns the same type, so the
            // value still matches the service method's declared return type.
            if (adaptedCall instanceof Completable) {
                Completable completable = (Completable) adaptedCall;
                return completable.observeOn(observeScheduler);
            }
            if (adaptedCall instanceof Observable) {
                Observable observable = (Observable) adaptedCall;
                return observable.observeOn(observeScheduler);
            }
            if (adaptedCall instanceof Single) {
                Single single = (Single) adaptedCall;
                return single.observeOn(observeScheduler);
            }
            if (adaptedCall instanceof Flowable) {
                Flowable flowable = (Flowable) adaptedCall;
                return flowable.observeOn(observeScheduler);
            }
            if (adaptedCall instanceof Maybe) {
                Maybe maybe = (Maybe) adaptedCall;
                return maybe.observeOn(observeScheduler);
            }
            // Reached only if the inner adapter returns none of the five checked types.
            return null;
        }
    }
}
