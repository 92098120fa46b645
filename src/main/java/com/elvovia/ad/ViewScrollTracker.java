/*
 * Chooses, once per tracked view, a probe that works out an int from the view's scroll geometry
 * and two given bounds, and keeps it in strategy along with viewportHeight. WebView, ScrollView
 * and AbsListView are matched by type. RecyclerView, NestedScrollView and ScrollingView from the
 * Android support library are found by reflection, so the code runs whether or not that library is
 * present. Reflection handles are built lazily into static fields that all trackers share. A probe
 * returns the fixed value 214748364 when it cannot measure.
 */
package com.elvovia.ad;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.lang.reflect.Method;

final class ViewScrollTracker {
    private static final String TAG = ViewScrollTracker.class.getName();

    /**
     * These stay null until a lookup succeeds; a failed lookup leaves them null, so the next check
     * tries again.
     */
    private static ViewReflection.RecyclerViewReflection recyclerViewReflection = null;
    private static ViewReflection.ScrollingViewReflection scrollingViewReflection = null;
    private static ViewReflection.NestedScrollViewReflection nestedScrollViewReflection = null;

    interface ScrollProbe {
        int computeRemaining(int viewportMin, int viewportMax);
    }

    int viewportHeight;
    ScrollProbe strategy;

    /**
     * Throws IllegalArgumentException for a view that no probe supports, so callers must pass one
     * of the listed kinds.
     */
    ViewScrollTracker(View view, int viewportHeight) {
        this.viewportHeight = viewportHeight;

        // Probe strategy varies depending on the target View type.
        ScrollProbe selectedStrategy;

        // Order matters: in the support library RecyclerView and NestedScrollView also implement
        // ScrollingView, so they are tested before the generic ScrollingView case. The plain
        // framework types are tested first and need no class lookup.
        if (view instanceof WebView) {
            selectedStrategy = new WebViewProbe((WebView) view);
        } else if (view instanceof ScrollView) {
            selectedStrategy = new ViewGroupProbe((ViewGroup) view);
        } else if (view instanceof AbsListView) {
            selectedStrategy = new ListViewProbe((AbsListView) view);
        } else if (isRecyclerView(view)) {
            selectedStrategy = new RecyclerViewProbe(view);
        } else if (isNestedScrollView(view)) {
            // NestedScrollView, like ScrollView, hosts a single direct child, so it reuses
            // ViewGroupProbe.
            selectedStrategy = new ViewGroupProbe((ViewGroup) view);
        } else if (isScrollingView(view)) {
            selectedStrategy = new ScrollingViewProbe(view);
        } else {
            throw new IllegalArgumentException("Unsupported target View.");
        }

        this.strategy = selectedStrategy;
    }

    /**
     * Any Throwable from the lookup counts as not a RecyclerView, such as ClassNotFoundException
     * or NoSuchMethodException when the support library is absent. The adapter lookup runs first,
     * as the constructor argument.
     */
    private static boolean isRecyclerView(View view) {
        if (recyclerViewReflection == null) {
            try {
                recyclerViewReflection = new ViewReflection.RecyclerViewReflection(new ViewReflection.RecyclerViewReflection.RecyclerAdapterReflection());
            } catch (Throwable ignored) {
                return false;
            }
        }
        // isAssignableFrom also accepts subclasses, not only the exact class.
        return recyclerViewReflection.clazz != null && recyclerViewReflection.clazz.isAssignableFrom(view.getClass());
    }

    private static boolean isScrollingView(View view) {
        if (scrollingViewReflection == null) {
            try {
                scrollingViewReflection = new ViewReflection.ScrollingViewReflection();
            } catch (Throwable ignored) {
                return false;
            }
        }
        // Any class implementing ScrollingView matches, which is why the more specific checks run
        // before this one.
        return scrollingViewReflection.clazz != null && scrollingViewReflection.clazz.isAssignableFrom(view.getClass());
    }

    private static boolean isNestedScrollView(View view) {
        if (nestedScrollViewReflection == null) {
            try {
                nestedScrollViewReflection = new ViewReflection.NestedScrollViewReflection();
            } catch (Throwable ignored) {
                return false;
            }
        }
        return nestedScrollViewReflection.clazz != null && nestedScrollViewReflection.clazz.isAssignableFrom(view.getClass());
    }

    /**
     * Scales the content height, which is in CSS pixels, by ViewUtils.getScale, clamps it to
     * viewportMax, and subtracts viewportMin and the view's own height. For example, content 2000
     * at scale 1.5, max 5000, min 100 and height 800 give min(5000, 3000) - 100 - 800 = 2100.
     */
    private static final class WebViewProbe implements ScrollProbe {
        WebView webView;

        WebViewProbe(WebView webView) {
            this.webView = webView;
        }

        @Override
        public int computeRemaining(int viewportMin, int viewportMax) {
            // The cast to int drops any fraction of the scaled height.
            int maxY = Math.min(viewportMax, (int) ((float) this.webView.getContentHeight() * ViewUtils.getScale(this.webView)));
            return maxY - viewportMin - this.webView.getHeight();
        }
    }

    /**
     * Measures the container through the height of its single child. For example, child 3000, max
     * 10000, min 0 and container 1000 give 2000.
     */
    private static final class ViewGroupProbe implements ScrollProbe {
        ViewGroup viewGroup;

        ViewGroupProbe(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
        }

        @Override
        public int computeRemaining(int viewportMin, int viewportMax) {
            if (this.viewGroup.getChildCount() == 1) {
                final int maxY = Math.min(viewportMax, this.viewGroup.getChildAt(0).getHeight());
                return maxY - viewportMin - this.viewGroup.getHeight();
            }
            // With no child or several children there is no single content height, so the fixed
            // value is returned.
            return 214748364;
        }
    }

    private static final class ListViewProbe implements ScrollProbe {
        AbsListView listView;

        ListViewProbe(AbsListView listView) {
            this.listView = listView;
        }

        @Override
        public int computeRemaining(int viewportMin, int viewportMax) {
            // getChildAt(-1) on an empty list returns null, so an empty list falls through to the
            // fixed value.
            final View lastChild = this.listView.getChildAt(this.listView.getChildCount() - 1);
            final ListAdapter adapter = this.listView.getAdapter();

            if (lastChild != null && adapter != null) {
                // When viewportMax is at least 214748364, the result comes from the last laid-out
                // row instead. For example, list height 1000, last row top 900 and row height 300
                // leave 100 showing, so 200 remain.
                if (214748364 <= viewportMax) {
                    final int viewportCurrent = this.listView.getHeight() - lastChild.getTop();
                    final int remain = lastChild.getHeight() - viewportCurrent;
                    // If the last row on screen is not the adapter's last item, more rows follow,
                    // and the fixed value is returned.
                    if (this.listView.getPositionForView(lastChild) < adapter.getCount() - 1) {
                        return 214748364;
                    }
                    return remain;
                }
                // Otherwise only the bounds and the list height count: max 5000, min 1000 and
                // height 1000 give 3000.
                return viewportMax - viewportMin - this.listView.getHeight();
            }
            return 214748364;
        }
    }


    /**
     * Same rule as ListViewProbe, but every RecyclerView call goes through the cached reflective
     * Methods. recyclerViewReflection is set here because isRecyclerView succeeded before this
     * probe was built.
     */
    private static final class RecyclerViewProbe implements ScrollProbe {

        View view;

        RecyclerViewProbe(View view) {
            this.view = view;
        }

        @Override
        public int computeRemaining(int min, int max) {
            try {
                // invoke returns a boxed Integer, which is unboxed by the cast.
                final int childCount = (Integer) recyclerViewReflection.getChildCountMethod.invoke(this.view);
                final View lastChild = (View) recyclerViewReflection.getChildAtMethod.invoke(this.view, childCount - 1);
                final Object adapter = recyclerViewReflection.getAdapterMethod.invoke(this.view);
                if (lastChild == null || adapter == null) {
                    return 214748364;
                }
                if (214748364 <= max) {
                    final int viewportCurrent = (Integer) recyclerViewReflection.getHeightMethod.invoke(this.view) - lastChild.getTop();
                    final int remain = lastChild.getHeight() - viewportCurrent;
                    final int lastIndex = (Integer) recyclerViewReflection.getChildPositionMethod.invoke(this.view, lastChild);
                    final int count = (Integer) recyclerViewReflection.adapterReflection.getItemCountMethod.invoke(adapter);
                    if (lastIndex < count - 1) {
                        return 214748364;
                    }
                    return remain;
                }

                final int height = (Integer) recyclerViewReflection.getHeightMethod.invoke(this.view);
                return max - min - height;
            } catch (Throwable exception) {
                return 214748364;
            }
        }
    }

    /**
     * Works from the ScrollingView scroll metrics as min(max, range) - offset - extent. For
     * example, range 5000, max 10000, offset 1200 and extent 800 give 3000.
     */
    private static final class ScrollingViewProbe implements ScrollProbe {

        View view;

        ScrollingViewProbe(View view) {
            this.view = view;
        }

        @Override
        public int computeRemaining(int min, int max) {
            try {
                final int extent = (Integer) scrollingViewReflection.computeVerticalScrollExtentMethod.invoke(this.view);
                final int offset = (Integer) scrollingViewReflection.computeVerticalScrollOffsetMethod.invoke(this.view);
                final int range = (Integer) scrollingViewReflection.computeVerticalScrollRangeMethod.invoke(this.view);
                final int maxY = Math.min(max, range);
                return maxY - offset - extent;
            } catch (Throwable exception) {
                return 214748364;
            }
        }
    }

    /**
     * Holders that resolve support-library classes and their public methods by name. Each
     * constructor throws when a class or method is missing, and the isX checks above catch that.
     */
    private static final class ViewReflection {

        static final class NestedScrollViewReflection {
            final Class<?> clazz;

            NestedScrollViewReflection() throws ClassNotFoundException, NoSuchMethodException {
                // Only the type is needed, because NestedScrollView is measured through the plain
                // ViewGroup API.
                this.clazz = Class.forName("android.support.v4.widget.NestedScrollView");
            }
        }

        static final class ScrollingViewReflection {
            final Class<?> clazz;
            final Method computeVerticalScrollExtentMethod;
            final Method computeVerticalScrollOffsetMethod;
            final Method computeVerticalScrollRangeMethod;

            ScrollingViewReflection() throws ClassNotFoundException, NoSuchMethodException {
                this.clazz = Class.forName("android.support.v4.view.ScrollingView");
                this.computeVerticalScrollExtentMethod = this.clazz.getMethod("computeVerticalScrollExtent");
                this.computeVerticalScrollOffsetMethod = this.clazz.getMethod("computeVerticalScrollOffset");
                this.computeVerticalScrollRangeMethod = this.clazz.getMethod("computeVerticalScrollRange");
            }
        }

        static final class RecyclerViewReflection {
            final Class<?> clazz;
            final Method getChildAtMethod;
            final Method getChildCountMethod;
            final Method getAdapterMethod;
            final Method getHeightMethod;
            final Method getChildPositionMethod;
            final RecyclerAdapterReflection adapterReflection;

            /**
             * The adapter holder is built first by the caller, so a missing Adapter class fails
             * before RecyclerView itself is looked up.
             */
            RecyclerViewReflection(RecyclerAdapterReflection adapterReflection) throws ClassNotFoundException, NoSuchMethodException {
                this.clazz = Class.forName("android.support.v7.widget.RecyclerView");
                this.adapterReflection = adapterReflection;
                this.getChildAtMethod = this.clazz.getMethod("getChildAt", Integer.TYPE);
                this.getChildCountMethod = this.clazz.getMethod("getChildCount");
                this.getAdapterMethod = this.clazz.getMethod("getAdapter");
                this.getHeightMethod = this.clazz.getMethod("getHeight");
                // getMethod finds only public methods, inherited ones included, such as getHeight
                // from View.
                this.getChildPositionMethod = this.clazz.getMethod("getChildPosition", View.class);
            }

            static final class RecyclerAdapterReflection {

                final Class<?> clazz;
                final Method getItemCountMethod;

                RecyclerAdapterReflection() throws ClassNotFoundException, NoSuchMethodException {
                    this.clazz = Class.forName("android.support.v7.widget.RecyclerView$Adapter");
                    this.getItemCountMethod = this.clazz.getMethod("getItemCount");
                }
            }
        }
    }
}
