package com.dratalin;
import com.mobile.engine.core.game.TileGraph;
import com.mobile.engine.core.game.TileMap;
import com.mobile.engine.core.game.BaseTextRenderer;
import com.mobile.engine.core.game.ResourceManager;
import com.mobile.engine.core.game.BaseCanvas;
import com.mobile.engine.core.game.Backdrop;
import com.mobile.engine.core.game.Unit;
import com.mobile.engine.core.game.ProgressListener;
import com.mobile.engine.core.game.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class ConquerCanvas extends BaseCanvas implements Runnable, ProgressListener
{

	private ResourceManager resources;
	private Graphics graphics;
	private BaseTextRenderer font;
	private Backdrop backdrop;
	private TileMap tileMap;
	private TileMap triggerMap;
	private TileMap objectMap;
	private Unit currentUnit;
	Sprite unitSprites[];
	Sprite uiSprites[];
	TileGraph savedRecords;
	private short path[][];
	private int scrollIndex;
	private int hiddenKey;
	private int textOrigin[] = new int[ 2 ];
	private Sprite overlaySprite;
	private int cursorX;
	private int cursorY;
	private int phase;
	private int step;
	private int frame;
	private int tick;
	private long lastScrollTime;
	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer scrollLines[];
	private StringBuffer textPages[][];
	private Vector textQueue;
	private Vector eventQueue;
	private int mode;
	private int focusIndex = 1;
	private int keyHeld;
	private int scrolledLines = 1;
	private int scrollOffset;
	private TileGraph unitTable;
	private TileGraph groupTable;
	private TileGraph ownerTable;
	private TileGraph orderTable;
	private TileGraph effectTable;
	private TileGraph pieceTable;
	private TileGraph moveTable;
	private TileGraph targetCache;
	private TileGraph visibleTable = new TileGraph();
	private TileGraph skillTable;
	private Vector unitList;
	private Vector enemyList;
	private Vector itemList;
	private Vector effectList;
	private short markerX = -1;
	private short markerY = -1;
	private Random random = new Random( System.currentTimeMillis() );
	private Vector eventList;
	private TileGraph statusTable;
	private TileGraph buffTable;
	private TileGraph questTable;
	private TileGraph flagTable;
	private TileGraph statusOwnerTable;
	private TileGraph shopTable;
	private TileGraph dialogTable;
	private TileGraph animCache;
	private TileGraph tileCache;
	private TileGraph frameCache;
	private TileGraph effectCache;
	private TileGraph portraitCache;
	private TileGraph iconCache;
	private short levelId;
	short eventCount;
	private short selection[];
	private int panelPos[][];
	private int panelSize[][];
	private short grid[][];
	private short spawnPoints[][];
	private short patrolPoints[][];
	private TileGraph tileTriggers;
	private short exitPoints[][];
	private short waypoints[][];
	private TileGraph dialogIndex;
	private TileGraph rewardTable;
	private Vector actionTypes;
	private Vector actionIds;
	private Vector actionIndexes;
	private int savedCursorX = -1;
	private int savedCursorY = -1;
	private short turnCount;
	private short roundCount;
	private short actionId;
	private short saveSlot;
	private long startTime;
	Player musicPlayer;

	private final TileGraph loadRecords()
	{
		RecordStore record = null;
		DataInputStream record_in = null;
		byte[] buf;
		ByteArrayInputStream byte_in = null;
		this.savedRecords = new TileGraph();
		StringBuffer filename = null;

		switch( this.saveSlot )
		{
			case 1:
				filename = new StringBuffer( "rs1" );
				break;
			case 2:
				filename = new StringBuffer( "rsx" );
				break;
			default:
		}

		try
		{
			record = RecordStore.openRecordStore( filename.toString(), true );

			buf = record.getRecord( 1 );
			byte_in = new ByteArrayInputStream( buf );
			record_in = new DataInputStream( byte_in );

			short num_rec = Short.parseShort( record_in.readUTF() );
			this.savedRecords.addPair( ( short ) -1, Short.parseShort( record_in.readUTF() ) );

			for ( int iii = ( num_rec >> 1 ) - 1; --iii >= 0; )
			{
				this.savedRecords.addPair( Short.parseShort( record_in.readUTF() ), Short.parseShort( record_in.readUTF() ) );
			}
		}
		catch ( Exception except )
		{
			except.printStackTrace();
		}
		finally
		{
			try
			{
				record.closeRecordStore();
			}
			catch ( Exception except )
			{
				except.printStackTrace();
			}
		}

		return this.savedRecords;
	}

	private void resetCaches()
	{
		this.unitSprites = new Sprite[ GameData.items.length ];

		int iii = -1;

		for ( iii = GameData.items.length; --iii > 0; )
		{
			this.unitSprites[ iii ] = null;
		}

		Sprite tmpSprite = ( Sprite ) this.resources.getResource( ( short ) 144, false );
		tmpSprite.setListener( ( ProgressListener ) null );
		tmpSprite.frameInfo[ 0 ] = 2;
		tmpSprite.offset[ 0 ] -= tmpSprite.getWidth();
		this.unitSprites[ 0 ] = tmpSprite;
			
		this.portraitCache = new TileGraph();
		this.iconCache = new TileGraph();
		this.effectCache = new TileGraph();
		this.tileCache = new TileGraph();
		this.frameCache = new TileGraph();
		this.animCache = new TileGraph();
	}

	private void setupLayout( int baseX, int baseY, int pWidth, int pHeight )
	{
		this.panelPos = new int[ 4 ][];
		this.panelPos[ 0 ] = new int[ 2 ];
		this.panelPos[ 0 ][ 0 ] = baseX;
		this.panelPos[ 0 ][ 1 ] = baseY;

		this.panelSize = new int[ 2 ][];
		this.panelSize[ 0 ] = new int[ 2 ];
		this.panelSize[ 0 ][ 0 ] = pWidth;
		this.panelSize[ 0 ][ 1 ] = pHeight;

		int font_height = this.font.charHeight + 5;
		int num_lines = this.panelSize[ 0 ][ 1 ] / font_height - 1;
		
		Sprite panelSpr = this.uiSprites[ 6 ];

		// visible line count and top of the text
		this.panelPos[ 1 ] = new int[ 2 ];
		this.panelPos[ 1 ][ 0 ] = num_lines;
		this.panelPos[ 1 ][ 1 ] = this.panelPos[ 0 ][ 1 ];

		// top and bottom line rows covered after drawing the text
		this.panelPos[ 2 ] = new int[ 2 ];
		this.panelPos[ 2 ][ 0 ] = this.panelPos[ 0 ][ 0 ] + panelSpr.getWidth();
		this.panelPos[ 2 ][ 1 ] = this.panelPos[ 0 ][ 1 ] + 2;

		this.panelPos[ 3 ] = new int[ 2 ];
		this.panelPos[ 3 ][ 0 ] = this.panelPos[ 0 ][ 0 ] + panelSpr.getWidth();
		this.panelPos[ 3 ][ 1 ] = this.panelPos[ 0 ][ 1 ] + this.panelSize[ 0 ][ 1 ] - font_height - 1;

		this.panelSize[ 1 ] = new int[ 2 ];
		this.panelSize[ 1 ][ 0 ] = this.panelSize[ 0 ][ 0 ] - ( panelSpr.getWidth() << 1 );
		this.panelSize[ 1 ][ 1 ] = font_height;

		this.scrolledLines = 0;
	}

	private void renderScrollingText( int groupId, int chatId )
	{
		if ( this.lastScrollTime + 75 < System.currentTimeMillis() )
		{
			this.fillScreen( 6697830 );

			this.drawPanel( this.panelPos[ 0 ], this.panelSize[ 0 ], false, false, false, false );

			int num_lines = this.panelPos[ 1 ][ 0 ];
			int max_lines = this.scrollLines.length;
			int first_line = num_lines - this.scrolledLines - 1;
			StringBuffer line_s;
			
			int line_gap = this.font.charHeight + 5;
			int line_y = this.panelPos[ 1 ][ 1 ] + line_gap;
			if ( this.scrolledLines > max_lines + num_lines )
			{
				this.setState( groupId, chatId, false );
			}
			
			for ( int iiii = 0; iiii < num_lines; iiii++ )
			{
				if ( iiii < first_line )
				{
					line_s = new StringBuffer( "" );
				}
				else if ( iiii - first_line >= max_lines )
				{
					line_s = new StringBuffer( "" );
				}
				else
				{
					line_s = this.scrollLines[ iiii - first_line ];
				}
		
				int tmpY2 = line_y + line_gap * iiii - this.scrollOffset;
				
				this.centerOn( this.font.charWidth * line_s.length(), this.font.charHeight );
				this.font.drawText( this.graphics, line_s, this.textOrigin[ 0 ], tmpY2, this.font.charWidth * line_s.length(), this.font.charHeight, 0, line_s.length(), false, 0 );
			}
			
			this.graphics.setColor( 16764006 );
			this.graphics.fillRect( this.panelPos[ 2 ][ 0 ], this.panelPos[ 2 ][ 1 ], this.panelSize[ 1 ][ 0 ], this.panelSize[ 1 ][ 1 ] );
			this.graphics.fillRect( this.panelPos[ 3 ][ 0 ], this.panelPos[ 3 ][ 1 ], this.panelSize[ 1 ][ 0 ], this.panelSize[ 1 ][ 1 ] );

			if ( this.scrollOffset + 1 >= line_gap )
			{
				this.scrollOffset -= line_gap;
				this.scrolledLines++;
			}
			else
			{
				if ( this.keyHeld > 0 )
				{
					this.scrollOffset += 2;
				}

				this.scrollOffset += 1;
			}

			this.lastScrollTime = System.currentTimeMillis();
		}
	}

	private boolean hasSaveRecord()
	{
		boolean rtn = false;

		String[] recList = RecordStore.listRecordStores();

		if ( recList != null && recList.length > 0 )
		{
			for ( int iii = recList.length; --iii >= 0;  )
			{
				if ( recList[ iii ].equals( "rs1" ) )
				{
					rtn = true;
				}
			}
		}

		return rtn;
	}

	private void processQueue()
	{
		// store location
		ConquerCanvas.this.savedCursorX = ConquerCanvas.this.cursorX;
		ConquerCanvas.this.savedCursorY = ConquerCanvas.this.cursorY;

		int item_id = ( ( Integer ) this.actionTypes.firstElement() ).intValue();

		switch ( item_id )
		{
			case 2:

				this.actionId = ((Short)this.actionIds.firstElement()).shortValue();
				this.setState( 26, 0, false );

				// clear out this id from game plan.
				this.actionTypes.removeElementAt( 0 );
				this.actionIds.removeElementAt( 0 );
				this.actionIndexes.removeElementAt( 0 );
				break;
				
			case 3:

				this.actionId = ((Short)this.actionIds.firstElement()).shortValue();

				this.executeCurrentAction();
				
				// clear out this id from game plan.
				this.actionTypes.removeElementAt( 0 );
				this.actionIds.removeElementAt( 0 );
				this.actionIndexes.removeElementAt( 0 );
				break;

			case 8:
				this.setState( 28, 0, false );
				break;
		}
	}

	private void enqueueAction( int action_type, Object id, Object index )
	{
		Integer action = new Integer( action_type );
		
		this.actionTypes.addElement( action );
		this.actionIds.addElement( id );
		this.actionIndexes.addElement( index );
	}
	
	private Unit findNearestEnemy( Unit mob )
	{
		int iii;
		Unit target = null;
		Unit test_unit = null;

		if ( this.targetCache.get( mob.getId() ) != null )
		{
			target = ( Unit ) this.targetCache.get( mob.getId() );
		}
		else
		{
			Unit enemy_u = null;
			short[] enemy_ids = this.collectTargets( mob, ( short ) 2 );
			Vector enemy_v = new Vector();
			
			if ( enemy_ids != null )
			{
				for ( iii = enemy_ids.length; --iii >= 0;  )
				{
					enemy_u = this.findUnit( enemy_ids[ iii ] );
					enemy_v.addElement( enemy_u );
				}
			}

			while ( enemy_v.size() > 0 )
			{
				int this_roll = -1;
					
				short[] piece_ids = new short[ enemy_v.size() ];
				for ( iii = enemy_v.size(); --iii >= 0;  )
				{
					Unit e = ( Unit ) enemy_v.elementAt( iii );
					piece_ids[ iii ] = this.pieceTable.getShorts( e.getId() )[ 0 ];
				}
					
				if ( piece_ids == null || piece_ids.length == 0 )
				{
					enemy_v.removeAllElements();
				}
				else if ( piece_ids.length == 1 )
				{
					target = this.findUnit( piece_ids[ 0 ] );
				}
				else
				{
					// prefer units that are low on health
					TileGraph targets = new TileGraph();
						
					for ( iii = piece_ids.length; --iii >= 0;  )
					{
						test_unit = this.findUnit( piece_ids[ iii ] );
						
						if ( test_unit != null && test_unit.stats[ 16 ] < test_unit.stats[ 24 ] * 20 / 100 )
						{
							targets.put( piece_ids[ iii ], test_unit );
						}
					}
						
					if ( targets.count > 0 )
					{
						this_roll = Math.abs( this.random.nextInt() % targets.count );
						this_roll = ( short ) this_roll;
						target = (Unit)targets.values[ this_roll ];
					}
					else if ( Math.abs( this.random.nextInt() % 100 ) < 50 )
					{
						target = this.findTarget( ( short ) 4, ( short ) 0 );
					}
					else
					{
						this_roll = Math.abs( this.random.nextInt() % piece_ids.length );
						this_roll = ( short ) this_roll;
						target = this.findUnit( piece_ids[ this_roll ] );
					}

				}


				if ( target != null )
				{
					this.path = this.findPath( mob, target.position, 2 );
						
					if ( this.path.length > 0 )
					{
						this.targetCache.put( mob.getId(), target );
						enemy_v.removeAllElements();
					}
					else
					{
						enemy_v.removeElement( target );
						target = null;
					}
				}
			}
			
		}
		
		return target;
	}

	private boolean applyTileEffect( Unit mob )
	{
		int iii;
		int jjj;
		boolean end_turn = false;
		byte tile = this.triggerMap.tiles[ mob.position[ 1 ] ][ mob.position[ 0 ] ];
		
		if ( this.tileTriggers != null )
		{
			short[] dataPtr = this.tileTriggers.getShorts( ( short ) tile );
			
			if ( dataPtr != null )
			{
				switch ( dataPtr[ 1 ] )
				{
					case 2:
						if ( dataPtr.length > 1 )
						{
							this.actionId = dataPtr[ 2 ];
						}
						else
						{
							this.actionId = dataPtr[ 0 ];
						}
						
						end_turn = true;
						this.setState( 26, 0, false );
						break;
						
					case 3:
					
						if ( dataPtr.length > 1 )
						{
							this.actionId = dataPtr[ 2 ];
						}
						else
						{
							this.actionId = dataPtr[ 0 ];
						}
						
						end_turn = this.executeCurrentAction();
						break;

					case 7:
					
						if ( dataPtr.length > 1 )
						{
							this.actionId = dataPtr[ 2 ];
						}
						else
						{
							this.actionId = dataPtr[ 0 ];
						}

						end_turn = this.evaluateTrigger( null, this.actionId );
						break;

				}

				if ( !end_turn || dataPtr[ 0 ] != 0 )
				{
					return false;
				}

				// a one-shot trigger is removed from every tile it covers
				for ( iii = this.triggerMap.tiles.length; --iii >= 0;  )
				{
					for ( jjj = this.triggerMap.tiles[ 0 ].length; --jjj >= 0;  )
					{
						if ( this.triggerMap.tiles[ iii ][ jjj ] == tile )
						{
							this.triggerMap.tiles[ iii ][ jjj ] = 0;
						}
					}
				}
				
			}
		}

		return end_turn;
	}

	private final void computeMinStat( Unit mob )
	{
		int new_cha = mob.stats[ 26 ];

		new_cha = Math.min( new_cha, mob.stats[ 5 ] );
		short pIdx = mob.stats[ 29 ];

		if ( pIdx >= 0 )
		{
			new_cha = Math.min( new_cha, GameData.items[ pIdx ][ 4 ] );
		}

		pIdx = mob.stats[ 30 ];

		if ( pIdx >= 0 )
		{
			new_cha = Math.min( new_cha, GameData.items[ pIdx ][ 4 ] );
		}

		pIdx = mob.stats[ 31 ];

		if ( pIdx >= 0 )
		{
			new_cha = Math.min( new_cha, GameData.items[ pIdx ][ 4 ] );
		}

		mob.stats[ 20 ] = ( short ) new_cha;
	}

	private final void markStartTime()
	{
		this.startTime = System.currentTimeMillis();
	}

	private final void logElapsedTime( String str )
	{
		long cur_time = System.currentTimeMillis();
		long elapsed_t = cur_time - this.startTime;
		System.out.println( "TIME " + str + ": " + elapsed_t );
	}

	private final Sprite getCachedUnit( int index )
	{
		if ( this.unitSprites[ index ] != null )
		{
			return this.unitSprites[ index ];
		}
		else
		{
			Sprite tmpSprite = ( Sprite ) this.resources.getResource( GameData.items[ index ][ 10 ], false );
			tmpSprite.setListener( ( ProgressListener ) null );
			tmpSprite.frameInfo[ 0 ] = 2;
			tmpSprite.offset[ 0 ] -= tmpSprite.getWidth();
			this.unitSprites[ index ] = tmpSprite;
			return tmpSprite;
		}
	}

	private final void resetState()
	{
		this.dialogTable = new TileGraph();
		this.questTable = new TileGraph();
		this.eventCount = 0;
		this.eventList = new Vector();
		this.buffTable = new TileGraph();
		this.flagTable = new TileGraph();
		this.statusOwnerTable = new TileGraph();
		this.statusTable = new TileGraph();
		this.shopTable = new TileGraph();

		this.portraitCache = new TileGraph();
		this.iconCache = new TileGraph();
		this.effectCache = new TileGraph();
		this.tileCache = new TileGraph();
		this.frameCache = new TileGraph();
		this.animCache = new TileGraph();

		this.effectTable = new TileGraph();
		this.ownerTable = new TileGraph();
		this.visibleTable = new TileGraph();
		this.skillTable = new TileGraph();
		this.orderTable = new TileGraph();
		this.groupTable = new TileGraph();
		this.unitTable = new TileGraph();
		this.pieceTable = new TileGraph();
		this.moveTable = new TileGraph();
		this.targetCache = new TileGraph();

		this.effectList = new Vector();
		this.itemList = new Vector();
		this.enemyList = new Vector();
		this.unitList = new Vector();

		this.spawnPoints = ( short[][] ) null;
		this.tileTriggers = null;
		this.patrolPoints = ( short[][] ) null;
		this.exitPoints = ( short[][] ) null;
		this.waypoints = ( short[][] ) null;
		this.dialogIndex = null;
		this.rewardTable = null;

		this.actionTypes = new Vector();
		this.actionIds = new Vector();
		this.actionIndexes = new Vector();

		this.path = ( short[][] ) null;
		this.tileMap = null;
		this.objectMap = null;
		this.triggerMap = null;
		this.backdrop = null;

		this.phase = 0;
		this.step = 0;
		this.frame = 0;
		this.tick = 0;
		this.markerX = 0;
		this.markerY = 0;
		this.currentUnit = null;

		if ( this.overlaySprite != null )
		{
			this.overlaySprite.release();
		}

		this.overlaySprite = null;
		this.grid = ( short[][] ) null;
		this.selection = null;
		this.textBuffer = new StringBuffer();

		this.scrollLines = null;
		this.textPages = ( StringBuffer[][] ) null;
		this.hiddenKey = 0;
		this.scrollIndex = 0;
		this.textOrigin = new int[ 2 ];
		this.textQueue = new Vector();
		this.eventQueue = new Vector();

		System.gc();
	}

	private final boolean isHidden( Unit mob )
	{
		short[] hideIds = this.statusTable.findKeys( ( short ) 5 );
		boolean tmpBool = false;

		if ( hideIds != null && mob != null )
		{
			short pieceId = this.pieceTable.getShorts( mob.getId() )[ 0 ];

			for ( int iii = hideIds.length; --iii >= 0;  )
			{
				short cmdId = this.statusOwnerTable.getShorts( hideIds[ iii ] )[ 0 ];

				if ( cmdId == pieceId )
				{
					tmpBool = true;
					this.hiddenKey = hideIds[ iii ];
				}
			}
		}

		return tmpBool;
	}
	
    public final boolean downloadData( short fileId ) 
    {
        HttpConnection conn = null;
        InputStream stream = null;
 		long ptr = 0;
		boolean result = false;
		
        try 
        {
            conn = (HttpConnection) Connector.open("http://test.example/14.bw");

            if (conn.getResponseCode() == 200) 
            {
                stream = conn.openInputStream();

                if (stream != null) 
                {
                    if ( this.resources.isLoaded( fileId ) == true)
                    {
                    	result = true;
                    }
                    else
                    {
                    	this.resources.releaseAll();
                    	this.resources.setReady(false);
	                    this.resources.beginLoad();
                    	this.resources.loadSection((byte)21, stream, this);
                    	this.resources.loadSection((byte)10, stream, this);
                    	this.resources.loadSection((byte)12, stream, this);
                    	this.resources.loadSection((byte)16, stream, this);
                    	this.resources.loadSection((byte)18, stream, this);
                    	ptr = this.resources.loadSection((byte)20, stream, this);

                    	if ( ptr > -1 )
                    	{
                    		result = true;
                		}
            		}
        		}
        	}
        } 
        catch ( IOException ioe ) 
        {
            ioe.printStackTrace();
        } 
        finally 
        {
            try 
            {
                // Release resources
                if ( stream != null ) 
                {
                    stream.close();
                    stream = null;
                }

                if ( conn != null ) 
                {
                    conn.close();
                    conn = null;
                }
            } 
            catch ( Exception e ) 
            {
            	e.printStackTrace();
            }
        }

		return result;
    }

    public final void loadMusic( String filename, String tmpFormat )
    {
    	InputStream in = null;
    	
		try
		{
			in = this.getClass().getResourceAsStream( filename );
			
	        if ( this.musicPlayer == null )
	        {
		        this.musicPlayer = Manager.createPlayer( in, tmpFormat );
    		}
		}
		catch ( IOException ioe ) 
		{
			ioe.printStackTrace();
		}
		catch ( MediaException me ) 
		{
			me.printStackTrace();
		}
    }

    public final void playMusic( int loop_count )
    {
        try
        {
			int state = this.musicPlayer.getState();
			
			if ( state == Player.STARTED )
			{
				this.musicPlayer.stop();
			}

			this.musicPlayer.realize();
			this.musicPlayer.setLoopCount( loop_count );

			this.musicPlayer.start();
        }
        catch ( MediaException me ) 
        {
            me.printStackTrace();
        }
    }

	public final void saveProgress()
	{
		ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		DataOutputStream data_out = new DataOutputStream(byte_out);
		byte[] byteData = null;
		RecordStore record = null;

		try
		{
			data_out.writeInt( this.focusIndex );
			byteData = byte_out.toByteArray();

			RecordStore.deleteRecordStore( "storito" );
				
			String[] recList = RecordStore.listRecordStores();
				
			if ( recList != null )
			{
				for ( int iii = recList.length; --iii >= 0;  )
				{
					if ( recList[ iii ].equals( "storito" ) )
					{
						try
						{
							RecordStore.deleteRecordStore( "storito" );
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
					}
				}
			}

			record = RecordStore.openRecordStore( "storito", true );
			record.addRecord( byteData, 0, byteData.length );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				record.closeRecordStore();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	public final void loadProgress()
	{
		int tmpInt = -1;
		byte[] byteData = null;
		ByteArrayInputStream byte_in = null;
		DataInputStream data_in = null;
		RecordStore record = null;
		
		try
		{
			record = RecordStore.openRecordStore( "storito", true );
				
			if ( record.getNumRecords() > 0 )
			{
				byteData = record.getRecord( 1 );
				byte_in = new ByteArrayInputStream (byteData);
				data_in = new DataInputStream (byte_in);			
	
				tmpInt = data_in.readInt();
	
				switch ( tmpInt )
				{
					case 0:
						this.focusIndex = 0;
						break;
						
					case 1:
						this.focusIndex = 1;
						break;
						
					default:
						this.focusIndex = 1;
				}
			}
			else
			{
				this.focusIndex = 1;
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				record.closeRecordStore();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
}
