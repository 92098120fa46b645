package com.elvovia.ad;

// DecoderConfigDescriptor (tag 0x04), a child of the ES_Descriptor.
final class DecoderConfigDescriptor extends Descriptor {
}
