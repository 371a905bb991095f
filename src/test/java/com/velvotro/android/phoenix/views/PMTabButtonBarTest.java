/*
 * Robolectric tests of the home tab bar and the section views it shows, fed by the stub server's
 * data. The tab indexes map to: 0 an editorial feed with ads, 1 a container with sub-tabs, 2 a
 * video section, 3 a container with headers, 4 a Twitter timeline and 5 a link. Helpers read the
 * screen rather than internals. texts collects the visible text, select clicks a tab and waits for
 * the loading layout to go, and adapter and footer reach into the section's ListView. State passes
 * between steps through the editorial and config databases held by the engine singletons, which
 * count and direct deletes or inserts query and change.
 */
package com.velvotro.android.phoenix.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.AppTestSupport;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.editorial.adapters.EditorialCursorAdapter;
import com.velvotro.android.phoenix.models.PMSection;
import com.velvotro.android.phoenix.sdk.config.ConfigCallback;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.EditorialCallback;
import com.velvotro.android.phoenix.sdk.editorial.PMEditorialArticleTask;
import com.velvotro.android.phoenix.sdk.editorial.PMEditorialGalleryTask;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMStringHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PMTabButtonBarTest extends AppTestSupport {
	/**
	 * This is the host the stub server answers from its editorial data folder. Stored hrefs start
	 * with it.
	 */
	private static final String E = "http://editorial-host.example";

	/**
	 * Runs the SQL on the editorial database with positional arguments. A null cursor counts as 0
	 * rows, and any real cursor is closed.
	 */
	private static int count(String sql, String... args) {
		Cursor rows = PolarEditorialEngine.getInstance().getDBAdapter().query(sql, args);
		if (rows == null)
			return 0;
		int count = rows.getCount();
		rows.close();
		return count;
	}

	/** Every text that the view shows, depth first. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden view adds nothing and neither do its children, so a hidden loading layout or
		// footer leaves no text behind.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		// The parent's own text comes before its children's, giving depth-first, top-to-bottom
		// order. Tests rely on this with indexOf.
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	private static boolean isLoading(ViewGroup content) {
		return texts(content).contains(content.getContext().getString(R.string.loading));
	}

	private static ViewGroup content(PMHomeActivity home) {
		// The tab content sits inside home_content. The View overload is also used for a nested
		// sub-tab bar, which has its own tabcontent.
		return content(home.findViewById(R.id.home_content));
	}

	private static ViewGroup content(View root) {
		return (ViewGroup) root.findViewById(R.id.tabcontent);
	}

	/** Taps a home tab and waits until the section's view has replaced the loading layout. */
	private static View select(PMHomeActivity home, int tab) throws Exception {
		final ViewGroup content = content(home);
		((ViewGroup) home.findViewById(R.id.tabbuttonholder)).getChildAt(tab).performClick();
		// Succeeds once the content has a child and no loading text. That child, the section's
		// view, is returned.
		assertTrue(waitFor(() -> content.getChildCount() > 0 && !isLoading(content)));
		return content.getChildAt(0);
	}

	private static EditorialCursorAdapter adapter(View sectionView) {
		ListView list = findList((ViewGroup) sectionView);
		// The list adds a footer, so its adapter is a HeaderViewListAdapter that has to be
		// unwrapped to reach the EditorialCursorAdapter.
		return (EditorialCursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View footer(View sectionView) {
		ListView list = findList((ViewGroup) sectionView);
		// The footer takes the last position of the wrapping adapter. getView there returns the
		// footer view itself, so clicks on it reach the real footer.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static ListView findList(ViewGroup group) {
		// Only direct children are searched. A list nested deeper yields null.
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof ListView)
				return (ListView) group.getChildAt(i);
		return null;
	}

	private static boolean run(EditorialCallbackTask task) throws Exception {
		// A one-element array lets the anonymous callback store a result the waiting code can
		// read. null means no callback has happened yet.
		final Boolean[] result = new Boolean[1];
		task.start(new EditorialCallback() {
			public void onSuccessfulDownload(String url) {
				result[0] = true;
			}

			public void onFailedDownload(String url) {
				result[0] = false;
			}
		});
		// The timeout result is ignored. If neither callback fires, result[0] stays null and
		// unboxing it in the return throws.
		waitFor(() -> result[0] != null);
		return result[0];
	}

	/**
	 * Lets a lambda start either task type with the shared callback.
	 */
	private interface EditorialCallbackTask {
		void start(EditorialCallback callback);
	}

	@Test
	public void editorialSectionStoresFeedAndShowsCoverWithMoreFooter() throws Exception {
		PMHomeActivity home = launchHome().get();
		View view = select(home, 0);
		assertEquals(5, count("SELECT * FROM 'editorial::article'"));
		assertEquals(5, count("SELECT * FROM 'editorial::section' WHERE sectionHref = ?", E + "/sections/top-stories"));
		List<String> shown = texts(view);
		// The ad box shows text naming its driver, site, zone and keywords. Zone 90011 with
		// keywords is one of the section's placements.
		assertTrue(shown.contains("Ad: MOceanAdDriver site 18211 zone 90011 keywords fantasy, football"));
		// Three of the five stored articles are shown, and the footer counts the rest: 5 - 3 = 2,
		// hence "2 more".
		assertEquals(3, adapter(view).getCount());
		assertEquals("2 more", texts(footer(view)).get(0));
	}

	@Test
	public void containerSectionsShowSubTabsOrHeadersOverChildItems() throws Exception {
		PMHomeActivity home = launchHome().get();
		View teams = select(home, 1);
		// A container section with sub-tabs is shown as a nested PMTabButtonBar with its own tab
		// holder and content.
		assertTrue(teams instanceof PMTabButtonBar);
		ViewGroup subTabs = (ViewGroup) teams.findViewById(R.id.tabbuttonholder);
		assertEquals("AFC", ((TextView) subTabs.getChildAt(0)).getText().toString());
		assertTrue(subTabs.getChildAt(0).isSelected());
		final ViewGroup subContent = content(teams);
		assertTrue(waitFor(() -> texts(subContent).contains("AFC East notes")));

		// Tab 3 shows each header directly above its first child item. Kicker rankings must stay
		// hidden, which fits the rankings header showing only two of its items, as the footer test
		// below finds.
		List<String> columns = texts(select(home, 3));
		assertEquals(columns.indexOf("Rankings") + 1, columns.indexOf("Quarterback rankings"));
		assertTrue(columns.indexOf("Waiver Wire") < columns.indexOf("Deep sleepers"));
		assertFalse(columns.contains("Kicker rankings"));
	}

	@Test
	public void twitterSectionListsTheTimelineTweets() throws Exception {
		PMHomeActivity home = launchHome().get();
		List<String> shown = texts(select(home, 4));
		assertTrue(shown.contains("Waiver wire column is up."));
		assertTrue(shown.contains("pfwnews"));
	}

	@Test
	public void linkSectionShowsItsUrlInAWebView() throws Exception {
		PMHomeActivity home = launchHome().get();
		// The link section's WebView is the second child of its view.
		WebView web = (WebView) ((ViewGroup) select(home, 5)).getChildAt(1);
		assertEquals(E + "/scores.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void loadingShowsThenFailuresShowErrorsAndStoredContentStays() throws Exception {
		PMHomeActivity home = launchHome().get();
		select(home, 0);
		((ViewGroup) home.findViewById(R.id.tabbuttonholder)).getChildAt(2).performClick();
		assertTrue(isLoading(content(home)));

		// After a relaunch with the pfwdemo shortname, this section's refetch is expected to fail.
		// An error dialog appears, yet the rows stored under the first launch still show and no
		// loading layout remains.
		PMAppConfig.APP_SHORT_NAME = "pfwdemo";
		home = launchHome().get();
		assertFalse(isLoading(content(home)));
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		assertTrue(texts(content(home)).contains("Week 3 waiver targets"));

		// Clearing the last dialog makes the next wait detect only a new error.
		ShadowDialog.reset();
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tabbuttonholder);
		// Switching away and back requests the section again. It fails the same way and keeps the
		// stored rows.
		tabs.getChildAt(2).performClick();
		tabs.getChildAt(0).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
		assertTrue(texts(content(home)).contains("Week 3 waiver targets"));

		ShadowDialog.reset();
		// The archive section never finished loading, so nothing is stored for it. Its view falls
		// back to the not-available text, together with an error dialog.
		List<String> archive = texts(select(home, 2));
		assertEquals(home.getString(R.string.content_not_available), archive.get(0));
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadedTextKeepsCharactersThatSpanReadChunks() throws Exception {
		// The 1023 one-byte characters place the two UTF-8 bytes of é at offsets 1023 and 1024, on
		// either side of a 1024-byte boundary. Decoding each chunk on its own would split the
		// character.
		String feed = "a".repeat(1023) + "\u00e9";
		assertEquals(feed, PMStringHelper.inputStreamToString(new ByteArrayInputStream(feed.getBytes("UTF-8"))));
	}

	@Test
	public void refreshControlAndRefreshTimerReloadTheSection() throws Exception {
		PMHomeActivity home = launchHome().get();
		select(home, 0);
		PMDatabaseAdapter db = PolarEditorialEngine.getInstance().getDBAdapter();
		// Adds a section row that points to a resource absent from the feed. A refresh that
		// rebuilds the section's rows must remove it.
		ContentValues stale = new ContentValues();
		stale.put("sectionHref", E + "/sections/top-stories");
		stale.put("resourceHref", E + "/articles/old.json");
		db.insert("editorial::section", stale);

		final View indicator = home.findViewById(R.id.loading_indicator);
		home.findViewById(R.id.refresh_button).performClick();
		// The indicator is visible right after the click and is expected to go GONE when the
		// reload ends.
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertTrue(waitFor(() -> indicator.getVisibility() == View.GONE));
		assertEquals(0, count("SELECT * FROM 'editorial::section' WHERE resourceHref = ?", E + "/articles/old.json"));

		PMTabButtonBar bar = (PMTabButtonBar) ((ViewGroup) home.findViewById(R.id.home_content)).getChildAt(0);
		select(home, 2);
		// The timer task runs directly on the test thread instead of being scheduled. The next
		// visit to tab 0 is then expected to reload, as the visible indicator shows.
		bar.new RefreshTimerTask(1).run();
		((ViewGroup) home.findViewById(R.id.tabbuttonholder)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, indicator.getVisibility());
	}

	@Test
	public void adBoxesShowSectionPlacementsAndReloadOnResume() throws Exception {
		ActivityController<PMHomeActivity> controller = launchHome();
		View view = select(controller.get(), 0);
		assertTrue(texts(view).contains("Ad: MOceanAdDriver site 18211 zone 90012 keywords "));

		// Removing the bottom placement from the config database and then running pause and resume
		// should rebuild the ad boxes without zone 90012.
		PolarConfigEngine.getInstance().getDBAdapter().delete("config::ad::sectionPlacements", "location = ?", new String[] { "bottom" });
		controller.pause().resume();
		assertFalse(texts(view).contains("Ad: MOceanAdDriver site 18211 zone 90012 keywords "));
	}

	@Test
	public void articleAndGalleryTasksSaveResourcesOrReportFailure() throws Exception {
		launchHome();
		final Context context = RuntimeEnvironment.getApplication();
		// A successful article fetch stores the article with its primary image, four content
		// objects, an image caption and one embed.
		assertTrue(run(cb -> new PMEditorialArticleTask().execute(context, E + "/articles/a1.json", cb)));
		assertEquals(1, count("SELECT * FROM 'editorial::article' WHERE primaryImage = ?", E + "/images/a1.jpg"));
		assertEquals(4, count("SELECT * FROM 'editorial::contentObject' WHERE itemId = ?", "a1"));
		assertEquals(1, count("SELECT * FROM 'editorial::imageMeta' WHERE caption = ?", "A running back breaks a tackle."));
		assertEquals(1, count("SELECT * FROM 'editorial::embed' WHERE embedId = ?", "e1"));

		assertTrue(run(cb -> new PMEditorialGalleryTask().execute(context, E + "/galleries/g1.json", cb)));
		assertEquals(1, count("SELECT * FROM 'editorial::gallery' WHERE _id = ?", "g1"));
		assertEquals(2, count("SELECT * FROM 'editorial::contentObject' WHERE itemId = ? AND type = ?", "g1", "image"));

		// An unparsable URL and a fetched resource that is not a gallery both end in
		// onFailedDownload, so run returns false.
		assertFalse(run(cb -> new PMEditorialArticleTask().execute(context, "not a url", cb)));
		assertFalse(run(cb -> new PMEditorialGalleryTask().execute(context, E + "/scores.html", cb)));
	}

	@Test
	public void droppedSectionTakesItsStoredItemsWithIt() throws Exception {
		PMHomeActivity home = launchHome().get();
		select(home, 2);
		assertEquals(2, count("SELECT * FROM 'editorial::video'"));

		final Boolean[] done = new Boolean[1];
		// Loads the pfwdemo sitemap, which the assertions show has no videos section. The
		// section's row and its two stored videos must go, while the five articles stay.
		PolarConfigEngine.getInstance().getSiteMap("pfwdemo", new ConfigCallback() {
			public void onSuccessfulDownload(String url) {
				done[0] = true;
			}

			public void onFailedDownload(String url) {
				done[0] = false;
			}
		});
		// Both conditions are polled, so the test passes only once the callback has fired and the
		// video rows are gone.
		assertTrue(waitFor(() -> done[0] != null && count("SELECT * FROM 'editorial::video'") == 0));
		assertEquals(0, count("SELECT * FROM 'editorial::section' WHERE sectionHref = ?", E + "/sections/videos"));
		assertEquals(5, count("SELECT * FROM 'editorial::article'"));
	}

	@Test
	public void moreFooterCountsTheHiddenItemsAndTogglesThem() throws Exception {
		PMHomeActivity home = launchHome().get();
		View view = select(home, 0);
		EditorialCursorAdapter adapter = adapter(view);
		// getAllCount counts all five rows, while getCount counts only the three shown while
		// collapsed.
		assertEquals(5, adapter.getAllCount());
		View footer = footer(view);
		assertEquals("2 more", texts(footer).get(0));
		// Each click toggles between showing all rows, labelled "Collapse", and the collapsed
		// three.
		footer.performClick();
		assertEquals(5, adapter.getCount());
		assertEquals("Collapse", texts(footer).get(0));
		footer.performClick();
		assertEquals(3, adapter.getCount());

		select(home, 3);
		// The current section of tab 3 is the container. Its first child is the rankings section.
		PMSection rankings = ((PMTabButtonBar) ((ViewGroup) home.findViewById(R.id.home_content)).getChildAt(0))
				.getCurrentSection().getChildren().get(0);
		EditorialCursorAdapter rankingsItems = new EditorialCursorAdapter(home,
				PolarEditorialEngine.getInstance().getSectionItems(rankings.getHref()), rankings.getDriver());
		assertEquals(2, rankingsItems.getCount());
		// With three items and two shown, the footer for exactly one hidden item reads "View one
		// more" rather than "1 more".
		assertEquals("View one more", texts(new PMViewMoreFooter(home, rankingsItems, rankings)).get(0));
	}
}
