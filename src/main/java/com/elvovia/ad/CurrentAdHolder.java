/*
 * A mutable holder for a single nullable AdInfo reference named movie.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

final class CurrentAdHolder {

  @Nullable
  AdInfo movie;

}
