/*
 * Fetches the detail feed for one music guid and passes its rows to the attached view.
 * MUSIC_DETAIL is not one of the feed types with a dedicated model, so the answer arrives as the
 * generic row model and the cast holds. Empty answers and answers that arrive after the view has
 * detached are dropped, and errors are only logged.
 */
package com.zalralor.devpackage.music;

import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseMvpPresenter;
import com.zalralor.helpers.L;
import com.zalralor.models.DataRow;

import java.util.List;

/**
 * Loads a music item's detail feed: its tracks.
 */
public class MusicDetailPresenter extends BaseMvpPresenter<MusicDetailView> {
    private static final String TAG = MusicDetailPresenter.class.getName();

    public void loadTracks(String guid) {
        DataAccess.newInstance().getFreshData(ConfigManager.get().getMusicDetailUrl(guid), AppSections.MUSIC_DETAIL, new OnDataReadyAdapter() {
            @SuppressWarnings("unchecked")
            @Override
            public void onDataReady(Object data, String feedType, Object state) {
                List<DataRow> tracks = ((AbstractDataRowModel<DataRow>) data).getData();
                // Skipping an empty list keeps showTracks from reading the first element of an
                // empty list.
                if (getView() != null && !tracks.isEmpty()) {
                    getView().showTracks(tracks);
                }
            }

            @Override
            public void onDataError(Exception e, String feedType, Object state) {
                L.e(TAG, "Music detail not reachable", e);
            }
        }, null);
    }
}
