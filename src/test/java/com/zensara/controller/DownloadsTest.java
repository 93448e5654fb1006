/*
 * Tests downloads against StandIn's server: resuming a pack download, installing a voice pack, a
 * record's voice, word picture and pictures with trimming, and the app update check. Each test
 * starts from a newly registered user who has synced with the server. Downloads end on background
 * threads, so each test polls with DataFixture.waitFor, which does not fail on timeout, and then
 * asserts.
 */
package com.zensara.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;

import com.zensara.DataFixture;
import com.zensara.StandIn;
import com.zensara.controller.downloader.ApkDownloadNotify;
import com.zensara.controller.downloader.ApkDownloader;
import com.zensara.controller.downloader.ImageFileDownloader;
import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.controller.iamgetrimmer.ImageTrimmer;
import com.zensara.database.Database;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.books.PackModel;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;
import com.zensara.view.question.PictureInfoParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
	/**
	 * Book ids in the server's data: BAND5 is read after pack 11 installs, PICTURES after pack 12.
	 */
	static final String BAND5 = "5f01000000000000000000b1";
	static final String PICTURES = "5f01000000000000000000b5";

	@Before
	public void setUp() throws Exception
	{
		// Singletons are dropped first so the session, sync and pack code below start fresh for
		// this test's application.
		DataFixture.resetSingletons();
		StandIn.use();
		StandIn.hostSyncService();
		StandIn.newUser();
		// sync's result starts at 1 and changes only when the dialog reports, so 0 means the sync
		// ended and reported 0.
		assertEquals(0, StandIn.sync());
		// Reloaded after the sync so the pack model reads what the sync wrote.
		PackModel.instance().initPackModel();
	}

	private static boolean installed(int pkid)
	{
		// Installed means both the pack file exists and the Packs table has its row.
		return new File(Pref.instance().krecordsDatabaseDir(), "pack_" + pkid + ".rdb").exists()
				&& Database.instance().Packs().isPackExist(pkid);
	}

	@Test
	public void aCutPackDownloadResumesAndItsRecordsAreRead() throws Exception
	{
		// half of the zip came before the cut
		byte[] zip = Files.readAllBytes(new File("target/standin/books/packs/pack_11.zip").toPath());
		// A partial file under the "~" name in the temp dir, holding the first half of the
		// server's zip; the download has to carry on from it, and reading the records afterwards
		// checks that the joined zip was whole.
		try (FileOutputStream part = new FileOutputStream(new File(Pref.instance().tempDir(), "~pack_11.zip")))
		{
			part.write(zip, 0, zip.length / 2);
		}
		assertTrue(PackModel.instance().startDownload(11));
		DataFixture.waitFor(() -> installed(11));
		assertTrue(installed(11));
		List<Krecord> words = KrecordModel.instance().getKrecords(BAND5, 0, 10);
		// BAND5 has six records in pack 11, and "abandon" comes first.
		assertEquals(6, words.size());
		assertEquals("abandon", words.get(0).question);
	}

	@Test
	public void aVoicePackInstallsTheVoicesOfItsKbase() throws Exception
	{
		PackModel.instance().startDownloadVoice(11);
		// Waits until Pref records voice pack 21 as installed; the pack is installed next so the
		// record's audio can be looked up in the database.
		DataFixture.waitFor(() -> Pref.instance().voicePackInstalled(21));
		assertTrue(Pref.instance().voicePackInstalled(21));
		PackModel.instance().startDownload(11);
		DataFixture.waitFor(() -> installed(11));
		Krecord abandon = KrecordModel.instance().getKrecords(BAND5, 0, 1).get(0);
		assertEquals(1, KrecordModel.instance().getAudioFileFromDb(abandon).positions.size());
	}

	@Test
	public void aWordsVoiceAndPictureAndARecordsPicturesDownload() throws Exception
	{
		PackModel.instance().startDownload(12);
		DataFixture.waitFor(() -> installed(12));
		Krecord bridge = KrecordModel.instance().getKrecords(PICTURES, 0, 1).get(0);
		// Both downloads start before one wait covers them; the local paths come from the record
		// alone, so they are known before the files arrive.
		StaticFileDownloader.instance().downloadFile(bridge, StaticFileDownLoadNotify.VOICE_DOWNLOAD, true);
		StaticFileDownloader.instance().downloadFile(bridge, StaticFileDownLoadNotify.WPIC_DOWNLOAD, true);
		String voice = StaticFileDownloader.getVoiceFileLocalPath(bridge), picture = StaticFileDownloader.getWpicFileLocalPath(bridge);
		DataFixture.waitFor(() -> FileUtil.isFile(voice) && FileUtil.isFile(picture));
		assertTrue(voice, FileUtil.isFile(voice));
		assertTrue(picture, FileUtil.isFile(picture));

		ImageFileDownloader.instance().downloadSingleForKrecord(bridge, 2);
		String image = PictureInfoParser.imgPathFromId(PICTURES, bridge.krid, 2, true);
		DataFixture.waitFor(() -> FileUtil.isFile(image));
		// Width 200 checks that picture 2 was written and decodes as an image.
		assertEquals(200, BitmapFactory.decodeFile(image).getWidth());

		String thumbnail = PictureInfoParser.imgPathFromId(PICTURES, bridge.krid, 2, false);
		final boolean[] trimmed = { false };
		// The observer is called when trimming ends, so the wait below does not read a
		// half-written thumbnail.
		ImageTrimmer.instance().addObserver((observable, data) -> trimmed[0] = true);
		ImageTrimmer.instance().trimImage(image, thumbnail, 50, 50, bridge.krid, 2);
		// the trimming waits its turn behind other tests' background tasks; the picture is read
		// once it is written
		DataFixture.waitFor(() -> trimmed[0], 60000);
		assertEquals(50, BitmapFactory.decodeFile(thumbnail).getWidth());
	}

	@Test
	public void anUpdateIsFoundOnlyWhenTheServersVersionIsNewer() throws Exception
	{
		final List<Integer> notices = new ArrayList<Integer>();
		ApkDownloader apk = ApkDownloader.instance();
		apk.setContext(RuntimeEnvironment.getApplication());
		apk.addObserver((o, data) -> notices.add(((ApkDownloadNotify) data).m_notifyType));
		apk.checkUpdate();
		DataFixture.waitFor(() -> notices.contains(ApkDownloader.NOTIFY_HAS_UPDATE));
		// The server reports version 2, newer than the installed app's.
		assertEquals(2, apk.newApkVersion());
		assertTrue(apk.startDownload());
		DataFixture.waitFor(() -> notices.contains(ApkDownloader.NOTIFY_DOWNLOAD_FINISHED));
		assertTrue(new File(apk.apkFileName()).isFile());

		notices.clear();
		PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.zensara.erielts", 0);
		// With the installed version raised to 3, above the server's 2, the same check must report
		// no update.
		info.versionCode = 3;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		apk.checkUpdate();
		// The condition never holds, so this runs the main looper for the full 4 seconds, giving a
		// late notice time to arrive before its absence is asserted.
		DataFixture.waitFor(() -> false, 4000);
		assertFalse(notices.contains(ApkDownloader.NOTIFY_HAS_UPDATE));
	}
}
