package com.e2e.pulsenet.service.dlink.message;

/**
 * Interface for converting encoded message bodies into objects and vice-versa.
 */
public interface ValueCodec {

    /**
     * Shared constants for codecs; EMPTY is a zero-length variable array.
     */
    String UNKNOWN = "Unknown";
    DLinkVariable[] EMPTY = new DLinkVariable[0];

    DLinkVariable[] decode(String data) throws DLinkMsgFormatException;

    String encode(DLinkVariable[] vars);

    String encode(DLinkVariable[] vars, int numOctets);
}
