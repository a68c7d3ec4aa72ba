package com.facebook.ads;

/**
 * Stand-in for the ad service's SDK: the error handed to onError when a load gets no ad.
 */
public class AdError {
}
