package com.jalmetro.thermallib;

/**
 * interface for report distance data.
 */
public interface INewDistance {
    /**
     * callback for distance data got.
     * @param distance  data got, <b>if got invalid data, return negative value</b>
     */
    void onDistance(float distance);
}
