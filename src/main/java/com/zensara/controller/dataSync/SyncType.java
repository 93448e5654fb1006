package com.zensara.controller.dataSync;

public enum SyncType {
	SYNC_INVALID,  // 已经无效的Sync， 略过
	/**
	 * Marks a UI entry only; a sync of this type is never created internally.
	 */
	SYNC_ALL,  // 更新全部（仅用于UI的Marker,可以自定义函数实现全部更新,所以内部不会再选用SYNC_ALL做类型）
	SYNC_BOOK,  //　更新书目的列表数据(书目刚开始的时候, 需要取到server的books列表)
	SYNC_PACKS,  // 获取所有包列表，为详细的包信息数据
	SYNC_PACK,   // 获取一本书中所有词的数据， Pack 或者Words..
	SYNC_PACKMD5S, // 获取所有包文件的MD5
	SYNC_APPS,  // 获取应用相关的参数,例如帮助文档
	SYNC_MEMS,  // 掌握度更新
	SYNC_USERINFO, // 用户相关信息
	SYNC_KRECORDS, // 获取告诉服务器学过的单次学习数据信息
	SYNC_KRECORD,  // 获取从服务器收到的学过的数据
	SYNC_MEMS_NOTE, // 更新笔记
	SYNC_USER_FAV, // 用户点星句等
	SYNC_USER_USEDBOOK, // 用户完成的词书
	SYNC_APPMD5S,   // 应用资源的md5值
	SYNC_BASEDATA,  // 获取服务器的表数据
};
