/*
 * Plays a record's voice clip through one shared MediaPlayer, and queues records that must wait
 * for the player or for a download. speakForMe finds the file and then does one of three things:
 * plays it, pushes the record to the front of mWaiting, or asks StaticFileDownloader for it.
 * update() resumes the queue when that download reports back. Completion and player errors both
 * post SPEAK_FINISHED to mHandler, which notifies the listener and calls speakNext. speakNext
 * plays the next unplayed segment of mFileInfo before it falls back to the head of mWaiting.
 */
package com.zensara.controller.speaker;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.zensara.controller.downloader.StaticFileDownLoadNotify;
import com.zensara.controller.downloader.StaticFileDownloader;
import com.zensara.database.krecord.AudioFileInfo;
import com.zensara.database.krecord.Krecord;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.util.fileutil.FileUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/*
 * 朗读控制器，负责朗读借音，声音文件不存在时异步下载，下载完成后继续朗读
 * 回调包括，朗读完毕回调，朗读失败回调
 * 提供外部函数：
 * 		1. speakForMe，传递一个借音，开始朗读该借音，如果当前借音文件不存在，异步下载
 * 			并异步播放
 * 		2. setListener，传递一个Listener，朗读完毕或失败时回调
 * 		3. cancelSpeak，停止当前朗读，清空播放队列
 * 		4. pause，停止当前朗读
 */
@SuppressLint("HandlerLeak")
public class Speaker implements Observer {
	/**
	 * Created on the first instance() call, which also registers it with the downloader so
	 * update() receives voice download notifications.
	 */
	private static Speaker mSpeaker = null;
	private static final int SPEAK_FINISHED = 100;
	private static final int SPEAK_FILE_NOT_FOUND = 101;
	
	
	private SpeakerStatusListener mListener = null;
	private MediaPlayer mPlayer;
	/**
	 * Records still to be spoken; index 0 is taken next, and new entries go in at index 0, so the
	 * latest request is served first.
	 */
	private List<Krecord> mWaiting = new ArrayList<Krecord>();
	/**
	 * File being played; its positions and lens hold only the segments not yet started.
	 */
	private AudioFileInfo mFileInfo;
	
	private Speaker(){
		
	}
	
	public static Speaker instance(){
		if(mSpeaker == null){
			mSpeaker = new Speaker();
			StaticFileDownloader.instance().addObserver(mSpeaker);
		}
		return mSpeaker;
	}

	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case SPEAK_FINISHED:
					if(mListener != null){
						mListener.speakFinish();
					}
					speakNext();
					break;
					
				case SPEAK_FILE_NOT_FOUND:
					if(mListener != null){
						mListener.speakFailed();
					}
					// arg1 is 0 only when no download was started, so the queue moves on at once.
					if(msg.arg1 == 0){
						speakNext();
					}
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	public void setListener(SpeakerStatusListener listener){
		mListener = listener;
	}

	public boolean speakForMe(Krecord krecord, boolean autoDownload){
		boolean rtv = true;
		
		// A repeated request is taken out first, so the record appears at most once and any
		// re-queue puts it at the front.
		if(mWaiting.contains(krecord)){
			mWaiting.remove(krecord);
		}
		
		AudioFileInfo info = getAudioFile(krecord);
		if(info.fileName == null || !FileUtil.isFile(info.fileName)){
			if(autoDownload){
				mWaiting.add(0, krecord);
				StaticFileDownloader.instance().downloadFile(
								krecord, 
								StaticFileDownLoadNotify.VOICE_DOWNLOAD, 
								true);
			}else{
				rtv = false;
			}
			
			// Reports failure even when a download was started; the handler moves to
			// speakNext() only when no download was started.
			mHandler.obtainMessage(SPEAK_FILE_NOT_FOUND, autoDownload ? 1 : 0, 0).sendToTarget();
		}else{
			// While another clip plays, the record waits at the front and speakNext picks it up
			// after completion.
			if(mPlayer != null 
					&& mPlayer.isPlaying()){
				mWaiting.add(0, krecord);
			}else{
				speak(info);
			}
		}
		
		return rtv;
	}
	
	public void cancelSpeak(){
		if(mPlayer != null){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		mFileInfo = null;
		mWaiting.clear();
	}
	
	/**
	 * Tries the downloader's local path first; if no file is there, it uses the AudioFileInfo that
	 * KrecordModel returns for the record.
	 */
	private AudioFileInfo getAudioFile(Krecord krecord){
		AudioFileInfo info = new AudioFileInfo();
		info.fileName = StaticFileDownloader.getVoiceFileLocalPath(krecord);
		if(!FileUtil.fileExist(info.fileName)){
			info = KrecordModel.instance().getAudioFileFromDb(krecord);
		}
		
		return info;
	}
	
	/**
	 * With segments, plays only the first byte range and drops it from both lists. Example:
	 * positions [0, 4000] and lens [4000, 3000] play bytes 0 to 3999 and leave [4000] and [3000]
	 * for speakNext.
	 */
	private void speak(AudioFileInfo info){
		if(info.lens.size() > 0 && info.positions.size() > 0){
			int pos = info.positions.get(0);
			int len = info.lens.get(0);
			info.positions.remove(0);
			info.lens.remove(0);
			
			speakOne(info.fileName, pos, len);
		}else{
			speakOne(info.fileName, 0, 0);
		}
		
		mFileInfo = info;
	}
	
	/**
	 * Leaves mWaiting and mFileInfo as they are; speakOne resets the player before its next use.
	 */
	public void pause(){
		if(mPlayer != null
				&& mPlayer.isPlaying()){
			mPlayer.stop();
		}
	}

	private void speakOne(String fileName, int pos, int len){
		
		if(mPlayer == null){
			initPlayer();
		}
		
		if(mPlayer.isPlaying()){
			mPlayer.stop();
		}
		
		// reset returns the player to the idle state, which setDataSource needs before a new
		// source is set.
		mPlayer.reset();
		try {
			// A positive len plays only that byte range through the file descriptor; len 0 plays
			// the whole file by path.
			if(len > 0){
				mPlayer.setDataSource(
						new FileInputStream(fileName).getFD()
						, pos 
						, len);
			}else{
				mPlayer.setDataSource(fileName);
			}
			mPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mPlayer.start();
	}
	
	private void initPlayer(){
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.sendEmptyMessage(SPEAK_FINISHED);
			}
		});
		
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mHandler.sendEmptyMessage(SPEAK_FINISHED);
				return false;
			}
		});
	}
	
	/**
	 * Through speakForMe with download enabled, which removes the head before it re-queues it if
	 * needed.
	 */
	private void speakNext(){
		if(mFileInfo != null
				&& mFileInfo.lens.size() > 0
				&& mFileInfo.positions.size() > 0){
			int pos = mFileInfo.positions.get(0);
			int len = mFileInfo.lens.get(0);
			mFileInfo.positions.remove(0);
			mFileInfo.lens.remove(0);
			
			speakOne(mFileInfo.fileName, pos, len);
		}else if(mWaiting.size() > 0){
			Krecord krecord = mWaiting.get(0);
			speakForMe(krecord, true);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if(observable == StaticFileDownloader.instance()){
			StaticFileDownLoadNotify notifyObject = (StaticFileDownLoadNotify) data;
			// Only voice downloads matter, and only while something is waiting.
			if(notifyObject.mType == StaticFileDownLoadNotify.VOICE_DOWNLOAD
					&& mWaiting.size() > 0){
				if(notifyObject.downloadSuccess){
					if(mWaiting.size() > 0){
						Krecord krecord = mWaiting.get(0);
						// On an id match with the head, the record is spoken with download off, so
						// a still missing file reports failure and is not fetched again.
						if(krecord.id == notifyObject.krecord.id){
							mWaiting.remove(0);
							speakForMe(krecord, false);
						}else{
							mWaiting.remove(notifyObject.krecord);
						}
					}
				}else{
					mWaiting.remove(notifyObject.krecord);
				}
				
				// The new head is requested with download on; if the player is busy, it goes back
				// to the front.
				if(mWaiting.size() > 0){
					Krecord krecord = mWaiting.get(0);
					speakForMe(krecord, true);
				}
			}
		}
	}
}
