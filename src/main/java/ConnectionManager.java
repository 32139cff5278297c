/*
 * Manages the app's single link to its messaging and voice service. It probes a raw socket route
 * and an HTTP route, keeps whichever answers first in a handler object, and the reader and writer
 * then do their I/O through that handler. connect must run before login, which opens the handler,
 * sets up the reader and writer, sends the credentials and starts a thread that loops the reader.
 * disconnect tears all of this down and resets fields so connect can run again. Most outgoing
 * calls go through the writer, and a failure there hands off to recoverConnection, which starts
 * watchdog recovery. It also runs HTTP requests one at a time under a shared lock, sends
 * registration and event reports and SMS invites, and filters state-number changes before
 * broadcasting them as events.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Each DelayedTask created here is given this object, and onTimer tells the two timers apart by
 * the task names below; as a Runnable, this object is also the body of the reader thread started
 * in login.
 */
public class ConnectionManager extends EventBroadcaster implements Observer, Runnable
{
	/**
	 * Values of connectionMode once a route is chosen; connect briefly sets 0 for an HTTP-first
	 * request, and disconnect sets -1.
	 */
	public static final int				GW_CONNECTION_MODE					= 1;
	public static final int				TCP_CONNECTION_MODE					= 2;

	/**
	 * Task names that onTimer compares against to tell its two timers apart.
	 */
	private static final String	TASK_ID_HANGUP_TMR							= "HangUpTimer";
	private static final String	TASK_ID_CONNECTION_TMR						= "ConnectionTimer";
	
	/**
	 * 1000 * 100 = 100 000 ms, a 100-second limit for opening a test connection; if it fires,
	 * onTimer raises event 78 and closes the test streams.
	 */
	private static final int	TIMEOUT_CONNECTION							=	1000 * 100;
	/**
	 * 5 000 ms between a delayed hangup and the move to state 50.
	 */
	private static final int	TIMEOUT_HANGUP								=	1000 * 5;

	/**
	 * Highest Java thread priority, given to the reader thread only in gateway mode.
	 */
	private static final int	CALL_CONNECTION_THREAD_PRIORITY				=	10;
	

	/**
	 * When true in gateway mode, recoverConnection returns without recovering.
	 */
	boolean	loggedOutFlag									= false;

	private int	instanceId									= 0;

	/**
	 * Host and port filled in by parseServerAddress; the port stays -1 until parsed and goes back
	 * to -1 after disconnect.
	 */
	protected String									s_ServerAddress					= null;
	protected int									i_Port							= -1;

	/**
	 * One connection timer at a time: each test open cancels the previous timer before arming a
	 * new one.
	 */
	private DelayedTask											taskConnectionTmr			= null;


	/**
	 * Transport handler chosen by connect, either a TcpHandler or an HttpGatewayConnection; the
	 * socket helpers at the end fail or do nothing while it is null.
	 */
	protected ConnectionHandler							conn							= null;

	private int											connectionMode					= -1;

	/**
	 * Name last passed to searchUser; sendSms encrypts it into the invite, so it must be set first
	 * and is cleared by disconnect.
	 */
	private String												searchUserName					= null;
	private CommWriter									activeCom						= null;

	/**
	 * Reader created once in login and reused on later logins; run calls its readLoop over and
	 * over.
	 */
	protected CommReader									im								= null;

	/**
	 * Encrypts the register and sendSms payloads and is also handed to the reader; disconnect
	 * replaces it with a new one.
	 */
	private CipherSession									sec								= new CipherSession();

	/**
	 * Non-null while the reader loop should keep going; run checks it on every pass, and
	 * disconnect clears it.
	 */
	protected Thread										runThread						= null;
	
	protected DelayedTask hangupTimer = null;

	/**
	 * Created lazily by reconnect, sendFinish or recoverConnection; shut down and cleared by
	 * closeSockets.
	 */
	private WatchDog									m_watchDog						= null;

	/**
	 * Serializes httpRequest so that only one HTTP exchange runs at a time.
	 */
	protected Object										httpLock						= new Object();

	/**
	 * Route label sent with event 78 when the connection timer fires.
	 */
	private String											next							= null;

	/**
	 * In gateway mode, true blocks recovery; sendFinish clears it.
	 */
	private boolean											m_isSuspend						= false;
	private boolean											connected						= false;
	
	/**
	 * Probe streams used only by the TCP test; i_CloseIOtestConnection closes them and sets them
	 * back to null.
	 */
	private StreamConnection	testConnection = null;
	private OutputStream			testOutputStream = null;
	private InputStream				testInputStream = null;
	private boolean mediaActive = false;
	private boolean loggedIn = false;
	/**
	 * Last state accepted by setState; read and written under this object's monitor in setState
	 * and getState.
	 */
	private int		state = 0;
	
	private static ConnectionManager instance = null;

	/**
	 * Handed out and reset to empty by takePendingText.
	 */
	String	pendingText								= "";
	
	
	/**
	 * Prefix for the registration request addresses built in register.
	 */
	protected String getBaseUrl()
	{
		return "http://db.service-host.example/";
	}
	
	/**
	 * Reads the stream to its end in 200-byte chunks, turns each chunk into text with the default
	 * encoding and appends it. End of stream returns the text read so far, which is null when
	 * nothing was read. An IOException on read also returns the partial text, while any other
	 * exception returns null.
	 */
	protected String readStream(InputStream input)
	{
		String xml = null;
		int currentRead = 0;
		int bufLength = 200;
		byte []buf = new byte [ bufLength ];
		try
		{
			while ( true )
			{
				try
				{
					currentRead = input.read ( buf, 0, bufLength );					
				} catch ( IOException e )
				{
					ErrorLog.logError("jpcComm:getXMLFromInputStream: ERROR reached end of XML file, then register,", e );
					return xml;
				}
				if ( -1 == currentRead )
				{
					return xml;
				}

				String s = new String ( buf, 0, currentRead );
				if ( null == xml )
				{
					xml = s;
				} else                                      
				{
					xml += s;
				}                                   
			}
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:getXMLFromInputStream: error,", e );
		}

		return null;
	}
	
	
	/**
	 * Creates the instance on first use and returns that same object on every later call; the
	 * private constructor leaves this as the only way to get one.
	 */
	public static ConnectionManager getInstance()
	{
		if ( instance == null )
		{
			instance = new ConnectionManager();
		}
		return instance;
	}
	
	private ConnectionManager() 
	{
	}

	/**
	 * 1 means gateway and 2 means TCP; 0 appears briefly during an HTTP-first connect, and -1
	 * before connect and after disconnect.
	 */
	int getMode()
	{
        return (connectionMode);
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	/**
	 * Needs conn, which connect sets.
	 */
	private boolean prepareIo()
	{
		return conn.prepareIo();
		
	}
	
	public boolean closeSession() throws IOException
	{
		return conn.closeSession();
	}
	
	/**
	 * Closes the input, then the output, then the connection, nulling each one so that a second
	 * call does nothing. A SecurityException or IOException stops the sequence and returns false,
	 * leaving the later streams open and non-null.
	 */
	private boolean i_CloseIOtestConnection()
    {
		try
		{
			if ( null != testInputStream )
	        {
	                System.out.println ( "jpcComm:ConnectionHandler: closing test InputStream! =close=" );
	            testInputStream.close();
	                testInputStream = null;
	        }
			
	        if ( null != testOutputStream )
	        {
	                System.out.println  ( "jpcComm:ConnectionHandler: closing test OutputStream! =close=" );
	            testOutputStream.close();
	                testOutputStream = null;
	        }
			
	        if ( null != testConnection )
	        {
	                System.out.println  ( "jpcComm:ConnectionHandler: closing Conection! =close=" );
	            testConnection.close();
                testConnection = null;

	        }
        
	    } catch ( SecurityException e )
	    {
	            ErrorLog.logError("jpcComm:closeIOtestConnection: Security Exception,",e );
	            return false;
	    } catch ( IOException e )
	    {
	            ErrorLog.logError("jpcComm:closeIOtestConnection: ios failure,",e );
	            return false;
	    }
	    return true;

    }

	/**
	 * Opens a raw socket probe and both of its streams under the connection timer; any exception
	 * returns false.
	 */
	private boolean i_OpenTCPTestConnection ( String connectionString ) 
	{
		i_CloseIOtestConnection();
		
		try
		{
			if ( taskConnectionTmr != null )
			{
				taskConnectionTmr.cancel();
			}
			
			// The timer runs while Connector.open and the stream opens may block; if it fires
			// first, onTimer closes the test streams and raises event 78 with next.
			taskConnectionTmr = new DelayedTask(TASK_ID_CONNECTION_TMR,this);

			// next names the route onTimer reports if this open times out: HTTP when the midlet
			// settings prefer HTTP, otherwise TCP again.
			if ( FringMidlet.isHttpPreferred() == true )
			{
				next = "NEXT_HTTP";
			}
			else
			{
				next = "NEXT_TCP";
			}
			taskConnectionTmr.scheduleOnce(ConnectionManager.TIMEOUT_CONNECTION);

			
			// The third argument, false, asks the platform not to raise timeout exceptions, so the
			// connection timer is the only time limit.
			testConnection = (StreamConnection) Connector.open ( connectionString, Connector.READ_WRITE, false );
			testInputStream = testConnection.openInputStream ( );
			testOutputStream = testConnection.openOutputStream ( );
			
			// Cancelled only after all three opens succeed; after an exception the timer stays
			// armed, and connect cancels it if both routes fail.
			taskConnectionTmr.cancel();
			
		} catch ( SecurityException e )
		{
			return false;
		} catch ( IOException ioe )
		{
			return false;
		} catch ( Exception e )
		{
        	return false;
		}
			
		return true;
	}

	/**
	 * HTTP probe: fetches a small file under the connection timer and accepts only a short
	 * expected reply.
	 */
	private boolean i_OpenIOHttpTestConnetion(String connectionString) 
	{
		i_CloseIOtestConnection();
		try
		{
			if ( taskConnectionTmr != null )
			{
				taskConnectionTmr.cancel();
			}
			
			taskConnectionTmr = new DelayedTask(TASK_ID_CONNECTION_TMR,this);

			// If this HTTP probe times out, TCP is the route reported as next.
			next = "NEXT_TCP";
			
			taskConnectionTmr.scheduleOnce(ConnectionManager.TIMEOUT_CONNECTION);
			
			// Waits up to 5 seconds for the reply.
			String response = httpRequest( connectionString, true/*useRequestTimeout*/, 5 );

			if ( response != null )
			{
				// Accepts only a reply of at most 10 characters that contains a 't'. For example,
				// a 4-character reply test passes, while a 20-character page fails even if it
				// contains 't'.
				if ( response.indexOf("t") != -1 && response.length() <= 10 )
				{
					
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			ErrorLog.logError("jpcComm:openIOHttpTestConnection: failed,", e );
			return false;
		}
		
		// Reached only on an accepted reply, so the timer is cancelled only on success.
		taskConnectionTmr.cancel();
		return true;
		
	}

	
	/**
	 * Chooses a transport by probing. "HTTP" probes HTTP first and then TCP; null or any other
	 * string probes TCP first and then HTTP. A null argument also sets gateway mode up front,
	 * while any other non-HTTP string leaves the mode unchanged until a probe succeeds. Returns
	 * "TCP" or "HTTP" for the handler it created, or null after both probes fail.
	 */
	public String connect ( String pvConnectionType ) 
	{
		boolean isTCPFirst = true;
		
		if ( pvConnectionType != null )
		{
			if ( pvConnectionType.equals( "HTTP" ))
			{
				isTCPFirst = false;
				connectionMode = 0;
			}
		}
		else
		{
			connectionMode = GW_CONNECTION_MODE;
		}
		
		if ( isTCPFirst )
		{
			// On a TCP success the handler is built without initialize; only the HTTP handler is
			// initialized here.
			if ( testTcpConnection() )
			{
				connectionMode = TCP_CONNECTION_MODE;
				conn = new TcpHandler ( this );
				return "TCP";
			}
			else if ( testHttpConnection() )
			{
				// A 10-second pause before building the HTTP handler when HTTP was the fallback
				// route.
				try { Thread.sleep ( 1000 * 10 ); } catch ( InterruptedException e ){}
				
				connectionMode = GW_CONNECTION_MODE;
				conn = new HttpGatewayConnection ( this );
				
				conn.initialize();
				
				return "HTTP";
			}
			else
			{
				// Both probes failed: this stops the pending connection timer and raises event 34.
				// testHttpConnection has already raised 34 on its own failure, and
				// testTcpConnection does so only when its open failed.
				taskConnectionTmr.cancel();
				notifyEvent( 34 );
				
				return null;
			}			
		}
		else
		{
			if ( testHttpConnection() )
			{
				connectionMode = GW_CONNECTION_MODE;
				conn = new HttpGatewayConnection ( this );
				conn.initialize();
				return "HTTP";
			}
			else if ( testTcpConnection() )
			{
				connectionMode = TCP_CONNECTION_MODE;
				conn = new TcpHandler ( this );
				return "TCP";
			}
			else
			{
				taskConnectionTmr.cancel();
				notifyEvent( 34 );
				return null;
			}
		}
	}

	/**
	 * Raises event 34 whenever the HTTP probe fails.
	 */
	public boolean testHttpConnection()
	{	 	
	 	if ( !i_OpenIOHttpTestConnetion( "http://www.voip-host.example/t.txt" ))
	 	{
	 		notifyEvent ( 34 );
	 		return false;
	 	}
	 	
	 	return true;
	}
	
	/**
	 * Opens the TCP probe, writes a 26-byte test message and reads the reply until at least 24
	 * bytes have arrived. The reply passes if it contains NOPC or OKPC. Event 34 is raised only
	 * when the open fails, and every outcome after the open closes the test connection.
	 */
	public boolean testTcpConnection()
	{
		if ( !i_OpenTCPTestConnection ( "socket://broker.service-host.example:18182" ))
		{
			notifyEvent( 34 );
			return false;
		}

		// 26 bytes; the expected reply length used below is two less, 24.
		byte [] tc = "12345678901234567890123456".getBytes();
			
		try
		{
	    	testOutputStream.write(tc);
		    testOutputStream.flush();
			
		} catch ( IOException e )
		{
			ErrorLog.logError("jpcComm:testTcpConnection: ERROR writing to broker,", e );
				i_CloseIOtestConnection();
			return false;
		}


		byte [] buffer	= new byte[100];
		int i_Index = 0;

		
		try
		{
			while ( true )
			{
				// A new 24-byte read buffer on every pass.
				byte [] temp = new byte [ tc.length - 2 ];			
					
				// A reply split over several reads is joined in buffer before it is checked.
				int len = testInputStream.read ( temp, 0, temp.length - i_Index );
				
				String l_Rep = null;
				
				// Checks whether enough bytes have arrived in total. For example, a 10-byte read
				// followed by a 14-byte read gives 10 + 14 = 24, so the 10 saved bytes and the 14
				// new ones are joined and checked.
				if ( i_Index + len >= tc.length - 2 )
				{
					l_Rep = new String( buffer, 0, i_Index ) + new String( temp, 0, len );
					
					// Either marker means the broker answered; any other text counts as a failure.
					if ( l_Rep.indexOf ( "NOPC" ) != -1 || l_Rep.indexOf ( "OKPC" ) != -1 )
					{
						i_CloseIOtestConnection();
						return true;
					}
					else
					{
						i_CloseIOtestConnection();
						return false;
					}
						
				}
				else if ( len == -1 )
				{
					i_CloseIOtestConnection();
					return false;
				}
				else
				{
					// A short read is stored at the current offset, and the offset moves on for
					// the next pass.
					System.arraycopy(temp, 0, buffer, i_Index, len);
					i_Index += len;
				}
			}
			
		} catch ( IOException e )
		{
			ErrorLog.logError("jpcComm:testTcpConnection: ERROR reading,", e );
				i_CloseIOtestConnection();
			return false;
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:testTcpConnection: ERROR,", e );
				i_CloseIOtestConnection();
			return false;
		}

	}



	/**
	 * Opens the session on the handler that connect chose and logs in over it. The steps run in
	 * order, and any failure returns false: reset the watchdog, close any old session, connect the
	 * handler, prepare I/O, set up the reader, then log in through the writer. In TCP mode a
	 * failed handler connect also starts recovery. Any exception closes the session and returns
	 * false.
	 */
	public boolean login ( String userName, String password ) 
	{
		try
		{
			// Fixed 2-second pause before each login attempt.
			try { Thread.sleep ( 2000 ); } catch ( InterruptedException e ){}
			
			if ( m_watchDog != null )
			{
				m_watchDog.reset();
			}
			
			// An old session must close cleanly before a new connect is tried.
			if ( conn.closeSession() == false )
			{			
				return false;
			}
			
			if ( !conn.connect())
			{
				if( getMode () == TCP_CONNECTION_MODE )
				{
					recoverConnection();
				}
				
				return false;				
			}


			if ( !prepareIo() )
			{
				closeSession();
				return false;
			}


			
			// The reader is built once and reused; reset clears it, and notifyAll wakes any thread
			// waiting on its monitor.
			if ( im == null )
			{
					im = new CommReader ( this, sec );
			}
			
			im.reset();
			synchronized ( im )
			{
				im.notifyAll();
			}
			
			if ( activeCom == null )
			{
					activeCom = new CommWriter ( this );
			}
			
			
			if ( !activeCom.login ( userName, password ))
			{		
				closeSession();
				return false;				
			}
			
			
			// The first login starts the reader thread; later logins keep the running thread and
			// resume the session instead.
			if ( runThread == null )
			{
				runThread = new Thread ( this, getThreadName () );
				
				if ( getMode () == GW_CONNECTION_MODE )
				{
					runThread.setPriority ( CALL_CONNECTION_THREAD_PRIORITY );
				}
				
				runThread.start ();
			}
			else
			{
				resumeSession ();
			}
			
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorLog.logError("jpcComm:login: ERROR login failure,",ex );				
			try
			{
				closeSession();
			} catch ( IOException e1 )
			{
				ErrorLog.logError("jpcComm:login: ERROR close IO failure,",e1 );	
			}
			return false;
		}
	}

	/**
	 * Fetches the address and reads the server host and port from the reply. The reply must
	 * contain group=" somewhere after its first character. The host is the text after server=" up
	 * to the next colon, and the port is the four characters after that colon read as hexadecimal:
	 * server="h:1F90 gives host h and port 0x1F90 = 8080. Media and login flags are cleared first,
	 * even when parsing fails.
	 */
	protected boolean parseServerAddress( String	pv_Addrees )
    {
		mediaActive = false;
		loggedIn = false;
		
		String	l_Rep = null;	

		int l_Indx = -1;
		
		l_Rep = httpRequest ( pv_Addrees, true, 5 );
		if ( null != l_Rep )
		{
			l_Indx = l_Rep.indexOf ( "group=\"" );
		}
		
		if ( ( null != l_Rep ) && ( l_Indx > 0 ))
		{

			int		l_Index;
			// skip past 'server="'
			s_ServerAddress	= l_Rep.substring ( l_Rep.indexOf ( "server=" ) + 8 );
			l_Index = s_ServerAddress.indexOf ( ':' );
			
			i_Port	= Integer.parseInt ( s_ServerAddress.substring( l_Index + 1, l_Index + 5 ), 16);
			
			s_ServerAddress = s_ServerAddress.substring ( 0, l_Index );
			// On a platform whose microedition.platform property contains SDK, a fixed local
			// address replaces the parsed host, while the parsed port is kept.
			if ( System.getProperty("microedition.platform").indexOf("SDK") != -1 )
				s_ServerAddress = "10.10.10.43";
			
			return	 true;			
		}

		return  false;
	}
	
	/**
	 * Sends a registration and turns the reply into a result string. The text
	 * usrID=…&password=…&nick=… gets a checksum, is encrypted in place and is sent as hex in the
	 * data parameter. Any exception returns null.
	 */
	public String register ( String	userName, String hangling,String	password, int regNum )
	{
		String		l_registrationMsg	= null;
		String		l_Command			= "usrID=";
		String		l_Password1			= "&password=";
		String		l_Username1			= "&nick=";
		String		l_requestAddr		= null;
		
		try
		{
			sec.loadKey();
			
			String		l_registrationString = l_Command + userName + l_Password1 +
			password + l_Username1 + hangling;
			byte [] message = l_registrationString.getBytes ();
			byte[] finalmsg = sec.appendChecksum(message);
			sec.processBlocks(true,finalmsg.length,finalmsg);
			
			// Two hex characters per byte, so a 20-byte block becomes 40 characters.
			char [] l_tmp = new char [finalmsg.length * 2];
			ByteUtils.toHex(finalmsg,finalmsg.length,l_tmp,false);
			l_registrationMsg = new String(l_tmp);

			// regNum 0, 1 or 2 picks one of three request templates; any other value returns
			// Registration Failed without sending anything.
			if (regNum == 0)
				l_requestAddr = this.getBaseUrl () + "skypePTT/template/regUserReqEn1.xml?data="+l_registrationMsg;
			else if (regNum == 1)
				l_requestAddr = this.getBaseUrl () + "skypePTT/template/regUserReqEnG.xml?data="+l_registrationMsg;
			else if (regNum == 2)
				l_requestAddr = this.getBaseUrl () + "skypePTT/template/regUserReqEnE.xml?data="+l_registrationMsg;
			else
				return "Registration Failed";




			// Twice the usual 5-second wait.
			String response = httpRequest( l_requestAddr, true, 5*2);
			
			
			
			int l_userID = -1;
			int wrongID = -1;
			int optional = -1;
			String l_Result = null;

			if ( null != response )
			{
				
				l_userID = response.indexOf("userID=");
				wrongID = response.indexOf("Wrong credentials");
				optional = response.indexOf("optionalIDs=");
			}
			
			// optionalIDs takes priority over the success and error markers. The result runs from
			// the key through the closing quote, which is searched for starting 13 characters past
			// the key's start, the length of optionalIDs=".
			if(optional != -1)
			{
				return response.substring(optional, response.indexOf("\"",13+optional)+1);
			}

			// On success, a nickname is appended if one is present. For nickname="ann", the value
			// starts two characters after the key and ends at the next quote, giving Registration
			// Succeedann.
			if ( l_userID != -1 )
			{
	                                        
	                                        int temp1 = response.indexOf("nickname");
	                                        
	                                        if(temp1 != -1)
	                                        {
	                                               String temp2 = response.substring(temp1+"nickname".length()+2);
	                                               l_Result = temp2.substring(0,temp2.indexOf("\""));
	                                        }
	                                        else
	                                                return "Registration Succeed";
	                                        
	                                        return "Registration Succeed" + l_Result;
			}
			else
			{
					// No userID: the result is Wrong Credentials when the reply says so, otherwise
					// Registration Failed, which is also the result when there was no reply.
					if ( wrongID != -1 )
					{
						
						l_Result =	"Wrong Credentials";
					}
					else
					{
						l_Result =	"Registration Failed";
					}	
			}
			
			
			return l_Result;

			
        } catch ( Exception e )
        {
            ErrorLog.logError("jpcComm:register: failure,",e );
        }
        
        return null;
	}

	
	/**
	 * Runs one HTTP read on a helper reader thread while holding httpLock. It waits up to
	 * pv_timeout_sec seconds for the reader (5 gives 5000 ms), then closes the reader. If the
	 * reader still has not finished, it interrupts it before taking whatever result exists.
	 * IOException and other exceptions are logged and give null.
	 */
	protected String httpRequest( final String urlString, final boolean useRequestTimeout, final int pv_timeout_sec )
	{	
		synchronized(httpLock)
		{
			String res = null;
			HttpReaderThread ihr = null;
			
			HttpConnection hc = null;
			try
			{
				// Open up a connection with host and then create a reader for it
				hc = (HttpConnection) Connector.open ( urlString, Connector.READ );
				
				// Each header is set in its own try, so a platform that rejects one header still
				// sends the request.
				try 
				{
					hc.setRequestProperty ("Cache-Control","no-cache");
				} 
				catch ( Throwable t ) 
				{
					System.out.println ( "jpcComm:httpConnection: Error setting property 'Cache-Control'" );
					t.printStackTrace();
				}
				
				try 
				{
					hc.setRequestProperty ("Connection","close");
				} 
				catch ( Throwable t ) 
				{
					System.out.println ( "jpcComm:httpConnection: Error setting property 'Connection'" );
					t.printStackTrace();
				}

				// User-Agent is added only when the midlet settings ask for it.
				if ( true == FringMidlet.isUserAgentRequired())
				{
					try
					{
						hc.setRequestProperty ( "User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1" );
					}
					catch ( Throwable t ) 
					{
						System.out.println ( "jpcComm:httpConnection: Error setting property 'User-Agent'" );
						t.printStackTrace();
					}
				}
				ihr = new HttpReaderThread(this,hc);
				ihr.start();
				// A 10 ms pause lets the reader start. isFinished is checked before waiting, so a
				// reader that is already done does not hold this thread for the full timeout.
				try{ Thread.sleep(10);}catch(InterruptedException ex1){}
				
				//The reader will wake me when there is a response, or timeout!
				synchronized(ihr)
				{
					if ( !ihr.isFinished() )
					{
						ihr.wait( pv_timeout_sec * 1000 );
					}
				}
				
				// Arrange so that the reader will release this request, not me!
				ihr.close();
				// give a short moment for the reader to accept this fact and be done with it
				synchronized(ihr)
				{
					ihr.wait(10);
				}
				
				// Up to 5 interrupts, 400 ms apart, so at most about 2 more seconds pass.
				int numberOfRequestTries = 5;
				int tries = 0;
				while(tries < numberOfRequestTries && ihr.isFinished() == false)
				{
					// The reader has not finished yet, interrupt it and wait again
					synchronized(ihr)
					{
						ihr.interrupt();
					}
					try{ Thread.sleep(400); }catch(InterruptedException ex1){}
					
					tries++;
				}
				if(ihr.isFinished() == false)
				{
				}
				
				// A non-OK status returns null only when the body is null or empty; a non-empty
				// body is returned even with an error status.
				if ( ihr.getStatusCode() != HttpConnection.HTTP_OK )
				{
					if(ihr.getResult() == null)
					{
						return null;
					}
					else if(ihr.getResult().length() <= 0)
					{
						return null;
					}
				}
				res =  ihr.getResult();
			} catch ( IOException e )
			{
				ErrorLog.logError("jpcComm:httpConnection: failed:",e );
			}
			catch(Exception e)
			{
				ErrorLog.logError("jpcComm:httpConnection: ihr=" + ihr + "Error:", e );
			}
	
			// Wakes any threads waiting on httpLock before the lock is released.
			httpLock.notifyAll();
			
			return res;
		}
	}
	
	/*
	 * Informs the server that the user registered successfully
	 */
	public void informRegisterSuccess(String pv_ProtocolVerIMEI, String pv_Nick)
	{
		String l_url = null;
		String l_request = null;
		try
		{
			
			// Reports event 71 with the nickname; the reply is fetched, but its content does not
			// change the outcome.
			l_url = buildRegHeader("/fr.php?EventId=71", pv_ProtocolVerIMEI);
			l_request = l_url + "&Nick=" + pv_Nick;
			String response = httpRequest ( l_request, false, 5 );
			if ( response == null )
			{
				return;
			}
			response.indexOf("OK");
		}
		catch(Exception e)
		{
			ErrorLog.logError("jpcComm:informRegisterSuccess: error,", e );
		}
	}
	
	/*
	 * Informs the server of a registration event
	 */
	public void informGenericRegEvent(String pv_RegUrl, String pv_ProtocolVerIMEI, String pv_extra1, String pv_extra2)
	{
		try
		{
			String l_url = buildRegHeader(pv_RegUrl, pv_ProtocolVerIMEI);
			// Event 71 adds the nickname from pv_extra1, and event 72 adds a different name
			// parameter from it; other events send the header alone.
			if(pv_RegUrl.startsWith("/fr.php?EventId=71"))
			{
				l_url += "&Nick=" + pv_extra1;
			}
			else if(pv_RegUrl.startsWith("/fr.php?EventId=72"))
			{
				l_url += "&SkypeName=" + pv_extra1;
			}
			
			String l_request = l_url;
			String response = httpRequest ( l_request, false, 5 );
			if ( response == null )
			{
				return;
			}
		}
		catch(Exception e)
		{
			ErrorLog.logError("jpcComm:informGenericRegEvent: error,", e );
		}
	}
	
	/**
	 * Builds an event-report URL from the base address, the event path, the user id, the version,
	 * the current date and time, and the IMEI digits. The date and time come from splitting
	 * Date.toString at spaces and colons. On an exception it returns the bare base address, or
	 * null if the failure came before the base was set.
	 */
	private String buildRegHeader(String pv_HeaderName, String pv_ProtocolVerIMEI)
	{
		int		l_ver = FringMidlet.getMidletVersion();
		String l_url = null;
		String l_verParam = null;
		String l_tmp = null;
		
		// Version 3 becomes 0300: a leading 0, then the number, then 00.
		l_verParam = "0" + String.valueOf(l_ver) + "00";
		long l_timeNow = System.currentTimeMillis();
		// java.util.Date text: day-of-week, month, day, hh:mm:ss, time zone, year
		String l_javaDateBaseDate = (new Date(l_timeNow)).toString();
		try
		{
			
	        l_tmp = FringMidlet.getImei();
			String verIMEI = ByteUtils.extractDigits(l_tmp);
			
			l_url = "http://invite.voip-host.example/app";
			
			String l_prmtr = null;
			String l_Day = null;
			String l_Month = null;
			String l_Year = null;
			String l_Hour = null;
			String l_Minute = null;
			String l_Second = null;
			String l_AmPm = null;
			String l_Milli = "0000";
			
			// Try parsing the time values from the java.util.Date
			int		l_Flag = -1;
			int		l_StartPos = 0;
			
			// Skips the weekday token; each later step searches from just after the previous
			// separator.
			l_Flag = l_javaDateBaseDate.indexOf(" ");
			l_StartPos = l_Flag;

			l_Flag = l_javaDateBaseDate.substring(l_StartPos+1).indexOf(" ") + l_StartPos + 1;
			l_Month = l_javaDateBaseDate.substring(l_StartPos+1, l_Flag);
			l_StartPos = l_Flag;
			
			l_Flag = l_javaDateBaseDate.substring(l_StartPos+1).indexOf(" ") + l_StartPos + 1;
			l_Day = l_javaDateBaseDate.substring(l_StartPos+1, l_Flag);
			l_StartPos = l_Flag;

			l_Flag = l_javaDateBaseDate.substring(l_StartPos+1).indexOf(":") + l_StartPos + 1;
			l_Hour = l_javaDateBaseDate.substring(l_StartPos+1, l_Flag);
			l_StartPos = l_Flag;

			l_Flag = l_javaDateBaseDate.substring(l_StartPos+1).indexOf(":") + l_StartPos + 1;
			l_Minute = l_javaDateBaseDate.substring(l_StartPos+1, l_Flag);
			l_StartPos = l_Flag;

			l_Flag = l_javaDateBaseDate.substring(l_StartPos+1).indexOf(" ") + l_StartPos + 1;
			l_Second = l_javaDateBaseDate.substring(l_StartPos+1, l_Flag);
			l_StartPos = l_Flag;

			l_Flag = l_javaDateBaseDate.substring(l_StartPos+1).indexOf(" ") + l_StartPos + 1;// Do not keep
			l_StartPos = l_Flag;

			l_Year = l_javaDateBaseDate.substring(l_StartPos+1);

			// Hours 12 to 23 get _pm and hours 0 to 11 get _am. The hour stays in 24-hour form, so
			// 14 is sent as 14 with _pm.
			if(Integer.valueOf(l_Hour).intValue() > 11)
				l_AmPm = "_pm";
			else
				l_AmPm = "_am";

			// Maps the month abbreviation to two digits, e.g. Mar to 03; any other text puts
			// monthNotFound into the URL.
			if(l_Month.equals("Jan"))
				l_prmtr = "01";
			else if(l_Month.equals("Feb"))
				l_prmtr = "02";
			else if(l_Month.equals("Mar"))
				l_prmtr = "03";
			else if(l_Month.equals("Apr"))
				l_prmtr = "04";
			else if(l_Month.equals("May"))
				l_prmtr = "05";
			else if(l_Month.equals("Jun"))
				l_prmtr = "06";
			else if(l_Month.equals("Jul"))
				l_prmtr = "07";
			else if(l_Month.equals("Aug"))
				l_prmtr = "08";
			else if(l_Month.equals("Sep"))
				l_prmtr = "09";
			else if(l_Month.equals("Oct"))
				l_prmtr = "10";
			else if(l_Month.equals("Nov"))
				l_prmtr = "11";
			else if(l_Month.equals("Dec"))
				l_prmtr = "12";
			else
				l_prmtr = ("monthNotFound");

			// Slashes and colons are sent URL-encoded as %2F and %3A, and the milliseconds are
			// always 0000, so the time reads hh%3Amm%3Ass%3A0000_pm.
			l_url =	l_url + pv_HeaderName +
				"&UserId=" + pv_ProtocolVerIMEI +
				"&VerNum=" + l_verParam +
				"&Date=" + l_Day + "%2F" + l_prmtr + "%2F" + l_Year +
				"&Time=" + l_Hour + "%3A" + l_Minute + "%3A" + l_Second + "%3A" + 
				l_Milli +l_AmPm +
				"&IMEI=" + verIMEI;
		}
		catch(Exception e)
		{
			ErrorLog.logError("jpcComm:getRegHeaderFormat: error,", e );
		}
		
		return l_url;		
	}

	/**
	 * The handler's request prefix followed by the IMEI digits and protocol version from
	 * getImeiAndVersion; needs conn to be set.
	 */
	protected String getVersionParams()
	{
		String	l_str = "&versionPar=";
		String	l_conn = null;

		l_conn = conn.getRequestPrefix();
		
		return  ( l_conn + getImeiAndVersion ( l_str ));
	}


	/**
	 * Returns the text between a parameter name and a terminator, skipping one character after the
	 * name. For str a=bc; with paramName a and terminator ;, the value starts at 0 + 1 + 1 = 2 and
	 * ends at 4, giving bc. A missing name or terminator returns null.
	 */
	protected String extractValue(String str, String paramName, String terminator)
	{
		int begin = -1;

		begin = str.indexOf(paramName );
		
		if ( begin == -1 )
			return null;

		int end = str.indexOf(terminator, begin + paramName.length() + 1);
		
		if ( end == -1 )
			return null;

		return str.substring(begin + paramName.length() + 1, end);

	}


	/**
	 * Creates the watchdog on first use; otherwise it halts and restarts it. A failing halt is
	 * logged, and the restart still runs.
	 */
	void reconnect()
	{
		if ( m_watchDog == null )
		{
			m_watchDog = new WatchDog ( activeCom );
		}
		else
		{
			try
			{
				m_watchDog.halt();
				
			} catch ( Exception e )
			{
				ErrorLog.logError("jpcComm:reconnect: ERROR WatchDog,", e );
			}
			
			m_watchDog.restart();
		}
	}

	/**
	 * Moves to a new state and raises it as an event. Under the monitor, a repeated state is
	 * ignored, 50 is accepted only straight after 49, and outside debug mode 49 cannot follow 50.
	 * For example, 49 then 50 both pass, while 50 from 0 is dropped. State 0 raises no event. The
	 * event and watchdog calls run after the monitor is released.
	 */
	public void setState ( int state, Object pv_Obj )
	{
		synchronized ( this )
		{
			if(this.state == state)
				return;
		
		
			if(!FringMidlet.debugEnabled && state==49 && this.state == 50)
				return;
		
			if(state==50 && this.state!=49)
				return;
		
			this.state=state;
		}
		
		if(state!=0)
		{
			notifyEventWithData(state, pv_Obj);
		}
		
		// 51 puts the watchdog on hold; 49 and 0 release it.
		if((state == 51) || 
			(state == 49) ||
            (state == 0))
		{
			if ( m_watchDog != null )
			{
				m_watchDog.setOnHold(state == 51);
			}
		}
		
	}


	
	private synchronized	int getState()
	{
        return		state;
	}
	
	public boolean isMediaActive()
	{
		return mediaActive;
	}
	

	public boolean isLoggedIn()
	{
		return loggedIn;
	}
	
	
	public void setLoggedIn(boolean logged)
	{
		loggedIn = logged;
	}
	
	/**
	 * Clears media without a state change, unlike setMediaActive(false), which also moves to 46.
	 */
	public void disableMedia()
	{
		mediaActive = false;
	}
	
	/**
	 * true moves to state 45 and false to 46, each passing through setState's filters.
	 */
	public void setMediaActive(boolean enabled)
	{
		mediaActive = enabled;
		
		if(enabled)
			setState(45, null);
		else
			setState(46, null);
			
	}
	
	/**
	 * Only the false case does anything: it clears the flag and moves to state 46; passing true
	 * changes nothing.
	 */
	public void setConnected(boolean PV_Connected)
	{
		if (!PV_Connected)
		{
			connected = false;
			setState(46, null);
		}
	}
	
	
	/**
	 * Used by a later login while the reader thread is already running; it clears the login and
	 * media flags before resuming the handler.
	 */
	public void resumeSession ( ) 
	{

		setLoggedIn(false);
		disableMedia();

		if ( conn != null )
        {
			conn.resume();
		}
	}

	
	/**
	 * Shuts down the watchdog and closes the handler, logging a failure from either so the second
	 * step still runs; conn itself stays set.
	 */
	void closeSockets ( ) 
	{
		try
		{
			if ( null != m_watchDog )
			{
				m_watchDog.shutdown();
			}
			
			m_watchDog = null;

		} catch ( Exception e )
		{
				ErrorLog.logError("jpcComm:closeSock: WARNING m_watchDog fails:",e );
		}

		if ( null != conn )
		{
			try
			{
				conn.close();
				
			} catch ( Exception e )
			{
				ErrorLog.logError("jpcComm:closeSock: WARNING conn fails:",e );
			} 
		}
	}
	
	
	/**
	 * Undoes what connect and login built: probe streams, reader thread, writer, timers, cipher,
	 * watchdog, handler and reader. It then resets names, flags, mode, state and port so a fresh
	 * connect can follow.
	 */
	public void disconnect()
	{
    	i_CloseIOtestConnection ();
		
    	if ( null != runThread )
    	{
    		// Interrupting and nulling runThread ends run's loop once the current readLoop
    		// returns.
    		runThread.interrupt();
    	}
    	
    	runThread = null;
    	
        if ( activeCom != null )
        {
                activeCom.release();                
        }
            
        activeCom = null;
         
        if ( taskConnectionTmr != null )
        {
                taskConnectionTmr.cancel();
        }
        
        taskConnectionTmr = null;
                
        // A fresh cipher and lock leave the singleton usable for a later connect.
        sec = new CipherSession();
        
        if ( null != hangupTimer )
        {
        	hangupTimer.cancel();
        }
        
        hangupTimer = null;

        closeSockets ();
        
        if ( null != im )
        {
			try
			{
				im.setRunning(false);
				im.clear();
			} catch ( Exception e )
			{
				ErrorLog.logError("jpcComm:closeSock: closing reader failed:",e );	
			}
		}
        
		im = null;

		// Dropping the handler makes the socket helpers below fail or do nothing until connect
		// runs again.
		if ( null != conn )
        {
			conn.close();
        }
        conn = null;
        
            // A later sendSms needs a new searchUser first.
            searchUserName = null;
            s_ServerAddress = null;
                        
            // Later httpRequest calls synchronize on this new object.
            httpLock = new Object();
                        
            loggedIn = false;
            mediaActive = false;
                
            connectionMode = -1;
            // Assigned directly, so no event is raised and setState's filters are skipped.
            state = -1;
                
            i_Port = -1;	
	}


	
	/**
	 * Hands over the pending text and resets it to empty, so a second call right after returns an
	 * empty string.
	 */
	public String takePendingText()
    {
		String s = pendingText;
		
		pendingText = "";
		
		return s;        
    }
	
	
	
	/**
	 * Reader thread body: calls readLoop again each time it returns or throws, until disconnect
	 * clears runThread. An exception is logged, and the loop goes on.
	 */
	public void run()
	{
	    while ( runThread != null )
	    {
	    	System.out.println("jpcComm.run " + System.currentTimeMillis());
	    		
			try
			{
				im.readLoop();
			
			} catch ( Exception e )
			{
				ErrorLog.logError("jpcComm:run: Error:",e );
			}	
		}
	}

	
	/**
	 * Raises the event without going through setState's filter or changing the stored state.
	 */
	public void notifyState ( int pv_State, Object pv_Obj )
	{
		notifyEventWithData( pv_State, pv_Obj );

	}
	
	/**
	 * Only raises the number as an event; the two-argument overload is the one that reaches the
	 * handler.
	 */
	public void setHandlerMode(int pv_Mode)
	{
		notifyEvent(pv_Mode);
	}

	/**
	 * In debug mode it does nothing in state 52, and otherwise enables notifications and activates
	 * media (state 45). Otherwise it marks the link connected, clears login, raises event 66 and
	 * activates media.
	 */
	public void startCall()
	{
		if(FringMidlet.debugEnabled)
		{
			if(getState() == 52)
				return;
			FringMidlet.setNotificationsEnabled(true);
			setMediaActive(true);
		}
		else
		{
			connected = true;
			setLoggedIn(false);
			notifyEventWithData( 66, null );
			setMediaActive(true);
		}
	}

	/**
	 * Passes the bytes to the writer as credentials; an IOException starts recovery.
	 */
	void sendHello ( byte [] sr )
	{
		try
		{
			activeCom.sendCredentials ( sr );
			
		} catch ( IOException e )
		{
			ErrorLog.logError("jpcComm:sendServerHello: ERROR:",e );
			recoverConnection();

		}
	}
	
	/**
	 * Finishes the handshake. It sends the status and an info request, raises 54, and clears
	 * suspension so recovery is allowed again. It then creates or resets the watchdog and raises
	 * 72. Any failure starts recovery.
	 */
	void sendFinish ( )
	{
		try
		{
			sendDownloadId();
			activeCom.requestInfo();

			notifyEventWithData( 54, null );
			
			m_isSuspend = false;
			
			if ( m_watchDog == null )
			{
				m_watchDog = new WatchDog( activeCom );
			}
			else
			{
				m_watchDog.reset();
			}
			
			notifyState ( 72, null );
			
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:sendServerFinish: ERROR m_ActiveCom send,",e );
			recoverConnection();

		}
	}


    /**
     * Clears the connected, media and login flags before sending, so they stay cleared even if
     * sending fails and recovery starts.
     */
    public void hangup()
    {
        connected = false;
        disableMedia();
        setLoggedIn(false);
        
            try
            {
                    activeCom.sendHangup();
                                        
            } catch ( IOException e )
            {
                    ErrorLog.logError("jpcComm:hangup: ERROR,",e );
                    recoverConnection();                    
            }
    }

    
	public void sendImAck(String sessionId)
	{
        try
        {
        	activeCom.sendDataName( sessionId );
                    
        } catch ( Exception e )
        {
        	ErrorLog.logError("jpcComm:SendIMAck: ERROR:",e );
        	recoverConnection();
        }
	}



	public void sendMediaChannelData ( String recipient )
	{
		try
		{
			activeCom.sendData( recipient );
			
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:sendMediaChannelData: Error:",e );
			recoverConnection();
		}
	}

		
	/**
	 * As in the other send methods, a writer exception is logged and handed to recoverConnection,
	 * which does nothing while a recovery is already under way.
	 */
	public void sendIm(ContactEntry contactEntry)
    {

        try
        {      
                activeCom.sendMessage( contactEntry );
        } catch ( Exception e )
        {          
                ErrorLog.logError("jpcComm:SendIM: ERROR,",e );
                recoverConnection();
        }

        
    }


	public void sendTypingInd(ContactEntry contactEntry)
    {
        try
        {
        	activeCom.sendTypingIndicator( contactEntry );
        	
        } catch ( Exception e )
        {
        	ErrorLog.logError("jpcComm:sendTypingInd: ERROR:",e );
        	recoverConnection();            
        }
    }

	
	public void sendStartHandShake ( )
	{
		try
		{
			activeCom.startHandshake();
			
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:sendStartHandShake: ERROR:",e );
			recoverConnection();
		}
		
		
	}

	/**
	 * Sends only in gateway mode, and only while the handler is not already sending; in TCP mode
	 * nothing is sent. The cast relies on connect setting gateway mode together with an
	 * HttpGatewayConnection.
	 */
	public void sendKeepAlive ( )
	{
        try
        {
        	if ( getMode() == GW_CONNECTION_MODE )
        	{
        		if ( !((HttpGatewayConnection)conn).isSending() )
        		{
        			activeCom.sendKeepAlive();
        		}
        	}            
        	
        } catch ( Exception e )
        {
        	ErrorLog.logError("jpcComm:sendKeepAlive: ERROR:",e );
        	recoverConnection();
        }
	}

	
	/**
	 * The name is stored before sending, so it is kept even if the send fails.
	 */
	public void searchUser(String userId, String terminator )
    {
        try
        {
                this.searchUserName = userId;
                activeCom.sendUserName ( userId );
                
        } catch ( Exception ex )
        {
                ErrorLog.logError("jpcComm:searchUser: Error:",ex);
                recoverConnection();
        }
    }	
	
	
	public void sendSubsCom ( String param, byte isSub )
    {
        try
        {
        	activeCom.sendSubscribe(param, isSub);
        } catch ( Exception e )
        {
                ErrorLog.logError("jpcComm:sendSubsCom:",e );
                recoverConnection();
        }
    }


	/**
	 * Ignored in state 52. Outside debug mode it clears media, marks the user logged in and moves
	 * to state 0, which raises no event but releases the watchdog hold. After the name is sent it
	 * reports user status 1. A send failure clears the flags, starts recovery and skips the
	 * status.
	 */
	public void dial( String displayName)
	{
		if(getState() == 52)
			return;
		
		if(!FringMidlet.debugEnabled)
		{
			disableMedia();
			this.setLoggedIn(true);
			setState ( 0, null );
		}
		try
		{
			activeCom.sendDisplayName( displayName );
			
		} catch ( Exception ex )
		{
			ErrorLog.logError("jpcComm:dial: ERROR answer,", ex);
			setLoggedIn(false);
			disableMedia();
			recoverConnection();
			return;
		}
		
		this.sendUserStatus( (byte) 1 );
		
	}

	/**
	 * Sends the startup message and then user status 1; a failure clears login and media and
	 * starts recovery.
	 */
	public void answer()
	{
		try
		{
			 activeCom.sendStartup();
			 
			 this.sendUserStatus( (byte) 1 );
		}
		catch(Exception e)
		{
			ErrorLog.logError("jpcComm:answer: error,", e );
			setLoggedIn(false);
			disableMedia();
			recoverConnection();
		}
	}
	
	/**
	 * Passes wake to the writer; in gateway mode, going to sleep also gives the handler status 2.
	 */
	public void sendSleepMode ( boolean wake )
	{
		try
		{
			activeCom.setSound( wake );
			
			if (( getMode() == GW_CONNECTION_MODE ) && ( wake == false ))
			{
				conn.onStatus( 2, true );
			}
			
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:sendSleepMode: ERROR:",e );
			recoverConnection();
		}
	}
	
	/**
	 * Failures are only logged; unlike the send methods, no recovery starts.
	 */
	public void setActiveMode( int mode )
	{
		try
		{
			conn.onStatus( mode, true );
			
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:setActiveMode: ERROR:",e );
		}
	}
    /**
     * In debug mode, in state 49 with delayed hangup enabled, it hangs up and arms the 5-second
     * timer whose firing moves to state 50. That move is accepted only while still in 49.
     * Otherwise it just clears media. Outside debug mode it clears media without a state change,
     * marks the user logged in and raises event 69.
     */
    public void endCall()
	{
    	if ( FringMidlet.debugEnabled )
    	{
			if ( getState () == 49 && FringMidlet.isDelayedHangupEnabled() )
			{
				hangup();
				
				hangupTimer	= new DelayedTask( TASK_ID_HANGUP_TMR, this );
				hangupTimer.scheduleOnce(ConnectionManager.TIMEOUT_HANGUP);
			}
			else
			{
				disableMedia();
			}
    	}
    	else
    	{
    		mediaActive = false;
    		this.setLoggedIn(true);
    		
    		notifyEventWithData( 69, null );
    	}
		
	}

	/**
	 * Writer exceptions propagate to the caller; event 81 carries the message only after the
	 * writer call returns.
	 */
	public void sendStatusMessage(String message)
	{
		activeCom.unregisterService( message );
		
		notifyState ( 81, message );    	
	}

    
	public void sendBroadcast(String message)
	{
		activeCom.registerService( message );    	
	}
	
	
	/**
	 * Returns false without sending while media is inactive. Otherwise it returns the writer's
	 * result, or false after a failure that starts recovery.
	 */
	public boolean sendAudio ( byte data [], int offset, int length )
	{
    	if ( !isMediaActive() )
    	{
    		// If the media channel has not yet been activated,
    		// fail the put frame operation
    		return false;
    	}
    	
		try
		{
			return activeCom.writeFrame( data, offset, length );
			
		} catch ( Exception ex )
		{
			ErrorLog.logError("jpcComm:sendAud: ERROR,", ex);
			recoverConnection();
			return false;
		}
	}
	
	public void sendUserStatus ( byte mode )
    {
        try
        {
                activeCom.setMode( mode );
                
        } catch ( Exception e )
        {
                ErrorLog.logError("jpcComm:userStatusChanged: ERROR,", e);
                recoverConnection();
        }
    }


	/**
	 * All arguments are ignored; it only sends a hangup through hangup().
	 */
	void onHangupRequest( byte respType, byte failReason, int seconds[], String reason )
	{
		hangup(); // just send out a hangup request
	}
	
	/**
	 * Sends an SMS invite made of a localized lead-in and a link base. Next comes the encrypted,
	 * checksummed hex of searchUserName with its first two hex characters repeated, then &i= and
	 * the message; hex A1B2 becomes A1A1B2. searchUser must have set the name first. After
	 * sending, the handler gets status 1 with the flag false. Failures are only logged.
	 */
	public void sendSms ( String addr, String message )
	{
		try
		{
			MessageConnection msgCon = ( MessageConnection ) Connector.open ( "sms://" + addr );
			
			TextMessage msg = ( TextMessage ) msgCon.newMessage( MessageConnection.TEXT_MESSAGE );
			String smsStr		= LocaleStrings.getString( 219 );
            String	sppUrl		= smsStr + "http://invite.voip-host.example/app";
            
            sppUrl += "/M.sis?n=";
			
            sec.loadKey();
            
            byte [] message1 = this.searchUserName.getBytes ();
            byte[] smsReq = sec.appendChecksum(message1);
			sec.processBlocks(true,smsReq.length,smsReq);
			
			char [] l_hex = new char [smsReq.length * 2];
			ByteUtils.toHex( smsReq, smsReq.length, l_hex, true );
			
			// Two extra slots for the repeated prefix.
			char [] l_tmp = new char [ l_hex.length + 2];
			
	        System.arraycopy(l_hex,0,l_tmp,0,2); // the first two hex characters are repeated as a prefix
	        
	        System.arraycopy(l_hex,0,l_tmp,2,l_hex.length);
			
			String	temp			= new String( l_tmp );
			String	sms				= sppUrl + temp;

			sms += "&i=";
			
			msg.setPayloadText (sms + message );
			msgCon.send ( msg );
			msgCon.close();
			
			conn.onStatus( 1, false );
				
		} catch ( Exception e )
		{			
			ErrorLog.logError("jpcComm:sendSMS: Error:",e );
		}
	}

	
	
	public void sendDeviceName ( )
	{
		try
		{
			activeCom.sendPlatformName();
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:sendDeviceName: ERROR:",e );
			recoverConnection();
		}
	}

	
	public void sendDownloadId ( )
	{
		try
		{
			activeCom.sendStatus();
			
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:sendDownloadId: ERROR:",e );
			recoverConnection();
		}
	}

	
	public void requestMediaChannel( String sessionID )
	{
		try
		{
			activeCom.sendData( sessionID );
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:mediaChannelRequest: ERROR mtMCAvailableRequest,",e );
			recoverConnection();
		}
	}

	
	
	
	/**
	 * Starts watchdog recovery, at most one at a time. It returns early in three cases: in gateway
	 * mode while suspended or logged out, when the handler has no output, or when the watchdog is
	 * already recovering. Otherwise it creates the watchdog if needed, clears login and media, and
	 * begins recovery. Exceptions, including one from a null conn, are logged.
	 */
	void recoverConnection()
	{
		try
		{
			if ( getMode() == GW_CONNECTION_MODE )
			{
				if ( (m_isSuspend) || (loggedOutFlag) )
				{
					return;
				}
			}
			
			if ( !conn.hasOutput() )
			{
				return;
			}
		
			if ( m_watchDog != null )
			{
				if ( m_watchDog.isRecovering() )
				{
					return;
				}
			}
			else
			{
				m_watchDog = new WatchDog ( activeCom );
			}
			
			setLoggedIn(false);
			disableMedia();
			
			m_watchDog.beginRecovery();
			
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:runPing: ERROR,",e );
		}
	}

	/**
	 * Needs an existing watchdog and handler; pauses the watchdog and gives the handler status
	 * 101.
	 */
	void pauseWatchDog()
	{
		m_watchDog.pause();
		conn.onStatus( 101, true );
	}
	
	/**
	 * The literal 2 is joined as text, then the six nibbles in pairs with each pair swapped
	 * (2,1,4,3,6,5), giving 2 0 5 0 0 0 1. With verParam &versionPar=, the result is the IMEI
	 * digits followed by &versionPar=2050001. Returns null on exception.
	 */
	protected String getImeiAndVersion ( String verParam )
	{
		String		l_ImeiAndProtocolVer = null;
		
		try
		{
			int	Nibble1		= 5; 
			int	Nibble2		= 0; 
			int	Nibble3		= 0; 
			int	Nibble4		= 0; 
			int	Nibble5		= 1;
			int	Nibble6		= 0; 

			String	l_tmp = FringMidlet.getImei();
			String	l_ServerData = ByteUtils.extractDigits ( l_tmp );

			l_ImeiAndProtocolVer = l_ServerData + verParam + 2 + Integer.toHexString( Nibble2 ) + 
					Integer.toHexString( Nibble1 ) +
					Integer.toHexString( Nibble4 ) + 
					Integer.toHexString( Nibble3 ) +
					Integer.toHexString( Nibble6 ) + 
					Integer.toHexString( Nibble5 );
				
			
		} catch ( Exception e )
		{
			ErrorLog.logError("jpcComm:getIMEIAndProtocolVer:",e );	
		}
		
		return l_ImeiAndProtocolVer;
	}

	
	/**
	 * With instanceId at 0, this is jpcComm_0.
	 */
	public String getThreadName()
	{
		return "jpcComm_" + instanceId;
	}
	
	/**
	 * disconnect replaces the cipher, so a reference kept from before a disconnect points to the
	 * old one.
	 */
	CipherSession getCipher()
	{
		return sec;
	}

	
	
	/**
	 * On a connection timeout it raises 78 with the next route and closes the probe streams, which
	 * can end a blocked probe. When the hangup timer fires, it moves to state 50 and forgets the
	 * timer.
	 */
	public void onTimer(String name)
	{
		if(name.equals(TASK_ID_CONNECTION_TMR))
		{
			notifyState( 78, next );
			i_CloseIOtestConnection();
		}
		else if(name.equals(TASK_ID_HANGUP_TMR))
		{
			try
			{			
				setState(50, null);
				hangupTimer	= null;
			} 
			catch ( Exception e2 )
			{
				ErrorLog.logError("jpcComm:executeTask(TASK_ID_HANGUP_TMR): ERROR: ", e2);
			}			
		}
	}


	/**
	 * Passes a status on to the handler, doing nothing when no handler is set.
	 */
	void setHandlerMode(int mode, boolean isOneTimeMode) 
	{
		if ( conn == null )
    	{
    		return;
    	}    	
		
		conn.onStatus(mode, isOneTimeMode);    	
	}
	
	
	/**
	 * false when there is no handler; otherwise whether the handler has input.
	 */
	boolean isHandlerConnected()
	{
		if ( conn == null )
    	{
    		return false;
		}    	
		
		return conn.hasInput();
	}
	
	/**
	 * Unlike the boolean checks, the I/O helpers throw IOException when no handler is set, so
	 * callers see a failure instead of a silent skip.
	 */
	int readFromSock ( byte [] data, int offset, int size ) throws IOException
	{
    	if ( conn == null )
    	{
    		throw new IOException("jpcComm:read: connection handler is NULL");
    	}    	
    	
    	return conn.readBytes ( data, offset, size );
	}
	
	
	/**
	 * false when there is no handler; otherwise whether the handler has output.
	 */
	boolean isHandlerOpen()
	{
		if ( conn == null )
    	{
    		return false;
		}    	
		
		return conn.hasOutput();
	}
	
	
	/**
	 * Silently dropped when no handler is set.
	 */
	void sendToHandler ( byte [] frameHeaderData )
	{
		if ( conn == null )
    	{
    		return;
    	}    	

		conn.onData( frameHeaderData );
	}
	
	void writeToSock ( byte [] header, int headerLength ) throws IOException
	{
		if ( conn == null )
		{
			throw new IOException("jpcComm:writeToSock: connection handler is NULL");
		}    	
		
		conn.writeBytes ( header, headerLength );
	}
	
	
	void writeFrame ( byte [] frameHeaderData, byte [] data ) throws IOException
	{
		if ( conn == null )
		{
			throw new IOException("jpcComm:writeFrame: connection handler is NULL");
		}    	
		
		conn.writeFrame( frameHeaderData, data );
	}

}
