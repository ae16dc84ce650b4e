package com.jalvatra.geoopmobee.sectionlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * A list adapter in sections, whose rows show their section's header when they start it, and which
 * loads further pages on request: once getNextPage has been called, reaching the last row asks for
 * the next page, until notifyNoMorePages. Subclasses call nextPage when a page has arrived.
 */
public abstract class SectionsAdapter extends BaseAdapter implements SectionIndexer {

	private int page = 1;
	private boolean morePages = true;
	private boolean alreadyCalledMayHaveMorePages;
	private int requestedPage = 1;

	/** The row view of the position, without its section header. */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/** Asks for the given page of items. */
	protected abstract void onNextPageRequested(int page);

	/** Shows the section title of the position in the list's pinned header. */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	/** Shows or hides the section header in a row view. */
	public abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, section >= 0 && getPositionForSection(section) == position);
		if (alreadyCalledMayHaveMorePages && morePages && position == getCount() - 1 && requestedPage <= page) {
			requestedPage = page + 1;
			onNextPageRequested(page + 1);
		}
		return view;
	}

	/** The page asked for has arrived. */
	public void nextPage() {
		page++;
		notifyDataSetChanged();
	}

	/** Starts paging again from the first page. */
	public void resetPage() {
		page = 1;
		requestedPage = 1;
		morePages = true;
		alreadyCalledMayHaveMorePages = false;
	}

	/** There is no page after the current one. */
	public void notifyNoMorePages() {
		morePages = false;
		notifyDataSetChanged();
	}

	/** Asks for the page after the current one, and from then on for each further page at the list's end. */
	public void getNextPage() {
		alreadyCalledMayHaveMorePages = true;
		requestedPage = page + 1;
		onNextPageRequested(page + 1);
	}

	/** Whether paging through further pages was asked for. */
	public boolean isAlreadyCalledMayHaveMorePages() {
		return alreadyCalledMayHaveMorePages;
	}

	/** Whether a further page is expected. */
	public boolean isLoadingMorePages() {
		return alreadyCalledMayHaveMorePages && morePages;
	}
}
