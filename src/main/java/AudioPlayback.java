/*
 * Buffers received AMR frames in an AudioBuffer and plays them through an MMAPI player created on
 * that buffer, while a second player plays MP3 resources such as a looping ringtone. receive
 * writes frames and schedules a one-shot "ChunkPeriod" DelayedTask; its onTimer posts message 11
 * to the AudioPlayer. startPlayback prepares a waiting player and swaps it in as the current one.
 * On end of media, playerUpdate hands over to a fresh player while bytes remain and the
 * AudioPlayer is busy; otherwise it flushes and stops, and finishes a disconnection by posting 9.
 * startPlayback and destroyPlayback lock `lock`, while playerUpdate and playSound synchronize on
 * the instance.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
* AudioPlayback plays the AMR audio buffered during a call through a
* player created on an AudioBuffer, and plays short MP3 sounds such as
* the ringtone on a secondary player.
*/
final class AudioPlayback implements Observer, PlayerListener{

	/**
	 * Static, so the loop choice made by the latest playSound call is shared by every instance;
	 * while it is true and debugging is off, playerUpdate restarts the secondary player at its end
	 * of media.
	 */
	private    static boolean		ringtoneMode			=	false;
	/**
	 * Bit flags: playerUpdate sets bit 4 before restarting playback from buffered data, and a
	 * completed handover in startPlayback resets all bits to 0.
	 */
	private			int				m_iFlags				=	0;
	/**
	 * Player currently reading the AMR buffer; replaced on each handover in startPlayback and
	 * closed in destroyPlayback.
	 */
	private			Player							m_AudioPlayer;
	/**
	 * Player being prepared in startPlayback; it becomes m_AudioPlayer once realized and
	 * prefetched, and a pending one is reused rather than created again.
	 */
	private			Player							m_AudioPlayerWaiting;
	/**
	 * Secondary player for MP3 resources; non-null while a sound plays, which keeps playSound from
	 * starting another.
	 */
	private			Player							mp;
    public     final  int           bigBuffer				=	13;
	public     final  int			smallBuffer		    	=	32;
	public     final  int           delta					=	0;
	public     final  int			maxCheckRecord			=	0;
	public     final  int			maxPlayerStarts	        =	0;
   	/**
   	 * Threshold in bytes: playback starts or continues only while the buffer holds more than this,
   	 * so at 0 any buffered byte qualifies.
   	 */
   	public     	   int           bufferingIn				=	0;
	public		   final  int		nominalBytesPerSecond	=   1000;
	public		   final  int		bigBytesPerSecond		=	650;
	public         final  int		smalBytesPerSecond		=	1600;
	/**
	 * Byte count above which updatePosition skips ahead in the buffer before computing the
	 * position.
	 */
	public		   int				smallBuff				=	1600;
	public			long			m_Position;
	/**
	 * Set to smallBuffer (32) in the constructor; skipBuffered skips four of these and
	 * updatePosition divides by it.
	 */
	public			int				m_BytesPerFrame;
	public			final	long	delay					=   1000L;
	public			final	long	gap						=   1000L;
	private			AudioBuffer						m_AmrBuffer;
	private			boolean			m_bPlayBackEnabled=	false;
	private			boolean         m_bRepeatPreviousPlayback=false;
	private			AudioPlayer							m_SmilPlayer;
	/**
	 * Grace timer for a disconnection; cancelled and cleared when end of media arrives while
	 * disconnecting.
	 */
	private			DelayedTask						m_DisconnectingTrimer;
	/**
	 * One-shot "ChunkPeriod" task; non-null while one is pending, so a burst of frames schedules
	 * only one.
	 */
	private			DelayedTask						m_TimerThread;
    
    boolean                         mixingSupported;
    protected boolean               bDisconnecting  = false;
    /**
     * Guards player creation, handover and teardown in startPlayback and destroyPlayback, apart
     * from the instance monitor used by playerUpdate and playSound.
     */
    private   Object                lock            = new Object();
            
    public  AudioPlayback(AudioPlayer player){	
	
        this.m_SmilPlayer = player;       
        
        // True when the "supports.mixing" system property starts with "tr".
        mixingSupported   = System.getProperty("supports.mixing").startsWith("tr");

        this.m_AmrBuffer  = new AudioBuffer();
        this.m_BytesPerFrame = smallBuffer;
    }
	/** A received frame is buffered; a chunk period later the playback starts. */
	void receive(byte[] frame){
		this.m_AmrBuffer.write(frame, 0, frame.length);
		// Only the first frame after the previous timer fired schedules a task, 1000 ms later;
		// onTimer clears the field so the next frame schedules again.
		if(m_TimerThread == null){
			m_TimerThread = new DelayedTask("ChunkPeriod", this);
			m_TimerThread.scheduleOnce(delay);
		}
	}
	void				setPlayBackEnabled(boolean b){
		this.m_bPlayBackEnabled     = b;
	}
	void				setRepeatPreviousPlayback(boolean b){
		m_bRepeatPreviousPlayback	= b;
	}
	/**
	 * Only events from m_AudioPlayer and mp are handled, and for each only end of media leads to
	 * any action.
	 */
	public synchronized void playerUpdate(Player player, String event, Object eventData) {
		if(player == this.m_AudioPlayer){
				if(event.equals(PlayerListener.END_OF_MEDIA)){
					// More data arrived while playing: if the AudioPlayer is busy, excess is
					// skipped, the position recomputed and playback handed to a new player; if it
					// is not busy nothing happens.
					if(this.m_AmrBuffer.available()> this.bufferingIn){
						if(this.m_SmilPlayer.isBusy()){
							updatePosition();
							this.m_iFlags |= 4;
							this.startPlayback();
						}
					}
					else {
						// Buffer drained: what is left is discarded and the player stopped; a stop
						// failure is only printed and the rest still runs.
						setRepeatPreviousPlayback(false);
						this.m_AmrBuffer.flush();
                                                
						try{
                                                   this.m_AudioPlayer.stop();
						}
                                                catch (MediaException ex2){
                                                   ex2.printStackTrace();
                                                }
                                                // During a disconnection this end of media completes
                                                // it: the grace timer is dropped and message 9
                                                // posted, returning before deallocate.
                                                if(this.bDisconnecting ==true){
                                                   this.bDisconnecting = false;
                                                   if(m_DisconnectingTrimer != null){
                                                       m_DisconnectingTrimer.cancel();
                                                       m_DisconnectingTrimer = null;
                                                    }
                                                   m_SmilPlayer.postInt(9);
                                                   return;
                                                }

                                                // MMAPI deallocate releases the player's scarce
                                                // resources; it stays as m_AudioPlayer until the
                                                // next handover closes it.
                                                player.deallocate();
					}
				}
				else if(event.equals(PlayerListener.STARTED)){
				}
		}
		else if (player == this.mp){
			if(event.equals(PlayerListener.END_OF_MEDIA)){
				// The ringtone keeps looping unless debugging is enabled
				if( !FringMidlet.debugEnabled && ringtoneMode )
					try{			
						this.mp.start();
					}
					catch(Exception ex1){
                        ex1.printStackTrace();
					}
				else
					try{
						// Sounds other than a looping ringtone close at their end and clear mp, so
						// playSound can start another.
						player.close();
						if(player == this.mp){
							this.mp = null;
						}
					}
					catch (Exception e) {
                        ErrorLog.logError("Playback:playerUpdate: " + player+ " ringtone,", e);
					}
			}
		}
	}
    
    public	void	startPlayback(){
		// Nothing plays while the AudioPlayer reports ready; playSound makes the same check.
		if( m_SmilPlayer.isReady() )
		return;	
        synchronized(this.lock){	
            if(this.m_AmrBuffer.available() <= this.bufferingIn )
                return;

            long t = System.currentTimeMillis();
            try{
                // A pending player from an earlier call is reused; a new one is created on the AMR
                // buffer, which is rewound after the listener is attached.
                if(this.m_AudioPlayerWaiting == null){    	
                    this.m_AudioPlayerWaiting = Manager.createPlayer(this.m_AmrBuffer, "audio/amr");
                    this.m_AudioPlayerWaiting.addPlayerListener(this);	
                    this.m_AmrBuffer.rewind();	
                }

                // MMAPI moves a player to realized before prefetched. Exceptions here are ignored,
                // and the handover below still runs once a player exists.
                this.m_AudioPlayerWaiting.realize();
                this.m_AudioPlayerWaiting.prefetch();	
            }
            catch (IOException ex){
            }
            catch(MediaException ex1){
            }
            // Without a player there is nothing to hand over.
            if(this.m_AudioPlayerWaiting == null)
                return;

            // The player it replaces is released first.
            if(this.m_AudioPlayer != null)
                this.m_AudioPlayer.close();
            this.m_AudioPlayer = this.m_AudioPlayerWaiting ;									
            this.m_AudioPlayer.addPlayerListener(this);	
            this.m_AudioPlayerWaiting = null;

            try{
                // The ringtone or other sound is closed before call audio starts.
                stopSecondaryPlayer();
                try{
                    // The new player only starts while the AudioPlayer is busy; otherwise it stays
                    // prefetched and repeat playback is switched off.
                    if(this.m_SmilPlayer.isBusy()){
                        this.m_AudioPlayer.start();
                    }
                    else
                        this.setRepeatPreviousPlayback(false);
                }
                catch (MediaException e) {
                }
                long elapsed = System.currentTimeMillis() - t;
                this.m_iFlags = 0;
            }
            catch (Exception e) {
            }
        }
	}
	public void stopSecondaryPlayer(){
	
		try{
			if(this.mp != null){
				mp.close();
				this.mp = null;
			}
		}
		catch (Exception e) {
                        ErrorLog.logError("Playback:stopSeconderyPlayer: error,", e);
		}
	}
	/**
	 * Each player is closed in its own try, so a failure on one is logged and the other is still
	 * closed; the flags are reset after the lock is released.
	 */
	public void    destroyPlayback(){
    
        synchronized(lock){
            
            try{
                if( null != this.m_AudioPlayer ){
                    m_AudioPlayer.close();
                    this.m_AudioPlayer = null;
                }
            }
            catch(Exception e){
                 ErrorLog.logError("Playback:destroyPlayback: error closing m_AudioPlayer,", e);
             }
                         
            try{
                if( null != m_AudioPlayerWaiting ){
                   this.m_AudioPlayerWaiting.close();
                   this.m_AudioPlayerWaiting = null;
                 }
              }
              catch(Exception e){
                    ErrorLog.logError("Playback:destroyPlayback: error closing m_AudioPlayerWaiting,", e);
              }
            
        }
        
        this.setPlayBackEnabled(false);
        this.setRepeatPreviousPlayback(false); 
    }
	
	public synchronized void	playSound( String filename ){
		
                Player mp1 = null;

                // A sound plays only when no call player exists, no other sound is playing and the
                // AudioPlayer is not ready; otherwise the call does nothing.
                if (this.m_AudioPlayer == null && this.mp == null && !this.m_SmilPlayer.isReady())
                {
                    if (filename.equals("ringtone")){
                            ringtoneMode = true;
                    }
                    else ringtoneMode = false;

                    try {
                            // Loads "<filename>.mp3" from the class's resources, so "ringtone"
                            // reads "ringtone.mp3"; a missing resource or player error is printed
                            // and mp stays null.
                            mp1 = Manager.createPlayer(this.getClass().getResourceAsStream(filename + ".mp3"), "audio/mpeg");
                            mp1.addPlayerListener(this);
                            mp1.start();
                            // Stored only once started, so a failed sound does not block later ones.
                            this.mp = mp1;
                    }
                    catch (Exception e) {
                            e.printStackTrace();
                    }
                    return;
                }
                if (this.m_SmilPlayer.isReady()) {
                }
	}
	
	/**
	 * With more than smallBuff (1600) bytes buffered, four frames are skipped first; the position
	 * is whole frames times 20 times 940, so 1600 bytes at 32 per frame give 50 frames and 50 * 20
	 * * 940 = 940000.
	 */
	private void			updatePosition(){

		if(this.m_AmrBuffer.available() > this.smallBuff){
			this.skipBuffered();
		}
		this.m_Position = (long)this.m_AmrBuffer.available()
		/this.m_BytesPerFrame*20L*940L;
	}
	private void			skipBuffered(){
	
		try{
			// Skips four frames, 128 bytes with the constructor's frame size; any failure is
			// ignored.
			this.m_AmrBuffer.skip(this.m_BytesPerFrame * 4);
		}
		catch(Exception ex){
		}
	}
	/**
	 * "ChunkPeriod" posts message 11 and clears the task so receive can schedule the next;
	 * "DisconnectingWaitingPeriod" ends a disconnection that saw no end of media and tells the
	 * AudioPlayer so; other names are ignored.
	 */
	public  void        onTimer(String name){         
		 
			if(name.equals("ChunkPeriod")){
				try{
					this.m_SmilPlayer.postInt(11);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				m_TimerThread.cancel();
				m_TimerThread = null;
			} 
			else if(name.equals("DisconnectingWaitingPeriod")){
				try{
					// grace period is over and still no end of media event
                                        if(this.bDisconnecting == false)
                                            return;
                                        bDisconnecting = false;
                                        m_DisconnectingTrimer = null;
                                        m_SmilPlayer.setDisconnecting(false);
				}
				catch (Exception e) {
                                        e.printStackTrace();
				}
			}	
		
	}
}
