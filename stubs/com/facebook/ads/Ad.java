package com.facebook.ads;

/**
 * Stand-in for the ad service's SDK, which is not rebuilt here: an ad that the listeners are told about.
 */
public interface Ad {
}
