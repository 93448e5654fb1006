/*
 * Base class for the sync steps, holding the server settings read from Pref, the cancel and error
 * state, and the HTTP client whose downloads the subclasses process. Subclasses drive a step
 * machine from doSync and use the helpers here to read and record checksum files, move downloaded
 * files, unpack zip responses and split large JSON array files into chunks. Progress and failures
 * reach observers as SyncNotify objects through java.util.Observable, with setChanged called
 * before each notifyObservers.
 */
package com.zensara.controller.dataSync;

import android.content.Context;

import com.zensara.pref.Pref;
import com.zensara.util.httpclient.HttpTask;
import com.zensara.util.httpclient.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

class SyncData extends Observable implements SyncDataInterface{
	protected HttpTask mClient = null;
	/**
	 * Default only until the constructor replaces it with the client id from Pref.
	 */
	protected String m_clientId = "1";
	protected String m_appKey = "";
	
	protected String m_logTag = "sync";
    protected String m_serverDomain = "";
    protected String m_staticDomain = "";
	/**
	 * Checksum text fetched by a subclass and held until a later step succeeds and saves it.
	 */
	protected String mMd5Data = "";
	
	protected SyncType mSyncType = SyncType.SYNC_INVALID;
	/**
	 * Set by stop and cleared by init; subclasses check it in doSync to skip work and rearm their
	 * first step.
	 */
	protected boolean mCancel = false;
	protected int mError  = SyncError.ERROR_NONE;
	protected String m_errorMsg = ""; 
	
    protected Context m_context;
    
    /**
     * Result of parseFilePart: filePos is the byte offset where the next chunk starts, and node is
     * the parsed array or null.
     */
    class JsonInfo{
    	int filePos;
    	JsonNode node;
    }
    
    public SyncData(Context context,HttpTask client){
    	m_context = context;
    	mClient   = client;
    	
    	Pref pref = Pref.instance();
    	m_clientId 		= String.format("%d",pref.clientId());
    	m_appKey	 	= pref.getAppKey();
    	m_serverDomain  = pref.serverDomain();
    	m_staticDomain  = pref.staticDomain();
    }
    
	/**
	 * Called before a new sync; subclasses reset their own step after calling this.
	 */
	public boolean init(){
		mCancel = false;
		mError  = SyncError.ERROR_NONE;
		return true;
	}
	
	public void stop(){
		mCancel = true;
	}
	
	public int error(){
		return mError;
	}
	
	public void onTaskProgress(int progress){
	}
	
	public void doSync(){
		
	}
	
    /**
     * Records a network error and reports it through the same failure notification that parse
     * errors use.
     */
    public void onSyncFailed(){
    	mError = SyncError.ERROR_NETWORK;
    	doParseError();
    }
	
    /**
     * Reads a recorded checksum from the md5 directory; getAppMd5 reads the same file name from
     * md5sDirForWrite instead, which SyncApps uses as the expected value.
     */
    protected String getMd5FromFile(String file_name) {
        Pref pref = Pref.instance();
        String file_path = String.format("%s/%s", pref.md5DirForWrite(), file_name);

        return getStringFromFile(m_context, file_path);
    }

    protected String getAppMd5(String file_name) {
        Pref pref = Pref.instance();
        String file_path = String.format("%s/%s", pref.md5sDirForWrite(), file_name);

        return getStringFromFile(m_context, file_path);
    }
    protected String getMd5InCache(String fileName) {
        Pref pref = Pref.instance();
        String file_path = String.format("%s/%s",pref.getCommonPackCacheDir(), fileName);
        return getStringFromFile(m_context, file_path);
    }
    
    protected String saveMd5ToFile(String dst_file_name , String md5) {
        Pref pref = Pref.instance();
        String file_path = String.format("%s/%s",pref.md5DirForWrite(),dst_file_name);
        saveStringToFile(m_context,file_path,md5);
        return file_path;
    }
    
	/**
	 * Sends mError and m_errorMsg as they currently stand, so a caller that wants a specific code
	 * must set them first.
	 */
	protected void doParseError() {
		setChanged();
		SyncNotify notify = new SyncNotify(SyncStatus.SYNC_FAILED,mSyncType);
		notify.m_error = m_errorMsg;
		notify.m_errorCode = mError;
		notifyObservers(notify);
	}
	
	/**
	 * Copies and then deletes instead of renaming; on any exception the error is only printed, the
	 * source is kept, and a partial target may remain.
	 */
	protected void moveFileTo(String SourceFile,String targetFile){
    	try{
        	OutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile));		
		    InputStream is = new BufferedInputStream(new FileInputStream(SourceFile));
		    byte [] buffer = new byte[100*1024];
			while (true){
				int readCount = is.read(buffer);
				if (readCount == -1){
					break;
				}
				os.write(buffer,0,readCount);
			}
		
			is.close();
	    	os.flush();        
	    	os.close();
	    	File file = new File(SourceFile);
	    	file.delete();
    	}catch(FileNotFoundException ex){
	        ex.printStackTrace();
		}catch(Exception ex){
	        ex.printStackTrace();
    	}
	}
    protected void saveStringToFile(Context context,String file_name,String data) {
        try {
            OutputStream os;
            os = new BufferedOutputStream(new FileOutputStream(file_name));
            // getBytes uses the platform default charset, the same one getStringFromFile decodes
            // with, so a saved checksum reads back unchanged.
            os.write(data.getBytes());
            os.flush();
            os.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getStringFromFile(Context context, String file_name) {
        String retVal = "";
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(file_name));

            byte[] buf = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while (true) {
                int len = is.read(buf);
                if (len == -1) {
                    break;
                }
                baos.write(buf, 0, len);
            }
            is.close();
            retVal = new String(baos.toByteArray());
            baos.close();
        } catch (FileNotFoundException ex) {/*missing file yields an empty string*/} catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }
    protected String getResponseString(){
    	return mClient.getResponseString();
    }
    /**
     * Returns the text of the first non-directory entry in the downloaded zip; an empty result
     * means either no such entry or a failure already reported through doParseError.
     */
    protected String getResponseStringFromZip(){
    	String retVal = "";
		try {
			String zipFile = mClient.absoluteFilePath();
			ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(zipFile)));

			try {
				for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
				    if (ze.isDirectory()) {
				        continue;
				    }
				    
					ByteArrayOutputStream os 		= new ByteArrayOutputStream();
					byte[] buffer = new byte[2048];
					int bytesRead = 0;
					while ((bytesRead = zis.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
					}
					
					retVal = os.toString();
					os.close();
					break;
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			doParseError();
		}
    	return retVal;	
    }
    
    // true if the file resolves to a location inside the given directory
    private boolean isInsideDir(File file, String dirPath) throws IOException {
    	// Appending the separator stops a sibling directory such as dir2 from matching the prefix
    	// of dir.
    	String dir = new File(dirPath).getCanonicalPath() + File.separator;
    	return file.getCanonicalPath().startsWith(dir);
    }
    
    /**
     * Extracts only the first entry that resolves inside desPath and returns its path; entries
     * that resolve outside are skipped, and the result is empty when no entry qualifies.
     */
    protected String getResponseFileFromZip(String desPath){
    	String retVal="";
		try 
		{
			String zipFile = mClient.absoluteFilePath();
			ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(zipFile)));

			try {
				for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
				    if (ze.isDirectory()) {
				        continue;
				    }
				    
					String entryPath = String.format("%s/%s",desPath,ze.getName());
					File resFile = new File(entryPath);
					if (!isInsideDir(resFile, desPath)) {
						continue;
					}
					retVal = entryPath;
				    
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(resFile));
					
					byte[] buffer = new byte[4096];
					int bytesRead = 0;
					while ((bytesRead = zis.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
					}
					
					os.close();
					break;
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			doParseError();
		}
		
    	return retVal;	
    }
    /**
     * Extracts every qualifying entry; on failure the list holds only the files written before it,
     * and doParseError has already been called.
     */
    protected List<String> getResponseFileListFromZip(String desPath){
    	List<String> retVal = new ArrayList<String>();
		try 
		{
			String zipFile = mClient.absoluteFilePath();
			ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(zipFile)));

			try {
				for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
					String filename = ze.getName();
				    if (ze.isDirectory()) {
				        continue;
				    }
				    
					String fileName = String.format("%s/%s",desPath,filename);
					File resFile = new File(fileName);
					if (!isInsideDir(resFile, desPath)) {
						continue;
					}
				    OutputStream os = new BufferedOutputStream(new FileOutputStream(resFile));
					
					byte[] buffer = new byte[4096];
					int bytesRead = 0;
					while ((bytesRead = zis.read(buffer)) != -1) {
						os.write(buffer, 0, bytesRead);
					}
					
			    	os.flush();        
					os.close();
					
					retVal.add(fileName);
				}
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			doParseError();
		}
		
    	return retVal;	
    }

    /**
     * setChanged must come before notifyObservers, or Observable delivers nothing; every overload
     * follows this order.
     */
    protected void sendNotify(SyncStatus status){
		setChanged();
		SyncNotify notify = new SyncNotify(status,mSyncType);
		notifyObservers(notify);
    }
    protected void sendNotify(SyncStatus status,SyncType eType,String keyId){
		setChanged();
		SyncNotify notify = new SyncNotify(status,eType,keyId);
		notifyObservers(notify);    	
    }
    protected void sendNotify(SyncStatus status,SyncType eType, String keyId, int progress){
		setChanged();
		SyncNotify notify = new SyncNotify(status,eType,keyId,progress);
		notifyObservers(notify);
    }
    protected void sendNotify(SyncNotify notify){
		setChanged();
		notifyObservers(notify);
    }
    
    /**
     * Reads a window of the file from filePos and returns the complete records in it as a JSON
     * array, with readLen raised to at least 4096 bytes. The window is cut at the last separator,
     * or after the last ']' when it reaches the end of the file. Windows after the first get a
     * leading '[' added, while the first keeps the file's own.
     */
    protected JsonInfo parseFilePart(String fileName,int filePos,int readLen,String separator){
    	JsonInfo readInfo = new JsonInfo();
    	readInfo.node 		= null;
    	readInfo.filePos 	= 0;
    	
    	if (readLen < 4096) {
    		readLen = 4096;
    	}
    	
    	try {
    		
    		FileInputStream inFile = new FileInputStream(fileName);
    		inFile.skip(filePos);
            InputStream inputStream = new BufferedInputStream(inFile);
            byte[] content = new byte[readLen];
            
            int nbCurRead = inputStream.read(content);
            inputStream.close();
            // The whole buffer is decoded, so a short final read leaves zero characters after the
            // data, which the index searches below do not match.
            if (nbCurRead > 0){
            	String line = new String(content,"UTF-8");
            	int lasPos = line.lastIndexOf(separator,line.length());
            	// The last chunk of the file is cut after its closing bracket, so its records are
            	// parsed too.
            	if (filePos + nbCurRead >= new File(fileName).length())
            		lasPos = line.lastIndexOf("]") + 1;
            	// A chunk with nothing more to cut leaves node null and filePos 0. Callers must treat
            	// that as the end of parsing.
            	if (lasPos >0){
            		// The offset advances by the UTF-8 byte length of the consumed text rather
            		// than its character count, so multi-byte characters keep the next read
            		// aligned.
            		readInfo.filePos = filePos + line.substring(0, lasPos).getBytes("UTF-8").length;
                    StringBuilder json = new StringBuilder(readLen);
                    if (filePos > 0){
                		json.append("[");
                    }
                    // Example for a final window '[{a},{b}]': lasPos is 9, characters 0 to 7 give
                    // '[{a},{b}', and the appended ']' closes the array again.
                    json.append(line,0, lasPos-1);
                    json.append("]");
                	
            		ObjectMapper m = new ObjectMapper();
                    readInfo.node = m.readTree(json.toString()); 
            	}
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    	return readInfo;
    }
    
	/**
	 * Common query parameters for server requests; callers add their own fields to the returned
	 * object.
	 */
	protected RequestParams getRequestParams() {
		RequestParams params = new RequestParams();
    	
		params.put("appId", m_clientId);
		params.put("appPlatform",Pref.instance().appPlatform());
		params.put("appVersion",Pref.instance().appVersion());
		return params;
	}
	
}
