import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Frame images, sound players and text drawing share static state, so every routine here assumes
 * one caller thread and one instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static void loadFrames(final int i)
    {
        // Frames of group i fill the slots from itemTable[1386+i] up to the first slot of group
        // i+1.
        int start=itemTable[1386+i];
        if(!loaded)
        {
            try
            {
                openResource("p",0L);
                int count=resourceStream.readByte();
                // The count is an unsigned byte, so -1 becomes 255.
                if(count<0) count+=256;
                levelData=new short[count][];
                for(int k=0;k<count;k++)
                {
                    int len=resourceStream.readByte();
                    if(len<0)    len+=256;
                    levelData[k]=new short[len];
                    for(int i2=1;i2<len;i2++)
                    {
                        levelData[k][i2]=resourceStream.readShort();
                    }
                }
                loaded=true;
            }
            catch(Exception e)
            {
            }
        }
        // A decoded first slot means the whole group is already loaded.
        if(frameImages[start]!=null)
        {
            return;
        }
        try
        {
            openResource("g"+i,0L);
            for(;start<itemTable[1386+(i+1)];)
            {
                tick(2,start);
                start=decodeFrame(start);
            }
            closeResource();
        }
        catch(Exception e)
        {
        }
    }
 
    // reads one frame and builds its image plus the transformed variants that follow it
    private static int decodeFrame(int start)
    {
        try
        {
            frameWidth=resourceStream.readUnsignedShort();
            animTick3=resourceStream.readUnsignedShort();
            frameFlags=resourceStream.readUnsignedByte();
            int width=frameWidth;
            // Flag 255 means four bytes per pixel, so a 16x16 frame reads 1024 bytes.
            if(frameFlags==255) width<<=2;
            int size=width*animTick3;
            int i;
            // For a 1024-byte frame the raw data lands at 173489-1024-1 = 172464, clear of the PNG
            // written from offset 0.
            readFully(i=173489-size-1, size, imageData);
            
            pendingRedraw=false;
            // The raw pixels are kept in backBuffer so each transformed variant can start again
            // from the untouched frame.
            for(int i2=0;i2<size;i2++)
            {
                backBuffer[i2]=imageData[i2+i];
            }
            
            bufferLimit=i;
            encodePng(i);
            frameImages[start]=createImageFrom(imageData,0,level);
            
            int marks=resourceStream.readByte();
            int imageSize;
            // The low four bits give the variant count, from 0 to 15, stored in the slots right
            // after the frame.
            if((imageSize=marks&0xf) > 0)
            {
                int[] types=new int[imageSize];
                for(int i2=0;i2<imageSize;i2++)
                {
                    types[i2]=resourceStream.readByte();
                }
                for(int i2=0;i2<imageSize;i2++)
                {
                    int type=types[i2];
                    
                    // The buffer is restored before every transform because the previous blit and
                    // encodePng overwrote it.
                    for(int i3=0;i3<bufferMark;i3++)
                    {
                        imageData[bufferLimit+i3]=backBuffer[i3];
                    }
                    switch(type)
                    {
                    case 1:
                        blitRotated(true,false);
                        break;
                    case 2:
                        blitFlipped(true,true);
                        break;
                    case 3:
                        blitRotated(false,true);
                        break;
                    case 4:
                        blitFlipped(true,false);
                        break;
                    case 5:
                        blitFlipped(false,true);
                        break;
                    case 6:
                        blitRotated(false,false);
                        break;
                    case 7:
                        blitRotated(true,true);
                        break;
                    default:
                        break;
                    }
                    encodePng(bufferLimit);
                    frameImages[start+1]=createImageFrom(imageData,0,level);
                    
                    // Each slot records the transform of the image in the next slot, and 15 closes
                    // the chain.
                    frameTypes[start]=types[i2];
                    start++;
                }
                frameTypes[start]=15;
            }
        }
        catch(Exception e)
        {
        }
        // Returns the next free slot: one past the frame and its variants.
        start++;
        return start;
    }
 
    private static void drawSprite(final int i,final int x,final int y,final int anchor,int width,int height,final int vX,final int vY)
    {
        int x2=x;
        int y2=y;
        int cX=alignX(anchor,width);
        int cY=alignY(anchor,height);
        x2-=cX;
        y2-=cY;
        // Nothing is drawn when the sprite lies wholly off screen.
        if(!(x2<screenWidth&&y2<screenHeight)) return;
        if(x2+width<0||y2+height<0) return;
        
        int h=height;
        int w=width;
        int top=y2;
        int left=x2;
        int bottom=top+h;
        int right=left+w;
        
        // The sprite window is cut down to the current clip, and the clip is restored after
        // drawing.
        left=left<clipX?clipX:left;
        top=top<clipY?clipY:top;
        right= (right>clipX+clipWidth)?(clipX+clipWidth):right;
        bottom=(bottom>clipY+clipHeight)?(clipY+clipHeight):bottom;
        
        graphics.setClip(left,top,right-left,bottom-top);
        // vX and vY shift the image so only the chosen width by height window of it shows.
        GameScreen.drawFrame(i,x2-vX, y2-vY, 0,0);
        
        applyClip();
    }
    
    private static void drawFrame(final int frame,final int imgX,final int imgY,final int position,final int window)
    {
        int w=imageWidth(frame);
        int h=imageHeight(frame);
        
        // these transforms turn the frame on its side
        if(window==1||window==3||window==6||window==7)
        {
            int temp=w;
            w=h;
            h=temp;
        }
        int x2=imgX-alignX(position,w);
        int y2=imgY-alignY(position,h);
        int i=findImageIndex(frame,window);
        
        graphics.drawImage(frameImages[i],x2,y2,0);
    }
    
    private static String mimeTypeFor(int i)
    {
        switch(i)
        {
        case 1:return "audio/midi";
        case 3:return "audio/x-wav";
        case 4:return "audio/amr";
        case 9:return "audio/mpeg";
        case 15:return "audio/aac";
        case 16:return "audio/mp4";
        default:return null;
        }
    }
    
    private static void setVolume(int value)
    {
        // The sound tables are built on first use.
        if(!soundLoaded) drawBackground();
        // scale from 0..64 to a percentage
        value*=100;
        value=value>>6;
        value*=256;
        value=value>>8;
        if(value>100)
        {
            value=100;
        }
        else if(value<0)
        {
            value=0;
        }
        volume=value;
        for(int i=0;i<29;i++)
        {
            if(!(stateStack[i] instanceof Player)) continue;
            try
            {
                ((VolumeControl)((Player)stateStack[i]).getControl("VolumeControl")).setLevel(volume);
            }
            catch(Exception e)
            {
            }
        }
        if(!(player instanceof Player)) return;
        try
        {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
        }
        catch(Exception e)
        {
        }
    }
 
    private static void drawBackground()
    {
        soundBytes=new byte[3];
        stateStack=new Object[29];
        for(int i=0;i<3;i++)
        {
            soundBytes[i]=0;
        }
        soundLoaded=true;
    }
 
    private static void loadSounds()
    {
        // Group states are 0 for not requested, 1 for queued and 2 for loaded.
        if(!soundLoaded) drawBackground();
        for(int i=0;i<3;i++)
        {
            // group state 1: queued, 2: loaded
            if(soundBytes[i]==1)
            {
                short baseIndex=itemTable[2453+i];
                short glyphCount=itemTable[2450+i];
                // Sounds of a group are read one after another from this offset, so each stored
                // entry must be read in order.
                openResource("s",constants[baseIndex+4]);
                // This frees memory before the per-sound buffers are allocated.
                System.gc();
                for(int i2=baseIndex;i2<baseIndex+glyphCount;i2++)
                {
                    tick(3,i2);
                    byte type=glyphMetrics[3875+i2];
                    // Entries of type 0 have no data in the file and are skipped without reading.
                    if(type==0) continue;
                    int size=constants[100+i2];
                    short index=itemTable[2456+i2];
                    try
                    {
                        byte[] buffer=new byte[size];
                        readFully(0,size,buffer);
                        try
                        {
                            if(type==0)
                            {
                                stateStack[index]=null;
                            }
                            else if(type!=3)
                            {
                                stateStack[index]= buffer;
                            }
                            else
                            {
                                // Type 3 becomes a prefetched Player that can restart at once;
                                // other types stay raw bytes and play through player.
                                stateStack[index]=Manager.createPlayer(new ByteArrayInputStream(buffer),mimeTypeFor(type));
                                ((Player)stateStack[index]).prefetch();
                                try
                                {
                                    ((VolumeControl)((Player)stateStack[index]).getControl("VolumeControl")).setLevel(volume);
                                }
                                catch(Exception e)
                                {
                                }
                            }
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    catch(Exception e)
                    {
                    }
                }
                soundBytes[i]=2;
            } 
        } 
    } 
 
    private static void queueSound(int i)
    {
        if(!soundLoaded) drawBackground();
        // A group that is already queued or loaded is left alone.
        if(soundBytes[i]>0) return;
        soundBytes[i]=1;
        // Loading happens right away only when saveData[0] is nonzero, the same flag that
        // playSound needs.
        if(saveData[0]!=0)
        {
            loadSounds();
        }
    } 
 
    private static void playSound(int index,int priority,int loops)
    {
        byte type=glyphMetrics[index+3875];
        if(saveData[0]==0||type==0) return;
        // a running sound of higher priority is not interrupted
        if(type!=3&&priority<cursorY2&&gameTime<frameCounter) return;
        if(type!=3)
        {
            // loops 0 means endless; otherwise the end is length times loops, so 500 per loop and
            // 3 loops end 1500 after gameTime.
            frameCounter=loops==0?Integer.MAX_VALUE:gameTime+(constants[52+index]* loops);
            cursorY2=priority;
        }
        index=itemTable[2456+index];
        // Only these types play; the end time and priority above are already set by now.
        if(type!=1&&type!=4&&type!=3&&type!=9&&type!=16&&type!=15){return;}
        try
        {
            if(stateStack[index] instanceof Player)
            {
                // setLoopCount(-1) loops forever, and a count of 1 is the player default.
                if(loops!=1)
                {
                    try
                    {
                        ((Player)stateStack[index]).setLoopCount(loops==0?-1:loops);
                    }
                    catch(Exception e)
                    {
                    }
                }
                ((Player)stateStack[index]).setMediaTime(0L);
                ((Player)stateStack[index]).start();
                return;
            }
            else
            {
                if(player!=null)
                {
                    // Only one raw-byte sound plays at a time; starting another closes the
                    // previous one.
                    player.close();
                }
                player=Manager.createPlayer(new ByteArrayInputStream((byte[])stateStack[index]),mimeTypeFor(type));
                player.realize();
                try
                {
                    ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
                }
                catch(Exception e)
                {
                }
                player.prefetch();
                if(loops!=1)
                {
                    player.setLoopCount(loops==0?-1:loops);
                }
                player.setMediaTime(0L);
                player.start();
                return;
            }
        }
        catch(Exception e)
        {
        }
    }
 
    private static void pauseSounds()
    {
        if(!soundLoaded) return;
        for(int iSoundGroup=0;iSoundGroup<3;iSoundGroup++)
        {
            if(soundBytes[iSoundGroup]==2)
            {
                int baseIndex=itemTable[2453+iSoundGroup], 
                glyphCount=itemTable[2450+iSoundGroup];
                for(int i2=baseIndex;i2<baseIndex+glyphCount;i2++)
                {
                    short index=itemTable[2456+i2];
                    byte type=glyphMetrics[3875+i2];
                    if(!soundLoaded) continue;
                    if(type!=1&&type!=4&&type!=3&&type!=9&&type!=16&&type!=15) continue;
                    if(type!=3)
                    {
                        // Clearing the end time lets the next sound play whatever its priority.
                        frameCounter=-2147483647;
                    }
                    try
                    {
                        if(stateStack[index] instanceof Player)
                        {
                            ((Player)stateStack[index]).stop();
                        }
                        else if(player!=null)
                        {
                            player.close();
                        }
                    }
                    catch(Exception e)
                    {
                    }
                }
            } 
        } 
    } 
 
    private static int alignX(int align,int w)
    {
        // align uses the MIDP anchor bits: HCENTER (1) takes half the width, so 40 gives 20; RIGHT
        // (8) takes all of it; anything else takes 0.
        if((align&1)!=0)
        {
            w=w>>1;
        } 
        else if((align&8)!=0)
        {
            // w stays whole
        } 
        else
        {
            w=0;
        }
        return w;
    }
 
    private static int alignY(int align,int h)
    {
        // VCENTER (2) takes half the height, BOTTOM (0x20) all of it, and anything else 0.
        if((align&2)!=0)
        {
            h=h>>1;
        } 
        else if((align&0x20)!=0)
        {
            // h stays whole
        } 
        else
        {
            h=0;
        }
        return h;
    }
 
    // faces from 3 up are bitmap fonts, the rest are device fonts
    private static void drawText(int face,String str,int x,int y,int align)
    {
        if(str==null) str="";
        if((face&0x2000)!=0) str=str.toUpperCase();
        if((face&0x4000)!=0) str=str.toLowerCase();
        
        if((face&0x7f)>=3)
        {
            // Bitmap text takes no anchor, so alignment is applied to x and y here.
            x-=alignX(align,measureText(face,str));
            y-=alignY(align,getCellState(face));
        }
        Graphics g=graphics;
        int i=(face&0x7f);
        final Graphics g2=g;
        int i2=i&0x7f;
        // setFont runs only when the Graphics, frame count or font changes, so the cache resets
        // every frame.
        if(canvasGraphics!=g2||hoverIndex2!=animFrame3||lastCommand!=i2)
        {
            canvasGraphics=g2;
            hoverIndex2=animFrame3;
            lastCommand=i2;
            g2.setFont(getFont(i2));
        }
 
        int color=graphics.getColor();
        graphics.setColor(0x000000);
 
        // black outline one pixel around the text
        if((face&0x400)!=0)
        {
            if((face&0x7f)>=3)
            {
                drawText((face&0x7f),str,x-1,y);
            }
            else
            {
                graphics.drawString(str,x-1,y,align);
            }
            if((face&0x7f)>=3)
            {
                drawText((face&0x7f),str,x,y-1);
            }
            else
            {
                graphics.drawString(str,x,y-1,align);
            }
            if((face&0x7f)>=3)
            {
                drawText((face&0x7f),str,x+1,y);
            }
            else
            {
                graphics.drawString(str,x+1,y,align);
            }
            if((face&0x7f)>=3)
            {
                drawText((face&0x7f),str,x,y+1);
            }
            else
            {
                graphics.drawString(str,x,y+1,align);
            }
        } 
        
        graphics.setColor(color);
        if((face&0x7f)>=3)
        {
            drawText((face&0x7f),str,x,y);
        }
        else
        {
            graphics.drawString(str,x,y,align);
        }
    }
 
    private static int measureText(int face,String str)
    {
        if((face&0x2000)!=0) str=str.toUpperCase();
        if((face&0x4000)!=0) str=str.toLowerCase();
        
        if((face&0x7f)>=3)
        {
            String string=str;
            int fontID=(face&0x7f);
            int width=0;
            for(int i2=0;i2<string.length();i2++)
            {
                int i=findGlyphIndex(fontID,string.charAt(i2));
                // The width is the sum of per-glyph widths from that font's row in glyphMetrics.
                width+=glyphMetrics[itemTable[67+(fontID-3)]+i];
            }
            return width;
        } 
        Font f=getFont(face);
        return f.stringWidth(str);
    }
 
    private static Font getFont(int face)
    {
        face&=0x7f;
        switch(face)
        {
        case 0:
            return font;
        case 1:
            return fontBold;
        case 2:
            return fontItalic;
        case 16:
            return defaultFont;
        default:
            // Bitmap faces draw no device text; setFont(null) means the default font in MIDP, which
            // the phone wants named.
            return Font.getDefaultFont();
        }
    }
 
    private static int getCellState(int face)
    {
        face&=0x7F;
        if(face>=3){
        // A bitmap font's height comes from glyphMetrics.
        return (glyphMetrics[(3870+(face-3))]);}
        switch(face)
        {
        case 0:return font.getHeight();
        case 1:return fontBold.getHeight();
        case 16:return defaultFont.getHeight();
        case 2:return fontItalic.getHeight();
        default:return -1;
        }
    }
 
    private static void setClipRect(int x,int y,int width,int height)
    {
        clipX=x;
        clipY=y;
        clipWidth=width;
        clipHeight=height;
        applyClip();
    }
 
    private static void applyClip()
    {
        graphics.setClip(clipX,clipY,clipWidth,clipHeight);
    }
 
    private static void drawHLine(int x0, int y, int x1)
    {
        if (x1 < x0)
        {
            int temp = x0; x0 = x1; x1 = temp;
        }
        // The right end x1 is not filled, so equal ends draw nothing.
        graphics.fillRect(x0, y, x1 - x0, 1);
    }
 
    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2)
    {
        // sort the corners by y
        if (y1 < y0)
        {
            int temp = y1; y1 = y0; y0 = temp;
            temp = x1; x1 = x0; x0 = temp;
        }
        if (y2 < y1)
        {
            int temp = y2; y2 = y1; y1 = temp;
            temp = x2; x2 = x1; x1 = temp;
        }
        if (y1 < y0)
        {
            int temp = y1; y1 = y0; y0 = temp;
            temp = x1; x1 = x0; x0 = temp;
        }
        // The triangle is skipped when it lies wholly above or below the screen.
        if (y2 < 0) return;
        if (y0 > screenHeight) return;
        
        int dy0=y1-y0;
        int dy1=y2-y0;
        int dy2=y2-y1;
        int step0=0;
        int step1=0;
        int step2=0;
        
        // edge slopes in 8-bit fixed point
        if (dy0 != 0) step0 = ((x1 - x0) << 8) / dy0;
        
        if (dy1 != 0) step1 = ((x2 - x0) << 8) / dy1;
        
        if (dy2 != 0) step2 = ((x2 - x1) << 8) / dy2;
        
        int xStart = 0;
        int xEnd = 0;
        // The upper half covers rows y0 up to y1 and the lower half rows y1 up to y2; row y2
        // itself is not filled.
        for (int y = y0; y < y1; y++)
        {
            drawHLine(x0 + (xStart >> 8), y, x0 + (xEnd >> 8));
            xStart += step0;
            xEnd += step1;
        }
        
        xStart = 0;
        for (int y = y1; y < y2; y++)
        {
            // xEnd keeps following the long edge from x0, so it is not reset.
            drawHLine(x1 + (xStart >> 8), y, x0 + (xEnd >> 8));
            xStart += step2;
            xEnd += step1;
        }
    }
 
    private static void resetState4()
    {
        animFrame3=0;
        scrollY=0;
        delayTicks=0;
        animTick4=0;
        dragging=false;
        gameTime=((int)System.currentTimeMillis())-bonus;
        for(int i=0;i<4;i++)
        {
            playerSlots[i]=0;
        }
        paused=true;
        blinkTime=0;
    }
 
    // smooths the frame time over the last four frames
    private static void updateTimer()
    {
        animFrame3++;
        comboCount=gameTime;
        bonusTimer=(int)System.currentTimeMillis()-bonus;
        int delta=bonusTimer-comboCount;
        for(int i=0;i<3;i++)
        {
            // playerSlots keeps the last four timestamps and scrollY counts how many are filled,
            // up to 4.
            playerSlots[i]=playerSlots[i+1];
        }
        playerSlots[3]=bonusTimer;
        if(scrollY<4)
        {
            scrollY++;
        }
        if(scrollY>1)
        {
            // Timestamps 100, 150, 200, 250 give (250-100)/3 = 50 per frame.
            averageDelta=(bonusTimer-playerSlots[4-scrollY])/(scrollY-1);
        }
        else
        {
            averageDelta=0;
        }
        delayTicks=gameTime;
        gameTime+=averageDelta;
        // After the average step, gameTime closes a quarter of the remaining gap to real time.
        gameTime+=(bonusTimer-gameTime)>>2;
        delayTicks=gameTime-delayTicks;
        // A jump of more than a second, as after a pause, counts as a 10 ms step.
        if(delta<-1000||delta>1000)
        {
            delayTicks=10;
        }
        if(delayTicks<0)
        {
            delayTicks=0;
        }
        if(inGame)
        {
            animTick4+=delayTicks;
        }
        // paused flips every 300 ms of gameTime.
        if(gameTime-blinkTime>300)
        {
            paused=!paused;
            blinkTime=gameTime;
        }
    }
 
    private static void saveSettings()
    {
        writeRecord("ropt",saveData);
    }
 
    private static void setViewport(int width,int height)
    {
        cursorX3=screenWidth=width;
        screenHeight=height;
        isShowingMenu=true;
        applyLayout(true);
        // targetScore is kept across buildPage so rebuilding the page leaves it unchanged.
        int i=targetScore;
        if(!inGame)
        {
            buildPage();
        }
        targetScore=i;
        if(hasGameOver)
        {
            hasGameOver=false;
            canActivate(fadeLevel);
        }
    }
 
    private static void tick(int minValue,int maxValue)
    {
        // This does nothing unless gameOver is set.
        if(!gameOver) return;
        updateTimer();
        // If the clock went backwards, the last flush is moved 1000 back so a flush happens right
        // away.
        if(lastCheck>gameTime)
        {
            lastCheck=gameTime-1000;
        }
        // During long loads the screen is flushed at most every 200 ms.
        if(gameTime-lastCheck>200)
        {
            showLoadingFrame();
            lastCheck=gameTime;
        }
        isShowingMenu=true;
    }
 
    public final void hideNotify()
    {
        if(inDialog&&!hasGameOver) instance.keyPressed(itemTable[40]-10);
        isShowingMenu=true;
        pauseSounds();
        if(inGame&&!exitRequested2) resetScreen();
        exitRequested4=true;
    }
 
    public final void showNotify()
    {
        if(hasSelection) dirty=true;
        plan();
        isShowingMenu=true;
        buttonHeld2=true;
        if(inDialog&&!hasGameOver) instance.keyPressed(itemTable[40]-10);
        exitRequested4=false;
    }
 
    private static boolean inLeftZone()
    {
        // The zone is the bottom 53 pixels and the left quarter, so x < 60 on a 240-wide screen.
        if(pointerY>screenHeight-53&&pointerX<screenWidth>>2) return true;
        else
            return false;
    }
 
    private static boolean inRightZone()
    {
        if(pointerY>screenHeight-53&&pointerX>screenWidth-(screenWidth>>2)) return true;
        return false;
    }
 
    private static byte[] readRecord(String storeName)
    {
        RecordStore gRs=null;
        byte[] data=null;
        try
        {
            gRs=RecordStore.openRecordStore(storeName,false);
            // Settings live in record 1; null comes back when the store or record is missing.
            data=gRs.getRecord(1);
        }
        catch(Exception e)
        {
        }
        try
        {
            if(gRs!=null)
            {
                gRs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
        }
        return data;
    }
 
    private static boolean writeRecord(String storeName,byte[] data)
    {
        RecordStore gRs=null;
        boolean success=true;
        try
        {
            gRs=RecordStore.openRecordStore(storeName,true);
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            baos.write(data,0,data.length);
            byte[] b=baos.toByteArray();
            // The first write adds record 1 and later writes overwrite it.
            if(gRs.getNumRecords()==0)
            {
                gRs.addRecord(b,0,b.length);
            }
            else
            {
                gRs.setRecord(1,b,0,b.length);
            }
        }
        catch(Exception e)
        {
            success=false;
        }
        try
        {
            if(gRs!=null)
            {
                gRs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
        }
        return success;
    }
 
    private static void closeResource()
    {
        if(resourceStream!=null)
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception e)
            {
            }
            resourceStream=null;
        }
    }
 
    private static void openResource(String name,long byteIndex)
    {
        try
        {
            tick(4,(int)byteIndex);
            // Only one resource stream is open at a time.
            closeResource();
            final DataInputStream gDis=new DataInputStream(instance.
                                                           getClass().getResourceAsStream("/"+name));
            long toSkip=byteIndex;
            long skipped=0L;
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
            while(toSkip>skipped)
            {
                skipped+=gDis.skip(toSkip-skipped);
            }
            resourceStream=gDis;
        }
        catch(Exception e)
        {
        }
    }
 
    private static void readFully(int position,int size,byte[] array)
    {
        try
        {
            int read;
            // read may return fewer bytes than asked, so it is repeated until size bytes are in.
            for(int i=position;size>0;size-=read)
            {
                read=resourceStream.read(array,i,size);
                i+=read;
            }
        }
        catch(Throwable e){throw rethrow(e);}
    }

    // plays a sound at the priority every effect uses; loops 0 repeats it until stopped
    private static void playSound(int index,int loops)
    {
        playSound(index,1,loops);
    }
 
    // plays a sound effect once
    private static void playCue(int index)
    {
        playSound(index,1,1);
    }
}
