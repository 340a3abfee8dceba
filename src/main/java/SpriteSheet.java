/*
 * Loads one packed sprite resource and draws the selected frame into the shared static graphics.
 * The resource holds slice records, frame parts, a frame-offset table, a timed frame table, a
 * group table and PNG images. Construction reads every section through the static cursor dataIndex
 * over the static data array. selectFrame, setGroup, seek or selectSequence set dataPos and
 * dataEnd to a range of 4-byte part entries, which computeBounds, drawFrames and getPartBounds
 * walk. loadImages rebuilds palette PNGs with a tRNS chunk that makes colour 0 transparent, and
 * can yield one image per extra palette.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Parses one packed resource block from GameCanvas.resourceData; the constructor reads the sections in
 * a fixed order, so the reads must not be reordered.
 */
final class SpriteSheet
{
  /**
   * Filled by the static initializer before any loadImages call.
   */
  private static int[] crcTable = null;
  short recordCount,   // 子\夹子（矩形区域）数据个数，每项5字节
        slotCount, // 帧数据项个数，每项4字节
        frameCount,    // 帧数据偏移表项数
        partCount,     // 帧定义表项数，每项3字节
        groupCount;    // 组偏移表项数
  int imageCount,      // 图片的总数
      width;           // 当前帧的宽度（通过 computeBounds()算定）
  int group,           // 当前正在使用的组
      dataPos,         // 当前帧数据的起始偏移（绝对的）
      dataEnd,         // 当前帧数据的结束偏移
      cursor,          // 帧定义表中的当前偏移（绝对的）
      minX,maxX,       // 当前帧的包围盒（通过 computeBounds()算定）
      minY,maxY;
  /**
   * Shared by every instance; after construction it points just past the last section read.
   */
  static int dataIndex = 0; // 静态读指针，指向打包数据中的当前位置

  byte[] slots,   // 帧数据，每项4字节：子索引(13位)+变换标志(3位)、x、y
         records, // 子\夹子（矩形区域）数据
         frameTable; // 帧定义表数据，每项3字节：帧号(13位)、持续时间

  boolean recolored = false; // 为 true 时所有子块都用 GameCanvas.fontColor 指定的图片绘制
  
  Image[] images; // 每幅图片
  /**
   * Both are prefix sums. Frame f owns part entries frameStarts[f] up to frameStarts[f+1]-1, and
   * group g owns frame-table entries groupOffsets[g] up to groupOffsets[g+1]-1.
   */
  short[] frameStarts,groupOffsets;

  /**
   * Set by callers before drawing; drawFrames compares it by reference with
   * GameCanvas.bufferGraphics.
   */
  static Graphics graphics;
  
  static byte[] data;
  
  

  // 用于创建图片的函数（为调色板图片插入 tRNS 块）
  static final Image[] loadImages( byte[] b, int offset, int length )
  {
      Image[] imgs;
      // Offset 33 is the 8-byte PNG signature plus the 25-byte IHDR chunk. paletteSize is the PLTE
      // data length plus its 4-byte CRC, so chunkOffset lands on the next chunk.
      short paletteSize = (short) ( ( (b[offset + 33 + 2] & 0xFF) << 8 ) + (b[offset + 33 + 3] & 0xFF) + 4 ); // PLTE 块数据长度+4
      // Stays 1 unless an aLTp chunk follows PLTE.
      byte paletteCount = 1;
      // Points at the length field of the chunk after PLTE, the 8 covering PLTE's length and type.
      // With a 48-byte palette, paletteSize is 52 and chunkOffset is offset+93.
      int chunkOffset = 8 + offset + 33 + paletteSize; // PLTE 块之后的块
      // If the chunk after PLTE is typed "aLTp", it holds several palettes of paletteSize bytes
      // each, one image per palette.
      if( b[4 + chunkOffset + 0] == 'a' && b[4 + chunkOffset + 1] == 'L'
       && b[4 + chunkOffset + 2] == 'T' && b[4 + chunkOffset + 3] == 'p'  )
      {
          // 长度除以块大小就等于块数
          short len = (short)( ( (b[chunkOffset + 2] & 0xFF) << 8 ) 
                              +(b[chunkOffset + 3] & 0xFF) );
          paletteCount = (byte)( len / paletteSize );
      }
			
      imgs = new Image[paletteCount];

      int i, j; 
      // Three bytes per RGB entry, so a 48-byte PLTE gives paletteSize 52 and 16 colours.
      int colorCount = (paletteSize-4)/3; // 调色板颜色数

      // 查找 tRNS 块
      i = offset;
      // i is the candidate chunk start, since the type sits 4 bytes after it; the scan stops once
      // i-offset-8 reaches length.
      while( (i-offset-8) < length
             && ( b[i+4] != 't'
                  || b[i+5] != 'R'
                  || b[i+6] != 'N'
                  || b[i+7] != 'S' ) )
      {
          i++;
      }
   
      // The sizes only line up when the tRNS found holds one data byte (13 bytes in all) and IDAT
      // follows it directly; the rebuilt chunk is 12+colorCount bytes.
      byte[] result = new byte[length+colorCount-1];
      if( (i-offset-8) < length ) // 找到
      {
          // 查找 IDAT 块
          j = i;
          // Scans on until the IDAT type with no limit, leaving j at that chunk's start.
          while( b[j+4] != 'I'
                 || b[j+5] != 'D'
                 || b[j+6] != 'A'
                 || b[j+7] != 'T' )
          {
              j++;
          }

          int trnsStart = i - offset;
          int idatStart = j - offset;
          // The bytes before tRNS are copied unchanged. Everything from IDAT on is shifted by
          // colorCount-1, which makes room for the rebuilt tRNS chunk.
          System.arraycopy( b, offset, result, 0, trnsStart );
          System.arraycopy( b, offset + idatStart, result, idatStart + colorCount - 1, length - idatStart );

          // 块长度
          result[trnsStart + 2] = 0;
          // Big-endian length with only the low byte set, so colorCount must fit in 255.
          result[trnsStart + 1] = 0;
          result[trnsStart    ] = 0;
          result[trnsStart + 3] = (byte)colorCount;

          result[trnsStart + 4] = 't';
          result[trnsStart + 5] = 'R';
          result[trnsStart + 6] = 'N';
          result[trnsStart + 7] = 'S';
            
          result[trnsStart + 8] = 0; // 第一个颜色全透明
          
          // 其余颜色不透明
          for( j = 1; j < colorCount; j++ )
          {
            // 255 is full opacity for every palette entry after the first.
            result[trnsStart + 8 + j] = (byte)255;
          }
          
          // PNG CRC-32 over the chunk type and data (4+colorCount bytes), stored big-endian after
          // the data.
          int checksum = 0xffffffff; // CRC-32
          // Table-driven CRC-32 over the 4 type bytes and colorCount alpha bytes.
          for( j = 0; j < colorCount+4; j++ )
          {
            // Masking with 0xff after the xor keeps the index within 0 to 255 even though the
            // bytes are signed.
            int lookupIndex = (checksum ^ result[trnsStart + 4 + j]) & 0xff;
            checksum = crcTable[lookupIndex] ^ (checksum>>>8);
          }
          checksum = ~checksum;
          // After the final inversion, the CRC is written big-endian as PNG requires.
          result[trnsStart+8+colorCount] = (byte)((checksum&0xff000000) >> 24);
          result[trnsStart+8+colorCount+1] = (byte)((checksum&0x00ff0000) >> 16);
          result[trnsStart+8+colorCount+2] = (byte)((checksum&0x0000ff00) >> 8);
          result[trnsStart+8+colorCount+3] = (byte)((checksum&0x000000ff) >> 0);

          // length now counts the grown chunk, so createImage reads the whole rebuilt file.
          length = length+colorCount-1;
      }
      else
      {
          // Without tRNS the data is copied unchanged; the colorCount-1 spare bytes at the end lie
          // beyond length and are never read.
          System.arraycopy( b, offset, result, 0, length );
      }

      if( paletteCount != 1 )
      {
          // 依次把每块调色板拷入 PLTE 块后生成图片
          chunkOffset += 8;
          for( i = 0; i < paletteCount; ++i )
          {
              // aLTp sits before tRNS, so its bytes keep the same position in result. Each
              // paletteSize-byte entry overwrites the PLTE data and CRC at 41 (33+8), which makes
              // every entry carry its own matching CRC.
              System.arraycopy( result, chunkOffset-offset+(i*paletteSize), result, 41, paletteSize );
              // createImage decodes the bytes at once, so overwriting the palette for the next
              // image leaves earlier images unchanged.
              imgs[i] = Image.createImage( result, 0, length );
          }
          return imgs;
      }
      imgs[0] = Image.createImage( result, 0, length );
      return imgs;
  }

  // ==========================================================
  // 读取一定数量的数据,以byte为单位，用以读头\数据块
  // param:  size 要读取的数据量, 以dataIndex为当前读取的位置
  // return: 读出的数据, 并调整dataIndex
  // ==========================================================
  static final byte[] readBytes( int size )
  {
      byte[] out = new byte[size];
      // Fails with an index exception if size runs past the end of data; dataIndex then stays
      // unchanged.
      System.arraycopy( data, dataIndex,out,0,size );
      dataIndex += size;
      return out;
  }
  
  // ==========================================================
  // 读取一个低字节在前的 short
  // return: 读出的数据, 并调整dataIndex
  // ==========================================================
  static final short readShort()
  {
      // Little-endian: bytes 0x34,0x12 give 0x1234. Values of 0x8000 and above become negative
      // after the cast.
      short out = (short)((data[ dataIndex ] & 0xFF) +
                     ((data[ dataIndex+1 ] & 0xFF) << 8 ) );

      dataIndex += 2;

      return out;
  }
  
  SpriteSheet( int index, int numGroups )
  {
      // Every instance repoints the static array, so readShort and readBytes always read the most
      // recent resource.
      data = GameCanvas.resourceData; // 直接引用打包数据
      dataIndex = index; // 将读指针指向当前对象的数据起始位置
      // 读第一个WORD值（不使用）
      SpriteSheet.readShort();
      
      recordCount = SpriteSheet.readShort();                  // 子\夹子（矩形区域）数据个数
      records = SpriteSheet.readBytes( recordCount*5 ); // 子\夹子（矩形区域）数据，1+2+2=5
    
      slotCount = SpriteSheet.readShort();                    // 帧数据项个数
      slots = SpriteSheet.readBytes( slotCount*4 ); // 帧数据, 每项4字节
    
      int i;
      frameCount = SpriteSheet.readShort();
      // One extra slot so that frameStarts[f+1] exists for the last frame.
      int num = frameCount + 1;

      // 读帧数据项的偏移(1字节)
      frameStarts = new short[num];
      frameStarts[0] = 0;

      // Each frame's part count is a single byte added to the running total. Counts 3,2 give
      // frameStarts 0,3,5.
      for( i = 1; i < num; ++i )
          frameStarts[i] = (short)( frameStarts[ i-1 ] + (data[ dataIndex++ ] & 0xFF) );
          
      partCount = SpriteSheet.readShort();            // 帧定义项总个数
      // 3-byte entries: a 13-bit frame number in the first two bytes and a duration in ticks in
      // the third.
      frameTable = SpriteSheet.readBytes( partCount*3 ); // 每3个字节一组
    
      groupCount = SpriteSheet.readShort();
      num = groupCount + 1;
      groupOffsets = new short[num];
      groupOffsets[0] = 0;
    
      for( i = 1; i < num; ++i )
      {
          // 以当前组定义的帧数累加作为索引偏移
          groupOffsets[i] = (short)( groupOffsets[ i-1 ] + (data[ dataIndex++ ] & 0xFF ) );
      }
    
      // 开始读关联图片
      num = numGroups;
      // A negative count means a single PNG block whose aLTp palettes may expand into several
      // images. imageCount is still taken from numGroups, not from the array loadImages returns.
      if( numGroups < 0 ) // 需处理多块
      { 
          num = -num;
      }
      this.imageCount = num;
      if( numGroups < 0 ) // 需处理多块
      {
          short size = SpriteSheet.readShort();
          images = SpriteSheet.loadImages( data, dataIndex, size );         
      }
      else
      {
          images = new Image[num];
          
          // Each image is preceded by its little-endian byte size. Only the first image loadImages
          // builds is kept, and dataIndex is advanced here because loadImages does not move it.
          for( i = 0; i < num; ++i )
          {
              short size = SpriteSheet.readShort();
              images[i] = SpriteSheet.loadImages( data, dataIndex, size )[0];
              dataIndex += size;
          }
          
      }
  }

  // =============================================
  // 计算当前帧的包围盒和宽度
  // =============================================
  final void computeBounds()
  {
      int x, y;
      int width, height;
      // Sentinels that any real part coordinate replaces.
      minX = minY = 100000;
      maxX = maxY = -100000;
      int pos = dataPos;
      do
      {
          // Low byte plus the low 5 bits of the next byte form a 13-bit record index, multiplied
          // by 5 to get a byte offset. Bytes 0x02,0x21 give index 258 and offset 1290; the top
          // bits 0x20 are transform flags.
          int sliceID = ((slots[pos] & 0xFF) | ((slots[pos+1]&0x1F) << 8) ) * 5;
    
          byte type = records[sliceID];
    
          // Only image slices, marked by the high type bit, widen the box; other record types are
          // ignored.
          if( (type & 0x80) != 0 ) // 图片块
          {
              // Offsets are signed bytes, so parts may sit from -128 to 127 around the frame
              // origin.
              x = slots[pos+2];
              y = slots[pos+3];
              width  = records[sliceID + 3] & 0xFF;
              height = records[sliceID + 4] & 0xFF;
    
              if( x < minX )
              {
                  minX = x;
              }
              if( y < minY )
              {
                  minY = y;
              }
              if( x+width > maxX )
              {
                  maxX = x+width;
              }
              if( y+height > maxY )
              {
                  maxY = y+height;                    
              }
          }
          pos += 4;
      } while( pos < dataEnd );
    
      // If the frame has no image slice, width comes out as -200000.
      this.width = this.maxX - minX;
  }
  
  // =============================================
  // 绘制当前帧, 可以裁剪
  // param: translateX, translateY 坐标
  //        clipX, clipY, clipW, clipH   绘图裁剪区, clipW 为 -1 时不使用
  //        isScreen  对于物体,false, 对于背景,true
  // =============================================
  final void drawFrames( int translateX, int translateY,
                         int clipX, int clipY, int clipW, int clipH,
                         boolean isScreen )
  {
      int viewportX = 0;
      int viewportY = 0;
      
      // These defaults apply when isScreen is false and graphics is not the buffer; the buffer
      // lowers the height to 120 and isScreen replaces all four values.
      int viewportWidth  = 140; // screen_width
      int viewportHeight = 128; // screen_height
      
      int recordPos;
     
      int pos;
      int index; // 图片id
      int srcX;
      int srcY;
      int srcWidth;
      int srcHeight;
      int transform; // 变换标志
      int tx, ty;

      if( SpriteSheet.graphics == GameCanvas.bufferGraphics )
      {
          viewportHeight = 120;
      }

      //== 特殊处理
      if( isScreen )
      {
          viewportX = GameCanvas.doubleViewLeft/2;
          viewportY = GameCanvas.viewTopY;
          
          viewportWidth = 128;
          viewportHeight = 104;
      }
      
      // 与裁剪区求交
      if( clipW != -1 )
      {
          // Intersects the viewport with the clip rectangle. A 140x128 viewport at 0,0 clipped by
          // 10,20,50,30 ends up as 10,20 with size 50x30.
          if( clipX > viewportX )
          {
              viewportWidth -= clipX - viewportX;
              viewportX = clipX;
          }
          if( clipY > viewportY )
          {
              viewportHeight -= clipY - viewportY;
              viewportY = clipY;
          }
          if( clipX + clipW < viewportX + viewportWidth )
          {
              viewportWidth = (clipX + clipW - viewportX);
          }
          if( clipY + clipH < viewportY + viewportHeight )
          {
              viewportHeight = (clipY + clipH - viewportY);
          }
      }

      pos = dataPos;

      do
      {
          recordPos = ( (slots[pos] & 0xFF) | ( (slots[pos+1]&0x1F) << 8) ) * 5;

          // The top 3 bits hold the transform. 0x20 mirrors horizontally and wins over 0x40, which
          // flips vertically.
          transform = slots[pos+1] & 0xE0;

          // 图片块
          if( ( (records[recordPos+0] & 0x80) != 0) )
          {
              // The low 7 bits choose the image and the remaining four bytes give the source
              // rectangle.
              index = records[recordPos++] & 0x7F;

              tx = translateX + slots[pos + 2];
              ty = translateY + slots[pos + 3];
        
              // == 图片中的源矩形
              srcX = records[recordPos++] & 0xFF;
              srcY = records[recordPos++] & 0xFF;
              srcWidth = records[recordPos++] & 0xFF;
              srcHeight = records[recordPos] & 0xFF;

              // Skips parts lying wholly outside the viewport. A part that only touches the left
              // or top edge still passes and gets a zero-size clip.
              if( tx + srcWidth < viewportX || ty + srcHeight < viewportY ||
                  tx >= viewportX + viewportWidth || ty >= viewportY + viewportHeight )
              {
                  // continue in a do-while jumps straight to the condition, so the step must be
                  // taken here or the loop would repeat this part forever.
                  pos += 4; // 取下一项帧数据
                  continue;
              }

              int imageIndex = index;
              // drawSelected sets this so every slice comes from image GameCanvas.fontColor,
              // whatever its own index.
              if( recolored )
              {
                  imageIndex = GameCanvas.fontColor;
              }

              int clipLeft, clipWidth, clipTop, clipHeight;
              clipLeft = tx;
              clipTop = ty;
              
              // The clip becomes the part rectangle intersected with the viewport. A 20x10 part at
              // -5,3 in a 0,0,140,128 viewport gets clip 0,3 with size 15x10.
              if( clipLeft < viewportX ) // 控制左边
              {
                  clipLeft = viewportX;
              }
              if( clipTop < viewportY ) // 控制上边
              {
                  clipTop = viewportY;
              }
              
              if( tx + srcWidth > viewportX + viewportWidth ) // 控制右边
              {
                  clipWidth = viewportWidth + viewportX - clipLeft;
              }
              else
              {
                  clipWidth = tx + srcWidth - clipLeft;
              }
              
              if( ty + srcHeight > viewportY + viewportHeight ) // 控制下边
              {
                  clipHeight = viewportHeight + viewportY - clipTop;
              }
              else
              {
                  clipHeight = ty + srcHeight - clipTop;
              }
              
              // The clip stays set on graphics after this method returns.
              SpriteSheet.graphics.setClip( clipLeft, clipTop, clipWidth, clipHeight );
              
              // 第 2-5 参数为被裁剪的图片区域
              if( (transform & 0x20) != 0 ) // 水平翻转
              {
                  // drawRegion places the mirrored source region with its top-left at tx,ty.
                  SpriteSheet.graphics.drawRegion( images[imageIndex],
                                                   srcX, srcY, srcWidth, srcHeight,
                                                   Sprite.TRANS_MIRROR,
                                                   tx, ty, Graphics.TOP | Graphics.LEFT );
              }
              else if( (transform & 0x40) != 0 ) // 垂直翻转
              {
                  // TRANS_MIRROR_ROT180 has the effect of a vertical flip.
                  SpriteSheet.graphics.drawRegion( images[imageIndex],
                                                   srcX, srcY, srcWidth, srcHeight,
                                                   Sprite.TRANS_MIRROR_ROT180,
                                                   tx, ty, Graphics.TOP | Graphics.LEFT );

              }
              else
              {
                  // Draws the whole image shifted so the source region lands at tx,ty; the clip
                  // hides the rest of the image.
                  SpriteSheet.graphics.drawImage( images[imageIndex], tx - srcX, ty - srcY, Graphics.TOP | Graphics.LEFT );
              }                    
          }
          
          // dataEnd is a byte offset, so parts advance 4 bytes at a time.
          pos += 4; // 取下一项帧数据
      } while( pos < dataEnd );
  }

  /**
   * Draws once with every slice taken from the GameCanvas.fontColor image, then resets the flag.
   */
  final void drawSelected( int x, int y, boolean isScreen, boolean flag )
  {
      // clipW of -1 makes drawFrames ignore the clip arguments, so passing x,y as the clip has no
      // effect.
      recolored = true;
      drawFrames( x, y, x, y, -1, -1, isScreen );
      recolored = false;
  }
  
  final void drawSimple( int x, int y, boolean isScreen )
  {
      drawFrames( x, y, x, y, -1, -1, isScreen );
  }
  
  final void drawAtPosition( int seq, int frame, int x, int y, boolean isScreen )
  {
      selectFrame( seq, frame );
      drawFrames( x, y, 0, 0, -1, -1, isScreen );
  }
  
  final void drawCentered( int seq, int frame, int x, int y )
  {
      selectFrame( seq, frame );
      // Shifts the position by the view offset so that x,y count from the same corner that the
      // isScreen viewport uses.
      drawFrames( x + GameCanvas.doubleViewLeft/2, y + GameCanvas.viewTopY, 0, 0, -1, -1, true );
  }
  
  final void drawClipped( int seq, int frame, int x, int y,
                          int clipX, int clipY, int clipW, int clipH, boolean isScreen )
  {
      selectFrame( seq, frame );
      drawFrames( x, y, clipX, clipY, clipW, clipH, isScreen );
  }

  // ===============================================
  // 由时钟求当前组中应显示的帧
  // param: clock  用来决定显示哪一帧的时钟
  // return 组内的相对帧序号，超出总时长时返回-1
  // ===============================================
  final int findFrame(int clock )
  {
      // Sums the durations of the current group's frames until clock falls below the total.
      // Durations 4,6,5 map clock 0-3 to 0, 4-9 to 1, 10-14 to 2 and 15 or more to -1.
      int id = groupOffsets[group];
      int end = groupOffsets[group + 1];
      int sum = 0;

      for( ; id < end; ++id )
      {
          sum += frameTable[(id*3)+2] & 0xFF;

          if( clock < sum )
              return id - groupOffsets[group];
      }
      return -1;
  }

  final byte[] getPartBounds( int seq, int frame, int index, int bit )
  {
      int i, j;
      byte left, top;
      int recordPos;
      setGroup( seq );
      seek( frame );

      i = dataPos;
      do
      {
          recordPos = ( (slots[i] & 0xFF) | ( (slots[i+1]&0x1F) << 8) ) * 5;

          // j is a signed byte; only non-image records of types 1, 2 and 3 count, and the next two
          // bytes give a 12-bit id.
          if( ( ( j = records[recordPos++] ) & 0x80 ) == 0 ) // non-slice
          {
              if( (  j == 3 || j == 2 || j == 1) &&
                  (records[recordPos] & 0xFF | ((records[recordPos + 1] & 0xF) << 8)) == index )
              {
                  // bit picks which matching record to return, 0 meaning the first. Each earlier
                  // match decrements it.
                  if( bit <= 0 )
                  {
                      left = slots[i+2];
                      top = slots[i+3];
                      byte[] bounds = new byte[4];
                      bounds[0] = left;
                      bounds[1] = top;
                      // Returns left, top, right and bottom relative to the frame origin as bytes,
                      // so a sum above 127 wraps negative.
                      bounds[2] = (byte)(left + ( /* 宽度 */ records[recordPos + 2]  & 0xFF));      
                      bounds[3] = (byte)(top + (records[recordPos + 3] & 0xFF));        
                      return bounds;
                  }
                  else
                  {
                      bit--;
                  }
              }
          }

          i += 4; // 取下一项帧数据

      } while( i < dataEnd );

      // Returned when fewer than bit+1 records match.
      return null;
  }
 
  final int totalDuration()
  {
      // findFrame returns -1 once its clock reaches this total.
      int sum = 0;
      int end = groupOffsets[group+1];
      int k = groupOffsets[group];
    
      for( ; k < end; ++k )
      {
          sum += frameTable[(k*3)+2] & 0xFF;
      }
    
      return sum;
  }

  final void setGroup( int seq )
  {
      // Resets to the group's first frame.
      group = seq;
      seek( 0 );
  }

  final void selectFrame( int seq, int frame )
  {
      // frame counts from the group's start and is not checked against the group's size.
      cursor = (groupOffsets[seq] + frame) * 3; // real frame

      // The 13-bit frame number is indexed into frameStarts, and the multiplication by 4 turns
      // entry indices into byte offsets.
      int curFrame = (frameTable[cursor] & 0xFF) | ( (frameTable[cursor+1]&0x1F) << 8);

      dataPos = frameStarts[curFrame] * 4;
      dataEnd = frameStarts[curFrame+1] * 4;
  }
  
  final void selectSequence( int sequence )
  {
    // Uses sequence directly as a frame number, bypassing both groups and the frame table.
    cursor = 0;
    dataPos = frameStarts[sequence] * 4;
    dataEnd = frameStarts[sequence+1] * 4;
  }

  final void seek( int frame )
  {
      selectFrame( group, frame );
  }
 
  // CRC-32 表
  static
  {
      crcTable = new int[256];

      for( int n = 0; n < 256; n++ )
      {
          int c = n & 0xff;
          for( int k = 0; k < 8; k++ )
          {
              if( ( c & 1 ) != 0 )
              {
                  // 0xedb88320 is the reflected CRC-32 polynomial that PNG chunk CRCs use.
                  c = 0xedb88320 ^ (c >>> 1);
              }
              else
              {
                  c >>>= 1;
              }
          }
          crcTable[n] = c;
      }
  }
}
