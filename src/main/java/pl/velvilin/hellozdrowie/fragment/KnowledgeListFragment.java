/*
 * Shows a list of knowledge questions, either all listed questions or only those tied to one
 * article when the "PARAM" argument is positive. Two cursor loaders feed it: one reads questions
 * from the local knowledge provider into the adapter, the other reads the article's title and
 * photo into a list header. Network fetches go through the shared QuoraDAO: a loaded empty cursor,
 * the refresh button or scrolling near the end trigger requests. The fragment itself is the DAO
 * callback and removes the loading footer once nothing more arrives. In article mode a header form
 * lets a signed-in user send a new question.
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
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpStatus;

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

/**
 * Implements four callback roles: loader results, scroll paging, results of its own DAO requests,
 * and taps on the refresh action item.
 */
public class KnowledgeListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, ContentDAO.Callback, RefreshActionItem.RefreshActionListener {

	/**
	 * Column order matters: onLoadFinished reads the title at index 0 and the photo URL at index
	 * 1.
	 */
	private static final String[] REFERENCE_PROJECTION = { "title", "photo_url" };
	private static final String TAG = KnowledgeListFragment.class.getSimpleName();
	/**
	 * Starts with no cursor; onLoadFinished swaps in each questions cursor.
	 */
	private CursorAdapter mAdapter;
	/**
	 * Exists only in the general list while more pages may come; set to null once removed, and
	 * onScroll counts it as an extra row.
	 */
	private View mFooterView;
	/**
	 * Exists only in article mode; its tag holds the ViewHolder that onStart and onLoadFinished
	 * reuse.
	 */
	private View mHeaderView;
	/**
	 * Assigned in onCreateOptionsMenu and used by the refresh, send and load callbacks to show or
	 * hide progress.
	 */
	private RefreshActionItem mRefreshActionItem;

	@Override
	protected boolean isChildFragment() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new QuestionListAdapter(getActivity(), null);
		Bundle args = getArguments();
		int param = args.getInt("PARAM");
		// 900 loads the questions, 901 the related article shown in the header
		getLoaderManager().restartLoader(Const.KNOWLEDGE_LOADER_ID, args, this);
		// The article loader runs only for an article-bound list, because only then is there a
		// header to fill.
		if (param > 0) {
			getLoaderManager().restartLoader(Const.KNOWLEDGE_REFERENCE_LOADER_ID, args, this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.knowledge_list, container, false);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		// check if this is child fragment
		int param = getArguments().getInt("PARAM");
		final int articleId = param;
		// A positive id selects article mode, with a header and a question form and no footer;
		// otherwise only the paging footer may be added.
		if (articleId > 0) {
			mHeaderView = inflater.inflate(R.layout.knowledge_related_article, listView, false);
			final ViewHolder holder = new ViewHolder();
			holder.title = (TextView) mHeaderView.findViewById(R.id.related_article_title);
			holder.photo = (ImageView) mHeaderView.findViewById(R.id.related_article_thumb);
			mHeaderView.setTag(holder);
			mHeaderView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			listView.addHeaderView(mHeaderView);
			// new question button
			View question = inflater.inflate(R.layout.knowledge_new_question, listView, false);
			holder.field = (EditText) question.findViewById(R.id.field);
			holder.button = (Button) question.findViewById(R.id.new_question);
			// Two-step listener: the first tap reveals the field, the second sends its text. It is
			// kept in the holder so onStart can reattach it after the sign-in listener replaced
			// it.
			holder.send = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Unipass unipass = Unipass.getInstance(getActivity());
					final boolean userLogged = unipass.isSessionValid();
					if (holder.field.getVisibility() != View.VISIBLE) {
						holder.field.setVisibility(View.VISIBLE);
						holder.field.setEnabled(userLogged);
						// A signed-out user gets a disabled field and a button that now starts
						// sign-in instead of sending.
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
						// Blank or whitespace-only text sends nothing; the user gets a toast and
						// focus returns to the field.
						if (content.trim().length() == 0) {
							Toast.makeText(getActivity(), R.string.error_no_question, Toast.LENGTH_SHORT).show();
							holder.field.requestFocus();
						} else {
							// Field and button are disabled while the send is pending, so further
							// taps do nothing until a callback re-enables them.
							holder.field.setEnabled(false);
							holder.button.setEnabled(false);
							holder.button.setText(R.string.sending_in_progress);
							mRefreshActionItem.showProgress(true);
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(holder.field.getWindowToken(), 0);
							QuoraDAO dao = QuoraDAO.getInstance();
							dao.sendQuestion(Session.getActiveSession(), articleId, content, new ContentDAO.Callback() {

								@Override
								public void onCompleted(int count) {
									// On success the form collapses and clears, and the article's
									// questions are requested again.
									holder.field.setVisibility(View.GONE);
									holder.field.setText("");
									holder.button.setEnabled(true);
									holder.button.setText(R.string.knowledge_new_question_btn);
									QuoraDAO dao = QuoraDAO.getInstance();
									dao.requestForQuestions(Session.getActiveSession(), articleId);
								}

								@Override
								public void onError(HelloRequestError error) {
									int errorResId = R.string.error_action_failed_no_internet;
									// A 401 code shows the authorization message; any other error
									// shows the no-internet message.
									if (error.getErrorCode() == HttpStatus.SC_UNAUTHORIZED) {
										errorResId = R.string.error_authorization_required;
									}
									Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
									// A failed send can be sent again.
									holder.field.setEnabled(true);
									holder.button.setEnabled(true);
									holder.button.setText(R.string.knowledge_commit_btn);
									mRefreshActionItem.showProgress(false);
								}
							});
						}
					}
				}
			};
			holder.button.setOnClickListener(holder.send);
			listView.addHeaderView(question);
		} else {

			QuoraDAO dao = QuoraDAO.getInstance();
			// The footer is added only while the DAO says more pages exist; the DAO instance and
			// its end flag are obtained through the singleton getInstance.
			if (!dao.isEndReached()) {
				mFooterView = inflater.inflate(R.layout.list_footer, listView, false);
				listView.addFooterView(mFooterView);
			}
		}
		setHasOptionsMenu(true);
		// Up navigation is shown only in article mode.
		getSupportActionBar().setDisplayHomeAsUpEnabled(articleId > 0);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The scroll listener is set once the list exists, so onScroll can start paging.
		getListView().setOnScrollListener(this);
		setListAdapter(mAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mHeaderView != null) {
			ViewHolder holder = (ViewHolder) mHeaderView.getTag();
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
		final MenuItem item = menu.findItem(R.id.refresh_button);
		mRefreshActionItem = (RefreshActionItem) item.getActionView();
		mRefreshActionItem.setMenuItem(item);
		mRefreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
		mRefreshActionItem.setRefreshActionListener(this);
	}

	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		int articleId = getArguments().getInt("PARAM");
		mRefreshActionItem.showProgress(true);
		ContentDAO.Callback callback = new ContentDAO.Callback() {

			@Override
			public void onError(HelloRequestError error) {
				// The response can arrive after the fragment has left its activity, so the toast
				// is skipped when there is none.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), R.string.error_content_not_avialable, Toast.LENGTH_SHORT).show();
				}
				mRefreshActionItem.showProgress(false);
			}

			@Override
			public void onCompleted(int count) {
				assertInternetAvailable();
				setDataLoaded();
				mRefreshActionItem.showProgress(false);
			}
		};

		QuoraDAO dao = QuoraDAO.getInstance();
		if (articleId > 0) {
			dao.requestForQuestions(Session.getActiveSession(), articleId, callback);
		} else {
			dao.requestForNew(Session.getActiveSession(), callback);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(Const.KNOWLEDGE_LOADER_ID);
		getLoaderManager().destroyLoader(Const.KNOWLEDGE_REFERENCE_LOADER_ID);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.title_knowledge);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row id is the question's _id, narrowed to int for the opened fragment. The header and
		// footer rows have a negative id and open nothing.
		if (id >= 0) {
			getFragmentListener().onFragmentOpened(KnowledgeFragment.class, (int) id);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		int articleId = args.getInt("PARAM");
		// The article loader reads the single article row whose id is appended to the URI.
		if (id == Const.KNOWLEDGE_REFERENCE_LOADER_ID) {
			Uri uri = ContentUris.withAppendedId(ArticleContract.Article.CONTENT_URI, articleId);
			loader = new CursorLoader(getActivity(), uri, REFERENCE_PROJECTION, null, null, null);
		} else {
			String selection = null;
			String[] selectionArgs = null;
			// Article mode binds the article id as a selection argument; the general list uses the
			// fixed visibility filter. Sorting puts the newest first and breaks timestamp ties by
			// _id.
			if (articleId > 0) {
				selection = "target_article_id=?";
				selectionArgs = new String[] { String.valueOf(articleId) };
			} else {
				selection = "meta_visible_on_list=1";
			}
			loader = new CursorLoader(getActivity(), KnowledgeContract.Quora.CONTENT_URI, QuestionListAdapter.PROJECTION, selection, selectionArgs,
					"created_at DESC, _id DESC");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int articleId = getArguments().getInt("PARAM");
		// The header is filled only when the article row exists; an empty article cursor matches
		// neither branch and changes nothing.
		if (loader.getId() == Const.KNOWLEDGE_REFERENCE_LOADER_ID && data.moveToFirst()) {
			ViewHolder holder = (ViewHolder) mHeaderView.getTag();
			holder.title.setText(data.getString(0));
			ImageManagerFactory.loadPhoto(getActivity(), holder.photo, data.getString(1), R.drawable.default_small);
		} else if (loader.getId() != Const.KNOWLEDGE_REFERENCE_LOADER_ID) {
			mRefreshActionItem.showProgress(false);
			mAdapter.swapCursor(data);
			// Network follow-ups run only when assertInternetAvailable returns true.
			if (assertInternetAvailable()) {
				QuoraDAO dao = QuoraDAO.getInstance();
				if (articleId > 0) { // if child fragment request for questions on related article
					// In article mode the network is asked only when nothing is stored and
					// progress still shows. For example, 0 rows with progress visible lead to
					// requestForQuestions with this fragment as callback; otherwise the data
					// counts as loaded.
					if (data.getCount() == 0 && isProgressVisible()) {
						dao.requestForQuestions(Session.getActiveSession(), articleId, this);
					} else {
						setDataLoaded();
					}
				} else {
					// In the general list the footer goes away once the end is reached. If the end
					// is reached with no footer left, the else branch runs, and it also handles
					// lists that are not at the end: an empty cursor asks for more, and rows mark
					// the data loaded.
					if (dao.isEndReached() && mFooterView != null) {
						getListView().removeFooterView(mFooterView);
						mFooterView = null;
					} else {
						if (data.getCount() == 0) {
							dao.requestForMore(Session.getActiveSession(), this);
						} else {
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		QuoraDAO dao = QuoraDAO.getInstance();
		// Each scroll event returns early while a request is pending or no pages remain, so one
		// load never starts twice.
		if (dao.isPendingRequest() || dao.isEndReached()) {
			return;
		}
		int articleId = getArguments().getInt("PARAM");
		// Paging applies only to the general list.
		if (articleId <= 0) {
			// Rows that are not questions are counted here. In the general list mHeaderView is
			// always null, so the count is 0 or 1, depending on the footer.
			int headers = 0;
			headers += (mFooterView == null) ? 0 : 1;
			headers += (mHeaderView == null) ? 0 : 2;
			if (totalItemCount > headers) {
				// Paging starts when the last visible row is within the last three rows. For
				// example, with 20 rows in total, the first visible at 10 and 8 visible, 18 > 17
				// requests more.
				if ((visibleItemCount + firstVisibleItem) > (totalItemCount - 3)) {
					dao.requestForMore(Session.getActiveSession(), this);
				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Holds the header and form views and the send listener; there is one instance per header,
	 * stored as its tag.
	 */
	private class ViewHolder {
		private View.OnClickListener send;
		private TextView title;
		private ImageView photo;
		private EditText field;
		private Button button;
	}

	@Override
	public void onCompleted(int count) {
		if (getView() != null) {
			setDataLoaded();
			if (count == 0) {
				getListView().removeFooterView(mFooterView);
				mFooterView = null;
			}
		}
	}

	@Override
	public void onError(HelloRequestError error) {
		if (getView() != null) {
			getListView().removeFooterView(mFooterView);
			mFooterView = null;
		}
	}

}
