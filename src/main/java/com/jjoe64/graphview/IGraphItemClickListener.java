/*
 * Callback interface whose single method receives the index of a clicked graph series.
 */
package com.jjoe64.graphview;

public interface IGraphItemClickListener {
    void GraphItemClicked(int series_idx);
}
