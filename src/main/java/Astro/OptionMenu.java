package Astro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionMenu implements CommandListener {

    /**
     * 0 hidden, 1 normal, 2 ticker, 3 selector, 4 command mode.
     */
    int state; // our current state...
    int dirty = 0; // state of needing a repaint...

    // box paint info
    int width = 96; // width of the screen...
    int height = 65; // height of the screen...
    int maxHeight = 57; // height of area we can use...
    int originX, originY; // drawing position
    int boxWidth, boxHeight; // height/width
    int textX, textY; // drawing positions for text...
    int innerWidth, innerHeight; // clipping width and heights..
    int maxItemWidth, totalHeight;
    int scrollOffset;

    int tickReset;
    int tickCount; // update counter...		
    int selectedIndex;
    
    int fontHeight;

    String[][] labels; // labels for above nodes...
    /**
     * Per item: [0] flags (low nibble align 0 left, 1 centre, 2 right; 0xf0 bold; 0xf00 medium
     * size), [1] value returned to the caller, [2] index of the label shown from that item's
     * labels.
     */
    int[][] itemData; // actual node info...
                        // [ item type | flags ], link, current label...

    Command[] commands;
    Canvas canvas;
    int pendingAction = -1;

    public OptionMenu(){ // default size of the OptionMenu...
	fontHeight = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ).getHeight();
    }

    public OptionMenu( int width, int height ){
	this.width = width;
	this.height = height;

	maxHeight = this.height - 8;

	fontHeight = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ).getHeight();

    }
    
    public void reset(){
	setSize( 0, 0 );
    }

    public void setHeight( int newHeight ){
	setSize( 0, newHeight );
    }

    // completely resets the OptionMenu (ie - no outside components)
    public void setSize( int newWidth, int newHeight ){
	state = 0; // undetermined...
	labels = null;
	itemData = null;

	boxWidth = newWidth;
 	boxHeight = newHeight;
    }
    
    // add an item to the OptionMenu...
    public void addItem( int type, String label ){
	addItem( type, new String[]{label}, 0, 0 );
    }
    
    public void addItem( int type, String label, int value ){
	addItem( type, new String[]{label}, value, 0 );
   }
    
    // adds an item to the OptionMenu...
    public void addItem( int type, String[] multi, int value, int defOption ){
	int c = ( itemData != null ? itemData.length : 0 );
	int i;

	String[][] newLabels = new String[c+1][];
	int[][] newData = new int[c+1][];

	for ( i = 0; i < c; i++ ){
	    newData[i] = itemData[i];
	    newLabels[i] = labels[i];
	}

	// The caller's array is stored as is; defOption must be a valid index into it.
	newLabels[i] = multi;
	newData[i] = new int[]{ type, value, defOption };

	labels = newLabels;
	itemData = newData;
    }

    // first thing we need to do is determine how much space we technically have left to work with in the OptionMenu...
    public void layout( int w, int h ){
	// set any remaining to bounds...
	if ( boxWidth == 0 ) boxWidth = w;
	// A zero size means "fit the content"; setHeight fixes only the height.
	if ( boxHeight == 0 ) boxHeight = h;

	// snap to max height...
	if ( boxHeight > maxHeight ) boxHeight = maxHeight;

	// Example: width 96, boxWidth 60 gives originX 18.
	originX = ( width - boxWidth )/2; // find the center of the screen..
	originY = ( height - boxHeight )/2;

	// work out where text goes...
	textX = originX + 3;
	textY = originY + 3;
	innerWidth = boxWidth -  6;
	innerHeight = boxHeight - 6;

	// snap back the bottom, if needed...
	if ( state != 2 && innerHeight > totalHeight ){
	    textY += ( innerHeight - totalHeight )/2;
	    innerHeight = totalHeight;
	}

	// set dirty state....
	dirty = 1;
    }

    // show a transient OptionMenu for a normal menu
    public void showNormal(){
	if ( itemData == null ) return; // no OptionMenu if no data...
	
	state = 1; // just the normal menu...
	
 	measure( labels, itemData );
	layout( maxItemWidth + 6, totalHeight + 6 );

	// set scroll 
	scrollOffset = 0;		
    }

    // show a transient OptionMenu
    public void show(){
	showTimed( 1 ); // default to quick scroll...
    }

    // show a timed
    public void showTimed( int ticks ){
	if ( itemData == null ) return; // no OptionMenu if no data...

	state = 2; // tickered...
	tickReset = ticks;
	tickCount = tickReset;

	// get totals...
 	measure( labels, itemData );

	layout( maxItemWidth + 6, totalHeight + 6 );

	// set scroll 
	scrollOffset = innerHeight; // set for first text...
    }

    // shows a selection OptionMenu
    public void showSelector(){
	if ( itemData == null ) return; // no OptionMenu if no data...

	state = 3; // selector OptionMenu

	for ( int i = 0; i < itemData.length; i++ ){
	    // Measure every item as the bold selector so the box is wide enough whichever row is
	    // highlighted.
	    itemData[i][0] = FONT_SELECTOR;
	}

	// get totals...
	measure( labels, itemData );
	    
	// set default...
	for ( int i = 0; i < itemData.length; i++ ){
	    itemData[i][0] = FONT_NORMAL;
	}

	// add extra space...
	maxItemWidth += 10;
	layout( maxItemWidth + 6, totalHeight + 6 );

	// adjust text...
	textX += 10;
	maxItemWidth -= 10;

	// set scroll info
	scrollOffset = 0; // no scroll at first...
	selectedIndex = 0;

	itemData[selectedIndex][ 0 ] = FONT_SELECTOR; // set the selector...
    }

    // attach the canvas...
    public void attachCanvas( Canvas canvas ){
	if ( itemData == null ) return; // no OptionMenu if no data...

	state = 4; // command mode...
	pendingAction = -1;

	// store the canvas...
	this.canvas = canvas;

	// build the command array...
	commands = new Command[itemData.length];
	for ( int i = 0; i < itemData.length; i++ ){
	    int c = itemData[i][2];
	    commands[i] = new Command( labels[i][c], Command.SCREEN, 1 );
	    canvas.addCommand( commands[i] );
	}

	canvas.setCommandListener( this );
    }

    private final static int FONT_NORMAL = 0x00;
    private final static int FONT_SELECTOR = 0x10;
	
    // determines the number of pixels taken up for an array of strings...
    public void measure( String[][] labels, int[][] fmts ){
	// Widths cover every alternative label, so cycling labels never changes the box size; 8 is the
	// minimum width.
	maxItemWidth = 8;
	totalHeight = 0;

	for ( int i = 0; i < labels.length; i++ ){
	    Font font = Font.getFont( Font.FACE_PROPORTIONAL,
	     ( (fmts[i][0]&0xf0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD ),
	     ( (fmts[i][0]&0xf00) == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM ) );
	    totalHeight += font.getHeight();
	    for ( int j = 0; j < labels[i].length; j++ ){
		int w = font.stringWidth( labels[i][j] );
		if ( maxItemWidth < w ) maxItemWidth = w;
	    }
	}
    }

    // handle a key...
    public int handleKey( int key ){
	int res = -1;
	switch ( state ){
	case 1: 
	    break;

	case 2:
	    // scroll...
	    if ( --tickCount < 0 ){
		tickCount = tickReset;

		// scroll...
		dirty = 1;
		// break if out of range...
		if ( --scrollOffset < -totalHeight ){
		    scrollOffset ++;
		    res = -2; // hidden....
		}
	    }
	    break;

	case 3: 
	    // move or change the selection...
	    switch ( key ){
		case 2: 
		    if ( selectedIndex > 0 ){
			selectedIndex--;
			dirty = 1;
		    }
		    break;
		case 8: 
		    if ( selectedIndex < itemData.length-1 ){
			selectedIndex++;
			dirty = 1;
		    }
		    break;
		case 5: 
		    // increase the selection...
		    if ( ++itemData[selectedIndex][2] == labels[selectedIndex].length ) itemData[selectedIndex][2] = 0;
		    res = itemData[selectedIndex][1];
		    dirty = 1;
		    break;
	   }

	    // reset the previous...
	    for ( int i = 0; i < itemData.length; i++ ){
		itemData[i][ 0 ] = FONT_NORMAL;
	    }
	    itemData[selectedIndex][ 0 ] = FONT_SELECTOR; // set the selector...
	    break;

	case 4: // command...
	    // see if we used the last command...
	    if ( pendingAction != -1 ){
		if ( ++itemData[selectedIndex][2] == labels[selectedIndex].length ) itemData[selectedIndex][2] = 0;
		// use the hidden OptionMenu event...
		res = pendingAction;
		pendingAction = -1;
	    }
	    break;
	}
	return res;
    }

    // paint me to the image...
    public void repaintToImage( Image image ){
	// just paint me...
	dirty = 1;
 	paintBox( image.getGraphics() );
    }

    public void paint( Graphics g ){
	dirty = 1;
	paintBox( g );
    }

    public void paintToImage( Image image ){
	// just paint me...
 	paintBox( image.getGraphics() );
    }

    // paint the box on the graphics object
    public void paintBox( Graphics g ){
	if ( state == 0 ) return; // nothing todo..

	// only repaint when dirty...
	if ( dirty == 0 ) return;
	dirty = 0;

	// do some paint work....
	g.setClip( originX, originY, boxWidth, boxHeight );

	// draw the background/outline...
	g.setColor( 255,255,255 );
	g.fillRect( originX, originY, boxWidth, boxHeight );
	g.setColor( 0,0,0 );
	g.drawRect( originX, originY, boxWidth-1, boxHeight-1 );

	// draw the items...
	paintItems( g, labels, itemData );
    }

    public void paintItems( Graphics g, String[][] labels, int[][] fmts ){
	// clip paint screen...
	g.setClip( originX+3, originY+3, boxWidth-6, boxHeight-6 );
	g.setColor( 0 );

	if ( state == 3 ){
	    // draw the selector if active...
	    g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ) );

	    // get the selector offset...
	    int offset = (innerHeight-fontHeight)*256/(fmts.length-1) * selectedIndex/256;
 	    g.drawString( ">", textX-8, textY + offset, Graphics.TOP|Graphics.LEFT);
	    // Shifts the list so the selected row is drawn at the same offset as the caret.
	    scrollOffset = -fontHeight * selectedIndex + offset;
	}

	// show items...
	int y = scrollOffset;
	for ( int i = 0; i < labels.length; i++ ){
	    // get the current font if applicable...
	    Font font = Font.getFont( Font.FACE_PROPORTIONAL,
	     ( (fmts[i][0]&0xf0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD ),
	     ( (fmts[i][0]&0xf00) == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM ) );

	    // Skips rows well above the box or starting below the inner area.
	    if ( textY + y > -20 && y < innerHeight ){
		g.setFont( font );
		int offset = fmts[i][2];
		// left...
		if ( (fmts[i][0]& 0xf) == 0 ){
 		    g.drawString( labels[i][offset], textX, textY + y, Graphics.TOP|Graphics.LEFT);
		}
		// center...
		if ( (fmts[i][0]& 0xf) == 1 ){
		    // get the font width....
 		    g.drawString( labels[i][offset], textX + (innerWidth - font.stringWidth( labels[i][offset] ) )/2, textY + y, Graphics.TOP|Graphics.LEFT);
		}
		// right...
		if ( (fmts[i][0]& 0xf) == 2 ){
		    // get the font width....
 		    g.drawString( labels[i][offset], textX + (innerWidth - font.stringWidth( labels[i][offset] )), textY + y, Graphics.TOP|Graphics.LEFT);
		}
	    }
	    y += font.getHeight();
	}
    }

    public void dispose(){
	if ( commands != null ){
	    for ( int i = 0; i < commands.length; i++ ){
		canvas.removeCommand( commands[i] );
		commands[i] = null;
	    }
	    canvas.setCommandListener( this );
	    commands = null;
	}
	// Clears all items, so paintBox draws nothing until new items are shown.
	reset();
    }

    public int getSelectedOption(){
        return itemData[selectedIndex][2];
    }

    // canvas command stuff...
    public void commandAction( Command command, Displayable canvas ){
	if ( commands == null ) return;
	// go for any command...
	for ( int i = 0; i < commands.length; i++ ){
	    // Commands are matched by identity against the ones created in attachCanvas.
	    if ( command == commands[i] ){
		pendingAction = itemData[i][1];
		selectedIndex = i; // set the current action...
		return;
	    }
	}
    }
    
}
