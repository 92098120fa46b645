/*
 * Shows a server-defined layout over a video. The layout is a list of elements, each with a kind,
 * a rectangle measured in the layout's own coordinate space (layout.start wide, layout.end high),
 * a z-order and optional visibility rules. initialize supplies the video view, settings and
 * callbacks, and setLayout supplies the element group. onViewAttached adds the video view as a
 * child. layoutViews builds or reuses one child view per visible element, scales its rectangle to
 * this view's size and re-adds the children in z order; it runs on measure-spec changes, on attach
 * and on every progress tick. Taps are hit-tested against the layout's links at the current
 * playback position.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.AdResponse.Link;
import com.elvovia.ad.AdResponse.TimeRangeConfig;
import com.elvovia.ad.AdResponse.Element.ElementAssets;
import com.elvovia.ad.AdResponse.Element.ElementGroup;
import com.elvovia.ad.AdResponse.Element.ElementKey;
import com.elvovia.ad.AdResponse.Element.ElementKind;
import com.elvovia.ad.AdResponse.Element.ElementLayout;
import com.elvovia.ad.AdResponse.Element.ElementLink;
import com.elvovia.ad.AdResponse.Element.ElementList;
import com.elvovia.ad.AdResponse.Element.ElementProps;
import com.elvovia.ad.AdResponse.Element.ElementVisibility;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// カスタムレイアウトを取り扱うためのコンテナViewのサブクラス。
// カスタムレイアウトを表示する。
// レイアウト定義をsetLayoutを通じて受け取り、メンバにあるキャッシュ参照を使って表示する。
// このクラスはMovieViewの再生位置情報に従って表示を行う。
class CustomLayoutView extends FrameLayout implements ViewAttachListener, ProgressListener {

  private static final String TAG = "com.elvovia.ad.dz";
  private static final FiveAdFormat format = FiveAdFormat.CUSTOM_LAYOUT;
  /**
   * Cache of built child views keyed by element, so views such as WebViews and animation loops
   * survive re-layouts; setLayout empties it. MOVIE elements are never stored here because the
   * video view is held in movieView instead.
   */
  private final HashMap<ElementLayout, View> viewsByElement = new HashMap<>();

  final Context context;
  final AdCache assets;

  // レイアウトが変わっていないならこのViewのレイアウトを何もせずに済ませる必要があるため、保存しておく。
  private int lastWidthSpec;
  private int lastHeightSpec;

  /**
   * Builds an AdSlot for the custom-layout format, passing the cache and state with every other
   * argument null.
   */
  static AdSlot createAdSlot(AdCache cache, AdManifestState state) {
    return new AdSlot(cache, state, format, null, null, null, null);
  }

  private AdManifestState settings;
  @Nullable
  private HtmlAdContent.HtmlAdCallback htmlClickCallback;
  @Nullable
  ImageAdView movieView;
  /**
   * Reference coordinate space for all element and link rectangles: start is used as the width and
   * end as the height.
   */
  @Nullable
  ElementGroup layout;
  @Nullable
  private SwipeDismissListener.SwipeCallback touchCallback;
  /**
   * Only used by the tap handler, which cancels it when a tap hits no link.
   */
  Cancelable eventHandler;

  // 動画Viewを追加し、レイアウトが設定済みなら要素を配置する。
  @Override
  public final void onViewAttached(ImageAdView movieView) {
    // Only lays out here if a layout is already set; otherwise setLayout followed by a later
    // measure or progress tick places the elements.
    addView(movieView);
    if (layout != null) {
      movieView.setVideoSize(findMovieSpec(layout));
      layoutViews(movieView.getPosition(), getWidth(), getHeight());
    }
  }

  // 再生位置を子Viewに伝え、その位置に合わせて要素を配置しなおす。
  @Override
  public final void onProgress(int position, int duration) {
    // Forwards the tick to every cached child that tracks progress, then lays out again so
    // time-based visibility rules are re-checked at the new position.
    for (Map.Entry<ElementLayout, View> entry : viewsByElement.entrySet()) {
      if (entry.getValue() instanceof ProgressListener) {
        ((ProgressListener) entry.getValue()).onProgress(position, duration);
      }
    }
    layoutViews(position, getWidth(), getHeight());
  }

  CustomLayoutView(Context context) {
    // Uses the session store of the AdManager singleton's container as the asset cache.
    this(context, AdManager.getInstance().container);
  }

  private CustomLayoutView(Context context, AdSdkContainer sdkContainer) {
    super(context);
    this.context = context;
    this.assets = sdkContainer.sessionStore;
  }

  // scaleを考慮した座標系で現在の再生位置positionの時点でelementLinksのリンクのうち、最前面にあるリンクを見つける。
  @Nullable
  final ElementLink findElementAt(
      int position, List<ElementLink> elementLinks, float x, float y) {
    // Hit-testing needs both the layout's reference size and the video view, whose state drives
    // visibility.
    if (layout == null || movieView == null) { return null; }
    ElementLink targetLink = null;
    // Scale factors from layout units to pixels, for example a 1080-pixel-wide view over start =
    // 1920 gives 0.5625.
    double movieScale = getWidth() / (double) layout.start;
    double movieScaleHeight = getHeight() / (double) layout.end;
    for (ElementLink elementLink : elementLinks) {
      if (elementLink.visibility != null && !isElementVisible(position, elementLink.visibility)) {
        continue;
      }
      // The link rectangle is scaled into view pixels and both edges are inclusive. For example, a
      // link with x = 100 and width = 200 at scale 0.5 covers pixels 50 to 150.
      if (elementLink.x * movieScale <= x
          && x <= (elementLink.x + elementLink.width) * movieScale
          && elementLink.y * movieScaleHeight <= y
          && y <= (elementLink.y + elementLink.height) * movieScaleHeight) {
        // Among overlapping hits, the link with the larger radius wins; on equal values the
        // earlier link in the list is kept, because the comparison is strict.
        if (targetLink == null || targetLink.radius < elementLink.radius) {
          targetLink = elementLink;
        }
      }
    }
    return targetLink;
  }

  // どの高さ/幅が更新された場合も呼ばれるので、その場合にも対応する。
  // 高さ/幅を決めたら、その高さ/幅の中で要素が配置される位置を計算して、その位置に要素を配置しなおす。
  final void layoutViews(int position, int width, int height) {
    // Does nothing until a layout exists and the size is non-zero, which also avoids dividing
    // rectangles into a zero-sized area.
    if (layout != null && width != 0 && height != 0) {
      // 既存の要素は消す。
      for (View view : viewsByElement.values()) {
        ViewUtils.removeFromParent(view);
      }
      // Z Indexが小さい順で並ぶようにソートしなおす。
      Collections.sort(layout.elements, new Comparator<ElementLayout>() {
        @Override
        public int compare(ElementLayout o1, ElementLayout o2) {
          // This sorts the layout's own element list in place by ascending zIndex, so elements
          // added later in the loop are drawn above earlier ones.
          return o1.zIndex - o2.zIndex;
        }
      });
      for (ElementLayout element : layout.elements) {
        if (element.visibility != null && !isElementVisible(position, element.visibility)) {
          continue;
        }
        // そのViewをキャッシュする
        View view = viewsByElement.get(element);
        // Views are built only the first time a visible element is seen. Later calls reuse the
        // cached view and only recompute its position.
        if (view == null) {
          switch (element.definition.kind) {
            case COUNT_CIRCLE:
              if (element.definition.label != null) {
                view = new CountdownLayout(
                    context, element.definition.label, settings.manifest.durationMs);
              }
              break;
            case MOVIE:
              // The video view is only used once onViewAttached has made this its parent.
              // bringToFront moves it above the views already re-added in this pass, so it keeps
              // its z position.
              if (movieView != null && movieView.getParent() == this) {
                movieView.bringToFront();
                view = movieView;
              }
              break;
            case IMAGE:
              if (element.definition.link != null) {
                view = ViewUtils.createImageView(context, assets, element.definition.link);
                if (view != null) {
                  ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                }
              }
              break;
            case HTML:
              if (element.definition.size != null) {
                ElementAssets htmlAssets = element.definition.size;
                // Precondition: initialize must receive a non-null HTML callback whenever the
                // layout contains an HTML element, otherwise the first layout pass throws.
                if (htmlClickCallback == null) {
                  throw new RuntimeException("mHtmlClickCallback must not be null");
                }
                WebView webView = new WebView(context);
                HtmlAdContent.loadHtml(webView, assets, htmlAssets, null, htmlClickCallback);
                webView.setVisibility(VISIBLE);
                view = webView;
              }
              break;
            case TEXT:
              if (element.definition.props != null) {
                ElementProps props = element.definition.props;
                String text = props.name.replace("<br>", "\n");
                int gravity = 0;
                // Alignments other than END, START and CENTER throw while the view is being built.
                switch (props.alignment) {
                  case END:
                    gravity = Gravity.END;
                    break;
                  case START:
                    gravity = Gravity.START;
                    break;
                  case CENTER:
                    gravity = Gravity.CENTER;
                    break;
                  default:
                    throw new RuntimeException("Unsupported gravity " + props.alignment);
                }
                view = ViewUtils.createTextView(
                    context, text, props.value, props.label, gravity, props.x, props.padding == null);
              }
              break;
            case PROGRESS_BAR:
              if (element.definition.alignment != null) {
                view = new DualImageView(context, assets, element.definition.alignment);
              }
              break;
            case ANIMATED_IMAGE:
              if (element.definition.list != null) {
                final ElementList animatedImageList =
                    element.definition.list;
                if (animatedImageList.items.size() == 0) {
                  view = null;
                } else {
                  // An animated image is a frame container whose single child is swapped on each
                  // tick of the loop below.
                  final FrameLayout layoutView = new FrameLayout(context);
                  final SafeTask loop = new SafeTask() {
                    // Frames are decoded lazily and kept per index, so later passes over the same
                    // frame reuse its ImageView.
                    private final ImageView[] frames = new ImageView[animatedImageList.items.size()];
                    private int index = 0;
                    @Override
                    void execute() {
                      ImageView frame = frames[index];
                      if (frame == null) {
                        Link imageLink = animatedImageList.items.get(index);
                        String imageUri = AdUtil.getContentUrl(assets, imageLink);
                        // If the image file for a frame is missing, the loop stops at that frame
                        // and schedules nothing further.
                        if (imageUri == null) {
                          // 画像ファイルが無い場合はここでアニメーションを止める。
                          return;
                        }
                        frame = new ImageView(context);
                        frame.setImageBitmap(BitmapFactory.decodeFile(imageUri));
                        frames[index] = frame;
                      }

                      // Clears the previous frame from the container before the current one is
                      // added.
                      for (int i = 0; i < layoutView.getChildCount(); ++i) {
                        ViewUtils.removeFromParent(layoutView.getChildAt(i));
                      }
                      layoutView.addView(frame, new FrameLayout.LayoutParams(
                          ViewGroup.LayoutParams.MATCH_PARENT,
                          ViewGroup.LayoutParams.MATCH_PARENT));
                      index++;
                      // The index wraps to 0 only when the list's enabled flag is set; otherwise
                      // the loop ends after the last frame. With 3 items and the flag off, frames
                      // 0, 1 and 2 are shown once.
                      if (index >= animatedImageList.items.size() && animatedImageList.enabled) {
                        index = 0;
                      }
                      if (index < animatedImageList.items.size()) {
                        // count is the delay in milliseconds between frames. Posted only while the
                        // frame container is attached: a detached one (hidden, or dropped with its
                        // layout or this view) stops the loop until it is attached again.
                        if (layoutView.getWindowToken() != null) {
                          layoutView.postDelayed(this, animatedImageList.count);
                        } else {
                          // The attach listener removes itself on its first call, so each detach
                          // resumes the loop at most once.
                          final Runnable next = this;
                          layoutView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                              v.removeOnAttachStateChangeListener(this);
                              v.postDelayed(next, animatedImageList.count);
                            }

                            @Override
                            public void onViewDetachedFromWindow(View v) {
                            }
                          });
                        }
                      }
                    }
                  };
                  // Shows the first frame on the calling thread; the frames after it are posted on
                  // the container.
                  loop.run();
                  view = layoutView;
                }
              }
              break;
          }
          // Only non-movie views are cached, matching setLayout, which removes every cached view
          // from its parent.
          if (view != null && element.definition.kind != ElementKind.MOVIE) {
            viewsByElement.put(element, view);
          }
        }
        if (view != null) {
          // サーバ上の座標系からデバイスのスクリーン上の座標系へのscaleを計算する。
          FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
              element.width * width / layout.start,
              element.height * height / layout.end);
          // Pixel positions multiply before dividing, in integer math. For example, x = 960 with
          // width = 1080 and start = 1920 gives 1036800 / 1920 = 540.
          layoutParams.leftMargin = element.x * width / layout.start;
          layoutParams.topMargin = element.y * height / layout.end;
          if (element.definition.kind == ElementKind.TEXT) {
            // パディングが指定されている場合は幅をWRAP_CONTENTにする。
            TextView textView = (TextView) view;
            ElementProps props = element.definition.props;
            if (props == null) {
              continue;
            }
            // The padding is scaled by the horizontal factor only. A padding makes the text view
            // wrap its content, with the alignment applied inside it and CENTER used by default.
            Float paddingX = props.padding != null
                ? (float) props.padding * width / layout.start : null;
            if (paddingX != null) {
              textView.setPadding(paddingX.intValue(), 0, paddingX.intValue(), 0);
              int gravity = 0;
              switch (props.alignment) {
                case END:
                  gravity = Gravity.END;
                  break;
                case START:
                  gravity = Gravity.START;
                  break;
                default:
                  gravity = Gravity.CENTER;
                  break;
              }
              textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
              layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // The font size is also scaled by width. For example, y = 40, width = 1080 and start =
            // 1920 give 22.5 px.
            Float textPxY = props.y != null
                ? (float) props.y * width / layout.start : null;
            if (textPxY != null) {
              textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPxY);
            }
          }
          // ムービーのViewは既に追加済みなので、LayoutParamsだけ設定する。
          if (element.definition.kind == ElementKind.MOVIE) {
            // The video view is already a child, so only its size and margins change. Every other
            // view was detached above and is added back here.
            view.setLayoutParams(layoutParams);
          } else {
            addView(view, layoutParams);
          }
        }
      }
    }
  }

  /**
   * An element is visible only if it passes all three checks: the time range, the sound state and
   * the playback state. Any value not handled by a switch makes it hidden, as does a missing video
   * view.
   */
  private boolean isElementVisible(int position, ElementVisibility visibility) {
    if (movieView == null) {
      return false;
    }
    // 表示条件が付いている場合にはこの条件に従う。
    if (visibility.value != null) {
      TimeRangeConfig currentRange = visibility.value;
      switch (currentRange.range) {
        case AFTER_VIEW_THROUGH:
          if (!movieView.isReleased()) {
            return false;
          }
          break;
        case BEFORE_VIEW_THROUGH:
          if (movieView.isReleased()) {
            return false;
          }
          break;
        case START_MS_TO_BEFORE_VIEW_THROUGH:
          // Visible from start ms until the video view reports released. A missing start hides the
          // element.
          if (currentRange.start == null) {
            return false;
          }
          if (position < currentRange.start) {
            return false;
          }
          if (movieView.isReleased()) {
            return false;
          }
          break;
        case START_END:
          if (currentRange.start == null) {
            return false;
          }
          if (position < currentRange.start) {
            return false;
          }
          // START_END shows the element on the half-open interval start <= position < end, or from
          // start onward when end is null. With start = 1000 and end = 3000, it is shown at 2999
          // and hidden at 3000.
          if (currentRange.end != null && currentRange.end <= position) {
            return false;
          }
          break;
        case ALL_TIME:
          // 表示時間の設定に関係なく常に表示する場合、常に表示される。
          break;
        default:
          return false;
      }
    }
    // Sound rule, checked against the video view's current sound state.
    switch (visibility.enabled) {
      case ALWAYS:
        break;
      case ONLY_WHEN_ENABLED:
        if (!movieView.isSoundOn()) {
          return false;
        }
        break;
      case ONLY_WHEN_DISABLED:
        if (movieView.isSoundOn()) {
          return false;
        }
        break;
      default:
        return false;
    }
    // Playback rule, checked against whether the video view is currently playing.
    switch (visibility.playing) {
      case ALWAYS:
        break;
      case ONLY_WHEN_PLAYING:
        if (!movieView.isPlayingState()) {
          return false;
        }
        break;
      case ONLY_WHEN_PAUSED:
        if (movieView.isPlayingState()) {
          return false;
        }
        break;
      default:
        return false;
    }
    return true;
  }

  /**
   * Returns the key of the first MOVIE element that has one, or null if there is none; the result
   * is passed straight to setVideoSize.
   */
  private static ElementKey findMovieSpec(ElementGroup layout) {
    for (ElementLayout elementLayout : layout.elements) {
      if (elementLayout.definition.kind == ElementKind.MOVIE && elementLayout.definition.key != null) {
        return elementLayout.definition.key.key;
      }
    }
    return null;
  }

  // 新たにレイアウトセットを敷き詰めなおす。
  final void setLayout(ElementGroup layout) {
    this.layout = layout;
    if (movieView != null) {
      movieView.setVideoSize(findMovieSpec(layout));
    }
    for (Map.Entry<ElementLayout, View> entry : viewsByElement.entrySet()) {
      ViewUtils.removeFromParent(entry.getValue());
    }
    // The old cached views belong to the previous layout, so they are detached and forgotten. The
    // next layoutViews builds fresh ones for the new elements.
    viewsByElement.clear();
  }

  interface ClickCallback {
    void onClick(ElementLink link, int at);
  }

  // 動画Viewやコールバックを受け取って初期化する。
  final void initialize(
      ImageAdView movieView,
      AdManifestState settings,
      @Nullable HtmlAdContent.HtmlAdCallback htmlClickCallback,
      final ClickCallback clickCallback,
      @Nullable SwipeDismissListener.SwipeCallback touchCallback) {
    this.movieView = movieView;
    this.settings = settings;
    this.htmlClickCallback = htmlClickCallback;
    this.touchCallback = touchCallback;
    setClickable(true);
    // Taps arrive in view pixels and are matched against the layout's links at the video's current
    // position. A miss cancels the pending event handler, if any, instead of reporting a click.
    setOnTouchListener(new SwipeDismissListener(this, new SwipeDismissListener.TapListener() {
      @Override
      public void onTap(float x, float y) {
        if (layout != null && CustomLayoutView.this.movieView != null) {
          int position = CustomLayoutView.this.movieView.getPosition();
          ElementLink elementLink = findElementAt(position, layout.links, x, y);
          if (elementLink == null) {
            if (eventHandler != null) {
              eventHandler.cancel();
            }
            return;
          }
          clickCallback.onClick(elementLink, position);
        }
      }
    }, this.touchCallback));
    setBackgroundColor(Color.TRANSPARENT);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // A touch is taken from the children when it lands on a visible link or when a swipe callback
    // exists, so a WebView child does not consume the gesture. Errors are reported and the touch
    // is passed on.
    try {
      if (layout == null || movieView == null) { return false; }
      return findElementAt(movieView.getPosition(), layout.links, ev.getX(), ev.getY())
          != null || touchCallback != null;
    } catch (Throwable throwable) {
      ErrorReporter.reportError(throwable);
      return false;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    try {
      // Sizes come from the measure specs rather than getWidth and getHeight, because the view may
      // not have received its new size yet. With no video view, layout runs at position 0.
      if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
        lastWidthSpec = widthMeasureSpec;
        lastHeightSpec = heightMeasureSpec;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        layoutViews(movieView != null ? movieView.getPosition() : 0, widthSize, heightSize);
      }
    } catch (Throwable throwable) {
      ErrorReporter.reportError(throwable);
    }
    // Runs even after an error, because onMeasure must always end by setting a measured size.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
