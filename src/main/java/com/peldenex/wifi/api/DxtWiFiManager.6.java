package com.peldenex.wifi.api;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.QueryWiFiInfoPacket;
import com.peldenex.wifi.protocol.ReadDataPacket;
import com.peldenex.wifi.protocol.SetWiFiInfoPacket;
import com.peldenex.wifi.protocol.SwapWiFiOPModePacket;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DxtWiFiManager implements InfoPacketListener, DataPacketListener, NewDataInCardPacketListener, UDPReceiver.WiFiInfoPacketListener, UDPReceiver.PasswordTypePacketListener, UDPReceiver.WiFiOPModeChangedPacketListener, UDPReceiver.WriteDataListener, UDPReceiver.AnyPacketListener, UDPReceiver.DvDataPacketListener, UDPReceiver.DvSetPacketListener, UDPReceiver.DvQueryPacketListener
{
	/**
	 * Shared by every instance. The poll thread waits on this condition for any incoming packet.
	 */
	private static final Lock lock = new ReentrantLock();
	private static final Condition anyPacketReceiveCondition = lock.newCondition();
	private static AtomicBoolean dataSending = new AtomicBoolean(false);
	private static AtomicBoolean getDataSending = new AtomicBoolean(false);
	private static AtomicBoolean gettingImage = new AtomicBoolean(false);
	private static AtomicBoolean fileLoadingAborted = new AtomicBoolean(false);
    
    /**
     * Message 0 counts a poll that got no reply. Message 1 resets the count after a reply. Other
     * codes are ignored.
     */
    static class wsdPollingHandler extends Handler 
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case 0:
				wifiSDManager.pollingCnt++;
				DXTdebug.debug_autoConnect("No Receive, Cnt: "+wifiSDManager.pollingCnt);
				break;
				case 1:
				DXTdebug.debug_autoConnect("Receive, Cnt: "+wifiSDManager.pollingCnt);
				wifiSDManager.pollingCnt = 0;
				break;
				default:
				break;
			}
		}
	};
    
    public DxtWiFiDevice device;
    
    private boolean wifiInfoQuerying;
	private long firstWrDateTimeFromAppStart;
    
    private String folder;
    
    /**
     * The entry currently being copied, shared across instances.
     */
    private static FsDirectoryEntry loadingFile;

	private ArrayList<DxtWiFiEventListener> eventListeners = new ArrayList<DxtWiFiEventListener>();
    private ArrayList<DxtWiFiFileEventListener> fileEventListeners = new ArrayList<DxtWiFiFileEventListener>();
    
    private ArrayList<HashMap<String, Object>> waitingFiles = new ArrayList<HashMap<String, Object>>();
    private AtomicBoolean enableSendGetCardInfo = new AtomicBoolean(false);
    private AtomicBoolean doingSendGetCardInfo = new AtomicBoolean(false);
    private AtomicBoolean doingSendAppKeepAlive = new AtomicBoolean(false);
	//Debug Session, Use to Determine whether application receive packets in time.
	private boolean receiveAnyPacket = false;

	private Handler pollingHandler;
	private int pollingCnt = 0;
	
	private static DataPacket[] receivedPackets; 	
	private static ReadDataPacket readDataPacket;

    
    private static DxtWiFiManager wifiSDManager;

	private static int fileOutputIndex;
	private static HashMap<Long, ByteBuffer> dataMap = new HashMap<Long, ByteBuffer>();
    
	/**
	 * Descends only into directories named DCIM. Returns the directory holding the first file
	 * whose name is absent from oldDcimFolder. Names are compared against that one folder only.
	 * Entries that throw are skipped.
	 */
	private FsDirectory LoadNewFile(FsDirectory directory, FsDirectory oldDcimFolder)
	{
		FsDirectory freshFile = null;
		for (FsDirectoryEntry entry : directory)
		{
			String filename = entry.getName();
			if(entry.isDirectory())
			{
				if (!".".equals(filename) && !"..".equals(filename))
				{
					try
					{
						if("DCIM".equals(filename))
						{
							DXTdebug.debug_newdataIn("is DCIM Folder!!");
							freshFile = LoadNewFile(entry.getDirectory(), oldDcimFolder);
							if(freshFile!= null)
							{
								break;  	
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else //File
			{
				if(entry.isFile())
				{
					boolean findFile = false;	
					try
					{
						for(FsDirectoryEntry oldDcinDirectoryEntry : oldDcimFolder)
						{
							DXTdebug.debug_newdataIn("old Folder Filename:"+oldDcinDirectoryEntry.getName());
							if(oldDcinDirectoryEntry.getName().equals(entry.getName()))
							{
								DXTdebug.debug_newdataIn("Find in old Folder!!");
								findFile = true;	
								break;
							}
						}
						
						if(findFile == false)
						{
							DXTdebug.debug_newdataIn("Can not Find in old Folder!!");
							freshFile = directory;
							break;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return freshFile;
	}


	/**
	 * Returns the first directory, depth first, that holds a file created at or after
	 * firstWrDateTimeFromAppStart. An equal timestamp counts as new.
	 */
	private FsDirectory LoadNewFile(FsDirectory directory)
	{
		FsDirectory freshFile = null;
		DXTdebug.debug_newdataIn("Running..., CurrentDir:"+directory);
		DXTdebug.debug_newdataIn("Running, firstWrDateTimeFromAppStart: "+firstWrDateTimeFromAppStart);
		
		for (final FsDirectoryEntry entry : directory)
		{
			String filename = entry.getName();
			DXTdebug.debug_newdataIn("DXT: entry filename:"+ filename);
			DXTdebug.debug_newdataIn("DXT: entry:"+ entry);
			DXTdebug.debug_newdataIn("DXT: entry.getClass:"+ entry.getClass());
			if(entry.isDirectory())
			{
				if(!".".equals(filename) && !"..".equals(filename))
				{
					try 
					{
						freshFile = LoadNewFile(entry.getDirectory());
						if(freshFile!= null)
						{
							break;
						}
					}
					catch(Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
			else //File
			{
				if(entry.isFile())
				{
					try 
					{
						FsFile file = entry.getFile();
						long time = file.getCreated();
						DXTdebug.debug_newdataIn("filename:"+ entry.getName());
						DXTdebug.debug_newdataIn("time:"+ time);
						DXTdebug.debug_newdataIn("time1:"+ entry.getCreated());
						if(time >= firstWrDateTimeFromAppStart)
						{
							DXTdebug.debug_newdataIn("find new File");
							freshFile = directory;
							break;
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		}

		return freshFile;
	}
	
	private ArrayList<String> oldImages = new ArrayList<String>();
	/**
	 * Walks the tree depth first. A file is keyed by its name with its length appended, so a file
	 * rewritten with a different length counts as new again. If the length cannot be read, the
	 * bare name is the key.
	 */
	private FsDirectoryEntry lookForNewImage(FsDirectory directory)
	{
		DXTdebug.debug_read("DXT: lookForNewImage:");
		FsDirectoryEntry image = null;
		for(FsDirectoryEntry entry : directory)
		{
			String filename = entry.getName();
			DXTdebug.debug_read("DXT: entry filename:"+ filename);
			if(entry.isDirectory())
			{
				if(".".equals(filename) || "..".equals(filename))
				{	
					continue;
				}
				
				try 
				{
					// A new image in a subdirectory is returned at once, ahead of any later
					// entries in this directory.
					FsDirectoryEntry subImage = lookForNewImage(entry.getDirectory());
					if(subImage != null)
					{
						return subImage;
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else //File
			{
				if(entry.isFile())
				{
					if(isSupportedImageType(entry.getName()))
					{
						try 
						{
							FsFile file = entry.getFile();
							filename += file.getLength();
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
						
						// every new image is remembered; the last one found is returned
						if(!oldImages.contains(filename))
						{
							DXTdebug.debug_read("DXT: new image found!");
							oldImages.add(filename);
							image = entry;
						}
					}
				}
			}
		}
		
		if(image == null)
		{
			DXTdebug.debug_read("DXT: no new image found!");
		}
		
		return image;
	}
	
	public void loadImage(FsDirectoryEntry file)
	{
		loadImage(file, -1, -1);
	}

	public void loadImage(FsDirectoryEntry file, int width, int height)
	{
        if (device == null || device.fileSystem == null)
        {
            return;
        }
        
        // A zero dimension is treated like -1, meaning no size was given.
        if(width == 0)
        	width = -1;
        
        if(height == 0)
        	height = -1;
        
        HashMap<String, Object> imageFile = new HashMap<String, Object>();
        imageFile.put("file", file);
        imageFile.put("width", width);
        imageFile.put("height", height);
        
        // The loader thread reads and removes entries from this list.
        synchronized (waitingFiles) 
        {
            waitingFiles.add(imageFile);    
        }
    }
    
    
    
    public void queryWifiInfo()
    {
		// Set before the send thread starts, so a reply that arrives quickly already sees the
		// flag.
		this.wifiInfoQuerying = true;
		
    	Thread thread = new Thread() 
		{
			@Override
			public void run() 
			{
				QueryWiFiInfoPacket packet = new QueryWiFiInfoPacket();
				sendPacket(packet);
			}
		};
		
		thread.start();
    }
    
    public void updateWiFiInfo(final WiFiInfo wifiInfo)
    {
	   	Thread thread = new Thread() 
		{
			@Override
			public void run() 
			{
				wifiInfoQuerying = true;
				
				SetWiFiInfoPacket packet = new SetWiFiInfoPacket();
				packet.setWiFiInfo(wifiInfo);
				sendPacket(packet);
				DXTdebug.debug_autoConnect("Send");
			}
		};
		
		thread.start();
    }
    
    
    public void swapWiFiOPMode(final boolean connectToMyAP,final int connectToMyApIdx)
    {
    	Thread thread = new Thread() 
		{
			@Override
			public void run() 
			{
				SwapWiFiOPModePacket packet = new SwapWiFiOPModePacket(connectToMyAP,connectToMyApIdx);
				sendPacket(packet);
			}
		};
		
		thread.start();
    }
    
	
	/**
	 * Whichever load is running is aborted, whatever entry is passed. The call always returns
	 * true.
	 */
	public boolean cancelFileLoading(FsDirectoryEntry file)
	{
		if(getDataSending.get())
		{
			fileLoadingAborted.set(true);
		}
		outputStream = null;
		return true;
	}
    
    /**
     * At most one keep-alive is in flight. The flag clears 500 ms after sending.
     */
    private void doSendAppKeepAlive()
    {
    	if(!doingSendAppKeepAlive.get())
    	{
    		Thread appKeepAliveThread = new Thread()
    		{
    			public void run()
    			{
    				sendAppKeepAlive();
    				try 
    				{
						Thread.sleep(500);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
    				
    				doingSendAppKeepAlive.set(false);
    			}
    		};
    		
    		appKeepAliveThread.start();
    		doingSendAppKeepAlive.set(true);
    	}
    }
    
    /**
     * Skipped while a file load is running, while polling is disabled, or while a previous poll is
     * still in flight. The request is sent under the lock, so a reply handler that signals under
     * this lock cannot run before the wait begins.
     */
    private void doSendGetCardInfo()
    {
		if(!getDataSending.get() && enableSendGetCardInfo.get() && !doingSendGetCardInfo.get())
		{
			Thread monitorWSD = new Thread("monitorWSD")
			{
				public void run()
				{
					boolean receiveTimeout = false;
					lock.lock();
					receiveAnyPacket = false;
					doingSendGetCardInfo.set(true);
					getCardInfo();
					try 
					{
						anyPacketReceiveCondition.await(2, TimeUnit.SECONDS);
						if(!receiveAnyPacket)
						{
							receiveTimeout = true;
							// pollingCnt is only changed on the handler's thread, so the value
							// read here can lag by one message. Once it reaches 5, every further
							// timeout notifies the listeners until a received packet resets it to
							// 0.
							if(pollingCnt >= 5)
							{
								DXTdebug.debug_autoConnect("Receive Timeout over 5 Times");
								for (DxtWiFiEventListener listener : eventListeners) 
								{
									DXTdebug.debug_autoConnect("Run Over Timeout");
									listener.onNoReceivePacket();
								}
							}
							else
							{
								Message msg1 = pollingHandler.obtainMessage(0);
								pollingHandler.sendMessage(msg1);
							}
						}
						else
						{
							Message msg1 = pollingHandler.obtainMessage(1);
							pollingHandler.sendMessage(msg1);
						}
						
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					lock.unlock();
					// After a reply, waits up to two more seconds before allowing the next poll,
					// which spaces polls out.
					if(!receiveTimeout)
					{
						lock.lock();
						try 
						{
							anyPacketReceiveCondition.await(2, TimeUnit.SECONDS);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						lock.unlock();
					}
					doingSendGetCardInfo.set(false);
				}
			};
			
			monitorWSD.start();
		}
    }
	
	/**
	 * Acts on the shared wifiSDManager instance, not on this one. Disabling sets
	 * doingSendGetCardInfo so that doSendGetCardInfo refuses to start. The handler is bound to the
	 * looper of the calling thread.
	 */
	public void enablePollingWSD(boolean enable)
	{
		wifiSDManager.enableSendGetCardInfo.set(enable);
		if(enable)
		{    
    		wifiSDManager.doingSendGetCardInfo.set(false);
			wifiSDManager.pollingHandler = new wsdPollingHandler();
			wifiSDManager.receiver.addAnyPacketListener(wifiSDManager);
		}
		else
		{
			wifiSDManager.doingSendGetCardInfo.set(true);
			wifiSDManager.pollingHandler = null;
			wifiSDManager.receiver.removeAnyPacketListener(wifiSDManager);
		}
	}
	
    
    /**
     * Only one load runs at a time. getDataSending is set under the waitingFiles lock before the
     * worker starts, so a second call returns early. The worker always takes the head of the
     * queue.
     */
    private void doLoadFiles()
    {     
    	if(device == null || device.fileSystem == null || getDataSending.get())
		{
			return;
		}
		
		synchronized (waitingFiles) 
		{
			if(waitingFiles.size() > 0)
			{
				getDataSending.set(true);
		        DXTdebug.debug_trace("DXT: doLoadFiles,getDataSending.set(true)");		        
				// Start connection.
				Thread sendingTask = new Thread()
				{ 
					public void run()
					{
						try
						{
							HashMap<String, Object> fileInfo = waitingFiles.get(0);
							loadingFile	= (FsDirectoryEntry)fileInfo.get("file");
							long startPosition = 0;
							
							// "startPosition" is optional. Entries queued by loadImage carry none,
							// so they load from offset 0.
							Long paramPosition = (Long)fileInfo.get("startPosition");
							if (paramPosition != null)
							{
								try	{
									startPosition = (long)paramPosition;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							DXTdebug.debug_trace("DXT: doLoadFsFile:"+loadingFile+",start="+startPosition);
							
							
							gettingImage.set(true);
							fileLoadingAborted.set(false);
							dataMap.clear();
							
							try
							{  	
								String path = Environment.getExternalStorageDirectory().toString()+"/"+folder;
								File dir = new File(path);
						        if (!dir.exists()) 
						        {
						            dir.mkdirs();
						        }

								fileOutputIndex = (int)startPosition;
								
								FsFile file =  loadingFile.getFile();
								// Saved under external storage in the given folder, named with a
								// leading underscore. Any earlier copy is replaced.
								String filename = "_"+loadingFile.getName();
								DXTdebug.debug_trace("DXT: loading Filename= "+ filename);
								File newFile = new File (dir, filename);
								
								if(newFile.exists()) {newFile.delete();}

								FileOutputStream fos = new FileOutputStream(newFile);
								
								// Copies in chunks of at most 1 MiB. For example, 2.5 MiB is read
								// as 1 MiB, 1 MiB, then 0.5 MiB. The read offset advances by the
								// bytes the read actually filled.
								int mega_1= 1*1024*1024;
								int length = (int) (file.getLength() - startPosition);
								while(length > 0)
								{
									DXTdebug.debug_trace("DXT: loading 1 mega bytes data, length left="+ length);
									int readLength = (length > mega_1)?mega_1:length;
									length -= readLength;
									
									ByteBuffer data = ByteBuffer.allocateDirect(readLength);
									file.read(fileOutputIndex, data);
									fileOutputIndex += data.position();
									data.rewind();
									
									fos.write(data.array());
									data.clear();
									
									// Abort is checked only after a chunk is written, so up to one
									// more chunk lands on disk after a cancel. The partial file is
									// deleted once it is closed.
									if(fileLoadingAborted.get())
									{
										for (DxtWiFiFileEventListener listener : fileEventListeners) 
										{
											listener.onFileLoadingError(loadingFile, 1001, "abort");
										}
										break;
									}
								}
								
								fos.close();
								
								if(fileLoadingAborted.get() && newFile.exists())
					            {
					                newFile.delete();
					            }
								
								gettingImage.set(false);
								fileLoadingAborted.set(false);
								// Runs after an abort as well, following the onFileLoadingError
								// call.
								for (DxtWiFiFileEventListener listener : fileEventListeners) 
								{
									listener.onFileLoaded(loadingFile, null, null);
								}
							}
							catch(Exception e) 
							{
								e.printStackTrace();
							}
							
							// The head entry is dropped and the busy flag cleared even when the
							// copy failed, so one bad file cannot block the queue.
							waitingFiles.remove(0);
							getDataSending.set(false);
							DXTdebug.debug_trace("DXT: doLoadFiles,getDataSending.set(false)");

						}
						catch(Exception e)
						{
							e.printStackTrace(); if(waitingFiles.size() > 0) {waitingFiles.remove(0);}
							getDataSending.set(false);
							DXTdebug.debug_exception("DXT: doLoadFiles,getDataSending.set(false),Exception");
						}
					}
					
				};
				sendingTask.start();
			}
		}
    }
	
	
	
	public static OutputStream outputStream = null;
	/**
	 * One slot per section of the read. For example, 10 sectors with a section size of 4 give
	 * ceil(2.5) = 3 slots. The array is replaced while holding the previous array's monitor.
	 */
	static void doSendReadDataPacket()
	{
		int sections = (int)Math.ceil((double)readDataPacket.getSectors()/wifiSDManager.device.getSectionSize());
		if(receivedPackets != null)
		{
			synchronized (receivedPackets)
			{
				receivedPackets = new DataPacket[sections];
			}
		}
		else
		{
			receivedPackets = new DataPacket[sections];
		}
		dataSending.set(true);
		wifiSDManager.sendPacket(readDataPacket);
    }
	
	public void checkVideoStreamability(final FsDirectoryEntry entry)
	{
		Thread checkTask = new Thread() 
		{ 
			public void run()
			{
				fileLoadingAborted.set(false);
				char[] moov = new char[] {'m', 'o', 'o', 'v'};
				int moovIndex = 0;
    			boolean streamable = false;
    			// Scans only the first two sectors; with 512-byte sectors, that is the first 1024
    			// bytes. If the read fails, listeners are told the file is not streamable.
    			ByteBuffer data = ByteBuffer.allocateDirect(device.getSectorSize() * 2);
    			try 
    			{
					entry.getFile().read(0, data);
					
					data.rewind();
					// a "moov" atom near the start of the file means it can be streamed
					while (data.hasRemaining())
					{
						// The byte is sign-extended, which does not affect matching the ASCII
						// letters of "moov".
						int c = data.get();
						
						if (c == moov[moovIndex])
						{
							moovIndex++;
							if (moovIndex == moov.length )
							{
								streamable = true;
								break;
							}
						}
						else
						{
							moovIndex = 0;
						}
					}
				}
    			catch (Exception e)
    			{
					e.printStackTrace();
				}  			
				
				if (streamable)
    			{
					DXTdebug.debug_http("DXT: It's a streamable video");
    			}
    			else
    			{
    				DXTdebug.debug_http("DXT: It's not a streamable video");
    			}
				for (VideoFileListener listener : videoFileListeners) 
				{
					listener.onStreamingModeCallback(entry, streamable);
				}
			}
		};
		
		checkTask.start();
	}
	
	

	
    
    public interface VideoFileListener 
	{
        void onStreamingModeCallback(FsDirectoryEntry entry, boolean streamable);

    }
    private ArrayList<VideoFileListener> videoFileListeners = new ArrayList<VideoFileListener>();

}
