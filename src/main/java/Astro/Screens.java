/*
 * Holds the game's fixed menu strings and three builders that fill an OptionMenu with help,
 * controls or credits text. Each builder resets the menu, adds lines in display order with a
 * numeric style code as the first argument, then shows the menu either normally or timed.
 */
package Astro;

public class Screens
{
    /**
     * Shared English labels for menus and messages; the two option arrays list the OFF text at
     * index 0 and the ON text at index 1.
     */
    static String loadingText    	= "Loading"
    		 , levelText     	= "Level"
                 , completedText 	= "Completed"
                 , gameOverText  	= "GAME OVER"
                 , startText    	= "Start"
                 , startFromText 	= "Start From... "
                 , soundOptions[]  	= { "Sound is OFF","Sound is ON"}
                 , vibrateOptions[] 	= { "Vibrate is OFF","Vibrate is ON"}
                 , controlsText 	= "Controls"
                 , creditsText  	= "Credits"
                 , exitText     	= "Exit game"
                 , continueText 	= "Continue"
                 , tryAgainText 	= "Try Again"
                 , restartText  	= "Restart"    ;
	/**
	 * Lists the menu navigation keys under a heading and shows the list with showNormal.
	 */
	public  static void showMenuHelp(OptionMenu c)
	{
		c.reset();
		c.addItem(17,    "Menu Controls");
		c.addItem(0,      "* = Menu");
		c.addItem(0,      "2 = up pointer");
                                                    
		c.addItem(0,      "5 = select option");
		c.addItem(0,      "8 = down pointer");

		c.showNormal();
	}

	/**
	 * Builds the key list and the instructions; blank lines are single-space items, and the list
	 * is shown through showTimed(0).
	 */
	public  static void showControls(OptionMenu c)
	{
		c.reset();
		c.addItem(17, "Controls");

                c.addItem(0, " ");
                c.addItem(16,  "Key 2:");
                c.addItem(0,  " - Jump");
		c.addItem(0,  " - Up Stairs");
		c.addItem(0,  " ");
                c.addItem(16,  "Key 8:");
		c.addItem(0,  " - Down Stairs");
		c.addItem(0,  " ");
		c.addItem(16,  "Key 4:");
                c.addItem(0,  " - Move Left");
                c.addItem(0,  " ");		
		c.addItem(16,  "Key 6:");
                c.addItem(0,  " - Move Right");
                c.addItem(0,  " ");
		c.addItem(16,  "Key 5:");
                c.addItem(0,  " - Use Item");
		c.addItem(0, " ");
                c.addItem(0, " ");
		
		// Instrucciones
		c.addItem(17,  "Instructions");
		c.addItem(0, " ");
		c.addItem(0, "Your mission is");
		c.addItem(0, "get all the gems.");
		c.addItem(0, "For this, use");
		c.addItem(0, "ALL items in the");
		c.addItem(0, "right way to open");
		c.addItem(0, "walls, to fly,");
		c.addItem(0, "to kill...");
                c.addItem(0, " ");
		c.addItem(1	 ,  "Use TRY AGAIN");
		c.addItem(0        	 ,  "if you can't solve");
		c.addItem(0        	 ,  "the Level.");

		c.showTimed(0);
	}

	/**
	 * Builds the credits page from the game title, headings and names, using style codes 273, 17,
	 * 2 and 1 as given, and shows it timed.
	 */
	public  static void showCredits(OptionMenu c)
	{
		
		c.reset();
		c.addItem(	273
			,	"ASTRO 3003"
                );
		c.addItem(0, " ");
		c.addItem(	17
			,       "Credits"
                );
		c.addItem(0, " ");
		c.addItem(0,	"Graphics:"
                );
		c.addItem(2
			,	"Marc Ribas"
                );
		c.addItem(0, " ");
		c.addItem(0,	"Programmed:"
			);
		c.addItem(2
			,	"Pau Ferrer"
			);
		c.addItem(0, " ");
		c.addItem(17
			,	"Developed by:"
                );
		c.addItem(1
			,	"Example Games"
                );
		c.addItem(1
			,	"2003"
                );

		c.showTimed(0);
	}
}
