/*
 * Shows a list of questions from content providers, either the questions tied to one article (when
 * the "PARAM" argument is positive) or the user's own questions (otherwise). Two cursor loaders
 * feed the screen: one fills the list through the adapter, and the other fills a header row with
 * the referenced article's title and photo. Server refreshes go through the question DAO, and
 * their callbacks stop the action-bar progress indicator and mark the data as loaded. In article
 * mode a second header holds a question form that expands on the first tap and sends on the next,
 * or turns into a sign-in button when no session is valid. Calls that show progress need
 * onCreateOptionsMenu to have run first, because mRefreshActionItem is assigned only there.
 */
package pl.velvilin.hellozdrowie.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.QuestionListAdapter;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.QuoraDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.provider.KnowledgeContract;
import pl.velvilin.hellozdrowie.util.Const;

public class KnowledgeMineFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    ContentDAO.Callback, RefreshActionItem.RefreshActionListener {
  private static final String TAG = "KnowledgeListFragment";

  /**
   * Set only in article mode, where its tag carries the ViewHolder shared by both header rows;
   * onStart skips the form reset while it is null.
   */
  private View mHeaderView;

  /**
   * The column order is relied on by onLoadFinished, which reads index 0 as the title and index 1
   * as the photo URL.
   */
  private static final String[] REFERENCE_PROJECTION = new String[] {
      "title", "photo_url"
  };

  private CursorAdapter mAdapter;
  private View mEmptyView;
  /**
   * Assigned only in onCreateOptionsMenu; every showProgress call in this class goes through it.
   */
  private RefreshActionItem mRefreshActionItem;

  @Override
  protected boolean isChildFragment() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created once per fragment instance with no cursor; onViewCreated attaches it and
    // onLoadFinished swaps cursors into it.
    mAdapter = new QuestionListAdapter(getActivity(), null);
  }

  @Override
  public void onUserLogged() {
    Bundle args = getArguments();
    // Bundle.getInt returns 0 for a missing key, so a missing argument selects the user's own
    // questions rather than an article.
    int param = args.getInt("PARAM");

    // Reload the questions list
    getLoaderManager().restartLoader(Const.KNOWLEDGE_LOADER_ID, args, this);
    // The reference loader is only ever started in article mode, which is also the only mode where
    // mHeaderView exists for onLoadFinished to fill.
    if (param > 0) {
      // Fill out a referenced article
      getLoaderManager().restartLoader(Const.KNOWLEDGE_REFERENCE_LOADER_ID, args, this);
    }

    // Try to refresh this view automatically
    onRefreshButtonClick(null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.knowledge_list_login_required, container, false);
    ListView listView = (ListView) v.findViewById(android.R.id.list);
    mEmptyView = v.findViewById(R.id.empty);

    final int articleId = getArguments().getInt("PARAM");
    if (articleId > 0) {
      // Add header view
      final View headerView = inflater.inflate(R.layout.knowledge_related_article, listView, false);
      mHeaderView = headerView;
      // One holder serves both headers: title and photo come from the article row, field, button
      // and send from the form row. It is stored as the tag of the article row only.
      final ViewHolder holder = new ViewHolder();

      holder.title = (TextView) headerView.findViewById(R.id.related_article_title);
      holder.photo = (ImageView) headerView.findViewById(R.id.related_article_thumb);

      headerView.setTag(holder);
      headerView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          getActivity().onBackPressed();
        }
      });
      listView.addHeaderView(headerView);

      // Add header view
      View newQuestionView = inflater.inflate(R.layout.knowledge_new_question, listView, false);
      holder.field = (EditText) newQuestionView.findViewById(R.id.field);
      holder.button = (Button) newQuestionView.findViewById(R.id.new_question);
      // The listener is two-phase: while the field is hidden a tap reveals it, enabled only with a
      // valid session; once the field is visible a tap validates and sends its text.
      holder.send = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Unipass unipass = Unipass.getInstance(getActivity());
          final boolean userLogged = unipass.isSessionValid();

          if (holder.field.getVisibility() != View.VISIBLE) {
            holder.field.setVisibility(View.VISIBLE);
            holder.field.setEnabled(userLogged);
            // Signed out, the button is relabelled and given a listener that starts sign-in,
            // replacing this one until onStart puts it back.
            if (!userLogged) {
              holder.field.setHint(R.string.knowledge_login_hint);
              holder.button.setText(R.string.login_required_btn);
              holder.button.setBackgroundResource(R.drawable.btn_blue_bg);
              holder.button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  getFragmentListener().onStartLogin();
                }
              });

            } else {
              holder.button.setText(R.string.knowledge_commit_btn);
            }

          } else {
            String content = holder.field.getText().toString();
            // Whitespace-only text is rejected: "   " trims to length 0, so a toast is shown and
            // focus returns to the field.
            if (content.trim().length() == 0) {
              Toast.makeText(getActivity(), R.string.error_no_question,
                  Toast.LENGTH_SHORT).show();
              holder.field.requestFocus();

            } else {
              // Field and button stay disabled while the request runs, so repeated taps cannot
              // send the same question twice.
              holder.field.setEnabled(false);
              holder.button.setEnabled(false);
              holder.button.setText(R.string.sending_in_progress);
              mRefreshActionItem.showProgress(true);

              // Hide the keyboard
              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                  Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(holder.field.getWindowToken(), 0);

              // Send the question
              QuoraDAO dao = QuoraDAO.getInstance();
              dao.sendQuestion(Session.getActiveSession(), articleId, content, new ContentDAO.Callback() {

                @Override
                public void onError(HelloRequestError error) {
                  int strId = R.string.error_action_failed_no_internet;
                  // Only an authorization error gets its own message; every other error code shows
                  // the no-internet message.
                  if (error.getErrorCode() == HelloRequestError.AUTHORIZATION_REQUIRED_CODE) {
                    strId = R.string.error_authorization_required;
                  }
                  Toast.makeText(getActivity(), strId, Toast.LENGTH_SHORT).show();
                  // A failed send can be sent again.
                  holder.field.setEnabled(true);
                  holder.button.setEnabled(true);
                  holder.button.setText(R.string.knowledge_commit_btn);
                  mRefreshActionItem.showProgress(false);
                }

                @Override
                public void onCompleted(int records) {
                  // On success the form collapses and clears, and a second request pulls the
                  // article's questions so the new one can appear.
                  holder.field.setVisibility(View.GONE);
                  holder.field.setText("");
                  holder.button.setEnabled(true);
                  holder.button.setText(R.string.knowledge_new_question_btn);

                  // Refresh all new questions
                  QuoraDAO dao = QuoraDAO.getInstance();
                  dao.requestForQuestions(Session.getActiveSession(), articleId);
                }
              });
            }
          }
        }
      };
      holder.button.setOnClickListener(holder.send);
      listView.addHeaderView(newQuestionView);
    }

    // Menu for refresh
    setHasOptionsMenu(true);
    // The up arrow is shown only in article mode.
    getSupportActionBar().setDisplayHomeAsUpEnabled(articleId > 0);

    return v;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    // Both header rows were added in onCreateView, before the adapter is set here.
    setListAdapter(mAdapter);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Each start returns the form to its collapsed, violet, send-ready state, whatever state it
    // was left in.
    if (mHeaderView != null) {
      final ViewHolder holder = (ViewHolder) mHeaderView.getTag();
      holder.field.setVisibility(View.GONE);
      holder.field.setHint(R.string.knowledge_question_hint);
      holder.field.setEnabled(true);
      holder.button.setText(R.string.knowledge_new_question_btn);
      holder.button.setBackgroundResource(R.drawable.btn_violet_bg);
      // The form sends again, also after the sign-in button replaced its listener.
      holder.button.setOnClickListener(holder.send);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.main, menu);

    MenuItem item = menu.findItem(R.id.refresh_button);
    mRefreshActionItem = (RefreshActionItem) item.getActionView();
    mRefreshActionItem.setMenuItem(item);
    mRefreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
    // Routes refresh-button taps to onRefreshButtonClick on this fragment.
    mRefreshActionItem.setRefreshActionListener(KnowledgeMineFragment.this);
  }

  // The action bar's refresh button has been clicked
  @Override
  public void onRefreshButtonClick(RefreshActionItem sender) {
    int param = getArguments().getInt("PARAM");
    final int articleId = param;

    Unipass unipass = Unipass.getInstance(getActivity());
    final boolean userLogged = unipass.isSessionValid();

    // With no valid session nothing is requested and no progress is shown.
    if (userLogged) {
      mRefreshActionItem.showProgress(true);

      // This Callback is shared by the article questions request and
      // the user's own questions request
      ContentDAO.Callback callback = new ContentDAO.Callback() {

        @Override
        public void onError(HelloRequestError error) {
          // The response can arrive after the fragment is detached, when getActivity returns null,
          // so the toast is skipped then.
          if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.error_content_not_avialable,
                Toast.LENGTH_SHORT).show();
          }
          mRefreshActionItem.showProgress(false);
        }

        @Override
        public void onCompleted(int records) {
          assertInternetAvailable();
          setDataLoaded();
          mRefreshActionItem.showProgress(false);
        }
      };

      QuoraDAO dao = QuoraDAO.getInstance();

      // Article mode refreshes the article's questions; otherwise the user's own questions are
      // refreshed.
      if (param > 0) {
        dao.requestForQuestions(Session.getActiveSession(), articleId, callback);

      } else {
        // Refresh your mine
        dao.requestForNewMine(Session.getActiveSession(), callback);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Both ids are destroyed, including the reference loader that exists only in article mode.
    getLoaderManager().destroyLoader(Const.KNOWLEDGE_LOADER_ID);
    getLoaderManager().destroyLoader(Const.KNOWLEDGE_REFERENCE_LOADER_ID);
  }

  @Override
  public void onResume() {
    super.onResume();

    getActivity().setTitle(R.string.title_knowledge_mine);
    if (!assertUserLogged()) {
      mEmptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Open knowledge fragment; the header and footer rows have a negative id and open nothing
    if (id >= 0) {
      getFragmentListener().onFragmentOpened(KnowledgeFragment.class, (int) id);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle params) {
    // params is the bundle passed to restartLoader, so it holds the same "PARAM" value as the
    // fragment arguments.
    int param = params.getInt("PARAM");
    final int articleId = param;
    CursorLoader loader = null;

    // Article details
    if (Const.KNOWLEDGE_REFERENCE_LOADER_ID == loaderId) {
      // The article row is addressed by appending its id to the article content URI.
      Uri uri = ContentUris.withAppendedId(ArticleContract.Article.CONTENT_URI, articleId);
      loader = new CursorLoader(getActivity(), uri, REFERENCE_PROJECTION, null, null, null);

      // New questions
    } else {
      String selection = null;
      String[] selectionArgs = null;

      if (param > 0) {
        selection = "target_article_id=?";
        selectionArgs = new String[] {
          String.valueOf(articleId)
        };

      } else {
        // Without an article, only rows flagged as the user's own items are selected.
        selection = "meta_user_item=1";
      }

      // Newest first, with _id deciding ties: two questions created at the same time appear with
      // _id 9 above _id 4.
      loader = new CursorLoader(getActivity(), KnowledgeContract.Quora.CONTENT_URI,
          QuestionListAdapter.PROJECTION, selection, selectionArgs, "created_at DESC, _id DESC");
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    int param = getArguments().getInt("PARAM");
    int articleId = param;

    // Update holder
    if (loader.getId() == Const.KNOWLEDGE_REFERENCE_LOADER_ID && data.moveToFirst()) {
      ViewHolder holder = (ViewHolder) mHeaderView.getTag();
      holder.title.setText(data.getString(0));
      ImageManagerFactory.loadPhoto(getActivity(), holder.photo, data.getString(1),
          R.drawable.default_small);

      // List view
    } else if (loader.getId() != Const.KNOWLEDGE_REFERENCE_LOADER_ID) {
      // Stop refresh indicator
      mRefreshActionItem.showProgress(false);

      // Update list view
      mAdapter.swapCursor(data);

      // Handle page refresh
      if (assertInternetAvailable()) {
        QuoraDAO dao = QuoraDAO.getInstance();

        if (articleId > 0) {
          // Pull all questions about the article if there are no questions
          if (data.getCount() == 0 && isProgressVisible()) {
            dao.requestForQuestions(Session.getActiveSession(), articleId, this);
          } else {
            setDataLoaded();
          }

        } else {
          // For the user's own list, an empty result shows the empty view and a non-empty one
          // hides it.
          if (data.getCount() == 0) {
            if (assertUserLogged()) {
              setDataLoaded();
              // Tell the user that there is nothing to show
              mEmptyView.setVisibility(View.VISIBLE);
            }

          } else {
            // Hide empty view
            mEmptyView.setVisibility(View.GONE);
            if (assertUserLogged()) {
              setDataLoaded();
            }
          }
        }
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  /***
   * End of request for active article callback
   */
  @Override
  public void onCompleted(int records) {
    // getView is null once the view is destroyed, so a late response leaves the screen untouched.
    if (getView() != null) {
      setDataLoaded();
    }
  }

  @Override
  public void onError(HelloRequestError error) {
    // The request can finish after the view is destroyed; nothing is shown then.
    if (getView() != null) {
      setDataLoaded();
      Toast.makeText(getActivity(), R.string.error_content_not_avialable, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Holds the views of the two article-mode header rows plus the send listener that onStart
   * reattaches.
   */
  private class ViewHolder {
    private View.OnClickListener send;
    private EditText field;
    private Button button;
    private TextView title;
    private ImageView photo;
  }
}
