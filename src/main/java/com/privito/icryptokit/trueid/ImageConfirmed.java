/*
 * Callback that reports whether an image was confirmed, as a Boolean.
 */
package com.privito.icryptokit.trueid;

public interface ImageConfirmed {

    void imageConfirmed(Boolean confirmed);
}
