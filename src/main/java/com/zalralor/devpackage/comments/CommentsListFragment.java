/*
 * Lists a detail item's comments and lets the user post a new one, both through the comments URL
 * built from the "guid" argument. The list is fetched when the view is created, and the count goes
 * to the host activity. After a successful post, the field is cleared and the host is told through
 * OnUserActionCommentPost. The host must therefore be a BaseDetailMvpActivity and implement that
 * interface. Each callback runs on the main thread, possibly after the fragment has been detached,
 * so it checks isAdded first.
 */
package com.zalralor.devpackage.comments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zalralor.app_4904.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.helpers.L;
import com.zalralor.models.DataRow;
import com.zalralor.useractions.OnUserActionCommentPost;

/**
 * The comments tab of a detail screen: the item's comments from the content server, and a field
 * to post a new one.
 */
public class CommentsListFragment extends Fragment {
    private static final String TAG = CommentsListFragment.class.getName();

    private ArrayAdapter<String> adapter;
    private EditText commentField;

    /**
     * Arguments survive fragment re-creation, so the guid is still there when the fragment is
     * rebuilt.
     */
    public static CommentsListFragment newInstance(String guid) {
        CommentsListFragment fragment = new CommentsListFragment();
        Bundle args = new Bundle();
        args.putString("guid", guid);
        fragment.setArguments(args);
        return fragment;
    }

    private String getGuid() {
        return getArguments().getString("guid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.comments_list)).setAdapter(adapter);
        commentField = view.findViewById(R.id.comment_field);
        view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
        // Runs on every onCreateView, so returning to this tab reloads the comments.
        getComments(true, false);
        return view;
    }

    /**
     * Loads the item's comments and hands their count to the screen. The list is always reloaded
     * whole and this tab has no progress view, so neither flag changes anything here.
     */
    public void getComments(boolean refresh, boolean showProgress) {
        DataAccess.newInstance().getFreshData(ConfigManager.get().getCommentsUrl(getGuid()), AppSections.COMMENTS, new OnDataReadyAdapter() {
            @SuppressWarnings("unchecked")
            @Override
            public void onDataReady(Object data, String feedType, Object state) {
                // The answer can arrive after the fragment has left its activity; then getActivity
                // would be null and the update would fail.
                if (!isAdded()) {
                    return;
                }
                // Cleared first so a reload replaces the list instead of adding to it.
                adapter.clear();
                for (DataRow row : ((AbstractDataRowModel<DataRow>) data).getData()) {
                    adapter.add(row.getValue(R.string.K_TEXT));
                }
                ((BaseDetailMvpActivity<?, ?>) getActivity()).updateCommentsCount(adapter.getCount());
            }

            @Override
            public void onDataError(Exception e, String feedType, Object state) {
                // Errors are only logged; the list keeps what it showed before.
                L.e(TAG, "Comments not reachable", e);
            }
        }, null);
    }

    private void postComment() {
        // Trimmed, so a comment made only of spaces is never sent.
        String text = commentField.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // The text is sent as the raw request body; because the body is not null, the answer is
        // not stored on disk.
        DataAccess.newInstance().postData(ConfigManager.get().getCommentsUrl(getGuid()), text, AppSections.COMMENTS, new OnDataReadyAdapter() {
            @Override
            public void onDataReady(Object data, String feedType, Object state) {
                // The field is cleared only after the server accepts the post, so a failed post
                // keeps the text for another try.
                if (isAdded()) {
                    commentField.setText("");
                    ((OnUserActionCommentPost) getActivity()).onCommentPostedSuccessfully(getGuid());
                }
            }

            @Override
            public void onDataError(Exception e, String feedType, Object state) {
                L.e(TAG, "Comment not posted", e);
            }
        }, null);
    }

    /**
     * Needs onCreateView to have run first, since commentField is set there.
     */
    public void showKeyboard() {
        commentField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentField, InputMethodManager.SHOW_IMPLICIT);
    }
}
