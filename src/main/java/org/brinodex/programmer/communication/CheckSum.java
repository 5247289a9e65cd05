/*
 * Computes a bit-by-bit 32-bit CRC with polynomial 0x04C11DB7, no reflection of input or output
 * and no final XOR. CRC_CalcBlockCRC packs the bytes into little-endian 32-bit words, seeds the
 * register through cm_ini, feeds each word's bytes to cm_nxt from most significant down, and reads
 * the result with cm_crc.
 */
package org.brinodex.programmer.communication;

public class CheckSum
{

	private class cm_t
    {
                  // width in bits, up to 32
         int cm_width=0;
                  //;polynomial
         long cm_poly=0;
                  //; direct init
         long cm_init=0;
                 //;  reverse data bytes
         boolean cm_refin=false;
                 //;  reverse crc result before xor
         boolean cm_refot=false;
                // ;  xor data with this after all other calc
         long cm_xorot=0;
                  //;internal register
         long cm_reg=0;
    }

	
	    /**
	     * XORs the byte into the top 8 bits of the register, then shifts 8 times, XORing in the
	     * polynomial whenever the top bit was set; masking to cm_width keeps the long register an
	     * unsigned cm_width-bit value.
	     */
	    private void cm_nxt(cm_t p_cm, int ch)
	    {
        int i;
        long uch  = (long)ch;
        long topbit = BITMASK(p_cm.cm_width-1);


        if (p_cm.cm_refin) uch = reflect(uch, 8);
        p_cm.cm_reg = p_cm.cm_reg ^ (uch << (p_cm.cm_width-8));
        for (i=0; i<8; i++)
        {
            if ((p_cm.cm_reg & topbit)>0)
            {
                p_cm.cm_reg = (p_cm.cm_reg << 1) ^ p_cm.cm_poly;
            }
            else
            {
                p_cm.cm_reg <<= 1;
            }
            p_cm.cm_reg &= widmask(p_cm);
        }
    }


    private long BITMASK(int value){
    	return ((long)1)<<value;
    }
    
    /**
     * All ones in the low cm_width bits: 0xFFFFFFFF for width 32.
     */
    private long widmask(cm_t p_cm)
    {

    	return ((((1L << (p_cm.cm_width-1))-1L)<<1)|1L);
    }

    /**
     * Mirrors the low b bits of v and keeps the bits above them; reflect(0x01, 8) gives 0x80.
     */
    private long reflect(long v /*unsigned long*/,  int b )
    {
         int i;
        long t = v;

        for ( i=0; i<b; i++)
        {

            if ((1&t)>0)
                v |= BITMASK((b-1)-i);
            else
                v &= ~BITMASK((b-1)-i);
            t>>=1;
        }
        return v;
    }

   private void cm_ini(cm_t p_cm)
    {
        p_cm.cm_reg = p_cm.cm_init;
    }

   long cm_crc(cm_t p_cm)
    {
        return (p_cm.cm_refot ) ? p_cm.cm_xorot ^ reflect(
            p_cm.cm_reg, p_cm.cm_width) : p_cm.cm_xorot ^ p_cm.cm_reg;
    }
   
   public long CRC_CalcBlockCRC (byte[] asByte, int words) {
	   
	 int[] buffer = new int[words];
	 int i;
	 
	 // Pack the bytes into little-endian 32-bit words
	 for (i = 0; i < words * 4; i+=4) {
		 buffer[i/4] = (asByte[i+3] << 24) & 0xFF000000;
		 buffer[i/4] |= (asByte[i+2] << 16) & 0x00FF0000;
		 buffer[i/4] |= (asByte[i+1] << 8) & 0x0000FF00;
		 buffer[i/4] |= asByte[i] & 0x000000FF;
	 }
	   long crc;
   	   cm_t crc_model = new cm_t();
   	   crc_model.cm_width=32;
   	   crc_model.cm_poly=0x04C11DB7;
   	   crc_model.cm_init=0x01700170;
   	   crc_model.cm_refin=false;
   	   crc_model.cm_refot=false;
   	   crc_model.cm_xorot=0x00000000;
   	   
   	   int wordcount = 0;
   	   int word_to_do = 0; //unsigned int
   	   char byte_to_do;
          	   
   	   cm_ini(crc_model);
   	   // Do the operation
       while (words-->0) 
       {
           word_to_do = buffer[ wordcount++ ];
           for (i=0; i<4; i++) {

              if (!crc_model.cm_refin ) 
				  {
					   // The mask after the shift undoes int sign extension, so the value stays
					   // within 0..255.
					   byte_to_do = (char)((word_to_do & 0xFF000000)>>24 & 0xFF);
					   word_to_do <<= 8;
				  }
				  else
				  {
					   byte_to_do = (char)(word_to_do & 0xFF);
					   word_to_do >>= 8;
              }
              cm_nxt( crc_model, byte_to_do );
           }
       }
       crc = cm_crc(crc_model);
	   return crc;
   }
	
}
