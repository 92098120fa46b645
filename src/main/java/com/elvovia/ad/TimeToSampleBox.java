package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

// 'stts': the sample durations.
final class TimeToSampleBox extends Box {
    final List<TimeToSampleEntry> entries = new ArrayList<>();
}
