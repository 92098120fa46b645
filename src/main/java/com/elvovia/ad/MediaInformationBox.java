package com.elvovia.ad;

// 'minf': holds the sample table.
final class MediaInformationBox extends Box {
}
