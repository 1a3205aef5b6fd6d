/*
 * Runs one UDP endpoint on a non-blocking NIO channel. startWork binds the port and starts a
 * worker thread that polls a selector and hands each received datagram to the listener. sendData
 * sends to the same port on a peer from a short-lived thread. Two volatile flags are shared with
 * the worker: mExitWork ends its loop and mPauseWork makes it skip polling. Call startWork first,
 * then optionally pause and resume, then stopWork; a second startWork while the worker runs is
 * ignored.
 */
package cn.com.valrera.wifimusic.upgrade;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class DLNAUdp implements Runnable
{
	private Selector mSelector = null;
	private DatagramChannel mChannel = null;
	
	private volatile boolean mExitWork = true;
	private volatile boolean mPauseWork = true;
	private int mPort = 0;
	
	private DLNAUdpListener mListener = null;

	
	
	private void createSocket(int port)
	{
		try
		{
			this.mPort = port;
		
			this.mChannel = DatagramChannel.open();
			this.mSelector = Selector.open();
			// 设成非阻塞
			this.mChannel.configureBlocking(false);
			// sendData later sends to this same port number on the peer.
			this.mChannel.socket().bind(new InetSocketAddress(port));
			this.mChannel.register(this.mSelector, SelectionKey.OP_READ);
			this.mChannel.socket().setBroadcast(false);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void startWork(int port, boolean startImmediately, DLNAUdpListener listener)
	{
		// mExitWork starts out true, so true means no worker is running.
		if(this.mExitWork == false)
			return;
		
		this.createSocket(port);
		
		Log.i("WiFiMusic", "--- UDP start working ：" + port);
		
		this.mPauseWork = !startImmediately;
		this.mListener = listener;
		this.mExitWork = false;
		new Thread(this).start();
	}
	
	public void pauseWork()
	{
		this.mPauseWork = true;
	}
	
	public void resumeWork()
	{
		this.mPauseWork = false;
	}
	public void stopWork()
	{
		if(this.mExitWork == true)
			return;
		
		mPauseWork = true;	
		mExitWork = true;
		
		try
		{
			// The short pause lets the worker see mExitWork before the channel and selector it
			// uses are closed.
			Thread.sleep(10);
			if(mChannel != null)
			{
				this.mChannel.close();
				mChannel = null;
			}
			if(mSelector != null)
			{
				mSelector.close();
				mSelector = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		while(this.mExitWork == false)
		{
			if(this.mPauseWork)
				continue;
			if(this.mSelector == null)
				continue;
			
			int keyCount = 0;
			try
			{
				// select waits at most 100 ms, so the loop rechecks its flags at least that often
				// even when no traffic arrives.
				keyCount = this.mSelector.select(100);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			if (keyCount < 1)
				continue;

			Set<SelectionKey> sels = this.mSelector.selectedKeys();
			Iterator<SelectionKey> it = sels.iterator();
			
			// 遍历所有的SelectionKey对象
			while (it.hasNext())
			{
				SelectionKey selkey = it.next();
				
				if (((selkey.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ))
					processSelectorKey(selkey);
			}

			// Selected keys stay in the set until they are removed, so clearing it stops the same
			// key from being handled again on the next pass.
			sels.clear();
		}
		
		Log.i("WiFiMusic", "UDP quit run!");
	}

	private void processSelectorKey(final SelectionKey key) 
	{
		if (key.isValid() && key.isReadable())
		{
			try
			{
				DatagramChannel channel = (DatagramChannel) key.channel();
				ByteBuffer recvBuffer = ByteBuffer.allocate(DLNAValreraProtocol.MAX_BUFFER);
				// A datagram longer than MAX_BUFFER is cut to its first 256 bytes, because the
				// channel drops whatever does not fit in the buffer.
				InetSocketAddress recvSocket = (InetSocketAddress)channel.receive(recvBuffer);
				recvBuffer.flip();
				int recvBytes = recvBuffer.remaining();		//获取接收到的数据长度

				if (recvBytes <= 0) {
					Log.i("WiFiMusic", "receive len <= 0");
				}
				else if(this.mListener != null)
				{
					this.mListener.onUdpReceiveData(recvBuffer.array(), recvBytes, recvSocket.getAddress().getHostAddress());
				}
				
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void sendData(final byte[] sendBuf, final int len, final String deviceIP) 
	{
		new Thread(new Runnable() 
		{

			@Override
			public void run() 
			{
				try
				{
					if(deviceIP == null || mChannel == null)
						return;
					
					mChannel.send(ByteBuffer.wrap(sendBuf, 0, len), new InetSocketAddress(deviceIP, mPort));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

}
