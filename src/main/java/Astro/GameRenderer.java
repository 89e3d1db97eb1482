/*
 * Draws one frame of the game from the state held in GameCanvas, and owns the images, sprite frame
 * tables and tone sounds it needs. loadTileImages must run before loadImages, since loadImages
 * hands tilesImage to the TileMap that paints the scrolling background. paint stores the Graphics
 * it is given and calls paintScene only while the canvas has pendingUpdate set. The image helpers
 * all work by clipping to a target rectangle and shifting the whole sheet so the wanted cell lands
 * inside it. playSound either plays one of four preloaded tones or, with sound off, vibrates.
 */
package Astro;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRenderer{
    GameCanvas    game;               // Variables del Canvas
    TileMap       tileMap;            // Mapa para el fondo
    int           panelOffset;
    /**
     * Counts down once per painted frame while no item is active, which makes the empty-item
     * marker blink.
     */
    int           blinkTimer;         // Temporizador HUD    
    Graphics      graphics;           // Objeto grafico    
    Image         tilesImage;         // Imagenes del juego
    Image         protImage;
    Image         objImage;
    Image         cohetImage;
    Image         cohetFocusImage;
    Image         portaImage;
    /**
     * Frame table for the player sprites, six bytes per frame, so 1728 bytes hold 288 frames; it
     * is filled from a .cor resource.
     */
    byte[]        spriteData;
    /**
     * Frame table for animated objects in the same six-byte layout; 288 bytes give 48 frames.
     */
    byte[]        objData;
    Sound[]       sounds;
    /**
     * Index of the sound now playing, or -1 once stopSound has stopped it.
     */
    int           currentSound;
    
    //==========================================================    
    // Metodo constructor
    public GameRenderer(GameCanvas gm) {
        spriteData   = new byte[1728]; // Buffer para los datos de los sprites
        objData      = new byte[288];  // Buffer para los datos de los tiles-objeto
        game         = gm;    
        tileMap      = new TileMap();
        // The tile map's off-screen buffer is sized once here from the canvas screen, so
        // screenWidth and screenHeight must be set before the renderer is built.
        tileMap.setViewSize(game.screenWidth,game.screenHeight);
    }

    //==========================================================    
    // Cargar los recursos grandes que necesite la pantalla
    public void loadImages(){
        // Cargar el fondo
        tileMap.setMap(game.tileBuffer,game.mapCols,game.mapRows,tilesImage,29);
        
        // Cargar las imagenes
        if(game.stage==0){ // Si es modo mini
            // Stage 0 loads the mini player sheet with the rocket, flame and title images; every
            // earlier sprite image reference is dropped first and the collector is run between
            // loads to keep peak memory low.
            System.gc();
            protImage        = objImage      = cohetImage     = cohetFocusImage = portaImage = null;
            System.gc();
            // A missing image is ignored and leaves its field null.
            try{
                System.gc(); portaImage       = Image.createImage("/gfx/SprPorta.png");
                System.gc(); cohetImage       = Image.createImage("/gfx/SprCohet.png");
                System.gc(); cohetFocusImage  = Image.createImage("/gfx/SprCohetFoc.png");
                System.gc(); protImage        = Image.createImage("/gfx/SprProtMini.png");
                System.gc();
            }catch (IOException ex){}

            // Cargar los datos de los Sprites
            InputStream is = getClass().getResourceAsStream("/gfx/SprProtMini.cor");
            // Reads 1728 bytes of frame data for the mini sheet into spriteData, replacing any
            // earlier table.
            game.readStream(is,spriteData,1728); 

        }else if(objImage==null){
            // Other stages reload only while objImage is null, so moving between non-zero stages
            // keeps the full player and object sheets already loaded.
            System.gc();
            portaImage       = protImage      = cohetImage     = cohetFocusImage = objImage = null;
            System.gc();
            try{
                System.gc(); protImage  =Image.createImage("/gfx/SprProt.png");
                System.gc(); objImage   =Image.createImage("/gfx/SprObj.png");
                System.gc();
            }catch (IOException ex){}            
            // Cargar los datos de los Sprites
            InputStream is = getClass().getResourceAsStream("/gfx/SprProt.cor");
            game.readStream(is,spriteData,1728);            
        }
        System.gc();
    }
    
    //==========================================================
    // Evento OnShow
    public void onShow(){}

    //==========================================================
    // Evento onHide, ocultar
    public void onHide(){}
    
    //==========================================================
    // Evento OnPrepare     
    public void onPrepare() {}
    
    //==========================================================    
    // Paintscene!
    public void paintScene(){        
        // Clip to the whole screen first, because the background paint and the black fill rely on
        // it; every later helper sets its own clip.
        graphics.setClip(0,0,game.screenWidth,game.screenHeight);
      
        // Dibujar el fondo, solo si lo hay
        if(game.showBackground!=0){
            // The camera position becomes the map scroll, which redraws the changed buffer tiles
            // before painting.
            tileMap.setScrollPosition(game.cameraX,game.cameraY);
            tileMap.paint(graphics);
        }else{
            // With no background the screen is cleared to black instead.
            graphics.setColor(0x000000);
            graphics.fillRect(0,0,game.screenWidth,game.screenHeight);
        }
        
        // Paneles
        if(game.introActive!=0)paintPanels();
        
        // Objetos
        for(int i=0; i<game.maxAnimations; i++){
            // Each non-null animation slot draws frame frameBase+frameNo from objData at its world
            // position minus the camera.
            if(game.animations[i]!=null){
               drawSprite(objImage,
                          game.animations[i].x-game.cameraX,game.animations[i].y-game.cameraY, 
                          game.animations[i].frameBase+game.animations[i].frameNo, objData);
            }
        }
        
        // Jugador
       if(game.playerVisible!=0){
           // Skipping the player on odd invulnTimer values makes it flicker while the timer
           // counts.
           if((game.invulnTimer&1)==0){
               // The player is two stacked sprites: the top half uses frame (poseFrame/16)*32 +
               // poseFrame%16, so poseFrame 18 gives frame 34.
               drawSprite(protImage,
                          game.playerX-game.cameraX,game.playerY-game.cameraY+game.hoverOffset,
                          (game.poseFrame/16)*32 + game.poseFrame%16,
                          spriteData);

               
               
               // The bottom half is 12 pixels lower and uses the frame 16 after the top one, so
               // poseFrame 18 gives frame 50.
               drawSprite(protImage,
                          game.playerX-game.cameraX,game.playerY-game.cameraY+game.hoverOffset+12,
                          (game.poseFrame/16)*32 + game.poseFrame%16 + 16,
                          spriteData);
           }
       }
      
        // Marcador de item activo
        int cenX = (game.screenWidth-52)/2;
        // The item and gem markers show only outside the intro, drawn as 8x8 cells of the
        // 29-per-row tile sheet.
        if(game.introActive==0){
            if(game.activeItem==0){
                // From a reset value of 16 the marker shows while the decremented timer is 15 down
                // to 8 and hides from 7 down to 0; at -1 the timer resets, giving 8 frames on and
                // 9 off.
                if(--blinkTimer>7){
                    drawTile(tilesImage,29,0,0,8,8,148);
                    drawTile(tilesImage,29,8,0,8,8,149);
                }else if(blinkTimer<0){blinkTimer=16;}
            }else{
                // With an item active, the marker shows its icon from tile 165 plus the item
                // number.
                drawTile(tilesImage,29,0,0,8,8,176);
                drawTile(tilesImage,29,8,0,8,8,165+game.activeItem);
            }

            // Marcador de total de Gemas
            drawTile(tilesImage,29,cenX,0, 8   ,8,177);
            // The last two cells of the top row hold the gem icon and the count tile, 165 plus
            // gemCount.
            drawTile(tilesImage,29,game.screenWidth-8*2,0, 8   ,8,175);
            drawTile(tilesImage,29,game.screenWidth-8  ,0, 8   ,8,165+game.gemCount);
        }
        
        // Combustible del jetpack
        if(game.jetpackFuel!= 0){
            // The fuel bar is a white box jetpackFuel/2+2 wide with a black bar one pixel inside
            // it, so fuel 40 gives a 22-pixel box and a 20-pixel bar.
            graphics.setClip(cenX +10,1,game.jetpackFuel/2+2,6);
            graphics.setColor(0xFFFFFFFF);
            graphics.fillRect(cenX+10,1,game.jetpackFuel/2+2,6);
            graphics.setColor(0);
            graphics.fillRect(cenX + 11,2,game.jetpackFuel/2,4);
        }
    }

  
    //==========================================================
    // Evento onUpdate
    public void onUpdate() {}
     
    //==========================================================
    // Evento paint
    public void paint(Graphics g){
        // Every helper draws through this field, so they rely on paint having run first.
        graphics = g;

        // Tareas de preparado
        if(game.pendingUpdate !=0){
            // The flag is cleared before drawing, so each request repaints the scene once rather
            // than on every paint.
            game.pendingUpdate=0;
            onShow();    // Solicitar tareas de mostrado
            onPrepare();
            paintScene();
        }
        
        // Mostrar pantalla sencilla de ´´juego''
        if(game.loadingImage !=null){
            // The loading image is drawn over a white screen, centred on the assumption of a 96x65
            // picture, then cleared so it shows for a single paint.
            graphics.setClip(0,0,game.getWidth(),game.getHeight());
            graphics.setColor(0xFFFFFFFF);
            graphics.fillRect(0,0,game.getWidth(),game.getHeight());
            graphics.drawImage(game.loadingImage ,
                              (game.screenWidth-96)/2,
                              game.offsetY+(game.screenHeight-65)/2,
                              Graphics.TOP|Graphics.LEFT);
            game.loadingImage=null;
    
        }
    }

    //==========================================================
    // Reiniciar el juego
    public void reset(){
    }

    //==========================================================
    // Cargar imagenes del Tilemap
    public void loadTileImages(){
        // Reads the 288-byte object frame table and the shared tile sheet; the tile sheet must
        // exist before loadImages passes it to the map.
        System.gc();
        InputStream is = getClass().getResourceAsStream("/gfx/SprObj.cor");
        game.readStream(is,objData,288);
        System.gc();
        // On failure tilesImage stays null.
        try {tilesImage = Image.createImage("/gfx/Tiles.png");}
        catch (IOException ex){}
        System.gc();
    }
    
    //==========================================================
    // Rellenar un rectangulo en negro
    public void clearRect(byte[] tilemaps,byte[] oldTiles,
                         int x,int y,int w, int h,int mw){
        // Fills the w by h rectangle with black; the clip is two pixels wider and taller than the
        // fill.
        graphics.setColor(0x000000);
        graphics.setClip(x,y,w+2,h+2);
        graphics.fillRect(x,y,w,h);
    }

    //==========================================================
    // Dibujar un frame de una imagen de 16 frames por fila
    public void drawFrame(Image img, int x, int y,int w, int h,int f){
        // Frame f sits at column f%16 and row f/16; shifting the sheet by that cell's offset and
        // clipping to x,y,w,h shows only that frame, so f 18 at 8x8 draws the sheet at x-16, y-8.
        graphics.setClip(x,y,w,h);
        graphics.drawImage(img,
                          x- (f %16)*w,y - (f / 16)*h,
                          Graphics.TOP|Graphics.LEFT);
    }

    //==========================================================
    // Dibujar un frame de una imagen de 'cols' frames por fila
    public void drawTile(Image img,int cols, int x, int y,int w, int h,int f){
        // Same as drawFrame but with cols frames per row; with cols 1 every frame is a row of its
        // own.
        graphics.setClip(x,y,w,h);
        graphics.drawImage(img,
                          x- (f %cols)*w,y - (f / cols)*h,
                          Graphics.TOP|Graphics.LEFT);
    }

    //==========================================================
    // Dibujar una region de una imagen
    public void drawRegion(Image img,int sx, int sy,int w, int h, int x, int y){
        // Shows the w by h area at sx,sy of img at screen position x,y.
        graphics.setClip(x,y,w,h);
        graphics.drawImage(img,
                          x-sx, y -sy,
                          Graphics.TOP|Graphics.LEFT);
    }

    //==========================================================
    // Dibujar el SpriteSet
    public void drawSprite(Image img, int x, int y, int f,byte[] frameTable){
        // Each frame record is six bytes: signed x and y offsets, width and height, then the
        // source x and y in the sheet, so frame 3 starts at byte 18.
        int pos = f*6;
        int sx = x + frameTable[pos++];
        int sy = y + frameTable[pos++];
        byte sw = frameTable[pos++];
        byte sh = frameTable[pos++];
        // Source coordinates are read as unsigned, 0 to 255, because Java bytes are signed.
        int tx = frameTable[pos++]; if(tx<0)tx+=256;
        int ty = frameTable[pos++]; if(ty<0)ty+=256;
        // Clip to the sprite's screen box and shift the sheet so its source corner lands on that
        // box.
        graphics.setClip(sx,sy,sw,sh);
        graphics.drawImage(img,sx-tx,sy-ty,Graphics.TOP|Graphics.LEFT);
    }
    
    //==========================================================
    // Paneles
    public void paintPanels(){
        // Cohete
        if(game.rocketState!=-1){
           // The rocket is drawn from four regions of its sheet placed relative to rocketX and
           // rocketY; the fourth region is added only in rocketState 1.
           drawRegion(cohetImage,0, 0,33,87,
                      game.rocketX-game.cameraX+16,game.rocketY-game.cameraY+0);
           drawRegion(cohetImage,33, 32,15,23,
                      game.rocketX-game.cameraX+1, game.rocketY-game.cameraY+57);
           drawRegion(cohetImage,33,57,15,23,
                      game.rocketX-game.cameraX+49,game.rocketY-game.cameraY+57);
           if(game.rocketState==1)
           drawRegion(cohetImage,33,0,19,30,
                      game.rocketX-game.cameraX+31,game.rocketY-game.cameraY+57);
        }
        // Fuego del cohete
        if(game.flameFrame!=-1){
           // The flame sheet is one frame wide, so flameFrame selects a 40x13 strip from a
           // vertical stack, drawn just below the rocket body.
           drawTile(cohetFocusImage,
                      1,
                      game.rocketX-game.cameraX+14,
                      game.rocketY-game.cameraY+86,
                      40,
                      13,
                      game.flameFrame);
        }
        // Panel del titulo
        if(game.titleState!=-1){
           // The title image is drawn whole, centred horizontally at height titleY.
           drawRegion(portaImage,
                      0,0,portaImage.getWidth(),portaImage.getHeight(),
                      (game.screenWidth-portaImage.getWidth())/2,
                      game.titleY);
         }
    }

    //==========================================================
    // Cargar Sonidos
    public void loadSounds(){
        // Builds four Nokia tone-format sounds; each hex string is converted to bytes once for the
        // constructor and again for init.
        sounds=new Sound[4];

        String s="024A3A59D985C9A5BDCC040021206A0A23021049A8288C126A0A27049A81A40000";
        sounds[0] = new Sound(hexToBytes(s),Sound.FORMAT_TONE);
        sounds[0].init(hexToBytes(s),Sound.FORMAT_TONE);

        s="024A3A5DCDBDB185C97D9C0401B920A270274214370493828DC124E0A2702705918249C16460927051381381A8249C146A0927051381381A8249C146A0927051381381A8249C146A0927051A8249C145A05A06E092D051B824B4145A05A0B23049682C8C125A0A2D02D0350496828D4125A0A2D02D0350496828D4125A0A2D02D0350496828D4125A0A350496828C40C40DC12620A370498828C40C4164609310591824C4146206206A0931051A824C4146206206A0931051A824C4146206206A0931051A824C4146A0931051681681B824B4146E092D051681682C8C125A0B230496828B40B40D4125A0A3503502D049A828D4126A0A3503502D049A828D4126A0A35035035049A8000";
        sounds[1] = new Sound(hexToBytes(s),Sound.FORMAT_TONE);
        sounds[1].init(hexToBytes(s),Sound.FORMAT_TONE);

        s="024A3A59D985C9A5BDCC04001120A34C49A8289C0D4000";
        sounds[2] = new Sound(hexToBytes(s),Sound.FORMAT_TONE);
        sounds[2].init(hexToBytes(s),Sound.FORMAT_TONE);

        s="024A3A59D985C9A5BDCC04004D206A0A27021049A8289C126A0A2702702302D02102302D02302D02D02703102102703102703103102B03502102B03502B035035000";
        sounds[3] = new Sound(hexToBytes(s),Sound.FORMAT_TONE);
        sounds[3].init(hexToBytes(s),Sound.FORMAT_TONE);
    }
   
    //==========================================================
    // Reproducir un sonido, o vibrar si el sonido esta apagado
    public void playSound(int s, int a){
        // With sound on, any current sound is stopped first so only one plays at a time; a is
        // passed to Sound.play as its loop argument.
        if(game.soundSetting!=0){
            stopSound(0);
            sounds[s].play(a);
            currentSound=s;
        }else{
            // With sound off the cue falls back to vibration when vibration is enabled.
            if(game.vibrateSetting !=0) vibrate();
        }
    }
    
    //==========================================================
    public void stopSound(int s){
        // Stops whichever sound currentSound records, then marks none as playing.
        if(currentSound!=-1){
            sounds[currentSound].stop();
            currentSound=-1;
        }
    }
    
    //==========================================================
    // Usarlo solo si esta activo en dialogo de Opciones
    public void vibrate(){
        if(game.vibrateSetting !=0){
            // Vibrates for 20 milliseconds at level 32; exceptions from devices without vibration
            // are swallowed.
            try{DeviceControl.startVibra(32,20L);}
            catch (Exception e){}
        }
    }

    //==========================================================	
    // Convertir una cadena hexadecimal en bytes
    private static byte[] hexToBytes(String s)
    {
        // Expects an even-length string of uppercase hex digits; each pair becomes one byte with
        // the first digit as the high nibble, so "1F" gives 31. Lowercase letters are not handled
        // as hex.
        byte[] r=new byte[s.length()/2];

        for(int i=0;i<s.length();i+=2)
        {
            int b;
            char c=s.charAt(i+1);
            if(c>='0' && c<='9')b=c-'0';
            else b=c-'A'+10;

            c=s.charAt(i);
            if(c>='0' && c<='9')b+=(c-'0')*16;
            else b+=(c-'A'+10)*16;

            r[i/2]=(byte)b;
        }

        return r;
    }

    //==========================================================   
    // Destructor
    public void release() {
        // Only the tile map's references are released; the images and sounds held here are left as
        // they are.
        tileMap.release();
    }

}
