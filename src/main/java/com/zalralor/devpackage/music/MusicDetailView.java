/*
 * Lets the presenter hand a non-empty track list to the detail screen.
 */
package com.zalralor.devpackage.music;

import com.zalralor.framework.BaseMvpView;
import com.zalralor.models.DataRow;

import java.util.List;

public interface MusicDetailView extends BaseMvpView {
    void showTracks(List<DataRow> tracks);
}
