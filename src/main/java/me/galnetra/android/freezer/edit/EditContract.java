/*
 * Declares the two halves of the app editing screen: a view that the presenter drives with
 * progress, loading, saving and refresh calls, and a presenter that loads apps into user and
 * system lists and saves the selection.
 */
package me.galnetra.android.freezer.edit;

import android.content.Context;

import java.util.List;

import me.galnetra.android.freezer.Callback;
import me.galnetra.android.freezer.Presenter;
import me.galnetra.android.freezer.data.AppItem;

public interface EditContract {
    interface EditView extends Presenter<EditPresenter> {

        void showProgress(String progress);

        void refreshList();

        void showLoading();

        void hideLoading();

        void onSaveFinished();

        void showSaving();

        void hideSaving();
    }

    /**
     * BaseEdit adds nothing to Presenter; it only fixes the presenter type to EditPresenter.
     */
    interface BaseEdit extends Presenter<EditPresenter>{

    }

    interface EditPresenter {

        boolean isLoaded();

        void save();

        List<AppItem> getUserApps();

        List<AppItem> getSystemApps();

        int getItemCount(int adapterViewType);

        void setPackageName(String packageName);

        void saveApp(Context context, AppItem appItem);

        void loadApps();

        void unsubscribe();
    }
}
