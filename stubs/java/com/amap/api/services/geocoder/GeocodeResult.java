package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap services SDK: the answer of a forward geocoding (address to point). The
 * app only implements the callback that receives it and never asks for one, so it carries nothing.
 */
public class GeocodeResult {
}
