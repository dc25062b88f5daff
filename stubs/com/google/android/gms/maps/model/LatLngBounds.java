// Stand-in for Google Maps' LatLngBounds: the box around the points given to its Builder.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double mSouth = Double.POSITIVE_INFINITY, mWest = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY, mEast = Double.NEGATIVE_INFINITY;

        /**
         * Plain longitude min and max, unlike Google Maps, whose Builder may span the box across
         * the 180th meridian.
         */
        public Builder include(LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            mWest = Math.min(mWest, point.longitude);
            mEast = Math.max(mEast, point.longitude);
            return this;
        }

        /** Throws IllegalStateException when no point was included. */
        public LatLngBounds build() {
            if (mSouth > mNorth) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
