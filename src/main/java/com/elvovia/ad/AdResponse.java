/*
 * Holds a parsed ad as a plain mutable object tree: top-level fields for tracking, timing, media
 * URLs and click links, plus nested classes for button, screen and layout configuration, visual
 * elements and tracking events. Each enum that defines fromValue turns a numeric code into a
 * constant by scanning its values and throws the checked ParseException for any code it does not
 * know. Link objects come only from the createLink factories, because their constructor is private
 * to the enclosing class. getAllLinks walks the main links, then each element's media,
 * tracking-URL configs and element groups, and returns every Link it finds in one flat list.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are package-private with no accessors, so they are read and written directly; only the
 * collection fields, viewabilityThreshold and redirectType have initial values, and all other
 * reference fields start as null.
 */
final class AdResponse {
    @Nullable Tracking trackingInfo;
    @Nullable Integer durationMs;
    @Nullable ConfigWrapper endCard;
    @Nullable String clickUrl;
    /**
     * When the ad counts as shown, one of the CommitTiming codes; 0 counts as after view-through.
     */
    int commitTiming;
    /**
     * Play time after which the viewable impression (VIMP) is sent; null or 0 sends none.
     */
    @Nullable Long vimpTimeMs;
    String adId;
    @NonNull String adType;
    @NonNull Long startTimeMs;
    @NonNull AdInfo videoSize;
    /**
     * A primitive int, so it reads 0 until something assigns it.
     */
    @Nullable int skipOffset;
    @NonNull Long expireTimeMs;
    @Nullable List<TimeSpan> companions;
    @NonNull AdSize adSource;
    @NonNull Integer priority;
    @Nullable String iconUrl;
    @Nullable List<String> impressionUrls;
    @Nullable List<String> clickTrackers;
    @NonNull Link mainLink;
    @Nullable Link secondaryLink;
    @Nullable Link tertiaryLink;
    @Nullable String bannerUrl;
    @Nullable Object extra;
    @Nullable String videoUrl;
    @Nullable String title;
    @Nullable String description;
    @Nullable String landingUrl;
    /**
     * Boxed, but it has an initial value, so it is non-null even when nothing assigns it.
     */
    @NonNull Double viewabilityThreshold = 0.9;
    @NonNull RedirectType redirectType = RedirectType.REDIRECT_IN_BROWSER;
    /**
     * cardList and elementList start as empty lists; getAllLinks iterates elementList without a
     * null check and relies on this.
     */
    @NonNull List<Dimension> cardList = new ArrayList<>();
    @NonNull List<Element> elementList = new ArrayList<>();
    @Nullable List<Verification> trackerList = new ArrayList<>();

    // Construct a Link with no fallback url.
    static Link createLink(@NonNull String url) {
        return new Link(url, null);
    }

    // Construct a Link with a fallback url.
    static Link createLink(@NonNull String url, @Nullable String fallbackUrl) {
        // hasFallback is derived from fallbackUrl here, so passing null gives a Link with
        // hasFallback false, the same as the one-argument overload.
        return new Link(url, fallbackUrl);
    }

    /**
     * Builds a new list on each call and never removes duplicates: the same Link object reached
     * through two paths is added twice. The order is mainLink, secondaryLink and tertiaryLink,
     * then for each element in elementList order its media links, tracking-URL actions and group
     * links. For example, a response with only mainLink and one element whose image has two
     * trackers gives [mainLink, tracker1, tracker2].
     */
    final List<Link> getAllLinks() {
        List<Link> links = new ArrayList<>();

        // Added without a null check, unlike the two optional links after it.
        links.add(mainLink);

        if (secondaryLink != null) {
            links.add(secondaryLink);
        }

        if (tertiaryLink != null) {
            links.add(tertiaryLink);
        }

        // Within one element, the direct media links (movie asset urls, html metadata trackers,
        // video trackers, image trackers) come first, in that fixed order, before anything from
        // trackingUrls or groups.
        for (Element el : elementList) {
            if (el.movie != null && el.movie.assets != null && el.movie.assets.urls != null) {
                for (Link l : el.movie.assets.urls) {
                    links.add(l);
                }
            }

            if (el.html != null && el.html.metadata != null && el.html.metadata.trackers != null) {
                for (Link l : el.html.metadata.trackers) {
                    links.add(l);
                }
            }

            if (el.video != null && el.video.trackers != null) {
                for (Link l : el.video.trackers) {
                    links.add(l);
                }
            }

            if (el.image != null && el.image.trackers != null) {
                for (Link l : el.image.trackers) {
                    links.add(l);
                }
            }

            // Collects the element's own group and any groups found under trackingUrls; their
            // layouts are scanned only after all direct tracking links of this element, so group
            // links always come last for that element.
            List<Element.ElementGroup> groups = new ArrayList<>();

            if (el.group != null) {
                groups.add(el.group);
            }

            // completion and click are dereferenced without null checks below, so both must be set
            // whenever trackingUrls is non-null; impression and progress hold no links and are not
            // read.
            if (el.trackingUrls != null) {
                TrackingUrls trackingUrls = el.trackingUrls;

                // completion.style is a ButtonPlacementConfig; its placement and replayOption each
                // give at most one action link, and its replayConfig gives up to two.
                if (trackingUrls.completion.style != null && trackingUrls.completion.style.placement != null && trackingUrls.completion.style.placement.content.action != null) {
                    links.add(trackingUrls.completion.style.placement.content.action);
                }

                if (trackingUrls.completion.style != null && trackingUrls.completion.style.replayOption != null && trackingUrls.completion.style.replayOption.content.action != null) {
                    links.add(trackingUrls.completion.style.replayOption.content.action);
                }

                if (trackingUrls.completion.style != null && trackingUrls.completion.style.replayConfig != null && trackingUrls.completion.style.replayConfig.content.action != null) {
                    links.add(trackingUrls.completion.style.replayConfig.content.action);
                }

                // A ReplayConfig has two ButtonContent parts, content and extra, and each is
                // checked and added on its own, so one replay config can add two links.
                if (trackingUrls.completion.style != null && trackingUrls.completion.style.replayConfig != null && trackingUrls.completion.style.replayConfig.extra.action != null) {
                    links.add(trackingUrls.completion.style.replayConfig.extra.action);
                }

                if (trackingUrls.completion.layout != null && trackingUrls.completion.layout.placement != null && trackingUrls.completion.layout.placement.content.action != null) {
                    links.add(trackingUrls.completion.layout.placement.content.action);
                }

                if (trackingUrls.completion.layout != null && trackingUrls.completion.layout.replayOption != null && trackingUrls.completion.layout.replayOption.content.action != null) {
                    links.add(trackingUrls.completion.layout.replayOption.content.action);
                }

                if (trackingUrls.completion.layout != null && trackingUrls.completion.layout.replayConfig != null && trackingUrls.completion.layout.replayConfig.content.action != null) {
                    links.add(trackingUrls.completion.layout.replayConfig.content.action);
                }

                if (trackingUrls.completion.layout != null && trackingUrls.completion.layout.replayConfig != null && trackingUrls.completion.layout.replayConfig.extra.action != null) {
                    links.add(trackingUrls.completion.layout.replayConfig.extra.action);
                }

                // Only the layout branch (ScreenConfig) carries direct link, secondaryLink and
                // group fields; the style branch contributes only button actions.
                if (trackingUrls.completion.layout != null && trackingUrls.completion.layout.link != null) {
                    links.add(trackingUrls.completion.layout.link);
                }

                if (trackingUrls.completion.layout != null && trackingUrls.completion.layout.secondaryLink != null) {
                    links.add(trackingUrls.completion.layout.secondaryLink);
                }

                // Both completion.style and completion.layout are read whenever they are non-null;
                // kind is never consulted, so an item with both set contributes links from both.
                // The primary group is queued before secondaryGroup, which fixes their order in
                // the output.
                if (trackingUrls.completion.layout != null) {
                    groups.add(trackingUrls.completion.layout.group);

                    if (trackingUrls.completion.layout.secondaryGroup != null) {
                        groups.add(trackingUrls.completion.layout.secondaryGroup);
                    }
                }

                // The expanded config contributes placement, replay option, link and button-action
                // links, but it has no group fields, so it adds nothing to groups.
                if (trackingUrls.click.expandedConfig != null && trackingUrls.click.expandedConfig.placement != null && trackingUrls.click.expandedConfig.placement.content.action != null) {
                    links.add(trackingUrls.click.expandedConfig.placement.content.action);
                }

                if (trackingUrls.click.expandedConfig != null && trackingUrls.click.expandedConfig.replayOption != null && trackingUrls.click.expandedConfig.replayOption.content.action != null) {
                    links.add(trackingUrls.click.expandedConfig.replayOption.content.action);
                }

                if (trackingUrls.click.expandedConfig != null && trackingUrls.click.expandedConfig.link != null) {
                    links.add(trackingUrls.click.expandedConfig.link);
                }

                // Each button action with a content.action adds it in list order (a text button has none).
                if (trackingUrls.click.expandedConfig != null && trackingUrls.click.expandedConfig.actions != null) {
                    for (Presentation.ButtonAction a : trackingUrls.click.expandedConfig.actions) {
                        if (a.content.action != null) {
                            links.add(a.content.action);
                        }
                    }
                }

                // The collapsed config adds placement, replayOption, link, secondaryLink and
                // tertiaryLink in that order, then queues its groups.
                if (trackingUrls.click.collapsedConfig != null && trackingUrls.click.collapsedConfig.placement != null && trackingUrls.click.collapsedConfig.placement.content.action != null) {
                    links.add(trackingUrls.click.collapsedConfig.placement.content.action);
                }

                if (trackingUrls.click.collapsedConfig != null && trackingUrls.click.collapsedConfig.replayOption != null && trackingUrls.click.collapsedConfig.replayOption.content.action != null) {
                    links.add(trackingUrls.click.collapsedConfig.replayOption.content.action);
                }

                if (trackingUrls.click.collapsedConfig != null && trackingUrls.click.collapsedConfig.link != null) {
                    links.add(trackingUrls.click.collapsedConfig.link);
                }

                if (trackingUrls.click.collapsedConfig != null && trackingUrls.click.collapsedConfig.secondaryLink != null) {
                    links.add(trackingUrls.click.collapsedConfig.secondaryLink);
                }

                if (trackingUrls.click.collapsedConfig != null && trackingUrls.click.collapsedConfig.tertiaryLink != null) {
                    links.add(trackingUrls.click.collapsedConfig.tertiaryLink);
                }

                if (trackingUrls.click.collapsedConfig != null) {
                    groups.add(trackingUrls.click.collapsedConfig.group);

                    if (trackingUrls.click.collapsedConfig.secondaryGroup != null) {
                        groups.add(trackingUrls.click.collapsedConfig.secondaryGroup);
                    }
                }
            }

            // For each queued group, in queue order, each layout adds its definition's link, the
            // list items, the asset urls and both links of the alignment pair. ElementGroup.links
            // holds ElementLink values, which are not Link objects, so they are not collected.
            for (Element.ElementGroup g : groups) {
                for (Element.ElementLayout l : g.elements) {
                    if (l.definition.link != null) {
                        links.add(l.definition.link);
                    }

                    if (l.definition.list != null) {
                        // Adds every item regardless of list.enabled or list.count; items is
                        // initialised to an empty list, so it is non-null unless something assigns
                        // null.
                        links.addAll(l.definition.list.items);
                    }

                    // definition.size is an ElementAssets, the same type as movie.assets, so its
                    // urls are gathered the same way.
                    if (l.definition.size != null && l.definition.size.urls != null) {
                        links.addAll(l.definition.size.urls);
                    }

                    if (l.definition.alignment != null && l.definition.alignment.first != null) {
                        links.add(l.definition.alignment.first);
                    }

                    if (l.definition.alignment != null && l.definition.alignment.second != null) {
                        links.add(l.definition.alignment.second);
                    }
                }
            }
        }

        return links;
    }

    /**
     * Codes 0 and 1 are the only values fromValue accepts.
     */
    enum TrackingType {
        OnLoad(0),
        Impression(1),
        ;
        final int value;
        TrackingType(int value) { this.value = value; }
        /**
         * Scans values() in declaration order and returns the first constant whose value matches;
         * the codes are distinct, so at most one matches. Any other code throws ParseException
         * instead of returning null. Here fromValue(1) returns Impression, and fromValue(2) throws
         * with the message "Unknown com.elvovia.ad.AdResponse$TrackingType: 2". Every other
         * fromValue in this class follows the same scheme.
         */
        static TrackingType fromValue(int value) throws ParseException {
            for (TrackingType v : values()) {
                if (v.value == value)
                    return v;
            }
            throw new ParseException(TrackingType.class, value);
        }
    }

    static final class NameValue {
        @NonNull String name;
        @NonNull String value;
    }

    /**
     * A trigger identified by id, carrying ordered name/value pairs and the TrackingType code that
     * says when it applies.
     */
    static final class Trigger {
        @NonNull String id;
        @NonNull List<NameValue> items;
        @NonNull TrackingType type;
    }

    /**
     * The type of endCard; it only wraps an optional Trigger.
     */
    static final class ConfigWrapper {
        @Nullable Trigger trigger;
    }

    /**
     * The type of trackingInfo: an optional single beacon plus a list of Verification events that
     * starts empty.
     */
    static final class Tracking {
        @Nullable String name;
        @Nullable TrackingEvent beacon;
        @Nullable List<Verification> events = new ArrayList<>();

        /**
         * offset is optional; nothing shown reads it, so its unit comes only from whoever sets it.
         */
        static final class TrackingEvent {
            @NonNull EventType type;
            @NonNull String url;
            @Nullable Integer offset;
        }

        /**
         * Codes run 1 to 4; 0 and anything above 4 throw ParseException.
         */
        enum EventType {
            IMPRESSION(1),
            VIEW_THROUGH(2),
            CLICK(3),
            AT_MS(4),
            ;
            final int value;
            EventType(int value) { this.value = value; }
            static EventType fromValue(int value) throws ParseException {
                for (EventType v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(EventType.class, value);
            }
        }
    }

    /**
     * Same shape as the entries of trackerList and Tracking.events: a VideoEvent code, an optional
     * offset and the URL to call.
     */
    static final class Verification {
        @NonNull VideoEvent event;
        @Nullable Integer offset;
        @NonNull String url;
    }

    /**
     * Codes 1 to 19 are contiguous, and PAYMENT uses -1, so fromValue(-1) returns PAYMENT while
     * fromValue(0) and fromValue(20) throw. Because PAYMENT is declared last, looking it up scans
     * the whole list.
     */
    enum VideoEvent {
        IMPRESSION(1),
        VT_25(2),
        VT_50(3),
        VT_75(4),
        VT_100(5),
        ERROR(6),
        LOADED(7),
        PAUSE(8),
        RESUME(9),
        REWIND(10),
        CLOSE(11),
        CLICK_BEACON(12),
        MUTE(13),
        UNMUTE(14),
        FULLSCREEN(15),
        EXPAND(16),
        COLLAPSE(17),
        ACCEPT_INVITATION(18),
        TIME_IN_MS(19),
        PAYMENT(-1),
        ;

        final int value;
        VideoEvent(int value) { this.value = value; }
        static VideoEvent fromValue(int value) throws ParseException {
            for (VideoEvent v : values()) {
                if (v.value == value)
                    return v;
            }
            throw new ParseException(VideoEvent.class, value);
        }
    }

    /**
     * A namespace holding no state of its own; it only groups the button, screen and full-screen
     * configuration types.
     */
    static final class Presentation {
        enum ScreenAction {
            EXIT_FULL_SCREEN(1),
            REDIRECT(2),
            REPLAY(3),
            ;

            final int value;
            ScreenAction(int value) { this.value = value; }
            static ScreenAction fromValue(int value) throws ParseException {
                for (ScreenAction v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ScreenAction.class, value);
            }
        }

        /**
         * Pairs a ScreenAction code with the button's content and size; getAllLinks reads only
         * content.action from it.
         */
        static final class ButtonAction {
            @NonNull ScreenAction action;
            @NonNull ButtonContent content;
            @NonNull ButtonSize size;
        }

        /**
         * The type of TrackingUrls.click.collapsedConfig; it is the only config with a
         * tertiaryLink, and its group is added to the traversal without a null check.
         */
        static final class CollapsedConfig {
            @NonNull OrientationMode orientation;
            @NonNull Boolean enabled;
            @Nullable RedirectMode redirectMode;
            @Nullable ExitFullScreenMode exitFullScreenMode;
            @Nullable ButtonStyle buttonStyle;
            @Nullable Link link;
            @Nullable ButtonPlacement placement;
            @Nullable ReplayOption replayOption;
            @Nullable PauseToggleConfig pauseToggle;
            @Nullable Link secondaryLink;
            @NonNull Element.ElementGroup group;
            @Nullable Link tertiaryLink;
            @Nullable Element.ElementGroup secondaryGroup;
            /**
             * Starts as false, so it is non-null even when the source omits it.
             */
            @NonNull Boolean hidden = false;
        }

        /**
         * The expanded counterpart of CollapsedConfig; it has no groups but has a list of button
         * actions.
         */
        static final class ExpandedConfig {
            @NonNull OrientationMode orientation;
            @NonNull Boolean enabled;
            @Nullable RedirectMode redirectMode;
            @Nullable ExitFullScreenMode exitFullScreenMode;
            @Nullable ButtonStyle buttonStyle;
            @Nullable Link link;
            @Nullable ButtonPlacement placement;
            @Nullable ReplayOption replayOption;
            @Nullable PauseToggleConfig pauseToggle;
            @NonNull Boolean hidden = false;
            /**
             * Starts as an empty list; getAllLinks still checks it for null before iterating.
             */
            @Nullable List<ButtonAction> actions = new ArrayList<>();
        }

        static final class ButtonStyle {
            @NonNull Boolean enabled;
            @Nullable Integer width;
            @Nullable Integer height;
        }

        /**
         * Code 4 is not defined, so fromValue(4) throws even though codes 3 and 5 are valid.
         */
        enum CustomLayoutAction {
            CALL_TO_ACTION(1),
            EXIT_FULL_SCREEN(2),
            REPLAY(3),
            CUSTOM_LAYOUT(5),
            ;

            final int value;
            CustomLayoutAction(int value) { this.value = value; }
            static CustomLayoutAction fromValue(int value) throws ParseException {
                for (CustomLayoutAction v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(CustomLayoutAction.class, value);
            }
        }

        /**
         * The type of TrackingUrls.click; both configs are optional and are read independently of
         * action.
         */
        static final class CustomLayout {
            @NonNull CustomLayoutAction action;
            @Nullable ExpandedConfig expandedConfig;
            @Nullable CollapsedConfig collapsedConfig;
        }

        /**
         * Has the same codes and names as PauseToggleType, but the two are separate types:
         * fromValue(1) on each returns that type's own PAUSE_RESUME.
         */
        enum PauseToggleAction {
            PAUSE_RESUME(1),
            TOGGLE_SOUND(2),
            ;

            final int value;
            PauseToggleAction(int value) { this.value = value; }
            static PauseToggleAction fromValue(int value) throws ParseException {
                for (PauseToggleAction v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(PauseToggleAction.class, value);
            }
        }

        enum PauseToggleType {
            PAUSE_RESUME(1),
            TOGGLE_SOUND(2),
            ;

            final int value;
            PauseToggleType(int value) { this.value = value; }
            static PauseToggleType fromValue(int value) throws ParseException {
                for (PauseToggleType v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(PauseToggleType.class, value);
            }
        }

        /**
         * Holds no Link fields, so getAllLinks does not visit it; both lists start empty and
         * hidden starts false.
         */
        static final class PauseToggleConfig {
            @NonNull ButtonVisibility type;
            @NonNull String label;
            @NonNull Boolean enabled;
            @Nullable List<PauseToggleType> toggles = new ArrayList<>();
            @Nullable List<PauseToggleAction> actions = new ArrayList<>();
            @NonNull Boolean hidden = false;
        }

        /**
         * Has the same fields as ReplayOption plus a second ButtonContent, extra; getAllLinks
         * collects both content.action and extra.action.
         */
        static final class ReplayConfig {
            @NonNull ButtonPosition position;
            @NonNull ButtonSize size;
            @NonNull ButtonVisibility kind;
            @NonNull ButtonContent content;
            @NonNull ButtonContent extra;
        }

        /**
         * Has the same shape as ButtonPlacement; only content.action is collected.
         */
        static final class ReplayOption {
            @NonNull ButtonPosition position;
            @NonNull ButtonSize size;
            @NonNull ButtonVisibility kind;
            @NonNull ButtonContent content;
        }

        static final class ButtonLabel {
            @NonNull String text;
            @NonNull String color;
            @NonNull String font;
        }

        enum ButtonContentType {
            TEXT(1),
            IMAGE(2),
            ;

            final int value;
            ButtonContentType(int value) { this.value = value; }
            static ButtonContentType fromValue(int value) throws ParseException {
                for (ButtonContentType v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ButtonContentType.class, value);
            }
        }

        /**
         * type carries no nullness mark; action is the only part getAllLinks reads, and it is
         * added only when non-null.
         */
        static final class ButtonContent {
            ButtonContentType type;
            @Nullable ButtonLabel label;
            @Nullable Link action;
        }

        /**
         * Codes 1 and 2 only; 0 throws.
         */
        enum ButtonVisibility {
            ALWAYS(1),
            ON_TAP(2),
            ;

            final int value;
            ButtonVisibility(int value) { this.value = value; }
            static ButtonVisibility fromValue(int value) throws ParseException {
                for (ButtonVisibility v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ButtonVisibility.class, value);
            }
        }

        /**
         * Four boxed doubles; nothing shown constrains their range or unit.
         */
        static final class ButtonSize {
            @NonNull Double width;
            @NonNull Double height;
            @NonNull Double x;
            @NonNull Double y;
        }

        /**
         * NONE is code 0 and the nine positions take codes 1 to 9; the first four match the codes
         * of Element.Corner.
         */
        enum ButtonPosition {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4),
            TOP_CENTER(5),
            MIDDLE_LEFT(6),
            MIDDLE_CENTER(7),
            MIDDLE_RIGHT(8),
            BOTTOM_CENTER(9),
            ;

            final int value;
            ButtonPosition(int value) { this.value = value; }
            static ButtonPosition fromValue(int value) throws ParseException {
                for (ButtonPosition v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ButtonPosition.class, value);
            }
        }

        static final class ButtonPlacement {
            @NonNull ButtonPosition position;
            @NonNull ButtonSize size;
            @NonNull ButtonVisibility kind;
            @NonNull ButtonContent content;
        }

        /**
         * Has the same codes and names as RedirectMode, but fromValue on one returns only
         * constants of its own type.
         */
        enum ExitFullScreenMode {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            DISPLAY_ELEMENTS(3),
            ;

            final int value;
            ExitFullScreenMode(int value) { this.value = value; }
            static ExitFullScreenMode fromValue(int value) throws ParseException {
                for (ExitFullScreenMode v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ExitFullScreenMode.class, value);
            }
        }

        enum RedirectMode {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            DISPLAY_ELEMENTS(3),
            ;

            final int value;
            RedirectMode(int value) { this.value = value; }
            static RedirectMode fromValue(int value) throws ParseException {
                for (RedirectMode v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(RedirectMode.class, value);
            }
        }

        /**
         * Codes 0 to 3; 0 is a valid setting here, not an absent value.
         */
        enum OrientationMode {
            FIX_TO_CURRENT_ORIENTATION(0),
            FIX_TO_LANDSCAPE(1),
            FIX_TO_PORTRAIT(2),
            FOLLOW_TO_DEVICE_ORIENTATION(3),
            ;

            final int value;
            OrientationMode(int value) { this.value = value; }
            static OrientationMode fromValue(int value) throws ParseException {
                for (OrientationMode v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(OrientationMode.class, value);
            }
        }

        /**
         * The layout branch of CustomLayoutItem: the ButtonPlacementConfig fields plus link,
         * secondaryLink, a required group and an optional secondaryGroup, all of which getAllLinks
         * traverses.
         */
        static final class ScreenConfig {
            @NonNull OrientationMode orientation;
            @NonNull Boolean enabled;
            @Nullable RedirectMode redirectMode;
            @Nullable ExitFullScreenMode exitFullScreenMode;
            @Nullable ButtonStyle buttonStyle;
            @Nullable ButtonPlacement placement;
            @Nullable ReplayOption replayOption;
            @Nullable ReplayConfig replayConfig;
            @Nullable PauseToggleConfig pauseToggle;
            @Nullable Link link;
            @NonNull Element.ElementGroup group;
            @Nullable Link secondaryLink;
            @Nullable Element.ElementGroup secondaryGroup;
            @NonNull Boolean hidden = false;
        }

        /**
         * The style branch of CustomLayoutItem; it carries no direct links or groups, only nested
         * button contents.
         */
        static final class ButtonPlacementConfig {
            @NonNull OrientationMode orientation;
            @NonNull Boolean enabled;
            @Nullable RedirectMode redirectMode;
            @Nullable ExitFullScreenMode exitFullScreenMode;
            @Nullable ButtonStyle buttonStyle;
            @Nullable ButtonPlacement placement;
            @Nullable ReplayOption replayOption;
            @Nullable ReplayConfig replayConfig;
            @Nullable PauseToggleConfig pauseToggle;
            @NonNull Boolean hidden = false;
        }

        enum CustomLayoutKind {
            BUTTON_PLACEMENT_CONFIG(1),
            CUSTOM_LAYOUT_CONFIG(2),
            ;

            final int value;
            CustomLayoutKind(int value) { this.value = value; }
            static CustomLayoutKind fromValue(int value) throws ParseException {
                for (CustomLayoutKind v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(CustomLayoutKind.class, value);
            }
        }

        /**
         * The type of TrackingUrls.completion; style and layout are both optional, and getAllLinks
         * reads whichever is non-null regardless of kind.
         */
        static final class CustomLayoutItem {
            @NonNull CustomLayoutKind kind;
            @Nullable ButtonPlacementConfig style;
            @Nullable ScreenConfig layout;
        }

        /**
         * Codes 0 to 3; the type of TrackingUrls.progress wraps one of these.
         */
        enum FullScreenPolicy {
            CONTINUE_BEFORE_EXIT_FULL_SCREEN(0),
            ENABLE(1),
            DISABLE(2),
            CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN(3),
            ;

            final int value;
            FullScreenPolicy(int value) { this.value = value; }
            static FullScreenPolicy fromValue(int value) throws ParseException {
                for (FullScreenPolicy v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(FullScreenPolicy.class, value);
            }
        }

        static final class FullScreenConfig {
            @NonNull FullScreenPolicy policy;
        }

        /**
         * Only codes 0 to 2 exist here, so the code 3 that FullScreenPolicy accepts throws
         * ParseException for this type.
         */
        enum EnterFullScreenPolicy {
            CONTINUE_BEFORE_ENTER_FULL_SCREEN(0),
            ENABLE(1),
            DISABLE(2),
            ;

            final int value;
            EnterFullScreenPolicy(int value) { this.value = value; }
            static EnterFullScreenPolicy fromValue(int value) throws ParseException {
                for (EnterFullScreenPolicy v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(EnterFullScreenPolicy.class, value);
            }
        }

        /**
         * The type of TrackingUrls.impression; it holds no links.
         */
        static final class EnterFullScreenConfig {
            @NonNull Boolean enabled;
            @NonNull EnterFullScreenPolicy policy;
        }
    }

    /**
     * Codes 1 to 5, with no 0, so fromValue(0) throws; ElementMode, by contrast, accepts 0 as
     * NONE.
     */
    enum TimeRange {
        ALL_TIME(1),
        AFTER_VIEW_THROUGH(2),
        BEFORE_VIEW_THROUGH(3),
        START_END(4),
        START_MS_TO_BEFORE_VIEW_THROUGH(5),
        ;

        final int value;
        TimeRange(int value) { this.value = value; }
        static TimeRange fromValue(int value) throws ParseException {
            for (TimeRange v : values()) {
                if (v.value == value)
                    return v;
            }
            throw new ParseException(TimeRange.class, value);
        }
    }

    /**
     * start and end are optional boxed integers; nothing shown checks that start is at most end.
     */
    static final class TimeRangeConfig {
        @NonNull TimeRange range;
        @Nullable Integer start;
        @Nullable Integer end;
    }

    /**
     * The four parts are marked non-null; getAllLinks reads only completion and click.
     */
    static final class TrackingUrls {
        @NonNull Presentation.EnterFullScreenConfig impression;
        @NonNull Presentation.FullScreenConfig progress;
        @NonNull Presentation.CustomLayoutItem completion;
        @NonNull Presentation.CustomLayout click;
    }

    /**
     * An element can hold several optional parts at once. getAllLinks reads movie, html, video,
     * image, group and trackingUrls; text, progressBar, countCircle and alignment hold no Link
     * fields.
     */
    static final class Element {
        @NonNull Integer id;
        @Nullable ElementAlignment alignment;
        @Nullable MovieElement movie;
        @Nullable TextElement text;
        @Nullable HtmlElement html;
        @Nullable VideoElement video;
        @Nullable ImageElement image;
        @Nullable ProgressBarElement progressBar;
        @Nullable CountCircleElement countCircle;
        @Nullable ElementGroup group;
        @Nullable TrackingUrls trackingUrls;

        /**
         * The constructor gives the three margins one shared starting value, and all three modes
         * start as NONE; there is no bottom margin field.
         */
        static final class ElementStyle {
            @NonNull ElementMode horizontal = ElementMode.NONE;
            @NonNull ElementMode vertical = ElementMode.NONE;
            @NonNull ElementMode mode = ElementMode.NONE;
            @NonNull Double top;
            @NonNull Double left;
            @NonNull Double right;

            ElementStyle() {
                Double defaultMargin = 0.09375;
                top = defaultMargin;
                left = defaultMargin;
                right = defaultMargin;
            }
        }

        /**
         * trackers starts as an empty list and is read by getAllLinks through html.metadata.
         */
        static final class ElementMetadata {
            @NonNull Integer version;
            @NonNull String title;
            @NonNull String subtitle;
            @NonNull String author;
            @NonNull String source;
            @NonNull String category;
            @NonNull String language;
            @NonNull List<Link> trackers = new ArrayList<>();
        }

        static final class ElementTiming {
            @Nullable Long delayMs;
            @Nullable String label;
            @NonNull Transition mode = Transition.NONE;
        }

        /**
         * maxSize is required while minSize is optional; both use ElementBounds.
         */
        static final class ElementSize {
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable ElementBounds minSize;
            @NonNull ElementBounds maxSize;
        }

        /**
         * Used both as MovieElement.assets and as ElementDefinition.size; getAllLinks collects
         * urls from both places.
         */
        static final class ElementAssets {
            @NonNull Integer width;
            @NonNull Integer height;
            @NonNull String url;
            @Nullable List<Link> urls = new ArrayList<>();
        }

        static final class ElementText {
            String text;
            String label;
            @Nullable String color;
            @Nullable String font;
        }

        /**
         * Codes 0 to 3; NONE is 0.
         */
        enum AnchorMode {
            NONE(0),
            OS_PROMPT(1),
            HTML_PROMPT(2),
            LAST_FRAME(3),
            ;

            final int value;
            AnchorMode(int value) { this.value = value; }
            static AnchorMode fromValue(int value) throws ParseException {
                for (AnchorMode v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(AnchorMode.class, value);
            }
        }

        enum LoopMode {
            NONE(0),
            REPLAY_WITH_BEACON(1),
            REPLAY_WITHOUT_BEACON(2),
            ;

            final int value;
            LoopMode(int value) { this.value = value; }
            static LoopMode fromValue(int value) throws ParseException {
                for (LoopMode v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(LoopMode.class, value);
            }
        }

        static final class ElementBounds {
            @NonNull Integer left;
            @NonNull Integer top;
            @NonNull Integer width;
            @NonNull Integer height;
        }

        /**
         * Codes 0 to 4 with the same names as the first five ElementAction codes; fromValue(5)
         * throws here but is REPLAY in ElementAction.
         */
        enum ElementState {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            PLAY_IN_FULLSCREEN(3),
            TOGGLE_SOUND(4),
            ;

            final int value;
            ElementState(int value) { this.value = value; }
            static ElementState fromValue(int value) throws ParseException {
                for (ElementState v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ElementState.class, value);
            }
        }

        /**
         * Starts as state NONE with delay 0, so it is fully populated even when unassigned.
         */
        static final class ElementStateConfig {
            @NonNull ElementState state = ElementState.NONE;
            @NonNull Integer delay = 0;
        }

        /**
         * Codes 0 to 4; used by ElementAlignment, whose both fields start as NONE.
         */
        enum Corner {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4),
            ;

            final int value;
            Corner(int value) { this.value = value; }
            static Corner fromValue(int value) throws ParseException {
                for (Corner v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(Corner.class, value);
            }
        }

        enum Transition {
            NONE(0),
            FADE_IN(1),
            SCALE(2),
            ;

            final int value;
            Transition(int value) { this.value = value; }
            static Transition fromValue(int value) throws ParseException {
                for (Transition v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(Transition.class, value);
            }
        }

        /**
         * Codes 0 to 7; a superset of ElementState.
         */
        enum ElementAction {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            PLAY_IN_FULLSCREEN(3),
            TOGGLE_SOUND(4),
            REPLAY(5),
            CLOSE(6),
            OPEN_URL(7),
            ;

            final int value;
            ElementAction(int value) { this.value = value; }
            static ElementAction fromValue(int value) throws ParseException {
                for (ElementAction v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ElementAction.class, value);
            }
        }

        /**
         * A clickable region with an action code, position, size and radius; it is not a Link, and
         * getAllLinks never collects it.
         */
        static final class ElementLink {
            @NonNull ElementAction action;
            @NonNull Integer x;
            @NonNull Integer y;
            @NonNull Integer width;
            @NonNull Integer height;
            @NonNull Integer radius;
            @Nullable ElementVisibility visibility;
            @Nullable String label;
        }

        static final class ElementLabel {
            @NonNull String text;
            @NonNull String font;
            @NonNull String color;
            @NonNull String background;
        }

        /**
         * Stored as ElementDefinition.alignment; getAllLinks adds first and then second when each
         * is non-null.
         */
        static final class ElementPair {
            @NonNull Link first;
            @NonNull Link second;
        }

        /**
         * count is stored apart from items and is not checked against items.size().
         */
        static final class ElementList {
            @NonNull Boolean enabled;
            @NonNull Integer count;
            @NonNull List<Link> items = new ArrayList<>();
        }

        /**
         * A four-part value key with value equality, usable as a map or set key as long as its
         * fields do not change while it is stored.
         */
        static final class ElementKey {
            @NonNull Integer first;
            @NonNull Integer second;
            @NonNull Integer third;
            @NonNull Integer fourth;

            @Override
            public final boolean equals(Object o) {
                // instanceof is false for null, so equals(null) returns false without throwing.
                if (!(o instanceof ElementKey))
                    return false;

                ElementKey key = (ElementKey)o;

                // Each field is compared with Integer.equals on this side, so a null field on the
                // receiver throws NullPointerException; all four must be set before the key is
                // compared.
                return this.first.equals(key.first) &&
                        this.second.equals(key.second) &&
                        this.third.equals(key.third) &&
                        this.fourth.equals(key.fourth);
            }

            @Override
            public final int hashCode() {
                // Unboxes each field, so all four must be non-null. For first 1, second 2, third 3
                // and fourth 4: (1*23 + 2) = 25, 25*17 = 425, 425 + 3 = 428, 428*13 = 5564, 5564 +
                // 4 = 5568. Large values overflow int and wrap silently, which still keeps equal
                // keys hashing equally.
                return ((this.first * 23 + this.second) * 17 + this.third) * 13 + this.fourth;
            }
        }

        /**
         * Wraps an optional key, so ElementDefinition can hold a holder whose key is absent.
         */
        static final class ElementKeyHolder {
            @Nullable ElementKey key;
        }

        /**
         * alignment starts as CENTER and visible as true; x, y and padding start null and mean not
         * set.
         */
        static final class ElementProps {
            @NonNull String name;
            @NonNull String label;
            @NonNull String value;
            @NonNull ElementAlignmentMode alignment = ElementAlignmentMode.CENTER;
            @NonNull boolean visible = true;
            @Nullable Integer x = null;
            @Nullable Integer y = null;
            // Horizontal padding of a text element in layout units; when set, the text wraps.
            @Nullable Integer padding = null;
        }

        /**
         * Codes 1 to 3; 0 throws.
         */
        enum ElementAlignmentMode {
            CENTER(1),
            START(2),
            END(3),
            ;

            final int value;
            ElementAlignmentMode(int value) { this.value = value; }
            static ElementAlignmentMode fromValue(int value) throws ParseException {
                for (ElementAlignmentMode v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ElementAlignmentMode.class, value);
            }
        }

        /**
         * Codes 1 to 7; it is the required kind field of ElementDefinition.
         */
        enum ElementKind {
            TEXT(1),
            IMAGE(2),
            MOVIE(3),
            HTML(4),
            ANIMATED_IMAGE(5),
            PROGRESS_BAR(6),
            COUNT_CIRCLE(7),
            ;

            final int value;
            ElementKind(int value) { this.value = value; }
            static ElementKind fromValue(int value) throws ParseException {
                for (ElementKind v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ElementKind.class, value);
            }
        }

        /**
         * getAllLinks reads link, list, size and alignment from this; props, key and label are not
         * visited.
         */
        static final class ElementDefinition {
            @NonNull ElementKind kind;
            @Nullable ElementProps props;
            @Nullable Link link;
            @Nullable ElementKeyHolder key;
            @Nullable ElementAssets size;
            @Nullable ElementList list;
            @Nullable ElementPair alignment;
            @Nullable ElementLabel label;
        }

        /**
         * Codes 0 to 2, with ALWAYS at 0, as in VisibilityWhenEnabled.
         */
        enum VisibilityWhenPlaying {
            ALWAYS(0),
            ONLY_WHEN_PLAYING(1),
            ONLY_WHEN_PAUSED(2),
            ;

            final int value;
            VisibilityWhenPlaying(int value) { this.value = value; }
            static VisibilityWhenPlaying fromValue(int value) throws ParseException {
                for (VisibilityWhenPlaying v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(VisibilityWhenPlaying.class, value);
            }
        }

        enum VisibilityWhenEnabled {
            ALWAYS(0),
            ONLY_WHEN_ENABLED(1),
            ONLY_WHEN_DISABLED(2),
            ;

            final int value;
            VisibilityWhenEnabled(int value) { this.value = value; }
            static VisibilityWhenEnabled fromValue(int value) throws ParseException {
                for (VisibilityWhenEnabled v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(VisibilityWhenEnabled.class, value);
            }
        }

        /**
         * value is an optional time window; both conditions start as ALWAYS.
         */
        static final class ElementVisibility {
            @Nullable TimeRangeConfig value;
            @NonNull VisibilityWhenEnabled enabled = VisibilityWhenEnabled.ALWAYS;
            @NonNull VisibilityWhenPlaying playing = VisibilityWhenPlaying.ALWAYS;
        }

        /**
         * One positioned entry in an ElementGroup; its definition is dereferenced without a null
         * check in getAllLinks, so it must be set.
         */
        static final class ElementLayout {
            @NonNull ElementDefinition definition;
            @NonNull Integer x;
            @NonNull Integer y;
            @NonNull Integer width;
            @NonNull Integer height;
            @NonNull Integer zIndex;
            @Nullable ElementVisibility visibility;
        }

        /**
         * start and end are required; elements is what getAllLinks traverses, while links holds
         * ElementLink regions it skips.
         */
        static final class ElementGroup {
            @NonNull Integer start;
            @NonNull Integer end;
            @NonNull List<ElementLayout> elements = new ArrayList<>();
            @NonNull List<ElementLink> links = new ArrayList<>();
        }

        /**
         * CountCircleElement and ProgressBarElement have the same two optional fields and no
         * links.
         */
        static final class CountCircleElement {
            @Nullable ElementStyle style;
            @Nullable ElementStateConfig state;
        }

        static final class ProgressBarElement {
            @Nullable ElementStyle style;
            @Nullable ElementStateConfig state;
        }

        /**
         * url is optional while path is required; trackers starts empty and is collected by
         * getAllLinks.
         */
        static final class ImageElement {
            @Nullable ElementStyle style;
            @Nullable ElementStateConfig state;
            @NonNull Integer width;
            @Nullable String url;
            @NonNull String path;
            @NonNull String alt;
            @NonNull String scale;
            @NonNull String fit;
            @NonNull String tint;
            @NonNull List<Link> trackers = new ArrayList<>();
        }

        /**
         * trackers starts as an empty list; getAllLinks still checks it for null before iterating.
         */
        static final class VideoElement {
            @Nullable ElementStyle style;
            @Nullable ElementStateConfig state;
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable String url;
            @Nullable String poster;
            @NonNull Integer duration;
            @NonNull Integer volume;
            @NonNull String format;
            @Nullable List<Link> trackers = new ArrayList<>();
            // Position of the video in the in-feed layout, and the layout's HTML and text.
            @Nullable Integer left;
            @Nullable Integer top;
            @Nullable String containerHtml;
            @Nullable String description;
        }

        /**
         * Its links come only from metadata.trackers; timing holds no Link.
         */
        static final class HtmlElement {
            @Nullable ElementStyle style;
            @Nullable ElementStateConfig state;
            @Nullable ElementTiming timing;
            @Nullable ElementMetadata metadata;
        }

        static final class TextElement {
            @Nullable ElementStyle style;
            @Nullable ElementStateConfig state;
            @Nullable ElementTiming timing;
        }

        /**
         * loopMode and anchorMode are required codes; only assets contributes links.
         */
        static final class MovieElement {
            @NonNull LoopMode loopMode;
            @NonNull AnchorMode anchorMode;
            @Nullable ElementText text;
            @Nullable ElementAssets assets;
            @Nullable ElementSize size;
        }

        static final class ElementAlignment {
            @NonNull Corner horizontal = Corner.NONE;
            @NonNull Corner vertical = Corner.NONE;
        }

        /**
         * Codes 0 to 3; unlike TimeRange, NONE at 0 is valid, and ElementStyle uses it for all
         * three mode fields.
         */
        enum ElementMode {
            NONE(0),
            ALL_TIME(1),
            AFTER_VIEW_THROUGH(2),
            BEFORE_VIEW_THROUGH(3),
            ;

            final int value;
            ElementMode(int value) { this.value = value; }
            static ElementMode fromValue(int value) throws ParseException {
                for (ElementMode v : values()) {
                    if (v.value == value)
                        return v;
                }
                throw new ParseException(ElementMode.class, value);
            }
        }
    }

    /**
     * The element type of cardList; value is a primitive int, so it reads 0 when unassigned.
     */
    static final class Dimension {
        @NonNull String unit;
        @NonNull int value;
    }

    /**
     * The element type of companions; both bounds are primitive longs that read 0 when unassigned.
     */
    static final class TimeSpan {
        @NonNull long start;
        @NonNull long end;
    }

    /**
     * Immutable once built. The private constructor can be called only from within AdResponse,
     * which means through createLink here, and hasFallback is fixed at construction in step with
     * fallbackUrl.
     */
    static final class Link {
        @NonNull final String url;
        @Nullable final String fallbackUrl;
        final int flags;
        final boolean hasFallback;
        private Link(@NonNull String url, @Nullable String fallbackUrl) {
            this.url = url;
            this.fallbackUrl = fallbackUrl;
            // Every Link gets this same constant; nothing shown varies it.
            flags = 0x40000000;
            hasFallback = (fallbackUrl != null);
        }
    }

    /**
     * Codes 0 to 3; the redirectType field starts at REDIRECT_IN_BROWSER, code 0.
     */
    enum RedirectType {
        REDIRECT_IN_BROWSER(0),
        REDIRECT_IN_WEBVIEW(1),
        BEACON(2),
        REDIRECT_TO_APP(3),
        ;

        final int value;

        RedirectType(int value) { this.value = value; }
        static RedirectType fromValue(int value) throws ParseException {
            for (RedirectType v : values()) {
                if (v.value == value)
                    return v;
            }
            throw new ParseException(RedirectType.class, value);
        }
    }

    /**
     * The only enum here without a fromValue method, so its codes cannot be turned back into
     * constants through this class.
     */
    enum ToggleState {
        UNSPECIFIED(0),
        ENABLED(1),
        DISABLED(2),
        ;

        final int value;

        ToggleState(int value) { this.value = value; }
    }

    /**
     * A checked exception, so each caller of a fromValue method must catch it or declare it.
     */
    static final class ParseException extends Exception {
        ParseException(Class<? extends Enum<?>> enumClass, int value) {
            // The message names the enum by its binary class name and the rejected code. For
            // example, code 42 for VideoEvent gives "Unknown
            // com.elvovia.ad.AdResponse$VideoEvent: 42". Only enum classes are accepted as the
            // first argument.
            super(String.format("Unknown %s: %d", enumClass.getName(), value));
        }
    }
}
