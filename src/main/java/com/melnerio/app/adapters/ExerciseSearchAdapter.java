/*
 * Backs an exercise picker list: an AsyncTaskLoader reads non-hidden exercises and their aliases
 * from the exercise provider, setData takes the resulting ExerciseItem array, and the adapter
 * shows it either flat or grouped under first-letter section headers for fast scrolling. A query
 * runs the Filter, which first collects exercises whose name or tokens contain the query, then
 * ranks the rest using common-substring checks, token hits and LevenshteinDistance scores sorted
 * into buckets. publishResults copies the winners into the front of the shared mItems buffer.
 * While filtered, headers disappear and list positions index mItems directly; otherwise positions
 * interleave headers and items. Row taps are reported by passing event objects to SpaceShip.hail.
 */
package com.melnerio.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.SparseArrayCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.db.providers.ExerciseProvider;
import com.melnerio.app.db.tasks.DatabaseTask;
import com.melnerio.app.ui.FontView;
import com.melnerio.app.utils.LevenshteinDistance;
import com.melnerio.app.utils.PicassoHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.holoeverywhere.widget.Toast;

public class ExerciseSearchAdapter extends BaseAdapter implements Filterable, SectionIndexer {
	/**
	 * Used as the initial capacity of result collections, as the stop point of the plain substring
	 * scan and as the upper limit on fuzzy additions; direct and fuzzy matches together can still
	 * exceed it.
	 */
	private final static int MAX_FILTERED_COUNT = 50;

    /**
     * The character class is a range from space to '/', so queries and names split on space,
     * hyphen, comma, period, slash and the other characters in that range.
     */
    private final static String TOKEN_SPLIT_REGEX = "[ -/]";

	/**
	 * Minimum longest-common-substring length between the query and an item's name or tokens for
	 * the item to stay a fuzzy candidate.
	 */
	public final static int SANITY_THRESHOLD = 3;

	/**
	 * Width of a score bucket; only buckets 0 to 9 are drained, so fuzzy scores of 300 or more are
	 * never shown.
	 */
	public final static int BUCKET_SIZE = 30;

	/**
	 * Tokens shorter than this are dropped from fuzzy token lists, and the fuzzy path runs only
	 * when the first query token reaches this length.
	 */
	public final static int MIN_LEVENSHTIEN_LENGTH = 3;

	private String mSearchQuery;

	/**
	 * Number of leading entries of mItems that are shown; after a filter it is the match count,
	 * and entries beyond it are stale.
	 */
	private int mItemCount;

	/**
	 * The unsorted copy keeps load order for restoring a flat list, the name-sorted copy backs
	 * sections, and the score-sorted copy drives filtering so higher ranked items are met first.
	 */
	private ExerciseItem[] mItemsUnsorted;
	private ExerciseItem[] mItemsSortedByName;
	private ExerciseItem[] mItemsSortedBySearchScore;
	/**
	 * Display buffer with the same length as the data; publishResults overwrites it in place
	 * rather than replacing it.
	 */
	private ExerciseItem[] mItems;

	private SparseArrayCompat<ExerciseItem> mItemsById;
	/**
	 * Lowercase tokens of each item's name and aliases keyed by id, built lazily by initFilter and
	 * discarded by setData so they follow the current data.
	 */
	private SparseArrayCompat<String[]> mFuzzyTokensById;
	private boolean mIsFiltered;

	private String[] mSections;
	/**
	 * List position of each header, ascending and already counting earlier headers, which
	 * isSection's binary search relies on.
	 */
	private int[] mSectionPositions;

	private LayoutInflater mInflater;

	public final static int VIEW_TYPE_CHILD = 0;
	public final static int VIEW_TYPE_SECTION = 1;

	public ExerciseSearchAdapter(Context context) {
		super();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public Object getItem(int position) {
		// With headers, a list position maps back to an item index by subtracting its section
		// number plus one, e.g. headers at 0 and 3 put position 4 in section 1, giving mItems[2].
		if (!mIsFiltered && mSections != null) {
			if (isSection(position)) {
				int sectionNum = getSectionForPosition(position);
				return mSections[sectionNum];
			} else {
				int sectionNum = getSectionForPosition(position);
				int itemPos = (position - sectionNum - 1);
				return mItems[itemPos];
			}
		} else {
			return mItems[position];
		}
	}

	@Override
	public long getItemId(int position) {
		if (isSection(position)) {
			// Headers get the negated list position as their id.
			return -position;
		} else {
			ExerciseItem item = (ExerciseItem) getItem(position);
			return item.getId();
		}
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep recycled convertViews matched to their layout, so the ViewHolder and
		// SectionViewHolder tag casts in binding line up.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_CHILD;
	}

	@Override
	public int getCount() {
		// Headers add to the count only when unfiltered, e.g. 3 items under sections A and B give
		// 5 rows.
		return mItemCount + ((!mIsFiltered && mSections != null)
				? mSections.length
				: 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		int itemType = getItemViewType(position);

		View view = convertView;
		switch (itemType) {
		case VIEW_TYPE_CHILD:
			if (view == null) {
				view = createExerciseView(context, parent);
			}

			bindView(view, context, (ExerciseItem) getItem(position));

			break;
		case VIEW_TYPE_SECTION:
			if (view == null) {
				view = createSeparatorView(context, parent);
			}

			bindSeparatorView(context, view,
					mSections[getSectionForPosition(position)]);
			break;
		default:
			throw new RuntimeException();
		}

		return view;
	}

	@Override
	public Object[] getSections() {
		// Returning null while filtered hides the fast-scroll index, since filtered positions have
		// no headers.
		return mIsFiltered ? null : mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (mIsFiltered || mSections == null) return 0;

		int pos = 0;
		// Requests past the last section clamp to the last header.
		section = Math.min(section, mSectionPositions.length - 1);
		pos = mSectionPositions[section];
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (mSections != null) {
			int numSections = 0;
			// Counts header starts after the first that lie at or before the position; with
			// headers at 0 and 3, positions 0 to 2 give 0 and 3 onward give 1.
			for (int i = 1; i < mSectionPositions.length; i++) {
				if (position >= mSectionPositions[i]) {
					numSections++;
				}
			}
			return numSections;
		} else {
			return 0;
		}
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	/**
	 * Per the Android Filter contract, performFiltering runs on a worker thread and only reads
	 * adapter state (apart from the lazy token table), while publishResults runs on the UI thread
	 * and writes mItems, mItemCount and mIsFiltered.
	 */
	private Filter mFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence queryText) {
			FilterResults results = new FilterResults();

			if (mItems != null) {
				// The token table is built on first use after each setData, which resets it to
				// null.
				if (mFuzzyTokensById == null) {
					initFilter();
				}

				String searchText = null;
				if (queryText != null) {
					// A null or blank query leaves results.values null, which makes publishResults
					// restore the full list.
					searchText = queryText.toString().toLowerCase().trim();
				}

				if (searchText != null && searchText.length() > 0) {
					ArrayList<ExerciseItem> filteredItems =
							new ArrayList<ExerciseItem>(MAX_FILTERED_COUNT);

					// With a minimum length of 0, a multi-token query keeps every token
					// lowercased, including empty ones from adjacent separators.
					String[] filterTokens = filterTokens(searchText.split(TOKEN_SPLIT_REGEX),
							0);

					// Drops tokens under three characters, e.g. "db row" becomes ["row"]; if none
					// qualify the first token is kept, e.g. "db x" gives ["db"].
					String[] filterTokensFuzzy = filterTokens(filterTokens, MIN_LEVENSHTIEN_LENGTH);

					ExerciseItem autoResolved = null;

					// Short queries such as "ab", or ones whose surviving token is short, take the
					// plain substring path further down.
					if (filterTokensFuzzy.length > 0 && filterTokensFuzzy[0].length()
							>= MIN_LEVENSHTIEN_LENGTH) {
						SparseArrayCompat<LinkedList<ExerciseItem>> scoreLookup =
								new SparseArrayCompat<LinkedList<ExerciseItem>>(MAX_FILTERED_COUNT);
						SparseBooleanArray filteredItemIds =
								new SparseBooleanArray(MAX_FILTERED_COUNT);

						// First, take care of the case when a filter keyword is a direct match for
						// one or more exercise names.
						for (ExerciseItem item : mItemsSortedBySearchScore) {
							String[] itemTokens = mFuzzyTokensById.get(item.getId());
							if (item.getLowercaseName().contains(searchText)
									|| StringHelper.arrayContains(itemTokens, searchText, true)) {
								filteredItems.add(item);
								filteredItemIds.put(item.getId(), true);

								// Items are scanned best search score first, so the first direct
								// match is the highest ranked and becomes autoResolved.
								if (autoResolved == null) {
									autoResolved = item;
								}
							}
						}

						// The best direct match's own name tokens are appended to the query, so
						// later substring and distance checks favour items resembling it; e.g.
						// "bench" matching "Bench Press" yields searchText "bench bench press" and
						// tokens ending in "bench", "press".
						if (autoResolved != null) {
							String[] autoResolvedParts = filterTokens(autoResolved.getLowercaseName()
									.split(TOKEN_SPLIT_REGEX), MIN_LEVENSHTIEN_LENGTH);

							for (String part : autoResolvedParts) {
								filterTokensFuzzy = StringHelper.arrayAppend(filterTokensFuzzy, part);
								filterTokens = StringHelper.arrayAppend(filterTokens, part);
								searchText += " " + part;
							}
						}

						LinkedList<ExerciseItem> fuzzyMatches = new LinkedList<ExerciseItem>();

						for (ExerciseItem item : mItemsSortedBySearchScore) {
							// Direct matches were already added in the first pass.
							if (filteredItemIds.get(item.getId())) continue;
							// Sanity check for certain substring matches
							String[] itemTokens = mFuzzyTokensById.get(item.getId());

							int fuzzyMatchLength = StringHelper.getLongestCommonSubstringLength(
									searchText, item.getLowercaseName());

							for (String token : itemTokens) {
								int l = StringHelper.getLongestCommonSubstringLength(
										searchText, token);
								fuzzyMatchLength = Math.max(fuzzyMatchLength, l);
							}

							// Items sharing no run of at least three characters with the extended
							// query are dropped before any distance scoring.
							if (fuzzyMatchLength < SANITY_THRESHOLD) continue;

							// Items containing the extended query or having it as an alias are
							// added outright; the rest wait for token and distance scoring.
							if (item.getLowercaseName().contains(searchText)
									|| StringHelper.arrayContains(item.getAliases(), searchText, true)) {
 								if (autoResolved != null && item.getId() == autoResolved.getId()) {
									continue;
								}

								filteredItems.add(item);
								filteredItemIds.put(item.getId(), true);
							} else {
								fuzzyMatches.addLast(item);
							}
						}

						// Fuzzy candidates are visited in search-score order, so within a bucket
						// the better ranked item comes first.
						for (ExerciseItem item : fuzzyMatches) {
							String[] itemTokens = mFuzzyTokensById.get(item.getId());

							// In this scenario, count the total number of tokens that match
							// full sub-strings of the user's search.  If the # of tokens is
							// the same as the number of matched tokens, then we automatically
							// add it to the filtered list.
							int tokenSubStringMatches = 0;
							boolean didHitAllTokens = false;

							// Only multi-token queries can qualify an item by hitting every token;
							// a single-token query always goes to scoring.
							if (filterTokens.length > 1) {
								tokenSubStringMatches += countMatches(item, filterTokens);

								if (tokenSubStringMatches == filterTokens.length) {
									didHitAllTokens = true;
									if (!filteredItems.contains(item)) {
										filteredItems.add(item);
									}
								}
							}

							if (!didHitAllTokens) {
								// Lower scores are closer matches.
								int minScore = calculateScore(filterTokensFuzzy, itemTokens);

								// If we've matched one or more tokens, boost the score accordingly.
								if (tokenSubStringMatches > 0) {
									// Partial token hits lower the score, e.g. score 120 with 1
									// hit over 2 item tokens gives hitPercentage 0.5, boost 51,
									// and final score 69.
									float hitPercentage = (float) tokenSubStringMatches / itemTokens.length;
									double boost = 0.85 * minScore * hitPercentage;
									minScore -= (int) (boost);
								}

								// Bucket index is score divided by 30 after clamping negatives to
								// 0, e.g. 69 lands in bucket 2.
								int range = Math.max(minScore, 0) / BUCKET_SIZE;

								if (scoreLookup.get(range) == null) {
									scoreLookup.put(range, new LinkedList<ExerciseItem>());
								}

								scoreLookup.get(range).addLast(item);
							}

							// Stops once direct and all-token matches pass the cap, leaving the
							// remaining candidates unscored.
							if (filteredItems.size() > MAX_FILTERED_COUNT) {
								break;
							}
						}

						// With direct matches the fuzzy allowance scales with them, e.g. 2 direct
						// matches allow min(50, 2*5+10) = 20 fuzzy items; with none it is 50.
						int maxFuzzyCount = MAX_FILTERED_COUNT;

						if (filteredItems.size() > 0) {
							maxFuzzyCount = Math.min(MAX_FILTERED_COUNT,
									filteredItems.size() * 5 + 10);
						}

						if (maxFuzzyCount > 0) {
							ArrayList<ExerciseItem> fuzzyFiltered =
									new ArrayList<ExerciseItem>(maxFuzzyCount);
							int bucket = 0;

							// Buckets are drained lowest first, so closer matches fill the
							// allowance before weaker ones.
							for (; fuzzyFiltered.size() < maxFuzzyCount
									&& bucket < (10); bucket++) {
								LinkedList<ExerciseItem> curLinkedList = scoreLookup.get(bucket);

								if (curLinkedList != null) {
									while (!curLinkedList.isEmpty()
											&& fuzzyFiltered.size() < maxFuzzyCount) {
										ExerciseItem item = curLinkedList.pollFirst();
										fuzzyFiltered.add(item);
									}
								}
							}

							// Fuzzy results always follow the direct and all-token matches in the
							// list.
							filteredItems.addAll(fuzzyFiltered);
						}
					} else {
						// Plain path: substring match on the name or aliases only, stopping at 50
						// items.
						for (ExerciseItem item : mItemsSortedBySearchScore) {
							if (item.getLowercaseName().contains(searchText)
									|| StringHelper.arrayContains(item.getAliases(), searchText, true)) {
								filteredItems.add(item);

								if (filteredItems.size() >= MAX_FILTERED_COUNT) {
									break;
								}
							}
						}
					}

					// When nothing matched, values stays null and publishResults restores the full
					// list rather than showing an empty one.
					if (filteredItems.size() > 0) {
						ExerciseItem[] itemArray = new ExerciseItem[filteredItems.size()];
						filteredItems.toArray(itemArray);
						results.values = itemArray;
						results.count = itemArray.length;
					}
				}
			}

			return results;
		}

		// Builds each item's fuzzy tokens from its name and every alias, each filtered to tokens
		// of three or more characters and lowercased.
		private void initFilter() {
			Pattern p = Pattern.compile(TOKEN_SPLIT_REGEX);
			mFuzzyTokensById = new SparseArrayCompat<String[]>(mItems.length);

			for (ExerciseItem item : mItems) {
				String[] nameTokens = p.split(item.getName());
				String[] fuzzyTokens = filterTokens(nameTokens, MIN_LEVENSHTIEN_LENGTH);

				if (item.getAliases() != null) {
					String[] aliasTokens;

					for (String alias : item.getAliases()) {
						aliasTokens = p.split(alias);
						aliasTokens = filterTokens(aliasTokens, MIN_LEVENSHTIEN_LENGTH);

						for (String token : aliasTokens) {
							fuzzyTokens = StringHelper.arrayAppend(fuzzyTokens, token);
						}
					}
				}

				mFuzzyTokensById.put(item.getId(), fuzzyTokens);
			}
		}

		// A token array of one element is returned as the same array with that element lowercased
		// in place; longer arrays yield a new array of the kept, lowercased tokens, never empty
		// when input is non-empty.
		private String[] filterTokens(String[] tokens, int minLength) {
			String[] resultsOut = tokens;
			if (tokens.length > 1) {
				String[] tokensFiltered = new String[tokens.length];
				int fuzzyCount = 0;

				for (String subToken : tokens) {
					if (subToken.length()
							>= minLength) {
						tokensFiltered[fuzzyCount++] = subToken.toLowerCase();
					}
				}

				if (fuzzyCount == 0 && tokens.length > 0) {
					tokensFiltered[fuzzyCount++] = tokens[0].toLowerCase();
				}

				resultsOut = new String[fuzzyCount];
				System.arraycopy(tokensFiltered, 0, resultsOut, 0, resultsOut.length);
			} else if (resultsOut.length > 0) {
				resultsOut[0] = resultsOut[0].toLowerCase();
			}

			return resultsOut;
		}

		// Sums, over query tokens, the smallest distance to any item token as a percentage of the
		// query token length, e.g. "benc" against "bench" at distance 1 scores 25.
		private int calculateScore(String[] filterTokensFuzzy, String[] itemTokens) {
			int score = 0;

			for (String filterToken : filterTokensFuzzy) {
				int maxSubscore = Integer.MAX_VALUE;

				if (filterToken != null) {
					int curMax = Integer.MAX_VALUE;
					int minScore = Integer.MAX_VALUE;
					int filterTokenLength = filterToken.length();
					for (String nameToken : itemTokens) {
						if (nameToken != null) {
							int distance = LevenshteinDistance.computeDistance(
									filterToken, nameToken);

							curMax = Math.min(curMax, distance);

							// curMax is a running minimum, so minScore ends as the percentage for
							// the closest item token.
							int scoreLoc = ((int) (((curMax / (float) (filterTokenLength))
									* 100.0f)));

							minScore = Math.min(minScore, scoreLoc);
						}
					}

					maxSubscore = Math.min(minScore, maxSubscore);
					score += maxSubscore;
				}
			}

			return score;
		}

		// Counts query tokens found inside the lowercase name or among the aliases.
		private int countMatches(ExerciseItem item, String[] tokens) {
			int matchCount = 0;

			for (String token : tokens) {
				if (item.getLowercaseName().contains(token)
						|| StringHelper.arrayContains(item.getAliases(), token, true)) {
					matchCount++;
				}
			}

			return matchCount;
		}

		@Override
		protected void publishResults(CharSequence query, FilterResults results) {
			if (mItems != null) {
				mSearchQuery = query.toString();

				// No results means no query or no match; mItems is reset to name order when
				// sections exist, otherwise to load order.
				if (results.values == null) {
					if (mSections != null) {
						System.arraycopy(
								mItemsSortedByName, 0,
								mItems, 0,
								mItems.length);
					} else {
						System.arraycopy(
								mItemsUnsorted, 0,
								mItems, 0,
								mItems.length);
					}

					mItemCount = mItems.length;
					mIsFiltered = false;
				} else {
					mIsFiltered = true;

					ExerciseItem[] filteredItems = (ExerciseItem[]) results.values;

					// Filtered items go into the front of mItems; mItemCount hides whatever
					// remains after them.
					System.arraycopy(
							filteredItems, 0,
							mItems, 0,
							filteredItems.length);

					mItemCount = filteredItems.length;
				}

				// Also runs after the filter clears, so the list redraws with headers restored.
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Returns a loader for use with a LoaderManager; the results are meant to be handed to
	 * setData.
	 */
	public static Loader<ExerciseItem[]> getLoader(Context context, Uri contentUri,
			String extraSelection, String[] extraSelectionArgs, String sortOrder) {
		return new DataLoader(context, contentUri, extraSelection, extraSelectionArgs, sortOrder);
	}

	/**
	 * Caches its last result in mResults so a restart delivers it without querying again.
	 */
	private static class DataLoader extends AsyncTaskLoader<ExerciseItem[]> {
		private Uri mContentUri = ExerciseProvider.Exercises.CONTENT_URI;
		private String[] mSelectionArgs;
		private String mSelection;
		private String mSortOrder = null;

		ExerciseItem[] mResults = null;

		public DataLoader(Context context, Uri contentUri, String extraSelection,
				String[] extraSelectionArgs, String sortOrder) {
			super(context);
			// Hidden exercises are always excluded; any extra selection is ANDed onto that
			// condition.
			StringBuilder builder = new StringBuilder("IsHidden")
				.append("=0");
			if (extraSelection != null) {
				builder.append(" AND ").append(extraSelection);
			}
			mSelection = builder.toString();
			mSelectionArgs = extraSelectionArgs;

			if (contentUri != null) {
				mContentUri = contentUri;
			}
			mSortOrder = sortOrder;
		}

		@Override
		protected void onStartLoading() {
			// Delivers the cached array if loaded, otherwise starts a background load.
			if (mResults != null) {
				deliverResult(mResults);
			} else {
				forceLoad();
			}
		}

		@Override
		public ExerciseItem[] loadInBackground() {
			ExerciseItem[] results = null;

			// Aliases are loaded first into an id-keyed lookup so each exercise row can pick up
			// its aliases in one pass.
			Cursor aliasCursor = DatabaseTask.query(ExerciseProvider.ExerciseAliases.CONTENT_URI,
					new String[] {
							"ExerciseId",
							"alias" },
					null,
					null,
					null);
			SparseArrayCompat<ArrayList<String>> aliasLookup =
					new SparseArrayCompat<ArrayList<String>>(aliasCursor.getCount());
			if (aliasCursor.moveToFirst()) {
				int idCol = aliasCursor.getColumnIndex("ExerciseId");
				int aliasCol = aliasCursor.getColumnIndex("alias");
				do {
					int exerciseId = aliasCursor.getInt(idCol);
					String alias = aliasCursor.getString(aliasCol);
					// Null alias values are skipped, so an exercise without aliases gets a null
					// alias array.
					if (alias != null) {
						ArrayList<String> aliasList = aliasLookup.get(exerciseId);

						if (aliasList == null) {
							aliasList = new ArrayList<String>(4);
							aliasLookup.put(exerciseId, aliasList);
						}

						aliasList.add(alias);
					}
				} while (aliasCursor.moveToNext());
			}
			aliasCursor.close();

			Cursor cursor = DatabaseTask.query(
					mContentUri,
					ExerciseProvider.Exercises.PROJECTION_EXERCISE_SEARCH,
					mSelection,
					mSelectionArgs,
					mSortOrder);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex("ExerciseName");
					int idIndex = cursor.getColumnIndex("ExerciseId");
					int imageMediumUrlIndex = cursor.getColumnIndex("ImageMediumUrl");
					int searchScoreIndex = cursor.getColumnIndex("SearchScore");
					// Image and search score columns are optional; missing ones give a null image
					// URL and a score of 0.
					boolean hasSearchScore = searchScoreIndex != -1;

					ArrayList<ExerciseItem> userExercises = new ArrayList<ExerciseItem>(
							cursor.getCount());

					String[] aliasToArrayDummy = new String[0];

					do {
						String name = cursor.getString(nameIndex);
						int id = cursor.getInt(idIndex);
						String imageMediumUrl = imageMediumUrlIndex == -1 ? null : cursor.getString(imageMediumUrlIndex);
						double searchScore = hasSearchScore ? cursor.getDouble(searchScoreIndex) : 0;
						// The zero-length array only supplies the element type; toArray allocates
						// a correctly sized one.
						String[] aliases = aliasLookup.get(id) == null
								? null : aliasLookup.get(id).toArray(aliasToArrayDummy);

						userExercises.add(new ExerciseItem(id, name, aliases,
								searchScore, imageMediumUrl));
					} while (cursor.moveToNext());

					results = new ExerciseItem[userExercises.size()];
					userExercises.toArray(results);
				}
				cursor.close();
			}

			// A null result, from a null or empty cursor, is cached as well, so onStartLoading
			// will load again.
			mResults = results;
			return results;
		}
	}

	/**
	 * Replaces all item arrays, discards the fuzzy tokens and sections, then re-runs the saved
	 * query so a visible filter follows the new data.
	 */
	public void setData(ExerciseItem[] data, boolean useSections) {
		if (data != null) {
			mItemsUnsorted = Arrays.copyOf(data, data.length);
			mItems = Arrays.copyOf(data, data.length);
			mItemCount = mItems.length;
			mItemsById = new SparseArrayCompat<ExerciseItem>(mItems.length);
			for (ExerciseItem item : data) {
				mItemsById.put(item.getId(), item);
			}
			mItemsSortedByName = Arrays.copyOf(data, data.length);
			Arrays.sort(mItemsSortedByName, new ExerciseItem.NameComparator());

			mItemsSortedBySearchScore = Arrays.copyOf(data, data.length);
			Arrays.sort(mItemsSortedBySearchScore, new ExerciseItem.SearchScoreComparator());
			mFuzzyTokensById = null;
			mSections = null;
			mSectionPositions = null;

			// Section mode reorders mItems by name so header positions line up with items.
			if (useSections) {
				System.arraycopy(
						mItemsSortedByName, 0,
						mItems, 0,
						mItems.length);
				initSections();
			}

			if (!StringHelper.isNullOrEmpty(mSearchQuery)) {
				mFilter.filter(mSearchQuery);
			} else {
				notifyDataSetChanged();
			}
		} else {
			// Null data clears everything, leaving an empty list with no sections.
			mItemCount = 0;
			mItemsSortedByName = mItemsSortedBySearchScore = mItems
					= mItemsUnsorted = null;
			mItemsById = null;
			mFuzzyTokensById = null;
			mSections = null;
			mSectionPositions = null;

			notifyDataSetChanged();
		}
	}

	/**
	 * Groups the name-sorted items by uppercase first letter; each header position is the item
	 * index plus the headers before it, e.g. Ab, Ac, Ba give headers at 0 and 3. Empty data leaves
	 * mSections null, so the list shows no headers.
	 */
	private void initSections() {
		if (mItemsSortedByName.length > 0) {
			ArrayList<String> sections = new ArrayList<String>(40);
			ArrayList<Integer> positions = new ArrayList<Integer>(40);

			char curSection = mItemsSortedByName[0].getName().toUpperCase().charAt(0);
			sections.add(Character.toString(curSection).toUpperCase());
			positions.add(0);

			int offset = 1;

			for (int i = 1; i < mItemsSortedByName.length; i++) {
				ExerciseItem item = mItemsSortedByName[i];
				char temp = item.getName().toUpperCase().charAt(0);

				if (temp != curSection) {
					curSection = temp;
					sections.add(Character.toString(curSection));
					positions.add(i + (offset++));
				}
			}

			mSections = new String[sections.size()];
			mSectionPositions = new int[positions.size()];
			sections.toArray(mSections);
			int i = 0;
			for (int pos : positions) {
				mSectionPositions[i++] = pos;
			}
		}
	}

	/**
	 * True only for header positions when unfiltered; positions ascend, which the binary search
	 * needs.
	 */
	protected boolean isSection(int position) {
		return !mIsFiltered &&
				(mSections != null
					&& Arrays.binarySearch(mSectionPositions, position) >= 0);
	}

	protected void bindSeparatorView(Context context, View view, String section) {
		SectionViewHolder holder = (SectionViewHolder) view.getTag();
		holder.sectionName.setText(section);
	}

	protected View createSeparatorView(Context context, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.item_search_header, parent, false);
		SectionViewHolder holder = new SectionViewHolder(view);
		view.setTag(holder);
		return view;
	}

	protected View createExerciseView(Context context, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.item_search, parent, false);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);
		return view;
	}

	/**
	 * Listeners are reset on every bind because rows are recycled and would otherwise act on an
	 * earlier exercise.
	 */
	protected void bindView(View view, final Context context, final ExerciseItem data) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		final String exerciseName = data.getName();
		setHighlightedText(exerciseName, mSearchQuery, holder.fontName);

		final String[] aliases = data.getAliases();
		if (aliases != null) {
			StringBuilder builder = new StringBuilder();
			builder.append('(');
			int i = 0;

			for (String alias : aliases) {
				if (i > 0) {
					builder.append(',').append(' ');
				}
				builder.append(alias);
				i++;
			}

			builder.append(')');

			// Aliases appear as one line in the form "(a, b)", highlighted against the same query
			// as the name.
			setHighlightedText(builder.toString(), mSearchQuery, holder.fontAliases);
			holder.fontAliases.setVisibility(View.VISIBLE);
		} else {
			holder.fontAliases.setVisibility(View.GONE);
		}

		String imageMediumUrl = data.getImageUrl();
		PicassoHelper.withExercise(context,
				imageMediumUrl)
				.into(holder.imageView);
		final long exerciseId = data.getId();

		// The plus button reports the exercise id, and a long press shows a hint toast instead of
		// adding.
		holder.plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SpaceShip.hail(new AddExerciseEvent(exerciseId));
			}
		});

		holder.plusButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(context, R.string.choose_exercise_add_exercise,
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		// A row tap reports the image view with the id and name, so a receiver can use the view.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SpaceShip.hail(new ChooseExerciseClickEvent(holder.imageView,
						exerciseId, exerciseName));
			}
		});
	}

	/**
	 * Highlights the first occurrence of the whole query; if absent, for each space-separated
	 * query part it highlights the first occurrence of the longest common substring when that is
	 * longer than one character.
	 */
	private void setHighlightedText(String text, String search, FontView fontName) {
		fontName.setText(text);

		if (!StringHelper.isNullOrEmpty(search)) {
			String searchName = text.toLowerCase();
			String[] searchParts = search.toLowerCase().split(" ");
			SpannableString spString = new SpannableString(text);
			int index = searchName.indexOf(search.toLowerCase());
			if (index != -1) {
				int color = fontName.getContext().getResources().
						getColor(R.color.fitcolor_blue);
				spString.setSpan(new ForegroundColorSpan(color),
						index,
						index + search.length(),
						0);
				fontName.setText(spString);
			} else {
				for (String searchPart : searchParts) {
					String subSearchText = StringHelper.getLongestCommonSubstring(searchName, searchPart);
					if (subSearchText.length() > 1) {
						index = searchName.indexOf(subSearchText);
						if (index != -1) {
							int color = fontName.getContext().getResources()
									.getColor(R.color.fitcolor_blue);
							spString.setSpan(new ForegroundColorSpan(color),
									index,
									index + subSearchText.length(),
									0);
							fontName.setText(spString);
						}
					}
				}
			}
		}
	}

	/**
	 * Event passed to SpaceShip.hail when a row's plus button is tapped.
	 */
	public static class AddExerciseEvent {
		private long exerciseId;

		public AddExerciseEvent(long exerciseId) {
			this.exerciseId = exerciseId;
		}

		public long getExerciseId() {
			return exerciseId;
		}
	}

	/**
	 * Event passed to SpaceShip.hail when a row is tapped, carrying the row's image view.
	 */
	public static class ChooseExerciseClickEvent {
		private long exerciseId;
		private View view;
		private String exerciseName;

		public ChooseExerciseClickEvent(View view,
				long exerciseId, String exerciseName) {
			this.exerciseId = exerciseId;
			this.exerciseName = exerciseName;
			this.view = view;
		}

		public long getExerciseId() {
			return exerciseId;
		}

		public String getExerciseName() {
			return exerciseName;
		}

		public View getView() {
			return view;
		}
	}

	private static class ViewHolder {
		FontView fontName;
		FontView fontAliases;
		ImageView imageView;
		ImageButton plusButton;

		public ViewHolder(View view) {
			imageView = (ImageView) view.findViewById(R.id.image_view_search_list_item);
			fontName = (FontView) view.findViewById(R.id.font_view_title_search_list_item);
			fontAliases = (FontView) view.findViewById(R.id.font_view_alias_search_list_item);
			// Alias line starts hidden; bindView shows it only for items with aliases.
			fontAliases.setVisibility(View.GONE);
			plusButton = (ImageButton) view.findViewById(R.id.button_add_exercise);
		}
	}

	private static class SectionViewHolder {
		TextView sectionName;

		public SectionViewHolder(View view) {
			sectionName = (TextView) view.findViewById(R.id.font_view_group_section);
		}
	}

	/**
	 * Immutable from outside; the lowercase name is computed once so filtering avoids repeated
	 * conversion, which requires a non-null name.
	 */
	public static class ExerciseItem {
		private int mId;
		private String mName;
		private String[] mAliases;
		private double mSearchRank;
		private String mNameLowercase;
		private String mImageUrl;

		private ExerciseItem(int id, String name, String[] aliases,
				double searchRank, String imageUrl) {
			mId = id;
			mName = name;
			mAliases = aliases;
			mSearchRank = searchRank;
			mImageUrl = imageUrl;
			mNameLowercase = mName.toLowerCase();
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public String[] getAliases() {
			return mAliases;
		}

		public double getSearchRank() {
			return mSearchRank;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		public String getLowercaseName() {
			return mNameLowercase;
		}

		private void addAlias(String alias) {
			if (alias != null) {
				mAliases = StringHelper.arrayAppend(mAliases, alias);
			}
		}

		@Override
		public String toString() {
			return mName + " [id=" + mId + ", searchScore=" + mSearchRank + "]";
		}

		/**
		 * Orders by String.compareTo, so uppercase letters sort before lowercase.
		 */
		public static class NameComparator implements Comparator<ExerciseItem> {
			@Override
			public int compare(ExerciseItem lhs, ExerciseItem rhs) {
				return lhs.mName.compareTo(rhs.mName);
			}
		}

		/**
		 * Higher search rank first, ties broken by name, e.g. ranks 5.0 and 2.0 give diff 3,
		 * returning -1 so 5.0 sorts first.
		 */
		public static class SearchScoreComparator implements Comparator<ExerciseItem> {

			@Override
			public int compare(ExerciseItem lhs, ExerciseItem rhs) {
				double diff = lhs.mSearchRank - rhs.mSearchRank;

				if (diff == 0) {
					return lhs.mName.compareTo(rhs.mName);
				} else {
					return diff > 0 ? -1 : 1;
				}
			}
		}
	}
}
