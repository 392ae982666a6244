/*
 * Shows one question with its linked article, the question's own text and author, the list of its
 * answers, and a footer form for posting an answer. Loading runs in a chain. onCreate starts the
 * question loader, whose row fills the headers and the linked article id and type, and then starts
 * the answers loader. The answers cursor goes to the adapter, and if fewer rows are stored than
 * the question's answer count, answers are requested from the network. The question id is read
 * from the "PARAM" argument in each callback, and the ViewHolder tagged on the first header is
 * shared by view creation, onStart and the loader callback.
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

import java.util.Locale;

import pl.velvilin.android.common.Unipass;
import pl.velvilin.hellozdrowie.R;
import pl.velvilin.hellozdrowie.adapter.AnswerListAdapter;
import pl.velvilin.hellozdrowie.dao.ContentDAO;
import pl.velvilin.hellozdrowie.dao.QuoraDAO;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;
import pl.velvilin.hellozdrowie.dao.logic.Session;
import pl.velvilin.hellozdrowie.image.ImageManagerFactory;
import pl.velvilin.hellozdrowie.provider.ArticleContract;
import pl.velvilin.hellozdrowie.provider.KnowledgeContract;
import pl.velvilin.hellozdrowie.util.Const;
import pl.velvilin.hellozdrowie.util.DateTimeUtils;

/**
 * The fragment is the loader callback for both loaders, the DAO callback for answer fetches
 * started from onLoadFinished, and the refresh button's listener.
 */
public class KnowledgeFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, ContentDAO.Callback,
		RefreshActionItem.RefreshActionListener {
	@SuppressWarnings("unused")
	private static final String TAG = "KnowledgeFragment";

	/**
	 * Bundle keys under which the linked article id and type survive a state save.
	 */
	public static final String PARAM_TARGET_ARTICLE_ID = "PARAM_TARGET_ARTICLE_ID";
	public static final String PARAM_TARGET_ARTICLE_TYPE_ID = "PARAM_TARGET_ARTICLE_TYPE_ID";

	/**
	 * Indexes into REFERENCE_PROJECTION, so each must match the position of its name there; for
	 * example, index 3 reads "target_article_photo_url".
	 */
	private static final int TARGET_ARTICLE_ID_COLUMN = 0;
	private static final int TARGET_ARTICLE_TYPE_ID_COLUMN = 1;
	private static final int TARGET_ARTICLE_TITLE_COLUMN = 2;
	private static final int TARGET_ARTICLE_PHOTO_URL_COLUMN = 3;
	private static final int AUTHOR_COLUMN = 4;
	private static final int AUTHOR_POINTS_COLUMN = 5;
	private static final int AUTHOR_RANK_COLUMN = 6;
	private static final int CONTENT_COLUMN = 7;
	private static final int CREATED_AT_COLUMN = 8;
	private static final int ANSWERS_COUNT_COLUMN = 9;

	/**
	 * Used only by the question loader, and its order fixes the meaning of every *_COLUMN constant
	 * above.
	 */
	private static final String[] REFERENCE_PROJECTION = {
		"target_article_id",
		"target_article_type_id",
		"target_article_title",
		"target_article_photo_url",
		"author",
		"author_points",
		"author_rank",
		"content",
		"created_at",
		"answers_count" };

	/**
	 * The first header row, whose tag holds the ViewHolder; it is null until onCreateView has run.
	 */
	private View mHeaderView;

	private CursorAdapter mAdapter;

	/**
	 * Filled by the question row or restored in onCreate; while it is 0 the header click opens
	 * nothing.
	 */
	private int mTargetArticleId;
	private int mTargetArticleTypeId;
	/**
	 * The answer count stored with the question, compared against the number of answer rows to
	 * decide whether more must be fetched.
	 */
	private int mAnswersCount;

	/**
	 * Assigned in onCreateOptionsMenu, then used by the send, refresh and answer-loading paths.
	 */
	private RefreshActionItem mRefreshActionItem;

	/**
	 * Holder class for fragment view components
	 */
	private class ViewHolder {
		/**
		 * Kept so that onStart can put the form listener back after the guest path swapped in a
		 * login listener.
		 */
		private View.OnClickListener send;
		private TextView title;
		private ImageView photo;
		private TextView author;
		private TextView authorRank;
		private TextView date;
		private TextView content;
		/**
		 * field and button belong to the footer form, title and photo to the first header, and the
		 * other views to the second header.
		 */
		private EditText field;
		private Button button;
	}

	@Override
	protected boolean isChildFragment() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These restored values are replaced again as soon as the question loader delivers its
		// row.
		if (savedInstanceState != null) {
			mTargetArticleId = savedInstanceState
					.getInt(PARAM_TARGET_ARTICLE_ID);
			mTargetArticleTypeId = savedInstanceState
					.getInt(PARAM_TARGET_ARTICLE_TYPE_ID);
		}

		Bundle args = getArguments();
		// The arguments must be present; a missing "PARAM" key gives question id 0.
		int questionId = args.getInt("PARAM");

		// The adapter starts without a cursor and receives one through swapCursor in
		// onLoadFinished.
		mAdapter = new AnswerListAdapter(getActivity(), null, questionId);
		// loader for the question itself
		getLoaderManager().restartLoader(Const.KNOWLEDGE_QUESTION_LOADER_ID, args,
				this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PARAM_TARGET_ARTICLE_ID, mTargetArticleId);
		outState.putInt(PARAM_TARGET_ARTICLE_TYPE_ID, mTargetArticleTypeId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.knowledge_answers_list,
				container, false);
		// Final because the send listener scrolls this list.
		final ListView listView = (ListView) view.findViewById(android.R.id.list);

		Bundle args = getArguments();
		final int questionId = args.getInt("PARAM");

		View question = inflater.inflate(R.layout.knowledge_related_article,
				listView, false);
		// Rows appear in this order: article header, question row, answers from the adapter, then
		// the form footer.
		mHeaderView = question;
		final ViewHolder holder = new ViewHolder();
		holder.title = (TextView) question
				.findViewById(R.id.related_article_title);
		holder.photo = (ImageView) question
				.findViewById(R.id.related_article_thumb);
		question.setTag(holder);
		question.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before the question row arrives the id is still 0, so clicks on the header are
				// ignored.
				if (mTargetArticleId != 0) {
					// type 5 articles are opened as a gallery
					if (mTargetArticleTypeId == ArticleContract.TYPE_ID_GALLERY) {
						getFragmentListener().onFragmentOpened(
								ArticleGalleryFragment.class,
								mTargetArticleId);
					} else {
						getFragmentListener().onFragmentOpened(
								ArticleFragment.class, mTargetArticleId);
					}
				}
			}
		});
		listView.addHeaderView(question);

		View answer = inflater.inflate(R.layout.knowledge_answer_list_item,
				listView, false);
		// The question row reuses the answer item layout, minus its rank container.
		answer.findViewById(R.id.rank_container).setVisibility(View.GONE);
		holder.author = (TextView) answer.findViewById(R.id.author);
		holder.authorRank = (TextView) answer.findViewById(R.id.author_rank);
		holder.date = (TextView) answer.findViewById(R.id.date);
		holder.content = (TextView) answer.findViewById(R.id.content);
		listView.addHeaderView(answer);

		View newQuestion = inflater.inflate(R.layout.knowledge_new_question,
				listView, false);
		holder.field = (EditText) newQuestion
				.findViewById(R.id.field);
		holder.button = (Button) newQuestion.findViewById(R.id.new_question);
		// The button works in two stages: the first click reveals the field, or turns the form
		// into a login button for a guest, and a click while the field is visible validates and
		// sends.
		holder.send = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Unipass unipass = Unipass.getInstance(getActivity());
				final boolean userLogged = unipass.isSessionValid();
				if (holder.field.getVisibility() != View.VISIBLE) {
					holder.field.setVisibility(View.VISIBLE);
					if (!userLogged) {
						// user is not logged
						holder.field.setEnabled(false);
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
						// user is logged
						holder.button
								.setText(R.string.knowledge_commit_btn);
						// Selecting past the last position scrolls to the end so that the footer
						// field is on screen.
						listView.setSelection(listView.getCount() + 2);
						holder.field.requestFocus();
					}
				} else {
					final String content = holder.field.getText().toString();
					// Text that is empty or only whitespace is refused with a toast, and no
					// request is made.
					if (content.trim().length() == 0) {
						Toast.makeText(getActivity(), R.string.error_no_answer,
								Toast.LENGTH_SHORT).show();
						holder.field.requestFocus();
						return;
					}
					// The field and button stay disabled while the request runs, so a second tap
					// cannot send the answer twice.
					holder.field.setEnabled(false);
					holder.button.setEnabled(false);
					holder.button.setText(R.string.sending_in_progress);
					mRefreshActionItem.showProgress(true);

					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(holder.field.getWindowToken(),
							0);

					QuoraDAO dao = QuoraDAO.getInstance();
					// The answer is posted with the linked article id as well as the question id.
					dao.sendAnswer(Session.getActiveSession(),
							mTargetArticleId, questionId, content,
							new ContentDAO.Callback() {

								@Override
								public void onCompleted(int ticks) {
									// On success the form returns to its collapsed state; the
									// refresh progress is cleared by onLoadFinished each time
									// answers are delivered.
									holder.field.setVisibility(View.GONE);
									holder.field.setText("");
									holder.field.setEnabled(true);
									holder.button.setEnabled(true);
									holder.button
											.setText(R.string.knowledge_new_question_btn);

									QuoraDAO dao = QuoraDAO.getInstance();
									// This overload takes no callback, so the result is seen only
									// through the answers loader.
									dao.requestForAnswers(
											Session.getActiveSession(),
											questionId);
								}

								@Override
								public void onError(HelloRequestError error) {
									// The network message is the default, and only the
									// authorization-required code selects a different one.
									int errMsgId = R.string.error_action_failed_no_internet;
									if (error.getErrorCode() == HelloRequestError.AUTHORIZATION_REQUIRED_CODE) {
										errMsgId = R.string.error_authorization_required;
									}
									Toast.makeText(getActivity(), errMsgId,
											Toast.LENGTH_SHORT).show();
									// A failed send can be sent again.
									holder.field.setEnabled(true);
									holder.button.setEnabled(true);
									holder.button.setText(R.string.knowledge_commit_btn);
									mRefreshActionItem.showProgress(false);
								}
							});
				}
			}
		};
		holder.button.setOnClickListener(holder.send);
		listView.addFooterView(newQuestion);

		setListAdapter(mAdapter);

		setHasOptionsMenu(true);
		// Up navigation is shown only for a positive question id.
		getSupportActionBar().setDisplayHomeAsUpEnabled(questionId > 0);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each start resets the form to collapsed, with the answer hint, the violet background and
		// an enabled field, undoing the guest-login state.
		if (mHeaderView != null) {
			ViewHolder holder = (ViewHolder) mHeaderView.getTag();
			holder.field.setVisibility(View.GONE);
			holder.field.setHint(R.string.knowledge_answer_hint);
			holder.field.setEnabled(true);
			holder.button.setText(R.string.knowledge_new_answer_btn);
			holder.button.setBackgroundResource(R.drawable.btn_violet_bg);
			// The form sends again, also after the sign-in button replaced its listener.
			holder.button.setOnClickListener(holder.send);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);

		MenuItem refreshItem = menu.findItem(R.id.refresh_button);
		// The refresh menu item must declare a RefreshActionItem as its action view, or this cast
		// fails.
		mRefreshActionItem = (RefreshActionItem) refreshItem.getActionView();
		mRefreshActionItem.setMenuItem(refreshItem);
		mRefreshActionItem
				.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
		mRefreshActionItem.setRefreshActionListener(this);
	}

	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		// Refresh always requests answers, whatever the counts, and both callbacks hide the
		// progress again.
		mRefreshActionItem.showProgress(true);

		Bundle args = getArguments();
		int questionId = args.getInt("PARAM");
		QuoraDAO.getInstance().requestForAnswers(Session.getActiveSession(),
				questionId, new ContentDAO.Callback() {

					@Override
					public void onError(HelloRequestError error) {
						// The fragment may be detached when the error arrives, so the toast is
						// shown only while it has an activity.
						if (getActivity() != null) {
							Toast.makeText(getActivity(),
									R.string.error_content_not_avialable,
									Toast.LENGTH_SHORT).show();
						}
						mRefreshActionItem.showProgress(false);
					}

					@Override
					public void onCompleted(int ticks) {
						mRefreshActionItem.showProgress(false);
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both loaders end with the fragment, so neither delivers to it afterwards.
		getLoaderManager().destroyLoader(Const.KNOWLEDGE_ANSWERS_LOADER_ID);
		getLoaderManager().destroyLoader(Const.KNOWLEDGE_QUESTION_LOADER_ID);
	}

	@Override
	public void onResume() {
		// The title is set on every resume because another screen may have changed the activity
		// title.
		super.onResume();
		// restore title
		getActivity().setTitle(R.string.title_knowledge);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For question 42 the question loader reads CONTENT_URI/42, and any other id reads
		// CONTENT_URI/42/answers, sorted by rate and then newest first.
		Loader<Cursor> result = null;
		int articleId = args.getInt("PARAM");
		if (id == Const.KNOWLEDGE_QUESTION_LOADER_ID) {
			final Uri uri = ContentUris.withAppendedId(
					KnowledgeContract.Quora.CONTENT_URI, articleId);
			result = new CursorLoader(getActivity(), uri,
					REFERENCE_PROJECTION, null, null, null);
		} else {
			final Uri uri = KnowledgeContract.Quora.CONTENT_URI
					.buildUpon()
					.appendEncodedPath(String.valueOf(articleId))
					.appendEncodedPath("answers")
					.build();

			result = new CursorLoader(getActivity(), uri,
					AnswerListAdapter.PROJECTION, null, null,
					"rate DESC, created_at DESC");
		}
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Bundle args = getArguments();
		int questionId = args.getInt("PARAM");
		if (loader.getId() == Const.KNOWLEDGE_QUESTION_LOADER_ID) {
			// Only the first row is read; if the cursor is empty, the headers stay blank and the
			// answers loader never starts.
			boolean success = cursor.moveToNext();
			if (success) {
				mTargetArticleId = cursor
						.getInt(TARGET_ARTICLE_ID_COLUMN);
				mTargetArticleTypeId = cursor
						.getInt(TARGET_ARTICLE_TYPE_ID_COLUMN);
				String title = cursor
						.getString(TARGET_ARTICLE_TITLE_COLUMN);
				String photoUrl = cursor
						.getString(TARGET_ARTICLE_PHOTO_URL_COLUMN);
				// English locale makes the uppercasing independent of the device language, so, for
				// example, a Turkish locale would not turn "i" into a dotted capital.
				String author = cursor.getString(AUTHOR_COLUMN)
						.toUpperCase(Locale.ENGLISH);
				int authorPoints = cursor
						.getInt(AUTHOR_POINTS_COLUMN);
				String authorRank = cursor
						.getString(AUTHOR_RANK_COLUMN)
						.toUpperCase(Locale.ENGLISH);
				String content = cursor
						.getString(CONTENT_COLUMN);
				long timestamp = cursor
						.getLong(CREATED_AT_COLUMN);
				mAnswersCount = cursor.getInt(ANSWERS_COUNT_COLUMN);
				ViewHolder holder = (ViewHolder) mHeaderView.getTag();
				holder.title.setText(title);
				ImageManagerFactory.loadPhoto(getActivity(), holder.photo, photoUrl,
						R.drawable.default_small);
				holder.author.setText(author);
				// The rank text is compared ignoring case, although it has already been
				// uppercased.
				if ("ekspert".equalsIgnoreCase(authorRank)) {
					holder.authorRank.setText(authorRank);
					// experts get the highest background level
					holder.authorRank.getBackground().setLevel(1000000);
				} else {
					holder.authorRank.setText(authorRank + " " + authorPoints);
					// The drawable level equals the points; for example, 120 points shows rank "X
					// 120" at level 120 and takes the other text colour, while 50 and 150
					// themselves do not.
					holder.authorRank.getBackground().setLevel(authorPoints);
					
					// different text color for this points range
					if (authorPoints > 50 && authorPoints < 150) {
						holder.authorRank.setTextColor(getResources().getColor(R.color.rank_swojak_text_color));
					}
				}
				holder.content.setText(content);
				// created_at is in seconds and is scaled to milliseconds, so 1 becomes 1000.
				holder.date.setText(DateTimeUtils.getTimeDiffString(
						getActivity(), 1000L * timestamp));

				// loader for the answers
				getLoaderManager().restartLoader(
						Const.KNOWLEDGE_ANSWERS_LOADER_ID, args, this);
			}
		} else {
			// In the answers branch, a new delivery also ends any refresh or send progress.
			mRefreshActionItem.showProgress(false);
			mAdapter.swapCursor(cursor);

			QuoraDAO dao = QuoraDAO.getInstance();
			if (assertInternetAvailable()) {
				// For example, 3 stored rows against an answer count of 5 while the progress view
				// is showing triggers a fetch with this fragment as callback; otherwise the data
				// counts as loaded.
				if (cursor.getCount() < mAnswersCount &&
						isProgressVisible()) {
					dao.requestForAnswers(Session.getActiveSession(), questionId, this);
				} else {
					setDataLoaded();
				}
			}

			ViewHolder holder = (ViewHolder) mHeaderView.getTag();
			// The button label depends on whether the question already has any answer.
			holder.button
					.setText(cursor.getCount() == 0 ?
							R.string.knowledge_new_answer_btn
							: R.string.knowledge_new_better_answer_btn);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onCompleted(int ticks) {
		// The answer fetch can finish after the view is gone, and then nothing is updated.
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
}
