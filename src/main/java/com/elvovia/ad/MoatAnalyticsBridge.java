/*
 * Wraps an optional analytics library that is reached only through reflection, so nothing here
 * needs the library at compile time. startMoat checks prerequisites, starts the library and
 * records the outcome in a static status that getStatus returns. Each nested class mirrors a
 * library type: it loads its counterpart with Class.forName and turns any reflective failure into
 * WrappedException. A tracker is built by MoatFactory.create and createTracker from a
 * ReactiveVideoTracker, and then takes AdEvents converted through toMoatEvent. postOnMainThread
 * runs such calls on the main thread and reports their failures instead of throwing.
 */
package com.elvovia.ad;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Map;

class MoatAnalyticsBridge {

    /**
     * Work posted to the main thread by postOnMainThread.
     */
    interface ThrowingRunnable  {
        void run() throws WrappedException ;
    }

    private static final String TAG = "com.elvovia.ad.de";
    /**
     * Process-wide result of the latest startMoat call, UNINITIALIZED until it first runs; each
     * return path of startMoat overwrites it.
     */
    private static int status = MoatStatus.UNINITIALIZED ;

    /**
     * Checks run in order: the context must be the Application, the SDK level at least 16, and the
     * library class loadable, and failing any sets UNAVAILABLE. Availability is tested even when
     * useMoat is false, so DISABLED means the library is present but switched off.
     */
    static void startMoat(final Context context, final boolean useMoat) {

        try {

            if (!( context instanceof Application)) {
                status = MoatStatus.UNAVAILABLE;
                return;
            }

            if (Build.VERSION.SDK_INT < 16) {
                status = MoatStatus.UNAVAILABLE;
                return;
            }

            // A missing class surfaces as WrappedException from loadAnalyticsClass, which the
            // outer catch maps to UNAVAILABLE.
            if (MoatAnalyticsHolder.loadAnalyticsClass() == null) {
                status = MoatStatus.UNAVAILABLE;
                return;
            }


            if (useMoat) {
                MoatOptions options = new MoatOptions() ;
                // Location services are always switched off for the started library; the other
                // option flags keep their false defaults.
                options.disableLocationServices = true ;
                MoatAnalyticsHolder.getSharedInstance();
                Application application = (Application) context;
                try {
                    Object moatAnalytics = MoatAnalyticsHolder.fetchMoatInstance();
                    Object moatOptions = options.toMoatOptions();

                    // Looks up start by its exact parameter types, the reflected options class and
                    // Application; any lookup or invocation failure is rewrapped, so STARTED is
                    // set only after start returns normally.
                    moatAnalytics.getClass()
                        .getMethod("start",
                            MoatOptions.loadOptionsClass(),
                            Application.class
                        ).invoke(moatAnalytics, moatOptions, application);
                } catch (Throwable e) {
                    throw new WrappedException(e);
                }
                status = MoatStatus.STARTED ;
            } else {
                status = MoatStatus.DISABLED ;
            }

        } catch (WrappedException e) {
            status = MoatStatus.UNAVAILABLE;
        }

    }

    static int getStatus() {
        return status;
    }

    static class MoatAnalyticsHolder {

        private static final String TAG = "com.elvovia.ad.de$d";
        private static MoatAnalyticsHolder instance = null ;

        private static final Object LOCK = new Object();

        private MoatAnalyticsHolder() {

        }

        static Class<?> loadAnalyticsClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * getInstance is static on the library class, hence the null receiver; a missing class or
         * method becomes WrappedException.
         */
        static Object fetchMoatInstance() throws WrappedException {
            try {
                return loadAnalyticsClass().getMethod("getInstance").invoke(null);
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * Creates the one holder lazily under LOCK, so concurrent callers all receive the same
         * instance.
         */
        static MoatAnalyticsHolder getSharedInstance() throws WrappedException {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new MoatAnalyticsHolder() ;
                }
                return instance ;
            }
        }

    }

    /**
     * Local copy of the library's option flags; toMoatOptions copies all four onto a freshly
     * constructed reflected instance.
     */
    static class MoatOptions {

        boolean autoTrackGmaInterstitials = false ;
        boolean disableAdIdCollection = false ;
        boolean disableLocationServices = false ;
        boolean loggingEnabled = false ;

        private static String TAG = "com.elvovia.ad.de$f";

        static Class<?> loadOptionsClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatOptions") ;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        final Object toMoatOptions() throws WrappedException {
            try {
                Object moatOptions = loadOptionsClass().getConstructor().newInstance();
                // The library field spells GMA in capitals, unlike the local field; a missing
                // public field aborts the whole conversion with WrappedException.
                moatOptions.getClass().getField("autoTrackGMAInterstitials").setBoolean(moatOptions, autoTrackGmaInterstitials);
                moatOptions.getClass().getField("disableAdIdCollection").setBoolean(moatOptions, disableAdIdCollection);
                moatOptions.getClass().getField("disableLocationServices").setBoolean(moatOptions, disableLocationServices);
                moatOptions.getClass().getField("loggingEnabled").setBoolean(moatOptions, loggingEnabled);
                return moatOptions;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

    }

    /**
     * Event constants that compile without the library; toMoatEventType resolves each one to the
     * library enum constant of the same name when called.
     */
    enum AdEventType {
        AD_EVT_COMPLETE,
        AD_EVT_ENTER_FULLSCREEN,
        AD_EVT_EXIT_FULLSCREEN,
        AD_EVT_FIRST_QUARTILE,
        AD_EVT_MID_POINT,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING,
        AD_EVT_SKIPPED,
        AD_EVT_START,
        AD_EVT_STOPPED,
        AD_EVT_THIRD_QUARTILE,
        AD_EVT_VOLUME_CHANGE ;

        /**
         * The unchecked cast lets Enum.valueOf accept the reflected class.
         */
        static Class<Enum> loadEventTypeClass() throws WrappedException {
            try {
                return (Class<Enum>) Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        final Object toMoatEventType() throws WrappedException {
            try {
                // Constants resolve by name, so a constant added here without a case, or one
                // absent from the library enum, ends in WrappedException.
                switch (this) {

                    case AD_EVT_ENTER_FULLSCREEN:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_ENTER_FULLSCREEN") ;

                    case AD_EVT_EXIT_FULLSCREEN:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_EXIT_FULLSCREEN") ;

                    case AD_EVT_FIRST_QUARTILE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_FIRST_QUARTILE") ;

                    case AD_EVT_MID_POINT:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_MID_POINT") ;

                    case AD_EVT_PAUSED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PAUSED") ;

                    case AD_EVT_PLAYING:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_PLAYING") ;

                    case AD_EVT_STOPPED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_STOPPED") ;

                    case AD_EVT_START:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_START") ;

                    case AD_EVT_COMPLETE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_COMPLETE") ;

                    case AD_EVT_SKIPPED:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_SKIPPED") ;

                    case AD_EVT_THIRD_QUARTILE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_THIRD_QUARTILE") ;

                    case AD_EVT_VOLUME_CHANGE:
                        return Enum.valueOf(loadEventTypeClass(), "AD_EVT_VOLUME_CHANGE") ;

                    default:
                        throw new RuntimeException();
                }
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

    }

    /**
     * Event payload of a type plus an optional value and volume; which fields are non-null decides
     * the library constructor used by toMoatEvent.
     */
    static class AdEvent {

        private static String TAG = "com.elvovia.ad.de$b";

        private AdEventType type = null ;
        private Integer value = null ;
        private Double volume = null ;

        final static Double VOLUME_MUTED = 0.0 ;
        final static Double VOLUME_FULL = 1.0 ;

        AdEvent(AdEventType type) {
            this.type = type;
        }

        AdEvent(AdEventType type, Integer value) {
            this.type = type;
            this.value = value;
        }

        static Class<?> loadAdEventClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        final Object toMoatEvent() throws WrappedException {
            try {
                // Chooses the constructor from the set fields: type, value and volume take the
                // three-argument form, type and value the two-argument form, type alone the
                // one-argument form. For example, new AdEvent(AD_EVT_START) reaches the
                // one-argument form, and a null type throws and is wrapped.
                if (type != null && value != null && volume != null){
                    return loadAdEventClass().getConstructor(AdEventType.loadEventTypeClass(), Integer.class, Double.class).newInstance(type.toMoatEventType(), value, volume) ;
                } else if (type != null && value != null) {
                    return loadAdEventClass().getConstructor(AdEventType.loadEventTypeClass(), Integer.class).newInstance(type.toMoatEventType(), value) ;
                } else if (type != null){
                    return loadAdEventClass().getConstructor(AdEventType.loadEventTypeClass()).newInstance(type.toMoatEventType()) ;
                } else {
                    throw new RuntimeException() ;
                }
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

    }

    /**
     * Holds the library factory obtained from its static create method; trackers are made from it.
     */
    static class MoatFactory {

        private static final String TAG = "com.elvovia.ad.de$e";
        private final Object factory ;

        static MoatFactory create() throws WrappedException {
            return new MoatFactory();
        }

        /**
         * A failed lookup leaves factory null instead of throwing; createTracker then fails with
         * WrappedException when it calls getClass on it.
         */
        private MoatFactory() {
            Object _factory = null ;
            try {
                _factory = loadFactoryClass().getMethod("create").invoke(null);
            } catch (Throwable e) {

            }
            this.factory = _factory ;
        }

        private static Class<?> loadFactoryClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatFactory") ;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * Resolves the plugin class first, then createCustomTracker on the factory's own class; a
         * plugin whose construction failed is rejected with a WrappedException that has no cause.
         */
        final CustomTracker createTracker(ReactiveVideoTracker plugin) throws WrappedException {
            Class<?> pluginClass;
            try {
                pluginClass = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
            try {
                Method method = factory.getClass().getMethod("createCustomTracker", pluginClass);
                if (plugin.plugin == null) {
                    throw new WrappedException(null);
                }
                Object customTracker = method.invoke(factory, plugin.plugin);
                return new CustomTracker(customTracker) ;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

    }

    /**
     * Builds the library's video tracker plugin from a tag; if the class or its String constructor
     * is unreachable, plugin stays null, which createTracker checks.
     */
    static class ReactiveVideoTracker {

        private static final String TAG = "com.elvovia.ad.de$h";

        @NonNull final Object plugin ;

        ReactiveVideoTracker(String tag) {
            Object _plugin = null ;
            try {
                _plugin = loadPluginClass().getConstructor(String.class).newInstance(tag) ;
            } catch (Throwable e) {

            }
            plugin = _plugin ;
         }

        private static Class<?> loadPluginClass() throws WrappedException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin") ;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

    }

    /**
     * Forwards to a library tracker instance; each method looks its target up by name and exact
     * parameter types on every call and wraps any failure.
     */
    static class CustomTracker {

        @NonNull private final Object tracker ;
        private static final String TAG = "com.elvovia.ad.de$g";

        CustomTracker(Object tracker) {
            this.tracker = tracker ;
        }

        final void stopTracking() throws WrappedException {
            try {
                tracker.getClass().getMethod("stopTracking").invoke(tracker) ;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * The event is converted inside the same try, so a failed toMoatEvent is wrapped along
         * with lookup and invocation errors.
         */
        final void dispatchEvent(AdEvent event) throws WrappedException {
            try {
                tracker.getClass()
                    .getMethod("dispatchEvent", AdEvent.loadAdEventClass())
                    .invoke(tracker, event.toMoatEvent()) ;
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        final void setPlayerVolume(Double vol) throws WrappedException {
            try {
                tracker.getClass()
                    .getMethod("setPlayerVolume", Double.class)
                    .invoke(tracker, vol);
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

        /**
         * The reflected result is cast to Boolean and unboxed; a null result fails during unboxing
         * and is wrapped like any other error.
         */
        final boolean trackVideoAd(Map<String, String> metadata, Integer duration, View view) throws WrappedException {
            try {
                return (Boolean) tracker.getClass()
                        .getMethod("trackVideoAd", Map.class, Integer.class, View.class)
                        .invoke(tracker, metadata, duration, view);
            } catch (Throwable e) {
                throw new WrappedException(e);
            }
        }

    }

    /**
     * Runs the work later on the main looper rather than on the caller's thread, through a new
     * Handler per call; any WrappedException or other Throwable goes to ErrorReporter instead of
     * leaving the handler.
     */
    static void postOnMainThread(@NonNull final String name, @NonNull final ThrowingRunnable runnable) {
        new Handler(Looper.getMainLooper()).post(new SafeTask() {
            @Override final void execute() {
                try {
                    runnable.run();
                } catch (final WrappedException e) {
                    ErrorReporter.reportError(e);
                } catch (final Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        });
    }

}
