/*
 * Decides from the registry and running loaders which loads start and stop.
 */
package com.elvovia.ad;

import java.util.List;

interface Planner {
    LoadPlan plan(ListenerRegistry registry, List<AdLoader> tasks);
}
