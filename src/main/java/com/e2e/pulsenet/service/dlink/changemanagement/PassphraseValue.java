/*
 * Immutable pair of passphrase strings held as payloadPhrase and dlinkPhrase. toString uses
 * Guava's Objects.toStringHelper and includes both values.
 */
package com.e2e.pulsenet.service.dlink.changemanagement;

import com.google.common.base.Objects;

public class PassphraseValue {

    private final String payloadPhrase;
    private final String dlinkPhrase;

    public PassphraseValue(String payloadPhrase, String dlinkPhrase) {
        this.payloadPhrase = payloadPhrase;
        this.dlinkPhrase = dlinkPhrase;
    }

    public String getPayloadPhrase() {
        return payloadPhrase;
    }

    public String getDlinkPhrase() {
        return dlinkPhrase;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("payloadPhrase", payloadPhrase).add("dlinkPhrase", dlinkPhrase).toString();
    }

}
