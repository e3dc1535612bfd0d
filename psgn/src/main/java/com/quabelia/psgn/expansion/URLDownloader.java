/*
 * Downloads a URL into a file and can resume a partial download. On each run it locks the file and
 * sends a Range request starting at the file's current length. It then parses Content-Range to
 * decide whether the file is already complete, and streams the body onto the end of the file.
 * Progress goes to the Listener at intervals. Completion is always reported once from threadProc.
 * stop() may be called from another thread: it closes the shared stream and sets the volatile exit
 * flag, which the read loop checks.
 */
package com.quabelia.psgn.expansion;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;

public class URLDownloader implements Runnable {
	private final int MAX_BUFFER_SIZE;
	private String filename;
	private URL url;
	private long leftToDownload;
	private final String TAG;
	
	public URLDownloader(String TAG, URL url, String filename, Listener listener) {
		// The default buffer is 16 KiB.
		this(TAG, url, filename, listener, 16 * 1024);
	}
	URLDownloader(String TAG, URL url, String filename, Listener listener, int bufSize) {
		this.TAG = (TAG != null) ? TAG : URLDownloader.class.getSimpleName();
		this.url = url;
		this.filename = filename;
		this.MAX_BUFFER_SIZE = bufSize;
		this.listener = listener;
		this.leftToDownload = -1;
		// Keeps only the part after the last separator, so "/a/b/c.zip" gives "c.zip".
		this.shortFileName = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);
	}
	public String getUrl() { return url.toString(); }
	public long getBytesLeftToDownload() { return leftToDownload; }
	public long getBytesAlreadyDownloaded() { return alreadyDownloaded; }
	public float getProgress() {
		// Gives a percentage: with 25 bytes done and 75 left, 25 / 100 * 100 = 25.
		return (float) alreadyDownloaded  / (leftToDownload + alreadyDownloaded)  * 100f;
	}
	private volatile InputStream inputStream;
	private void error() {
		stateChanged();
	}
	public void run() {
		threadProc();
	}
    /**
     * Clears inputStream once the transfer ends, so a later stop() has no stream to close. The
     * listener then hears the result.
     */
    public boolean threadProc() {
    	boolean res = downloadToFile();
    	inputStream = null;
		Log.d(TAG, "Download of " + filename + (res ? " complete" : " failed"));
		if (listener != null)
			listener.onDownloadComplete(res);
    	return res;
    }
    private boolean downloadToFile()  {
		HttpURLConnection con = null;
		FileLock lock = null;
		InputStream in = null;
    	
    	File outFile = new File(filename);
		RandomAccessFile rf = null;
		String outFileLastSegment = null;
		try {
			rf = new RandomAccessFile(outFile, "rw");
			outFileLastSegment = outFile.getName();
			// Holds an exclusive lock for the whole transfer, so two downloaders can't write the
			// same file at once.
			lock = rf.getChannel().lock();
			// resume writing after the bytes already on disk
			alreadyDownloaded = outFile.length();
			rf.seek(alreadyDownloaded);
			
    		con = (HttpURLConnection) url.openConnection();
    		con.setRequestProperty("Range", "bytes=" + alreadyDownloaded + "-");
			con.connect();
			
			// Any non-2xx status, such as 404 or 416, ends the download as failed.
			if (con.getResponseCode() / 100 != 2) {
				error();
				return false;
			}
			// A server that ignores the Range request sends the whole file: write it from the start
			if (alreadyDownloaded > 0 && con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				alreadyDownloaded = 0;
				rf.setLength(0);
			}
			 long contentlength = con.getContentLength();
			 long rangeStart = alreadyDownloaded;
			 String range = con.getHeaderField("Content-Range");
			 // parts[1] gives the total size and the first bound gives the start offset. A
			 // malformed value becomes an Exception, which the outer catch reports as failure.
			 if (range != null) {
				 //bytes 10960792-17505195/17505196
				 String[] parts = range.split("/");
				 if (parts[0].startsWith("bytes ")) {
					 parts[0] = parts[0].substring(6);
				 }
				 String[] bounds = parts[0].split("-");
				 try {
					 totalFileSize = Long.parseLong(parts[1]);
					  rangeStart = Long.parseLong(bounds[0]);	
				 } catch (NumberFormatException  e) {
					 e.printStackTrace();
					 throw new Exception(e);
				 }
			 }

			 Log.d(TAG, "Content length for " + outFileLastSegment + " is " + contentlength);
			 // An unknown length (-1) or an empty body is treated as failure.
			 if (contentlength < 1) {
				 error();
				 return false;
			 }
			 // When the server's range start differs from the local length but the total equals
			 // it, the file is already complete. Zero left means the read loop is skipped.
			 if ((rangeStart != alreadyDownloaded) && (totalFileSize == alreadyDownloaded)) {
				 leftToDownload = 0;
			 } else {
				 // The remaining count is taken only on the first run. Later runs on the same
				 // object keep the earlier value.
				 if (leftToDownload == -1) {
					 leftToDownload = contentlength;
		    		 stateChanged();
				 }
				 
			 }
			 if (alreadyDownloaded > 0)
				 Log.d(TAG, "Resuming downlodaing of " + outFileLastSegment + ", " + alreadyDownloaded + " bytes of " + (leftToDownload + alreadyDownloaded) + " already downloaded");
			 else {
				 Log.d(TAG, "Starting download of " + outFileLastSegment);
			 }

			 long  listenerNotifiedSize = 0;
           // Notifies roughly every 0.1% of the body, but never more often than every 1024 bytes.
           // For 10,000,000 bytes that is every 10,000 bytes; for 500,000 it is every 1024.
           long listenerNotifyIncrement = Math.max(contentlength / 1000, 1024); 
             byte buf[] = new byte[MAX_BUFFER_SIZE];
             int bytesin = 0;
             
            	inputStream = in = con.getInputStream();
              // Stops on stop(), when the expected bytes are all written, or at end of stream.
              while(!exit && (leftToDownload > 0) &&(bytesin = in.read(buf)) != -1) {
            	  rf.write(buf,0,bytesin);
            	  alreadyDownloaded += (bytesin);
            	  leftToDownload -= (bytesin);
            	  if ((listener != null) && (alreadyDownloaded - listenerNotifiedSize > listenerNotifyIncrement)) {
                	  listenerNotifiedSize = alreadyDownloaded;
            		  listener.onProgress(listenerNotifiedSize, leftToDownload);
            	  }
            	  stateChanged();
            	  if (slowDown) {
            		  Thread.sleep(400);
            	  }
              }
          if (exit) {
        	  Log.e(TAG, "Requested to exit");
        	  return false;
        	  
          }
          
          // A mismatch between the byte counter and the file length means failure. The file is
          // deleted only when it exceeds the reported content length.
          if (alreadyDownloaded != outFile.length()) {
        	  Log.e(TAG, "Content size is not correct"); 
        	  if (contentlength < outFile.length()) {
        		  Log.e(TAG, "Deleting oversized file " + outFile.getName());
        		  outFile.delete();
        	  }
        	  return false;
          }
          if (markAsReadOnlyOnSuccess) 
        	  outFile.setReadOnly();
          return true;
		} catch (Exception e) {
			error();
			e.printStackTrace();
			return false;
		} finally {
			// Releases the lock before closing the file, since releasing it needs the channel
			// still open.
			try {if (lock != null) lock.release();} catch (Exception e) {e.printStackTrace();}
			try {if (rf != null) rf.close();} catch (Exception e) {e.printStackTrace();}
			if (in != null)
			{
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
    private void stateChanged() {
		
		
	}

	private long alreadyDownloaded;
    /**
     * Closing the stream unblocks a read waiting in the download loop. Setting exit then makes the
     * loop and the following check return false.
     */
    public void stop(String reason) {
		this.stopReason = reason;
		InputStream is = inputStream;
        if (is != null) {
     	   try {is.close();} catch (IOException e) {}
        }
        exit = true;
    }
    private volatile boolean exit = false;
    protected Listener listener;
    private boolean markAsReadOnlyOnSuccess;
    
    public Listener  getListener() {
		return listener;
	}
	public void setListener( Listener  listener) {
		this.listener = listener;
	}
	public boolean isMarkAsReadOnlyOnSuccess() {
		return markAsReadOnlyOnSuccess;
	}
	public void setMarkAsReadOnlyOnSuccess(boolean markAsReadOnlyOnSuccess) {
		this.markAsReadOnlyOnSuccess = markAsReadOnlyOnSuccess;
	}
	public boolean isSlowDown() {
		return slowDown;
	}
	public void setSlowDown(boolean slowDown) {
		this.slowDown = slowDown;
	}
	private boolean slowDown;

	public String getStopReason() {
		return stopReason;
	}
	private String stopReason;

	private long totalFileSize;
	private String shortFileName;
	
	public String getShortFileName() {
		return shortFileName;
	}

	public static interface Listener {
		/**
		 * @param done bytes downloaded so far
		 * @param left bytes left
		 */
		public void onProgress(long done, long left);
		public void onDownloadComplete(boolean success);
	}
}
