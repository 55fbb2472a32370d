/*
 * Uploads encoded segment files to a TCP server, opening one connection per file, from a
 * low-priority background thread that start() launches. addFile queues a file and records its
 * start time. run polls getNextFileSend, which also tunes the video encoder's frame duration to
 * the size of the backlog and drops the oldest files. Each file is sent with a comma-separated
 * header line and is then deleted, whether or not the send succeeded. The names of sent files, at
 * most six, are kept so that sendM3U8 can build an HLS playlist from them.
 */
package com.talsavel.encoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

//控制怎么上传文件到服务器，编码产生的视频文件的上传就交给这个类
public class SyncClient implements Runnable {

	String clientId = "";
	String streamName = "";
	String groupName = "";
	String serverAddress = "";

	long timestamp = 0;
	int port = 8080;
	/**
	 * Incremented once per sendM3U8 call and written zero-padded to eight digits as the playlist's
	 * media sequence.
	 */
	long sequenceNumber = 1;//m3u8 的序列号

	/**
	 * Seconds; written as every EXTINF value and, plus one, as the target duration.
	 */
	long segmentDuration = 5;//每个文件播放时长
	List<String> playlistFiles = Collections.synchronizedList(new ArrayList<String>());//生成m3u8的集合
	List<File> pendingFiles = Collections.synchronizedList(new ArrayList<File>());//需要传到服务器的文件列表
	Hashtable<String,Long> fileStartTimes = new Hashtable<>();//存文件的开始时间
	MediaMuxerWrapper muxerWrapper = null;
	public SyncClient(final String serverAddress,final String clientId,String streamName,String groupName,int port,MediaMuxerWrapper muxerWrapper){
		this.clientId = clientId;
		this.streamName = streamName;
		this.groupName = groupName;
		this.serverAddress = serverAddress;
		this.port = port;
		this.muxerWrapper = muxerWrapper;
	}
	
	/**
	 * The start time is keyed by absolute path, and sendFile reads it back by that key; adding the
	 * same file twice queues it twice but keeps only the later start time.
	 */
	public void addFile(File file,Long startTime){
		pendingFiles.add(file);//加入到发送文件列表
		fileStartTimes.put(file.getAbsolutePath(),startTime);//记录文件的开始时间
	}
	
	/**
	 * Returns null when there is no video encoder, or when the queue is empty because remove(0)
	 * throws and the exception is swallowed.
	 */
	public File getNextFileSend(){
		File file = null;
		if(muxerWrapper.mVideoEncoder == null){
			return file;
		}
		// A backlog lengthens frames by 5 while they are under 170, so a duration of 40 becomes 45
		// and the ceiling is 174.
		if(pendingFiles.size()>3){//文件队列积压，增大帧间隔，降低帧率
			int frameDuration = ((MediaVideoEncoder)muxerWrapper.mVideoEncoder).getCurFrameDuration();
			if(frameDuration<170) frameDuration+=5;
			((MediaVideoEncoder)muxerWrapper.mVideoEncoder).setCurFrameDuration(frameDuration);
			// Files past the tenth are removed from the queue and deleted from disk, oldest first.
			while(pendingFiles.size()>10){//队列中文件过多，删除最旧的文件
				try {
					File f = pendingFiles.remove(0);
					f.delete();
				} catch (Exception e) {
				}
			}
		}
		else{
			// Without a backlog, durations above 43 shrink by 5, so 60 becomes 55 and the value
			// settles between 39 and 43.
			int frameDuration = ((MediaVideoEncoder)muxerWrapper.mVideoEncoder).getCurFrameDuration();
			if(frameDuration>43)
			{
				frameDuration-=5;
			}
			((MediaVideoEncoder)muxerWrapper.mVideoEncoder).setCurFrameDuration(frameDuration);
		}
		
		try {
			file = pendingFiles.remove(0);
		} catch (Exception e) {
		}
		return file;
	}
	
	boolean stopped = false;
	
	@Override
	public void run() {
		while(stopped==false) {
			try {
				File file = getNextFileSend();
				if(file!=null) {
				if(sendFile(file)) {
					System.out.println(new Date().toString()+": file "+file.getAbsolutePath()+" sent!");
					//发送完成，加入索引集合
					playlistFiles.add(file.getName());
				}else {
					System.out.println(new Date().toString()+": file "+file.getAbsolutePath()+" sent failed!");
				}
				//删除多余的集合，只保留最近6个文件
				if(playlistFiles.size()>6) {
					playlistFiles.remove(0);
				}
				}else {
					try {
						Thread.sleep(500);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
				}
			} catch (Exception e) {
				e.printStackTrace(); 
			}finally {
				// This sleep comes on top of the one in the null branch, so an idle poll waits
				// about one second in total.
				if(stopped==true) break;
				try {
					Thread.sleep(500);
					} catch (InterruptedException ex) {
							ex.printStackTrace();
					} 
			}
		}
	}

	public boolean sendFile(File file){
		try {
			// The socket is kept in the field so that stop() can close an upload that is in
			// progress.
			socket = new Socket();
			socket.setSoTimeout(10000);
			socket.setTcpNoDelay(true);
			socket.setReuseAddress(true);
			
			// A "host:port" address overwrites the port field for later calls; an unparsable port
			// keeps the previous value.
			String[] list = serverAddress.split(":");
			String host = list[0].trim();
			if(list.length>1){
				try {
					port = Integer.parseInt(list[1]);
				} catch (Exception e) {
				}
			}
			System.out.println("\t\t\tbegin connecting.");
			socket.connect(new InetSocketAddress(host,port),10000);
			System.out.println("\t\t\tend connecting.");
			
			FileInputStream fis = new FileInputStream(file);
			 byte[] buffer = new byte[1024]; 
		     int length = 0;
			OutputStream bos = null;
			System.out.println("\t\t\tbegin sending.");
			bos = new BufferedOutputStream(socket.getOutputStream());
			final Socket currentSocket = socket;
			// 25秒后强制关闭连接，防止发送卡住
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{
						Thread.sleep(25000);
					}
					catch(InterruptedException e)
					{
						
					}
					try {
						currentSocket.close();
					} catch (IOException e) {
					}
				}
			});
			thread.start(); 
			// For example "cam1,live,seg3.mp4,1234\n"; a file with no recorded start time sends
			// the text "null".
			String header = clientId+","+streamName+","+file.getName()+","+String.valueOf(fileStartTimes.get(file.getAbsolutePath()))+"\n";
			bos.write(header.getBytes());
			bos.flush();
			while ((length = fis.read(buffer)) > 0) {
				bos.write(buffer, 0, length);
			}
			fis.close();
			System.out.println("\t\t\tend sending.");
			bos.flush();
			bos.close();
			return true;
			
		}catch (Exception e) {
			return false;
		}finally {
			try {
				socket.close();
			} catch (Exception e2) {
			}
			try {
				file.delete();
			} catch (Exception e2) {
			}
		}
	}
	

	public boolean sendM3U8(){
		Socket socket = null;
		try {
			socket = new Socket();
			socket.setSoTimeout(10000);
			socket.setTcpNoDelay(true);
			socket.setReuseAddress(true);
			String[] list = serverAddress.split(":");
			String host = list[0].trim();
			if(list.length>1){
				try {
					port = Integer.parseInt(list[1]);
				} catch (Exception e) {
				}
			}
			
			socket.connect(new InetSocketAddress(host,port),10000);
			OutputStream bos = socket.getOutputStream();
			String header = clientId+","+streamName+","+"hls.m3u8\n";
			bos.write(header.getBytes());
			bos.flush();

			// With segmentDuration 5 and sequenceNumber 1, the output is TARGETDURATION:6 and
			// MEDIA-SEQUENCE:00000001.
			String playlist ="#EXTM3U\n#EXT-X-TARGETDURATION:"+(segmentDuration+1)+"\n";//文件播放时长
			String mediaSequence = String.format("%08d", (int)sequenceNumber);
			playlist+="#EXT-X-MEDIA-SEQUENCE:"+mediaSequence+"\n";
			sequenceNumber++;
			for(int i = 0;i<playlistFiles.size();i++){
				playlist += "#EXTINF:"+segmentDuration+",\n";
				// Segments are queued as .mp4, but the playlist lists them under .ts names.
				playlist += playlistFiles.get(i).replace(".mp4", ".ts");
				playlist +="\n";
			}
			bos.write(playlist.getBytes());
			bos.flush();
			bos.close();
			return true;
		} catch (Exception e) {
			return false;
		}finally {
			try {
				socket.close();
			} catch (Exception e2) {
			}
		}
	}
	
	/**
	 * Every call starts a new thread running this same object.
	 */
	public void start() {
		stopped = false;
		System.out.println(new Date().toString()+": Client start!");
		Thread thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	/**
	 * Closing the socket makes any upload in progress fail, so that file is still deleted; run
	 * exits at its next stopped check.
	 */
	public void stop() {
		stopped = true;
		if(socket!=null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception e) {
			}
			
		}
	}

	Socket socket = null;
	
}
