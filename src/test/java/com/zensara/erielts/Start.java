package com.zensara.erielts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensara.DataFixture;
import com.zensara.ReaderHost;
import com.zensara.StandIn;
import com.zensara.controller.session.SessionController;
import com.zensara.database.Database;
import com.zensara.model.kbase.KbaseModel;
import com.zensara.pref.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, its host here (as ReaderHost sets it up for the e-book
 * reader's style sheets; the README's start command): starts the
 * stand-in server (stubs/server) and points the app at it, launches the manifest's launcher
 * activity, prints the text its window shows and saves a screenshot as target/start.png.
 * With -Dregister=EMAIL:PASSWORD it fills in the login form and registers (then logs in and
 * syncs); with -Dlogin=EMAIL:PASSWORD it logs in; with -Dvisitor=true it enters as a visitor.
 */
@RunWith(ReaderHost.class)
public class Start
{
	/**
	 * The first activity the package manager finds for the app's launcher intent; its class must
	 * be on the test class path.
	 */
	static Class<? extends Activity> launcherActivity() throws ClassNotFoundException
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0).get(0);
		return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
	}

	@Test
	public void start() throws Exception
	{
		StandIn.use();
		StandIn.hostSyncService();
		StandIn.hostSound();
		Activity activity = Robolectric.buildActivity(launcherActivity()).setup().visible().get();
		DataFixture.waitFor(() -> SessionController.instance().dbInstalled());
		// register wins over login; only an account with a ':' is used, split at its first ':', so
		// a password may hold more of them.
		String account = System.getProperty("register", System.getProperty("login", ""));
		if (account.contains(":"))
		{
			((TextView) activity.findViewById(R.id.login_email)).setText(account.substring(0, account.indexOf(':')));
			((TextView) activity.findViewById(R.id.login_password)).setText(account.substring(account.indexOf(':') + 1));
			// the register button when -Dregister is set, otherwise the login button.
			activity.findViewById(System.getProperty("register") != null ? R.id.register_button : R.id.login_button).performClick();
		}
		else if (Boolean.getBoolean("visitor"))
			activity.findViewById(R.id.visitor_button).performClick();
		// a fixed 4 s, the condition never holding, for the login, registration or visitor start
		// and its sync.
		DataFixture.waitFor(() -> false, 4000);
		if (Database.instance().isOpen())
			System.out.println("== database of user " + Pref.instance().userId() + ": kbases " + KbaseModel.instance().getKbaseList().size()
					+ ", books " + Database.instance().Books().getBookList(0, 0, 0, -1).size() + ", packs " + Database.instance().Packs().packs(0).size());
		// -Debook=PATH also opens that book in the reader, whose screen is then printed and saved.
		if (System.getProperty("ebook") != null)
			activity = read(new File(System.getProperty("ebook")));
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName() + " shows:");
		printText(root);
		// the decor view must be laid out (visible() above), since a bitmap needs a size above
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Puts the e-book in the e-book folder, opens the library as the home page's button does, prints
	 * its rows, opens the book and turns a page; the reader is then the screen shown.
	 */
	static Activity read(File book) throws Exception
	{
		// the library takes an html page for a book in a folder of its name
		File target = new File(Pref.instance().getCommonEbooksDir(),
				(book.getName().matches("(?i).*\\.html?") ? book.getName().replaceAll("\\.[^.]*$", "/") : "") + book.getName());
		// e.g. "Fruit.HTM" goes to "Fruit/Fruit.HTM" and "a.txt" stays "a.txt": only .htm and
		// .html names, in any case, get the folder.
		target.getParentFile().mkdirs();
		java.nio.file.Files.copy(book.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Intent library = new Intent(RuntimeEnvironment.getApplication(), ErFragmentActivity.class)
				.putExtra("className", com.zensara.easyreadui.EreadFragment.class.getName());
		Activity activity = Robolectric.buildActivity(ErFragmentActivity.class, library).setup().visible().get();
		android.widget.ListView books = (android.widget.ListView) activity.findViewById(R.id.vBookList);
		DataFixture.waitFor(() -> books.getAdapter().getCount() > 0);
		System.out.println("== the library lists:");
		for (int i = 0; i < books.getAdapter().getCount(); i++)
		{
			com.zensara.easyreadui.EbookListItem row = (com.zensara.easyreadui.EbookListItem) books.getAdapter().getView(i, null, books);
			// a row whose path ends with the file's name is clicked; all rows are still printed.
			if (row.bookPath().endsWith(book.getName()))
				books.performItemClick(row, i, i);
			printText(row);
		}
		// the click started the reader; its intent builds that screen here.
		Intent reading = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		Activity reader = Robolectric.buildActivity(ErFragmentActivity.class, reading).setup().visible().get();
		com.zensara.easyreadui.MyReaderView view = (com.zensara.easyreadui.MyReaderView) ((ViewGroup) reader
				.findViewById(R.id.reader_frame)).getChildAt(0);
		DataFixture.waitFor(() -> view.controller().pageCount() > 1);
		view.nextPage();
		DataFixture.waitFor(() -> view.currentPageView() != null && view.currentPageView().dataReady());
		for (int i = 0; i < 5; i++)
			org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("== " + book.getName() + ": page " + (view.controller().pageIndex() + 1) + " of " + view.controller().pageCount());
		return reader;
	}

	static void printText(View view)
	{
		// a view that is not VISIBLE is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
