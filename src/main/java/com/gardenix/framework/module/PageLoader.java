/*
 * Maps integer page ids to page classes and builds page views for them. A module from the
 * inherited ModuleLoader is preferred over the built-in class. loadPage goes through the lazily
 * created singleton. createPage tries loadModule first. Next, when getJarInfo reports
 * canForceUpdate, it returns a LoadingPage that downloads the module and swaps the real page in.
 * Last, it uses the class registered in pageClasses, built by reflection through a Context
 * constructor. Every page returned gets its pid as its view id, which getPid reads back. getPid
 * falls back to searching pageClasses by class. The private constructor fills the static table, so
 * reverse lookups depend on getInstance having run once.
 */
package com.gardenix.framework.module;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardenix.camera.CameraPage;
import com.gardenix.common.adv.AdvPopupPage;
import com.gardenix.common.login.LoginPage;
import com.gardenix.common.share.ReportPage;
import com.gardenix.common.share.SharePage;
import com.gardenix.common.webview.WebViewPage;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.home.StarHomePage;
import com.gardenix.home.StoryTellingListPage;
import com.gardenix.home.UserCenterPage;
import com.gardenix.metting.MeettingDetailPage;
import com.gardenix.metting.MeettingHomePage;
import com.gardenix.metting.ProfessionalsTreasures;
import com.gardenix.mine.CustomizeListPage;
import com.gardenix.mine.MinePage;
import com.gardenix.mine.OrderListPage;
import com.gardenix.mine.resource.AlbumListPage;
import com.gardenix.mine.resource.ResoucreFileListPage;
import com.gardenix.mine.resource.ResourceDetailPage;
import com.gardenix.mine.resource.upload.ResourceManageListPage;
import com.gardenix.msgs.ChatGroupPage;
import com.gardenix.msgs.ChatPage;
import com.gardenix.msgs.MessageListPage;
import com.gardenix.notebook.BookList;
import com.gardenix.notebook.NoteTaskDetailPage;
import com.gardenix.notebook.SendNoteWorks;
import com.gardenix.notebook.TaskMapPage;
import com.gardenix.sendmsg.PreviewAndTypeSetPage;
import com.gardenix.sendmsg.PriceSettingPage;
import com.gardenix.sendmsg.SendMsgPage;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.IndexPage;
import com.gardenix.xiake.pro.R;
import com.gardenix.xiake.pro.WelcomePage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class PageLoader extends ModuleLoader {
	/**
	 * Keyed by page id, and one class may sit under several ids, so a class alone cannot always
	 * tell which id a page was made for; getPid therefore checks the view id first.
	 */
	private static SparseArray<Class<?>> pageClasses = new SparseArray<Class<?>>();
	/**
	 * Page ids serve both as pageClasses keys and as View ids, and all the values here are
	 * distinct, so no registration overwrites another. Some ids, such as PAGE_BROWSE and
	 * PAGE_SCAN, get no class in the constructor, so createPage can serve them only through
	 * loadModule or a LoadingPage.
	 */
	public static final int PAGE_INDEX = 1330001;
	public static final int PAGE_MESSAGE = 1330002;
	public static final int PAGE_MINE = 1330005;
	public static final int PAGE_BUYLIST = 1330013;
	public static final int PAGE_SELLLIST = 1330014;

	public static final int PAGE_CAMERA = 2;
	public static final int PAGE_RESOURCE_PREVIEW = 6;
	public static final int PAGE_SENDMSG = 1330008;
	public static final int PAGE_CHAT = 1330003;
	public static final int PAGE_LOGIN = 1330044;
	public static final int PAGE_USER_CENTER = 1330007;
	public static final int PAGE_SHARE_HOME = 1330045;
	public static final int PAGE_STAR_HOME = 1330046;
	public static final int PAGE_RESOURCE_WEB_LIST = 13;

	public static final int PAGE_BROWSE = 8;

	public static final int PAGE_WEB = 17;
	public static final int PAGE_REPORT = 18;
	public static final int PAGE_PRICE_SETTING = 19;
	public static final int PAGE_RESOURCE_DETAIL = 1330012;
	public static final int PAGE_SEND_WORKS = 1330048;
	public static final int PAGE_MY_CUSTOMIZE = 1330017;
	public static final int PAGE_RECEIVED_CUSTOMIZE = 1330018;
	public static final int PAGE_MYWORKS = 1330019;
	public static final int PAGE_SCAN = 1330049;
	public static final int PAGE_REWARDDETAIL = 1330006;
	public static final int PAGE_REWARD_ANSWER = 1330016;
	public static final int PAGE_SEND_MSG_LIST = 14;
	public static final int PAGE_WELCOME = 20;
	public static final int PAGE_MEETING_DETAIL = 1330040;
	public static final int PAGE_PROFESSIONALS_TREASURES = 1330042;
	public static final int PAGE_WORKS_LIST = 1330043;
	public static final int PAGE_NOTEBOOK = 1330047;
	public static final int PAGE_MEETING_ROOM = 1330041;
    public static final int PAGE_ADSHOW = 22;
    public static final int PAGE_MYREWARD = 1330015;
    public static final int PAGE_TASKDETAIL = 1330050;
    public static final int PAGE_TASKMAP = 1330051;
    public static final int PAGE_SHAREPAGE = 23;

	/**
	 * Hands the URL built in getInstance to ModuleLoader, then registers the built-in fallback
	 * class for each page id; a later put for the same key would replace the earlier one.
	 */
	private PageLoader(String serverUrl) {
		super(serverUrl);

		pageClasses.put(PAGE_INDEX, IndexPage.class);
		pageClasses.put(PAGE_MESSAGE, MessageListPage.class);
		pageClasses.put(PAGE_MINE, MinePage.class);

		pageClasses.put(PAGE_CAMERA, CameraPage.class);
		pageClasses.put(PAGE_RESOURCE_PREVIEW, PreviewAndTypeSetPage.class);
		pageClasses.put(PAGE_SENDMSG, SendMsgPage.class);
		pageClasses.put(PAGE_CHAT, ChatPage.class);
		pageClasses.put(PAGE_LOGIN, LoginPage.class);
		pageClasses.put(PAGE_USER_CENTER, UserCenterPage.class);
		pageClasses.put(PAGE_RESOURCE_WEB_LIST, ResoucreFileListPage.class);
        pageClasses.put(PAGE_SEND_MSG_LIST, ResourceManageListPage.class);
		pageClasses.put(PAGE_STAR_HOME, StarHomePage.class);
		pageClasses.put(PAGE_SHARE_HOME, MeettingHomePage.class);
		pageClasses.put(PAGE_WEB, WebViewPage.class);
		pageClasses.put(PAGE_REPORT, ReportPage.class);
		pageClasses.put(PAGE_PRICE_SETTING, PriceSettingPage.class);
		pageClasses.put(PAGE_RESOURCE_DETAIL, ResourceDetailPage.class);
		pageClasses.put(PAGE_BUYLIST, OrderListPage.class);
		// Two ids share OrderListPage, but createPage sets the view id to the requested pid, so
		// each instance still carries the id it was made for.
		pageClasses.put(PAGE_SELLLIST, OrderListPage.class);
		pageClasses.put(PAGE_MY_CUSTOMIZE, CustomizeListPage.class);
		pageClasses.put(PAGE_RECEIVED_CUSTOMIZE, CustomizeListPage.class);
		pageClasses.put(PAGE_MYWORKS, AlbumListPage.class);
		pageClasses.put(PAGE_WELCOME, WelcomePage.class);
		pageClasses.put(PAGE_MEETING_DETAIL, MeettingDetailPage.class);
		pageClasses.put(PAGE_PROFESSIONALS_TREASURES, ProfessionalsTreasures.class);
		pageClasses.put(PAGE_WORKS_LIST, StoryTellingListPage.class);
		pageClasses.put(PAGE_MEETING_ROOM, ChatGroupPage.class);
        pageClasses.put(PAGE_ADSHOW, AdvPopupPage.class);
        pageClasses.put(PAGE_SHAREPAGE, SharePage.class);
		pageClasses.put(PAGE_NOTEBOOK, BookList.class);
		pageClasses.put(PAGE_SEND_WORKS, SendNoteWorks.class);
		pageClasses.put(PAGE_TASKDETAIL, NoteTaskDetailPage.class);
		pageClasses.put(PAGE_TASKMAP, TaskMapPage.class);

	}

	private static PageLoader instance = null;

	/**
	 * The first call builds the ModuleLoader URL from the app version without suffix and runs init
	 * once; later calls ignore their context and return the same instance.
	 */
	public static PageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new PageLoader("https://updates.example/xkproplugins/" + Utils.getAppVersionNoSuffix(context) + "/update.xml");
			instance.init(context);
		}
		return instance;
	}

	/**
	 * Returns the id a page was created with: the view id set by createPage when there is one,
	 * else the lowest key whose class equals the page's class, else -1.
	 */
	public static int getPid(IPage page) {
		if (page != null) {
			// Each IPage passed here must also be a View, otherwise this cast throws
			// ClassCastException.
			int pid = ((View) page).getId();
			// -1 is View.NO_ID, the id of a view that never had one set.
			if (pid != -1) {
				return pid;
			} else {
				Class<?> pageClass = page.getClass();
				// SparseArray keeps keys sorted and indexOfValue scans from the start, so for an
				// OrderListPage without an id this finds 1330013 (PAGE_BUYLIST) before 1330014
				// (PAGE_SELLLIST).
				int index = pageClasses.indexOfValue(pageClass);
				if (index >= 0) {
					return pageClasses.keyAt(index);
				}
			}
		}
		return -1;
	}

	public static IPage loadPage(int pid, Context context) {
		return PageLoader.getInstance(context).createPage(pid, context);
	}

	private IPage createPage(int pid, Context context) {

		// A module from ModuleLoader, if loadModule yields one, wins over the built-in class.
		IPage page = (IPage) loadModule(pid, context);

		if (page == null) {
			// Without a loaded module, a placeholder is used only when the jar info allows a
			// forced update; it starts downloading at once and shows the real page later.
			JarInfo jarInfo = getJarInfo(pid);
			if (jarInfo != null && jarInfo.canForceUpdate) {
				LoadingPage loadingPage = new LoadingPage(context);
				loadingPage.startLoad(pid);
				page = loadingPage;
			}
		}
		if (page == null) {
			// Last resort is the built-in class; reflection failures are printed and leave page
			// null, so callers get null when all three sources fail.
			Class<?> pageClass = pageClasses.get(pid);
			if (pageClass != null) {
				try {
					page = (IPage) instantiateModule(pageClass, context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The view id is what lets getPid recover the pid; for a LoadingPage it is set on the
		// placeholder, not on the page it later hosts.
		if(page != null){
			((View) page).setId(pid);
		}
		return page;
	}

	// Placeholder page shown while a plugin page is downloaded; buffers calls until the real page is ready
	private class LoadingPage extends BasePage {
		/**
		 * Calls made before the real page exists, kept in arrival order as method name and
		 * arguments; showPage replays them and then clears the list.
		 */
		private ArrayList<Pair<String, Object[]>> pendingCalls = new ArrayList<Pair<String, Object[]>>();

		/**
		 * Null until showPage receives a loaded page; while null, callMethod buffers instead of
		 * forwarding.
		 */
		private IPage page;
		/**
		 * Stays -1 until startLoad, and retryLoad does nothing while it is -1.
		 */
		private int pid = -1;

		private StatusTips statusTips;

		public LoadingPage(Context context) {
			super(context);
			initViews();
		}

		private void initViews() {
			this.setBackgroundColor(this.getResources().getColor(R.color.app_bg_color));

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			statusTips = new StatusTips(getContext());
			this.addView(statusTips, params);
			statusTips.showLoading();
			// Retry from the failure state runs the download again for the same pid.
			statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
				@Override
				public void onRetry() {
					retryLoad();
				}
			});
		}

		/**
		 * On success the placeholder's own views give way to the page filling it, and queued calls
		 * are replayed in order before the buffer is cleared. A null page means the download or
		 * load failed, so the failure view shows and queued calls stay for a later retry.
		 */
		private void showPage(IPage destPage) {
			page = destPage;
			if (page != null) {
				this.removeAllViews();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				this.addView((View) page, params);
				for (int i = 0; i < pendingCalls.size(); i++) {
					Pair<String, Object[]> pair = pendingCalls.get(i);
					page.callMethod(pair.first, pair.second);
				}
				pendingCalls.clear();
			} else {
				statusTips.showAccessFail();
			}
		}

		private void retryLoad() {
			statusTips.showLoading();
			if (pid != -1) {
				// The callback resolves the module again through loadModule; if that still yields
				// null after a successful download, showPage shows the failure state.
				PageLoader.this.downloadModule(pid, getContext(), new OnDownloadListener() {
					@Override
					public void onFinish(boolean successful) {
						if (successful) {
							showPage((IPage) PageLoader.this.loadModule(pid, getContext()));
						} else {
							showPage(null);
						}
					}
				});
			}
		}

		public void startLoad(int pid) {
			this.pid = pid;
			retryLoad();
		}

		@Override
		public Object callMethod(String name, Object... args) {
			Object value = null;
			if (page != null) {
				value = page.callMethod(name, args);
			} else {
				pendingCalls.add(new Pair<String, Object[]>(name, args));
			}
			return value;
		}
	}

	@Override
	public IModule instantiateModule(Class<?> moduleClass, Context context) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		// getConstructor finds only a public constructor taking exactly a Context; when none
		// exists it throws NoSuchMethodException, which createPage catches and turns into a null
		// page.
		Constructor<?> prct = moduleClass.getConstructor(new Class[] { Context.class });
		IModule module = null;
		if (prct != null) {
			module = (IModule) prct.newInstance(new Object[] { context });
		}
		return module;
	}
}
