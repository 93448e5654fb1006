/*
 * Downloads page images for Krecord entries through its own Downloader, one at a time, and queues
 * requests beyond that limit. A request is skipped when offline or when the image file already
 * exists. A started download is stored in mDownloadingItems under its full server URL, which is
 * how update() matches the finish event back to its record. After each success or failure,
 * observers get a PIC_DOWNLOAD StaticFileDownLoadNotify, and downloadNext pulls queued items until
 * the slot is taken again.
 */
package com.zensara.controller.downloader;

import com.zensara.database.krecord.Krecord;
import com.zensara.pref.Pref;
import com.zensara.util.fileutil.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class ImageFileDownloader extends Observable implements Observer {
    private static ImageFileDownloader mImageFileDownloader;
    /**
     * Compared with the size of mDownloadingItems. With a limit of 1, every request made while a
     * download runs goes to mWaitingItems.
     */
    private static int mMaxDownloading = 1;   // 一次只下载一项

    private Downloader mDownloader;
    private Map<String, DownLoadItem> mDownloadingItems;
    private List<DownLoadItem> mWaitingItems;
    /**
     * Read once in the constructor, so later preference changes are not picked up.
     */
    private boolean mNeedSupportLoadBalance = false;
    private List<String> mImageServers;

    public static ImageFileDownloader instance() {
        if (mImageFileDownloader == null) {
            mImageFileDownloader = new ImageFileDownloader();
        }
        return mImageFileDownloader;
    }


    private ImageFileDownloader() {
        mDownloader = new Downloader();
        mDownloader.addObserver(this);
        loadBalanceInfo();
        mDownloadingItems = new HashMap<String, DownLoadItem>();
        mWaitingItems = new ArrayList<DownLoadItem>();
    }

    /**
     * Only the queue is cleared. A download already running still completes and notifies.
     */
    public void clearWaiting() {
        mWaitingItems.clear();
    }

    public void downloadImageForKrecord(Krecord krecord, List<Integer> subs, int currentSub) {
        //如果subs中存在当前的currentSub, 则先下载此sub
        for (Integer subId : subs) {
            if (subId == currentSub) {
                downloadSingleForKrecord(krecord, subId);
                break;
            }
        }

        //等待队列中的项由Krecord id和subId共同识别，不会重复排队
        for (Integer subId : subs) {
            if (subId != currentSub)
                downloadSingleForKrecord(krecord, subId);
        }
    }

    public void downloadSingleForKrecord(Krecord krecord, int subId) {
        // Offline requests are dropped, not queued.
        if (mDownloader.isOnline()) {
            String localPath = localPathFromKrecord(krecord, subId);
            if (!FileUtil.fileExist(localPath)) {
                if (mDownloadingItems.size() < mMaxDownloading) {
                    String fullUrl = imageUrlFromKrecord(krecord, subId);
                    String serverUrl;

                    // With load balancing on, each download picks a random entry from the image
                    // server list as its prefix. Otherwise serverDomain is used.
                    if (mNeedSupportLoadBalance) {
                        Random random = new Random();
                        int index = random.nextInt(mImageServers.size());
                        serverUrl = mImageServers.get(index) + fullUrl;
                    } else {
                        serverUrl = Pref.instance().serverDomain() + fullUrl;
                    }

                    // localPath ends in the file name, so the text before the last '/' is the
                    // folder, which is created if missing. The rest is the name passed to the
                    // Downloader.
                    int parentIndex = localPath.lastIndexOf('/');
                    String local = localPath.substring(0, parentIndex);
                    if (!FileUtil.fileExist(local)) {
                        FileUtil.makeDirs(local);
                    }

                    mDownloader.downloadFile(serverUrl, local,
                            localPath.substring(parentIndex + 1));

                    // The key must equal the URL passed to downloadFile, because the finish event
                    // carries that URL in m_message.
                    mDownloadingItems.put(serverUrl, new DownLoadItem(krecord, subId));

                } else {
                    // Re-requesting a queued record removes its old entry and appends a new one,
                    // so it moves to the back instead of appearing twice.
                    int o = findItem(krecord, subId);
                    if (o != -1) {
                        mWaitingItems.remove(o);
                    }
                    mWaitingItems.add(new DownLoadItem(krecord, subId));
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == mDownloader) {
            DownloadNotify downloadNotify = (DownloadNotify) data;
            switch (downloadNotify.m_id) {
                case Downloader.NOTIFY_DOWNLOAD_SUCCEED:
                case Downloader.NOTIFY_DOWNLOAD_FAILED:
                    // Finish events whose URL is not in mDownloadingItems are ignored.
                    if (mDownloadingItems != null && mDownloadingItems.containsKey(downloadNotify.m_message)) {
                        DownLoadItem item = mDownloadingItems.get(downloadNotify.m_message);
                        mDownloadingItems.remove(downloadNotify.m_message);
                        setChanged();
                        // Failures are reported with downloadSuccess false, and there is no retry.
                        boolean ret = Downloader.NOTIFY_DOWNLOAD_SUCCEED == downloadNotify.m_id;
                        notifyObservers(new StaticFileDownLoadNotify(StaticFileDownLoadNotify.PIC_DOWNLOAD,
                                item.krecord, item.subId, ret));
                        // Runs after the slot is freed, so a queued item can take it.
                        downloadNext();
                    }
                    break;
            }
        }
    }


    private void loadBalanceInfo() {
        mNeedSupportLoadBalance = Pref.instance().supportLoadBalance();
        if (mNeedSupportLoadBalance) {
            mImageServers = Pref.instance().imageServerList();
        }
    }

    private String imageUrlFromKrecord(Krecord krecord, int subId) {
        String krid;

        if (krecord.isLink())
            krid = krecord.linkid;
        else
            krid = krecord.krid;
        // The path is books/krs/<date>/<id>_<subId>.jpg, where link records use linkid. Example:
        // id "abc" with subId 2 ends in "abc_2.jpg".
        String yearmonthDay = Krecord.dateOfMongoId(krid);

        String fileUrl = String.format("books/krs/%s/%s_%d.jpg", yearmonthDay, krid, subId);

        return fileUrl;
    }


    private String localPathFromKrecord(Krecord krecord, int subId) {
        String krid;
        if (krecord.isLink())
            krid = krecord.linkid;
        else
            krid = krecord.krid;

        String bkid = krecord.isLink() ? krecord.linkBkid : krecord.bkid;

        String yearmonthDay = Krecord.dateOfMongoId(krid);
        // The local copy lives under bookDirForRead/<bkid>/krs/<date>/, and link records use
        // linkBkid and linkid.
        String dirPath = Pref.instance().bookDirForRead() + String.format("/%s/krs/%s/", bkid, yearmonthDay);

        String filePath = dirPath + String.format("%s_%d.jpg", krid, subId);
        return filePath;
    }

    /**
     * Matches on krecord.id and subId rather than object identity, and returns the index or -1.
     */
    private int findItem(Krecord krecord, int subId) {
        if (mWaitingItems != null) {
            for (DownLoadItem item : mWaitingItems) {
                if (item.krecord.id == krecord.id &&
                        item.subId == subId) {
                    return mWaitingItems.indexOf(item);
                }
            }

        }
        return -1;
    }

    private void downloadNext() {
        // Takes items from the head of the queue. Items whose file now exists are discarded, and
        // the loop stops once a download fills the slot, the queue empties or the device is
        // offline.
        while (mWaitingItems.size() > 0 && mDownloadingItems.size() < mMaxDownloading
                && mDownloader.isOnline()) {
            DownLoadItem item = mWaitingItems.get(0);
            mWaitingItems.remove(0);
            downloadSingleForKrecord(item.krecord, item.subId);
        }
    }

    class DownLoadItem {
        Krecord krecord;
        int subId;

        public DownLoadItem(Krecord krecord, int subId) {
            this.krecord = krecord;
            this.subId = subId;
        }
    }
}
