/*
 * Only the 50-high banner size is given here, while the ad service's SDK also has taller banner
 * and rectangle sizes.
 */
package com.facebook.ads;

/**
 * Stand-in for the ad service's SDK: banner sizes.
 */
public enum AdSize {
    BANNER_HEIGHT_50
}
