/*
 * Draws a scrolling background from a byte grid of 8x8 tile indices through a wrap-around
 * off-screen buffer one or two tiles larger than the view. setViewSize must run first to create
 * the buffer and cache. setMap then binds the map and tile sheet, and each setScrollPosition or
 * scrollTo moves the buffer's origin cell and redraws only cells whose tile changed. paint copies
 * the buffer to the screen in up to four clipped pieces, so the wrapped buffer appears as one
 * continuous view.
 */
package Astro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap{
    // Datos del mapa
    byte[] mapData;
    int mapWidth,mapHeight,tileX,tileY;
    Image buffer;
    Graphics bufferGraphics;

    //
    // Buffer de tiles a dibujar
    byte[] cache;
    int visibleCols,visibleRows, offsetCol, offsetRow;

    //
    // Imagen de tiles
    Image tileSheet;
    int tilesPerRow;

    //
    // Posicion de scroll y tamano de la vista
    int scrollX,scrollY,viewWidth,viewHeight;

    //--------------------------------------------------
    // setViewSize()
    public void setViewSize(int w,int h){
        scrollX = scrollY = 0;
        viewWidth = w;
        viewHeight = h;
        // One spare cell covers a sub-tile scroll, and two when the view is not a multiple of 8:
        // 128 pixels gives 17 columns, 100 pixels gives 12+2 = 14 rows.
        visibleCols = w/8 + (w%8==0?1:2);
        visibleRows = h/8 + (h%8==0?1:2);
        // cache holds the tile last drawn in each buffer cell, row by row, so redraw can skip
        // unchanged cells.
        cache = new byte[visibleCols*visibleRows];
        buffer = Image.createImage(visibleCols*8,visibleRows*8);
        bufferGraphics = buffer.getGraphics();
    }
    
    //--------------------------------------------------
    // setMap()
    public void setMap(byte[] mapData, int mW, int mH, Image img,int tilesPerRow){
        this.mapData = mapData;
        mapWidth = mW;
        mapHeight = mH;
        tileSheet = img;
        this.tilesPerRow = tilesPerRow;
        // Scrolling starts at the map's top-left corner, and redraw fills the buffer for that
        // position.
        tileX = tileY = offsetCol = offsetRow = 0; // reset
        redraw();
    }
    
    //--------------------------------------------------
    // setScrollPosition
    public void setScrollPosition(int x,int y){
        scrollX = x;
        scrollY = y;
        tileX = x/8;
        tileY = y/8;
        // offsetCol and offsetRow name the buffer cell that holds the view's top-left tile; with
        // 17 columns, x 200 gives tileX 25 and offsetCol 8.
        offsetCol = (x/8)%visibleCols;
        offsetRow = (y/8)%visibleRows;
        redraw();
    }

    //--------------------------------------------------
    // scrollTo
    public void scrollTo(int x, int y){
        // Clamps so the view stays inside the map; a 40-tile-wide map and a 128-pixel view limit x
        // to 320-128 = 192.
        if(x<0){x = 0;}
        else if (x > mapWidth * 8 - viewWidth){
            x = mapWidth*8-viewWidth;
        }
        if (y < 0){y = 0;}
        else if (y > mapHeight * 8 - viewHeight){
            y = mapHeight*8-viewHeight;
        }
        setScrollPosition(x,y);
    }    
    
    //--------------------------------------------------
    // redraw
    public void redraw(){
        bufferGraphics.setClip(0,0,visibleCols*8,visibleRows*8);
        int tileIndex, tile;
        // Buffer cells before offsetCol and offsetRow hold the tiles that wrapped past the
        // buffer's far edge, so the walk starts at map cell (tileX+visibleCols-offsetCol,
        // tileY+visibleRows-offsetRow).
        int mapIndex = (tileY + (visibleRows - offsetRow)) * mapWidth + (tileX + (visibleCols - offsetCol));
        tileIndex = 0;
        for(int row=0; row < visibleRows; row++){
            if(row==offsetRow){
                // At the origin row the walk moves back visibleRows map rows so it reads from
                // tileY.
                mapIndex -= visibleRows *mapWidth;
            }
            int col=0;
            int colEnd = offsetCol;
            // Phase 0 fills cells 0 to offsetCol-1 with the wrapped columns, and phase 1 fills
            // offsetCol to visibleCols-1 starting at tileX.
            for(int phase=0; phase<2; phase++){
                while(col < colEnd){
                    // the spare row past the map's last row reads as tile 0
                    tile = (mapIndex < mapData.length) ? mapData[mapIndex] : 0;
                    mapIndex++;
                    // Only cells whose byte changed are redrawn into the buffer.
                    if(cache[tileIndex++]!=tile){
                        cache[tileIndex-1] = (byte) tile;
                        // The tile index is read as unsigned, 0 to 255, after the signed byte has
                        // been stored in cache.
                        if(tile < 0){tile+=256;}
                        bufferGraphics.setClip(col*8,row*8,8,8);
                        bufferGraphics.drawImage(tileSheet,
                                                 col*8-(tile%tilesPerRow)*8,
                                                 row*8-(tile/tilesPerRow)*8,
                                                 Graphics.TOP|Graphics.LEFT);
                    }
                    col++;
                }
                if(phase==0){
                    // Moving back visibleCols puts mapIndex on column tileX for phase 1.
                    mapIndex -= visibleCols;
                    colEnd = visibleCols;
                }else{
                    // After phase 1 mapIndex is back at this row's start column, so adding
                    // mapWidth starts the next row.
                    mapIndex +=mapWidth;
                }
            }
        }
    }
    
    //--------------------------------------------------
    // paintTo
    public void paintTo(Image img){
        paint(img.getGraphics());
    }

    //--------------------------------------------------
    // paint
    public void paint(Graphics g){
        // xcut and ycut are where the buffer's far edge meets its wrapped start on screen; with
        // offsetCol 8, 17 columns and scrollX%8 = 3, xcut is 9*8-3 = 69.
        int offsetX = scrollX % 8;
        int offsetY = scrollY % 8;
        int xcut = (visibleCols - offsetCol) * 8 - offsetX;
        int ycut = (visibleRows - offsetRow) * 8 - offsetY;
        int nxcut = (viewWidth - xcut);
        int nycut = (viewHeight - ycut);
        // bx and by place the origin cell at the screen's top-left, less the sub-tile scroll.
        int bx = -(offsetCol * 8) - offsetX;
        int by = -(offsetRow * 8) - offsetY;
        if (offsetRow == 0){
            if(offsetCol == 0){
                g.setClip(0,0,viewWidth,viewHeight);
                g.drawImage(buffer, bx, by,Graphics.TOP|Graphics.LEFT);
            }else{
                // dibuja primer lado (izq - der)
                g.setClip(0,0,xcut,viewHeight);
                g.drawImage(buffer, bx, by,Graphics.TOP|Graphics.LEFT);
                // dibuja segundo lado (der-izq)
                g.setClip(xcut,0,nxcut,viewHeight);
                // The wrapped columns from buffer x 0 are drawn starting at xcut.
                g.drawImage(buffer, xcut, by,Graphics.TOP|Graphics.LEFT);
            }
        }else if(offsetCol == 0){
            // dibuja primera parte (arriba-abajo)
            g.setClip(0,0,viewWidth,ycut);
            g.drawImage(buffer, bx, by,Graphics.TOP|Graphics.LEFT);
            
            // dibuja segunda parte (arriba-abajo)
            g.setClip(0,ycut,viewWidth,nycut);
            g.drawImage(buffer, bx, ycut,Graphics.TOP|Graphics.LEFT);
        }else{
            // dibuja quadrante (arriba izquierda)
            g.setClip(0,0,xcut,ycut);
            // Both axes wrap here, so four pieces are needed.
            g.drawImage(buffer, bx, by,Graphics.TOP|Graphics.LEFT);
            // dibuja quadrante (arriba derecha)
            g.setClip(xcut,0,nxcut,ycut);
            g.drawImage(buffer, xcut, by,Graphics.TOP|Graphics.LEFT);
            
            // dibuja quadrante (abajo izquierda)
            g.setClip(0,ycut,xcut,nycut);
            g.drawImage(buffer, bx, ycut,Graphics.TOP|Graphics.LEFT);
            // dibuja quadrante (abajo derecha)
            g.setClip(xcut,ycut,nxcut,nycut);
            g.drawImage(buffer, xcut, ycut,Graphics.TOP|Graphics.LEFT);
        }
    }
    
    //--------------------------------------------------
    // Clean up
    public void release(){
        // Drops references only; setViewSize and setMap must run again before further use.
        mapData = null;
        cache = null;
        buffer = null;
        tileSheet = null;
    }
}
