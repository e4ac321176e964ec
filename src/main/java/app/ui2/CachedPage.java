/*
 * Parses a little-endian binary sprite description into parallel arrays, then paints or measures
 * one cell of a frame with a MIDP Graphics. load reads a 16-bit version and a 32-bit flags word,
 * then modules, parts, part ranges, cells and frames in that fixed order; each reader takes and
 * returns the byte offset, and the flags bits decide which arrays exist and whether fields are one
 * or two bytes wide. Drawing goes from frame to cell to part range to module: paintCell resolves a
 * cell's part range and offset, and paintPart walks the range's modules and draws image regions or
 * rectangle and arc primitives, composing mirror and rotate bits through the lookup tables.
 * measure and measurePart reuse that path with a null Graphics and boundsMode set, collecting a
 * box in static fields shared by every instance, while a static flag lets only one thread run load
 * at a time.
 */
package app.ui2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CachedPage {
    
    /**
     * Guarded by the CachedPage class monitor in beginLoad and endLoad; true while some thread is
     * inside load.
     */
    private static volatile boolean loading = false;
 
        /**
         * Set only for the duration of paintCell so that paintPart can test it for module types 6
         * and 7.
         */
        private Level painter = null;
        private int moduleCount;
    /**
     * Turns a 3-bit transform index (value 1 mirrors X, value 2 mirrors Y, value 4 rotates and
     * swaps width and height) into the transform argument for drawRegion; only the low three bits
     * of a flag are ever used as its index.
     */
    private static int[] transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
    /**
     * Adds a mirror in X to a transform index: for indices 0 to 3 it toggles value 1, e.g. 0
     * becomes 1, and for rotated indices it toggles value 2, e.g. 4 becomes 6, because the axes
     * are swapped.
     */
    private static int[] mirrorXMap = new int[] { 1, 0, 3, 2, 6, 7, 4, 5 };
    /**
     * Adds a mirror in Y: toggles value 2 for indices 0 to 3, e.g. 1 becomes 3, and value 1 for
     * indices 4 to 7, e.g. 4 becomes 5.
     */
    private static int[] mirrorYMap = new int[] { 2, 3, 0, 1, 5, 4, 7, 6 };
    /**
     * Adds a quarter turn: indices 0 to 3 gain value 4, e.g. 2 becomes 6, while 4 to 7 map to 3,
     * 2, 1 and 0.
     */
    private static int[] rotateMap = new int[] { 4, 5, 6, 7, 3, 2, 1, 0 };
    /**
     * When true, load asks for garbage collection before parsing, on an early return with no
     * modules, and after parsing.
     */
    private static boolean gcHint = true;
        public String name;
      static int[] scratch;
    String key;
    
    /**
     * Must run before any paint or measure call, since the readers fill every array those methods
     * index; the reader order matches the byte layout, so each section starts where the previous
     * reader stopped.
     */
    public final void load(byte source[], int version) {
        byte[] buf = source;
  
        int offset = 0;

        // only one sprite is parsed at a time
        try {
            // If the wait is interrupted, the stack trace is printed and loading goes on without
            // having set the flag.
            beginLoad();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
       
        try {
            // A null buffer releases the load flag at once and leaves the arrays as they were.
            if(buf == null) {
                endLoad();
                return;
            }

            if(CachedPage.gcHint)
                System.gc();
            short ver = 0;
                // Version is two bytes, low byte first; for bytes 0xDF 0x05 it is 0x05DF, which is
                // 1503.
                switch((ver = (short)((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8)))) {
                
                case 1503: {      
                     break;
                }
                default: {
                   // Any other version only builds a message string; parsing still continues with
                   // the same buffer.
                   new StringBuffer().append("zSprite.Load.Invalid BSprite version !  GLLib supports only (0x").append(Integer.toHexString(1503)).append(")    this sprite version (0x").append(Integer.toHexString(ver)).append(")");
                    break;
                }
                
            }
              
            // Four bytes, low first; the bits tested later choose 16-bit sizes (16), module
            // positions (32), image indices (4), wide coordinates (1024, 262144), small range
            // counts (2048) and id widths (1048576, 2097152, 524288).
            this.flags = (int)((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8) + ((buf[offset++] & 0xff) << 16) + ((buf[offset++] & 0xff) << 24));
              offset = readModules(offset,buf);
              offset = readParts(offset,buf);
              offset = readPartRanges(offset,buf);
              offset = readCells(offset,buf);
              offset = readFrames(offset,buf);
             
              // Without modules there is nothing to draw, so the image slots are never allocated.
              if(this.moduleCount <= 0) {
                                if(CachedPage.gcHint)
                                System.gc();
			        endLoad();
				return;
			}
              // Three image slots; paintPart draws an image module only when its slot is non-null.
              this.images = new Image[3]; 
               this.images[0] = null;
           
              if(CachedPage.gcHint) 
		System.gc();
        } catch(Exception e) {
            // Any exception, such as reading past the buffer end, is printed and swallowed, and
            // endLoad still runs below.
            new StringBuffer().append("Asprite.Load. error while loading sprite : ").append(e);
        e.printStackTrace();
        }

        endLoad();
    } 

    /** Waits until no other thread is loading, then marks this one as loading. */
    private static synchronized void beginLoad() throws InterruptedException {
        // Loops rather than waiting once, because notifyAll wakes every waiter and only the first
        // to reacquire the monitor may proceed.
        while(loading)
            CachedPage.class.wait();
        loading = true;
    }

    /**
     * Wakes all threads blocked in beginLoad; each re-checks the flag in its loop.
     */
    private static synchronized void endLoad() {
        loading = false;
        CachedPage.class.notifyAll();
    }
    
       private int[] elementColors;
    private short[] pairTable;
    private byte[] elementTypes;
    private short[] arcData;
      /**
       * Per frame, the index of its first cell in the cell arrays; frame f's cell c lives at
       * frameStart[f] + c.
       */
      private short[] frameStart;  
       /**
        * Source position of each module inside its image, used as the drawRegion source origin.
        */
       private short[] offsetX;
       private short[] offsetY;
       private short[] widths;
    private short[] heights;
    /**
     * Per module, which of the three image slots to draw from; null when flag 4 is clear, and then
     * slot 0 is used.
     */
    private byte[] imageIndex;
      private int readModules(int offset, byte[] buf) {
	int i;
        int arcSize=0;
        short arcCount = 0;
        short[] offsets[] = null;
	// Read as a signed 16-bit value, so a count of 0x8000 or more becomes negative and is treated
	// as no modules.
	this.moduleCount = (short)((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
        
	if(this.moduleCount > 0) {
			// Source positions exist only when flag 32 is set; they are read only for image
			// modules below.
			if ((flags & 32) != 0) { 
			this.offsetX = new short[this.moduleCount];
			this.offsetY = new short[this.moduleCount];
		}
	

		this.imageIndex = new byte[this.moduleCount];
		this.widths = new short[this.moduleCount];
		this.heights = new short[this.moduleCount];

	

		this.elementTypes = new byte[this.moduleCount];
		this.elementColors = new int[this.moduleCount];
		boolean hasArcData = false;
                
                // these keep their value for an unknown module type
                boolean useColor = false;
		boolean usePos = false;
                boolean size = false;

		// With flag 4 set, each image module carries one extra byte naming its image slot.
		final int hasFlag = (flags & 4) != 0 ? 1 : 0;
		for(i = 0;i < this.moduleCount;i 
                        ++) {
			hasArcData = false;
			
			// The type byte maps to an internal type: 0 to image type 0, 255 to 1, 254 to 2, 253
			// to 5, 252 to 3, 251 to 4, 250 to 6 and 249 to 7; the other byte values read are
			// consumed with their marker.
			if((buf[offset] & 0xff) == 0) {
				offset++;
				this.elementTypes[i] = 0;		
				if(hasFlag != 0) {				
					this.imageIndex[i] = buf[offset++];	
                               } 
                                useColor = false;
				usePos = true;
                                size = true;
			}else if((buf[offset] & 0xff) == 255) {
				offset++;
				this.elementTypes[i] = 1;
				useColor = true;
                                usePos = false;
                                size = true;
			}else if((buf[offset] & 0xff) == 254) {
				offset++;
				this.elementTypes[i] = 2;
				useColor = true;
                                usePos = false;
                                size = true;
			}else if((buf[offset] & 0xff) == 253) {
				offset++;
				this.elementTypes[i] =5;
				useColor = false;
                                usePos = false;
                                size = true;
			}else if((buf[offset] & 0xff) == 252) {
				offset++;
				this.elementTypes[i] = 3;
				useColor = true;
                                usePos = false;
                                size = true;

				hasArcData = true;
			}else if((buf[offset] & 0xff) == 251) {
				offset++;
				this.elementTypes[i] = 4;
				useColor = true;
                                usePos = false;
                                size = true;
				hasArcData = true;
			}else if((buf[offset] & 0xff) == 250) {
				offset++;
				this.elementTypes[i] = 6;
				useColor = true;
                                usePos = false;
                                size = false;
				hasArcData = true;
			}else if((buf[offset] & 0xff) == 249) {
				offset++;
				this.elementTypes[i] = 7;
				useColor = true;
                                usePos = false;
                                size = false;
				hasArcData = true;
                        }else{
                    new StringBuffer().append("Invalid module type : ").append(buf[offset] & 0xff).append("   module &").append(i);
                }
			if(useColor) {			
				
                                // A 32-bit ARGB color, low byte first, read for every type except
                                // images and type 5.
                                this.elementColors[i] = (int)(
								(buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8) +
								((buf[offset++] & 0xff) << 16) + ((buf[offset++] & 0xff) << 24));
			}

			// Source positions are read only for image modules, and only when flag 32 made the
			// arrays.
			if(usePos && (flags & 32) != 0) {	
                 
                              this.offsetX[i] = (short)((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
                              this.offsetY[i] = (short)( (buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
			
                }
			
			if(size) {
				// With flag 16 clear, width and height are single unsigned bytes (0 to 255);
				// otherwise they are two bytes each.
				if ((flags & 16) == 0) {
                                
					this.widths[i] = (short)(buf[offset++] & 0xff); 
					this.heights[i] = (short)(buf[offset++] & 0xff);	
				} else {			
					this.widths[i] = (short)((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
					this.heights[i] = (short)((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
				}
			}

				// Types 3 and 4 carry two shorts, which paintPart uses as arc start angle and
				// extent; types 6 and 7 carry four.
				if(hasArcData) {				
				
					if(offsets == null)
						offsets = new short[moduleCount][];
						short[] nlt;

					if(elementTypes[i] == 3 || elementTypes[i] ==4) {			
						nlt = new short[2 * 1];
				
						nlt[0] = (short)((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
						nlt[1] = (short)((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
						

						offsets[i] = nlt;
					
                                        
                                        // arcSize counts shorts and arcCount counts modules with
                                        // arc data; both size the flat arrays built after the
                                        // loop.
                                        arcSize += 2;
						arcCount++;
                                            
					} else if(elementTypes[i] == 6 || elementTypes[i] == 7) {			
						nlt = new short[2 * 2];
	
						nlt[0] = (short) ((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
						nlt[1] = (short) ((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
						nlt[2] = (short) ((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
						nlt[3] = (short) ((buf[offset++] & 0xff) + ((buf[offset++] & 0xff) << 8));
						
					
						offsets[i] = nlt;
						arcSize += 4;
						arcCount++;
					}
				}
                            } 

				// flatten the per-module data into arcData, indexed through pairTable
				if(arcCount > 0) {
					// For modules [image, type 3, type 6], arcData gets 6 shorts and pairTable
					// becomes [1,0, 2,2], pairs of module index and start offset.
					this.arcData = new short[arcSize];

					this.pairTable = new short[arcCount << 1];
					arcCount = 0;
					arcSize = 0;

					for(short module = 0; module < moduleCount; module++) {
							int size2 = 0;
                                            if(elementTypes[module] == 3 || elementTypes[module] == 4)
							size2 = 2;
						else if(elementTypes[module] == 6 || elementTypes[module] == 7)
							size2 = 4;
						else {
							continue;
						}

						this.pairTable[arcCount << 1] = module;
						this.pairTable[(arcCount << 1) + 1] = (short)arcSize;

						for(int k = 0; k < size2; k++)
							this.arcData[arcSize++] = (short)offsets[module][k];
				
						// Drops each temporary per-module array once copied, so only the flat
						// arrays stay reachable.
						offsets[module] = null;
						arcCount++;
					}

				}
			}
			return offset;
		}

    private byte[] partIdsSmall;
    private short[] partIds;
    private byte[] partFlags;
    private short[] partX,  partY;
    
      private int readParts( int offset, byte[] dat) {
          	// Parts are module placements; the count is signed 16-bit, so values of 0x8000 or more
          	// read as no parts.
          	int partCount = (short) (
			(dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8) );

		if(partCount > 0) {
			// Flag 1048576 selects 16-bit module ids; otherwise ids are one byte, later extended
			// by two bits from the part flags.
			if ((flags & 1048576) != 0) { 
				this.partIds = new short[partCount];
			} else { 
				this.partIdsSmall = new byte[partCount];
			}

			this.partX = new short[partCount];
			this.partY = new short[partCount];

			 
                       this.partFlags = new byte[partCount];
				
			for(int i = 0;i < partCount;i++) {
				if ((flags & 1048576) != 0) { 
					partIds[i] = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
				} else {
					partIdsSmall[i] = dat[offset++];
				}

				// Single-byte coordinates are sign-extended, giving -128 to 127, unlike the
				// unsigned byte sizes of modules.
				if ((flags & 1024) == 0) { 
					this.partX[i] = dat[offset++];	
					this.partY[i] = dat[offset++];
				} else {
				
                                      this.partX[i] = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
                                    
                        
                                      this.partY[i] = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
				}
          

				// Low three bits are the part's transform index, value 4 swaps width and height,
				// and bits 6 and 7 extend a one-byte module id.
				this.partFlags[i] = dat[offset++];
			}
		}
                return offset;

    }

    private short[] partCounts;
    private byte[] partCountsSmall;
    private short[] partStart;
    private short[] extraShorts;    
    private byte[] extraData;
    private static int boundsMinX, boundsMinY,boundsMaxX,boundsMaxY;
        private static int boundsMode =0;
    private int flags;

    private int readPartRanges( int offset, byte[] dat) {
		short count = 0;

		// With flag 32768 set, a block of four values per entry is stored, as raw bytes when flag
		// 1024 is clear or as shorts otherwise.
		if((flags & 32768) != 0) { 	
			count = 0;
			count = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));

			if((flags & 1024) ==0) { 

				this.extraData = new byte[count << 2];
				System.arraycopy(dat, offset, extraData, 0, count << 2);
                                offset += count << 2;
                                    
			} else {

				this.extraShorts = new short[count << 2];

				for(int i = 0;i < count << 2;i++)
					this.extraShorts[i] = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
			}
		}
                    // Number of part ranges; each range is a run of parts, and cells refer to
                    // ranges by id.
                    count = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
		if(count > 0) {
			// Note the inverted test: flag 2048 clear means 16-bit counts, set means one unsigned
			// byte per count.
			if((flags & 2048) == 0) { 
				this.partCounts = new short[count];
			} else {
				this.partCountsSmall = new byte[count];
			}

                             this.partStart = new short[count];
				

              // running totals are computed but not kept
              short[] moduleFrames = null;
              // For one extra byte per range, e.g. 2 then 3, the totals become [0, 2, 5], the last
              // slot holding the sum.
              if((flags &  32768) != 0) { 
                    
				moduleFrames = new short[count+1];
                                       }
                     

                                      short m = 0;
			for(int i = 0;i < count;i++) {
				if((flags & 2048) == 0) { 
				
                                          this.partCounts[i] = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
				
                                        }
				else {
					this.partCountsSmall[i] = dat[offset++];
				}

                        
						this.partStart[i] = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
                                
                              if((flags &  32768) != 0) { 
                                                   if((flags &  32768) != 0){
					moduleFrames[i] = m;
                                        m += dat[offset++]; }
				}
			}
                          if((flags &  32768) != 0) { 
				moduleFrames[moduleFrames.length - 1] = m; 
                          }
                     

			// With flag 4096 clear, four values per range follow and are skipped: 4 bytes each
			// when flag 1024 is clear, 8 bytes otherwise.
			if ((flags & 4096) == 0) { 
                        
                                          if((flags & 1024) == 0) { 

                                              offset += (count << 2);
                                               }
				 else { 
 
					
                                             offset += (count << 3); 
                                          }
			}
                }
                return offset;

	}

    private byte[] cellIdsSmall;
    private short[] cellIds;
  
    private byte[] cellCodes;
     public short[] cellX, cellY;
    private byte[] cellFlags;
      private int readCells( int offset, byte[] dat) {
          short cellCount = 0;
          // Signed 16-bit count of cells across all frames; frames index into these arrays through
          // frameStart.
          cellCount = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));

		if(cellCount > 0) {
                            // Flag 2097152 selects 16-bit part range ids; otherwise one byte,
                            // extended by cellFlags bits 6 and 7.
                            if((flags & 2097152) != 0) {
                                    this.cellIds = new short[cellCount]; 
                        }
				if((flags & 2097152) == 0) { 
                                
                                    this.cellIdsSmall = new byte[cellCount];
                        }
				this.cellCodes = new byte[cellCount];
				this.cellX = new short[cellCount];
				this.cellY = new short[cellCount];

                                    this.cellFlags = new byte[cellCount];
				
                                for(int i = 0;i < cellCount; i++) {
					  if((flags & 2097152) != 0) {	 
					
						this.cellIds[i] = (short) ((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));		
					
                                        } else { 
						this.cellIdsSmall[i] = dat[offset++];	
					}

					
					this.cellCodes[i] = dat[offset++];	
					

					// Flag 262144 selects two-byte offsets; otherwise offsets are signed bytes.
					if ((flags & 262144) == 0) { 
						    this.cellX[i] = dat[offset++];	
						this.cellY[i] = dat[offset++];	
					} else {
						
						this.cellX[i] =	(short) ((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));		  
						this.cellY[i] =	(short) ((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));		  
                                            
                                            }
					
						// Low four bits are the cell's transform, passed on as the anchor for its
						// part range; bits 6 and 7 extend a one-byte id.
						this.cellFlags[i] = (byte)dat[offset++];	
					
				}
                        }
 		return offset;

    }

    private short[] frameRefs;
    private byte[] frameRefsSmall;
    private int readFrames( int offset, byte[] dat) {
         short frameCount =0;
        
	 // Signed 16-bit frame count; the per-frame arrays exist only when it is positive.
	 frameCount = (short) ((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));

	 if(frameCount > 0) {												

				// Flag 524288 clear gives 16-bit frame values, set gives one byte each.
				if ((flags & 524288) == 0) { 
					this.frameRefs = new short[frameCount];
				} else { 
		  			this.frameRefsSmall = new byte[frameCount];
				}

			     frameStart = new short[frameCount];

			    for (int i = 0; i < frameCount; i++) {			
					if ((flags & 524288) == 0) { 
						this.frameRefs[i] = (short)((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
					} else { 
						this.frameRefsSmall[i] = dat[offset++];
					}

                      
					    // Two bytes, low first, giving the frame's first cell index.
					    frameStart[i] = (short) ((dat[offset++] & 0xff) + ((dat[offset++] & 0xff) << 8));
				}
			}
                         return offset;

	}

  
       final int getCellCode(int frame, int cell)
	{
		// Masks to 0 to 255, so a stored byte of -1 returns 255.
		return cellCodes[frameStart[frame] + cell] & 0xff;
	}

    
      public final int getFrameRef(int fr) {
		// The one-byte form is returned unsigned, while the 16-bit form keeps its sign.
		if ((flags & 524288) == 0) { 
			return frameRefs[fr];
		} else {
			return frameRefsSmall[fr] & 0xff;
                      
		}
        }

         private int getWidth(int moduleIndex) {     
		// Masking reads the stored short as unsigned, so a 16-bit width of 0xFFFF gives 65535, not
		// -1.
		return widths[moduleIndex] & 0xFFFF;
	}
	
	private int getHeight(int moduleIndex) {
		return heights[moduleIndex] & 0xFFFF;
	}

  
       /**
        * With one-byte ids, byte 5 and cell flags 0x40 give 5 | (0x40 << 2) = 0x105, i.e. 261.
        */
       public final int getCellId( int fr, int cell) {
		int id = 0; 
		int cellAbsIndex = frameStart[fr] + cell;

		if ((flags & 2097152) != 0) { 
			id = cellIds[cellAbsIndex];
		} else { 
			id = cellIdsSmall[cellAbsIndex] & 0xFF;
		}

		if ((flags & 2097152) == 0) { 
			id |= ((cellFlags[cellAbsIndex] & 192) << 2);
		}

		return id;
	}

    
       /**
        * Starts from inverted extremes, so a cell whose part range holds no parts returns a box
        * with min above max.
        */
       final void measure(int[] bbox, int frame, int cell, int x, int y, int transform) {
		this.boundsMinX = Integer.MAX_VALUE;	
		this.boundsMinY = Integer.MAX_VALUE;
		this.boundsMaxX = Integer.MIN_VALUE;
		this.boundsMaxY = Integer.MIN_VALUE;

		this.boundsMode = 1;
		// A null Graphics sends every module, whatever its type, into the bounds branch of
		// paintPart.
		paint(null, frame, cell, x, y, transform);
		this.boundsMode = 0;

		bbox[0] = boundsMinX;
		bbox[1] = boundsMinY;
		bbox[2] = boundsMaxX;
		bbox[3] = boundsMaxY;
	}
	
	/**
	 * Measures the part range at origin 0,0 with no transform, using the same static bounds as
	 * measure.
	 */
	final void measurePart( int[] bbox, int aPart, int x, int y, int anchor) {
		this.boundsMinX = Integer.MAX_VALUE;	
		this.boundsMinY = Integer.MAX_VALUE;
		this.boundsMaxX = Integer.MIN_VALUE;
		this.boundsMaxY = Integer.MIN_VALUE;

		this.boundsMode = 1;
		paintPart(null, aPart, 0, 0, 0, 0, 0);
		this.boundsMode = 0;

		bbox[0] = boundsMinX;
		bbox[1] = boundsMinY;
		bbox[2] = boundsMaxX;
		bbox[3] = boundsMaxY;
	}
	
          /**
           * The transform bits (1 mirror X, 2 mirror Y, 4 rotate) go through as the cell anchor,
           * with no painter.
           */
          public final void paint(Graphics g, int frame, int cell, int x, int y, int transform) {
		paintCell(g, frame, cell, x, y, transform, 0, 0, null);					
	}

     
       final void paintCell(Graphics g, int fr, int cell, int x, int y, int anchor, int modifier,int dep, Level painter) {

		// Kept in a field so paintPart can reach it; cleared again at the end.
		this.painter = painter;

		int cellAbsIndex = frameStart[fr] + cell;			
		int cellId = 0;

		if ((flags & 2097152) != 0) {		
			cellId = cellIds[cellAbsIndex];
		} else {							
			cellId = cellIdsSmall[cellAbsIndex] & 0xFF;
		}
                      // Same id rule as getCellId: one-byte ids take two more bits from the cell
                      // flags.
                      if ((flags & 2097152 ) == 0)
                            cellId |= ((cellFlags[cellAbsIndex] & 192) << 2);
							
		int dx = cellX[cellAbsIndex];		
		int dy = cellY[cellAbsIndex];

		// Only the low four bits are kept, so bits 6 and 7, used for the id, never act as
		// transform bits.
		int partMf = cellFlags[cellAbsIndex] & 0x0f;

		// Mirrors are composed onto the cell's own transform and the offset is negated; the order
		// X, then Y, then rotate matters, since the table lookups do not commute.
		if ((anchor & 1) != 0) { 				
			partMf = ((partMf & ~7) | mirrorXMap[partMf & 0x07]);	
			dx = -(dx); 
		}
		
		if ((anchor & 2) != 0) { 
			partMf = ((partMf & ~7) | mirrorYMap[partMf & 0x07]);
			dy = -(dy);
		}								
		
		// A quarter turn maps offset (dx, dy) to (-dy, dx); e.g. (10, -4) becomes (4, 10).
		if ((anchor & 4) != 0) { 
			
			partMf = ((partMf & ~7) | rotateMap[partMf & 0x07]);

			int sw = dx;
			dx = -(dy);
			
			dy = sw;
		}
		// The composed cell transform becomes the anchor for every part in the range.
		paintPart(g, cellId, x + dx, y + dy, partMf, 0, 0);

		// Cleared so a later paint without a painter does not see a stale one.
		this.painter = null;
	}
	

         private void paintPart( Graphics g, int aPart, int x, int y, int anchor, int partModifier, int depth) {

		int partCount;
		// Flag 2048 set reads the count as an unsigned byte; otherwise the signed 16-bit count.
		if((flags & 2048) == 0)
			partCount = partCounts[aPart];
		else			
			partCount = partCountsSmall[aPart] & 255;

		for(int i = 0; i < partCount; i++) {
		
			int dx = 0; 	
			int dy = 0;

			
                  // Parts of a range are contiguous, starting at partStart[aPart].
                  int moduleNumAbs = partStart[aPart] + i;

		
                   int partMf = partFlags[moduleNumAbs] & 255;
		
			int module;
                       if ((flags & 1048576) != 0) { 
						module = partIds[moduleNumAbs];	
					} else {
						module = partIdsSmall[moduleNumAbs] & 0xFF;	
						
					}
		                 
			
					// Adds bits 6 and 7 of the part flags as module id bits 8 and 9.
					if ((flags & 1048576) == 0) { 
						module |= ((partMf & 192) << 2);
					}
			
				int moduleWidth = getWidth(module);
				int moduleHeight = getHeight(module);
				
				
			dx = this.partX[moduleNumAbs];	
			dy = this.partY[moduleNumAbs];	
				
			// A rotated part occupies height by width on screen, so the sizes are swapped before
			// the offset is mirrored.
			if((partMf & 4) != 0) { 
				
				int sw = moduleWidth;
				moduleWidth = moduleHeight;
				moduleHeight = sw;
			}

				
			// Mirrors the module box about x 0: offset 3 with width 10 spans 3 to 13, and becomes
			// -13, spanning -13 to -3.
			if((anchor & 1) != 0) { 
				partMf = ((partMf & ~7) | mirrorXMap[partMf & 0x07]);
                               
				
				dx = -(dx) - moduleWidth;
			}
			
			if((anchor & 2) != 0) {	
				partMf = ((partMf & ~7) | mirrorYMap[partMf & 0x07]);
			
			
				dy = -(dy) - moduleHeight;
			}
			
			// Rotates the box a quarter turn: new x is -dy - height and new y is the old x,
			// keeping the box's top-left corner.
			if((anchor & 4) != 0) {	
				partMf = ((partMf & ~7) | rotateMap[partMf & 0x07]);
				
				
				int temp = dx;
				
				dx = -(dy) - moduleHeight; 
				dy = temp;	
			}

		
				// Offsets are relative to the cell position passed in.
				dx += x;
				dy += y; 
			
			int flag = partMf & 15;
			int xx = dx;
			int yy = dy;
			int mm = module;
				
			int modWidth = getWidth(mm);
			int modHeight = getHeight(mm);

                    
                         int modWidth2 = modWidth;
			int modHeight2 = modHeight;
                         
			// On-screen extent; drawRegion itself takes the unrotated source size in modWidth and
			// modHeight.
			if((flag&4)!=0){
				modWidth2=modHeight;
				modHeight2=modWidth;}
			
			byte types[] = this.elementTypes;
			int colors[] = this.elementColors;

			short[] dataArr = (short[])this.arcData;
                  
			
			// Image modules always take this branch, and so does every module when Graphics is
			// null.
			if(types[mm]==0 || (g==null)){
			
			// Grows the static box to cover this module's on-screen rectangle.
			if(boundsMode == 1){
			
			if(xx < this.boundsMinX) {
				
				this.boundsMinX = xx;
			}
			
			if(yy < this.boundsMinY) {

				this.boundsMinY = yy;
			}
			
			if(xx+ modWidth2> this.boundsMaxX) {

				this.boundsMaxX = xx + modWidth2;
			}
			
			if(yy + modHeight2 > this.boundsMaxY) {

				this.boundsMaxY = yy + modHeight2;
			}
			}
			else {
			

			// Zero-size modules draw nothing.
			if(modWidth2 > 0 && modHeight2 > 0) {
				
				Image img = null; 
				{ 
					// Slot 0 is used when no image indices were loaded.
					byte imgIndex = 0;

					if(imageIndex != null) { 
						imgIndex = imageIndex[mm];
					}
					
					if(images != null && images[imgIndex] != null) { 
                                    
						img = images[imgIndex];
						
					} 

					}
				

                                // Draws the module's source rectangle with the transform mapped
                                // through transformMap, at xx, yy with anchor 0, i.e. top-left.
                                if(img != null)				
						g.drawRegion(img, 
								offsetX[mm], 
								offsetY[mm], 
								modWidth,
								modHeight,
								transformMap[flag & 0x07], 
							
								xx,
								yy, 
								0);	
				


			}
			}
                    
                        }
                        else
      	{
				            // Set for every non-image type, including 5, 6 and 7, which draw
				            // nothing below.
				            g.setColor(colors[mm]);
							
							switch(types[mm]){
                                                        case 1:{
							        // drawRect covers one pixel more than its width and height, so
							        // both are reduced to outline exactly the module size.
							        modWidth2--;
									modHeight2--;
						
							        
									g.drawRect(xx,yy,modWidth2,modHeight2);
							        break;}
							 
							case 2:{
							
								// colors with partial alpha are filled through the blending helper
								if (((colors[mm]) & 0xff000000) != 0xff000000 && ((colors[mm]) & 0xff000000) != 0x0) {
									
									BlendedRect.setColor(colors[mm]);
									BlendedRect.fill(g, xx, yy, modWidth2, modHeight2);
								} else {	
									g.fillRect(xx,yy,modWidth2,modHeight2);
								}
								
								break;}
								
							case 3:
							case 4:{
				
								int arcAngleStart = 0, arcAngleExtend = 0, offset;
							
								// Modules with no entry in pairTable get -1 and draw nothing.
								if ((offset = findPairValue(mm)) != -1) {
																		
									
									arcAngleStart = dataArr[offset];
									arcAngleExtend = dataArr[offset + 1];
									
									// Mirror X reflects the arc: start 30 with extent 60 becomes
									// start 150 with extent -60, covering 90 to 150.
									if((flag&1)!=0){
										arcAngleStart = 180 - arcAngleStart;
										arcAngleExtend = -arcAngleExtend;
									}
									
									if((flag&2)!=0){
										arcAngleStart = -arcAngleStart;
										arcAngleExtend = -arcAngleExtend; 
									}
									
									// Rotation shifts the start angle by -90 only; the extent is
									// kept.
									if((flag&4)!=0) 
										arcAngleStart -=  90;
									if(types[mm] == 3) {

									    g.drawArc(xx, yy, modWidth2, modHeight2, arcAngleStart, arcAngleExtend);}
									else
									    g.fillArc(xx, yy, modWidth2, modHeight2, arcAngleStart, arcAngleExtend);}
								break;}
								
								case 6:
								case 7:{
					

									// Runs only when a painter was passed to paintCell and reports
									// itself active.
									if (painter != null && painter.isActive()) {
							
							int offset = findPairValue(mm);
								
							// effect parameters are gathered but not passed on
							int[] vals = {colors[mm],dataArr[offset],dataArr[offset+1],dataArr[offset+2],dataArr[offset+3]};
								
						}
								
								break;}


									
								}	

                        }
                    

		}
	}
	/**
	 * Linear scan over the even slots of pairTable; returns the module's start offset in arcData,
	 * or -1 when the module has no arc data or no table was built.
	 */
	private int findPairValue(int key)
	{
		int value = -1;

		if(pairTable != null)
		{
			for (int i = 0; i < pairTable.length; i += 2)
			{
				if (pairTable[i] == key)
				{
					return pairTable[i + 1];
				}
			}
		}
		return value;
	}

    /**
     * Allocated by load with three slots, the first set to null; paintPart reads a slot only when
     * it is non-null.
     */
    Image[] images;
      
}
