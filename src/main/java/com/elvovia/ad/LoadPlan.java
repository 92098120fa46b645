package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaders to stop and the ids of the ads to start loading. No link is kept between the two.
 */
final class LoadPlan {
    List<AdLoader> toStop = new ArrayList<AdLoader>();
    List<String> toStart = new ArrayList<String>();
}
