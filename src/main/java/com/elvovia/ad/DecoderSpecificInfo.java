package com.elvovia.ad;

// DecoderSpecificInfo (tag 0x05), a child of the DecoderConfigDescriptor: the AAC AudioSpecificConfig.
final class DecoderSpecificInfo extends Descriptor {
    byte[] data;
}
